import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet 
{
	// Reference to the Display object
	private Display display = Display.getDisplay(this);
	// Reference to the main game canvas
	private GameCanvas gameCanvas = new GameCanvas(this, display);
	// Thread running the game canvas
	private Thread gameThread;
	
	/** Main entry point: Start the game */
	protected final void startApp() {
		// startApp runs again on every resume, and each call creates and starts a new thread over
		// the same canvas.
		gameThread = new Thread(gameCanvas); 
		display.setCurrent(gameCanvas);
		gameThread.start(); 
	}
	
	/** Destroy the app */
	protected final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/** Pause the app */
	protected final void pauseApp() {
	}
}
