import javax.microedition.lcdui.Graphics;

/**
 * One sprite sheet of the game. The game's art is not part of this project: every frame is a
 * blank placeholder drawn as a plain rectangle of the frame's size. The frame sizes, their boxes
 * and the animations are read from the level data.
 */
final class SpriteSheet {
    final int color;
    /** Graphics anchor the frames are drawn with when draw is given anchor 0. */
    final int anchor;
    /** Per frame: width, height, then body, hit and strike boxes (x0, y0, x1, y1) in pixels. */
    int[][] frames = new int[0][];
    int[][] animFrames = new int[0][];
    int[][] animTimes = new int[0][];

    SpriteSheet(int color, int anchor) {
        this.color = color;
        this.anchor = anchor;
    }

    /** Bit 0 of flags mirrors the frame. */
    void draw(Graphics g, int frame, int flags, int x, int y, int anchor) {
        // A frame index out of range draws nothing rather than throwing.
        if (frame < 0 || frame >= frames.length) {
            return;
        }
        int w = frames[frame][0];
        int h = frames[frame][1];
        if (anchor == 0) {
            anchor = this.anchor;
        }
        // HCENTER wins over RIGHT. With neither, x is the left edge. Example: a 20 px frame with
        // HCENTER at x 100 is filled from x 90.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        // Width and height are one less so the outline stays within the filled area.
        g.drawRect(x, y, w - 1, h - 1);
        // a darker edge on the side the frame faces
        g.setColor((color >> 1) & 0x7F7F7F);
        // Unmirrored, the strip is the right 3 px. Mirrored, it is the left 3 px.
        g.fillRect((flags & 1) != 0 ? x : x + w - 3, y, 3, h);
    }

    int frameCount(int anim) {
        return anim >= 0 && anim < animFrames.length && animFrames[anim] != null ? animFrames[anim].length : 0;
    }

    /**
     * Writes box i (0 body, 1 hit, 2 strike) of a frame into out, placed at the world point (x, y)
     * in 1/256 pixel. A frame without that box gives all zeros.
     */
    void box(int frame, int i, boolean flipped, int x, int y, int[] out) {
        int[] f = frame >= 0 && frame < frames.length ? frames[frame] : null;
        // A box with equal x0 and x1 counts as absent.
        if (f == null || f[2 + i * 4] == f[4 + i * 4]) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        int x0 = f[2 + i * 4];
        int x1 = f[4 + i * 4];
        // Mirroring negates and swaps the x edges so that x0 stays left of x1: -4..10 becomes
        // -10..4.
        if (flipped) {
            int t = -x1;
            x1 = -x0;
            x0 = t;
        }
        // Box edges are whole pixels, shifted by 8 into the 1/256 pixel units of x and y.
        out[0] = x + (x0 << 8);
        out[1] = y + (f[3 + i * 4] << 8);
        out[2] = x + (x1 << 8);
        out[3] = y + (f[5 + i * 4] << 8);
    }
}
