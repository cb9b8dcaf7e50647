import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the MIDlet, the game and the screen size, and loads resources from the jar for the game.
 */
final class Platform {
    static GloftMC4M midlet;
    static Game game;
    static int width;
    static int height;

    /**
     * Must run before anything reads width, height or game; it also switches the game canvas to
     * full-screen mode.
     */
    static void init(GloftMC4M m, Game g, int w, int h) {
        midlet = m;
        game = g;
        width = w;
        height = h;
        g.setFullScreenMode(true);
    }

    /**
     * Reads the named resource and hands its text to the game's loader.
     */
    static void runTask(String name) throws IOException {
        InputStream in = Platform.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing resource " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // The loop stops at the -1 that marks the end of the stream. A 0 from read also ends it,
        // which can only happen with an empty buffer.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        // The text is decoded once from all the bytes, so a multi-byte UTF-8 character split
        // across two 1024-byte reads still decodes whole.
        Game.load(new String(out.toByteArray(), "UTF-8"));
    }
}
