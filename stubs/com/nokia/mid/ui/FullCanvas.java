// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the
// game uses. It is compiled against, never packed into the game's JAR; on a Nokia phone the phone holds it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

// A Canvas that covers the whole screen, soft-key area included.
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
