/*
 * A plain MIDP Canvas that switches to full-screen mode where possible and forwards paint and
 * key-press events to the CanvasScreen last given to setScreen, so setScreen must run before the
 * first event.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class FallbackCanvas extends Canvas implements GameDisplay {
	private CanvasScreen screen;

	public FallbackCanvas() {
		try {
			// Full-screen mode only exists on MIDP 2.0 devices.
			Class.forName("javax.microedition.lcdui.game.GameCanvas");
			setFullScreenMode(true);
		} catch (Exception ex) {
		}
	}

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
