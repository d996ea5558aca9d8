// The canvas that shows a CanvasScreen: FallbackCanvas, or class a where the Nokia UI API is present.
public interface GameDisplay {
	void setScreen(CanvasScreen s);
}
