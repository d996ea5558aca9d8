/*
 * MIDlet entry point. The first startApp builds the canvas, wraps it in a BrickGame engine, shows
 * it and runs the engine on its own thread; destroyApp calls BrickGame.accessRecordStore(false).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Stack extends MIDlet {
	public static Stack instance = null;
	public static BrickGame engine;
	public static Canvas canvas;

	public final void startApp() {
		// A resume after pauseApp skips setup, so no second engine or thread is created.
		if (instance == null) {
			instance = this;
			canvas = CanvasScreen.createCanvas();
			engine = new BrickGame(canvas);
			engine.midlet = this;
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(engine).start();
		}
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		BrickGame.accessRecordStore(false);
	}
}
