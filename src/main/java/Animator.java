/**
 * Plays the animations of one sprite sheet at a screen position and draws them on Game.graphics.
 */
final class Animator {
    private SpriteSheet sheet;
    private int x;
    private int y;
    /** Bit 0 mirrors the drawing. */
    int flags;
    private int anim = -1;
    private int index;
    private int fixedFrame;
    private int time;
    private int loops;
    private boolean done;
    private int step = -1;
    /** World-pixel origin of each layer as last drawn; layer 0 is the map. */
    static final int[] originX = new int[1];
    static final int[] originY = new int[1];

    Animator(SpriteSheet sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    static int spriteX(int layer) {
        return originX[layer];
    }

    static int spriteY(int layer) {
        return originY[layer];
    }

    /**
     * Starts an animation from its first frame; loops below 0 repeat it for ever. Asking again for
     * the animation that is still playing changes nothing.
     */
    void setAnimation(int a, int loops) {
        // Asking every frame for the same animation does not restart it; a finished one starts
        // over.
        if (a == anim && !done) {
            return;
        }
        anim = a;
        index = 0;
        time = 0;
        done = false;
        // 0 loops counts as 1, any negative as for ever.
        this.loops = loops < 0 ? -1 : loops == 0 ? 1 : loops;
    }

    /** Shows one frame of the sheet without animating. */
    void setFrame(int f) {
        anim = -1;
        fixedFrame = f;
    }

    int currentAnim() {
        return anim;
    }

    /** Index of the shown frame within the current animation. */
    int getFrame() {
        return anim < 0 ? fixedFrame : index;
    }

    int frameCount() {
        return sheet.frameCount(anim);
    }

    /** Frame of the sheet that is shown now. */
    int sheetFrame() {
        return anim < 0 || sheet.frameCount(anim) == 0 ? fixedFrame : sheet.animFrames[anim][index];
    }

    boolean isAnimDone() {
        return done;
    }

    void setSpeed(int ms) {
        step = ms;
    }

    void update(int ms) {
        // A setSpeed value replaces the elapsed time of the next update only.
        if (step >= 0) {
            ms = step;
            step = -1;
        }
        int n = sheet.frameCount(anim);
        if (n == 0 || done) {
            return;
        }
        time += ms;
        // A long step can pass several frames in one update.
        while (time >= sheet.animTimes[anim][index]) {
            time -= sheet.animTimes[anim][index];
            if (++index < n) {
                continue;
            }
            // On the last loop it stops on the final frame with done set.
            if (loops > 0 && --loops == 0) {
                index = n - 1;
                done = true;
                time = 0;
                return;
            }
            index = 0;
        }
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void draw() {
        sheet.draw(Game.graphics, sheetFrame(), flags, x, y, 0);
    }

    /** Draws frame f of the current animation. */
    void drawFrame(int f) {
        int n = sheet.frameCount(anim);
        // f wraps around the animation's length.
        sheet.draw(Game.graphics, n == 0 ? f : sheet.animFrames[anim][f % n], flags, x, y, 0);
    }

    /** Draws the shown frame as an icon and the text at (tx, ty). */
    void drawText(TextRenderer font, String text, int tx, int ty, int anchor) {
        draw();
        font.drawString(Game.graphics, text, tx, ty, anchor);
    }

    SpriteSheet getSprite() {
        return sheet;
    }

    void setSprite(SpriteSheet s) {
        sheet = s;
        anim = -1;
        done = false;
    }

    /** Box i (0 body, 1 hit, 2 strike) of the shown frame at the world point (wx, wy). */
    void box(int i, int wx, int wy, int[] out) {
        sheet.box(sheetFrame(), i, (flags & 1) != 0, wx, wy, out);
    }
}
