/*
 * Wraps an LCDUI Canvas so that screen subclasses can read key names and game actions, ask for
 * repaints and draw through renderFrame. createCanvas picks which concrete canvas is built at
 * startup.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class CanvasScreen {
	private Canvas canvas;

	public CanvasScreen(Canvas c) {
		canvas = c;
	}

	// Uses the Nokia full-screen canvas when the Nokia UI API is available.
	public static Canvas createCanvas() {
		// Any exception, whether from a missing class or from creating class a, falls through to
		// FallbackCanvas.
		try {
			Class.forName("com.nokia.mid.ui.DirectGraphics");
			return (Canvas) Class.forName("a").newInstance();
		} catch (Exception ex) {
			return new FallbackCanvas();
		}
	}

	public final String getKeyName(int keyCode) {
		return canvas.getKeyName(keyCode);
	}

	public void handleKey(int keyCode) {}

	public final int gameActionOf(int keyCode) {
		return canvas.getGameAction(keyCode);
	}

	public final void paintScreen(Graphics g) {
		renderFrame(g);
	}

	public abstract void renderFrame(Graphics g);

	public final void repaintCanvas() {
		canvas.repaint();
	}
}
