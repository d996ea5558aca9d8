// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: the game only
// probes for this class by name to tell a Nokia phone. It is never packed into the game's JAR.
package com.nokia.mid.ui;

public interface DirectGraphics {
}
