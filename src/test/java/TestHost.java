import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets the MicroEmulator host up once without a window, the way its Headless launcher does, and
 * loads the level the way the game does, so the tests run the game's own code in its host.
 */
final class TestHost {
    private static Game game;

    /** The game with the level freshly loaded through BackgroundTask and Platform.runTask. */
    static synchronized Game start() {
        // The host and the Game are built only once per JVM. Later calls only clear input and
        // reload the level.
        if (game == null) {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            EmulatorContext context = new EmulatorContext() {
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);

                public DisplayComponent getDisplayComponent() {
                    return component;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return display;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public java.io.InputStream getResourceAsStream(String name) {
                    return TestHost.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            List<String> args = new ArrayList<String>();
            // Record stores are kept in memory, so quick saves do not outlast the test run.
            args.add("--rms");
            args.add("memory");
            new Common(context).initParams(args,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            Settings.sound = false;
            // the loop thread that initialize starts stays paused: the tests run the frames
            Game.pause();
            game = new Game(null, null);
            game.initialize();
            // initialize loads in the background, so wait until it is done before the first
            // reload.
            while (Game.loading) {
                Thread.yield();
            }
        }
        // Clears every key that an earlier test left down.
        release(-1);
        // Run here, not on a thread, so the level is fully loaded when run returns.
        new BackgroundTask("/level.txt").run();
        // One frame so the fresh level has run once, starting its start script, before the test
        // looks at it.
        Game.frame();
        return game;
    }

    /** The game freshly loaded, with the level's start script stopped so the player's keys count. */
    static Game startInPlay() {
        return inPlay(start());
    }

    /** The game in play on the level with these lines added to its text. */
    static Game startWith(String lines) {
        Game g = start();
        // The \A delimiter makes next() return the whole file. The newline keeps the added lines
        // from joining the file's last line.
        Game.load(new java.util.Scanner(TestHost.class.getResourceAsStream("/level.txt"), "UTF-8")
                .useDelimiter("\\A").next() + "\n" + lines);
        Game.frame();
        return inPlay(g);
    }

    private static Game inPlay(Game g) {
        // Requires that the level has started a script; with none, this throws a
        // NullPointerException.
        Game.activeScript.stop();
        Game.activeScript = null;
        return g;
    }

    /** Runs n frames of the loop, painting each as the loop does. */
    static void frames(int n) {
        // One 320x240 image is reused, and painting each frame runs the draw code as well as the
        // update.
        Image screen = Image.createImage(320, 240);
        for (int i = 0; i < n; i++) {
            Game.frame();
            game.paint(screen.getGraphics());
        }
    }

    /** Puts the player on the spot of the actor with that uid. */
    static void stepOnto(int uid) {
        Actor a = Game.findActor(uid);
        // Copies the fixed-point coordinates as they are. A uid that is no longer in the level
        // throws here.
        Game.player.posX = a.posX;
        Game.player.posY = a.posY;
    }

    static void press(int keyCode) {
        game.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        // -1 clears all input instead of releasing a single key.
        if (keyCode == -1) {
            Game.clearInput();
            return;
        }
        game.keyReleased(keyCode);
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int ZERO = Canvas.KEY_NUM0, STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;
}
