import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

// Loaded by name from CanvasScreen.createCanvas when the Nokia UI API is present.
public final class a extends FullCanvas implements GameDisplay {
	private CanvasScreen screen;

	/**
	 * Must be called before the first paint or key press; both dereference screen.
	 */
	public final void setScreen(CanvasScreen s) {
		screen = s;
	}

	public final void paint(Graphics g) {
		screen.paintScreen(g);
	}

	public final void keyPressed(int keyCode) {
		screen.handleKey(keyCode);
	}
}
