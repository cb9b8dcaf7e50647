/*
 * MIDlet lifecycle entry point that creates one shared Game and passes pause and destroy on to
 * Game's static methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMC4M extends MIDlet {
	public static Game game;
	public static GloftMC4M instance;

	public GloftMC4M() {
		instance = this;
	}

	public final void startApp() {
		// Only the first startApp builds the game and sets up Platform at 320x240; later calls,
		// such as after a pause, only resume it.
		if (game == null) {
			(game = new Game(this, Display.getDisplay(this))).initialize();
			Platform.init(instance, game, 320, 240);
		}
		game.resume();
	}

	public final void pauseApp() {
		Game.pause();
	}

	public final void destroyApp(boolean unconditional) {
		if (game != null) {
			Game.quit();
		}
	}
}
