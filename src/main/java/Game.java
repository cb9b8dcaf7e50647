/*
 * Runs the whole game on one canvas with one loop thread. Each frame reads a snapshot of the keys,
 * updates the player and then the other actors, the shots, the active script, the dialogue and the
 * timers, drops removed actors, moves the camera and advances every animation. paint draws the
 * tile map, the actors and the HUD under the same lock on Game.class that frame and load hold, so
 * a frame, a reload and a repaint never interleave. load turns the level text into the map, sprite
 * sheets, waypoints, strings, script byte tracks and actors. endTry ends a try; frame counts
 * pauseTimer down and restartGame loads the level again. Positions are in 1/256 pixel and map
 * cells are 20 pixels square.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The game: a canvas that runs its own loop on a thread. The state is static, as every part of
 * the game reads it through Game.
 */
final class Game extends Canvas implements Runnable, DialogueHandler {
    /**
     * Resource handed to a BackgroundTask at start and again on each restart.
     */
    static final String LEVEL = "/level.txt";

    static PlayerUnit player;
    static Chaser chaser;
    static ScriptPlayer activeScript;
    static DialogueNode dialogue;
    static DialogueHandler dialogueHandler;
    /**
     * Grows by doubling in addActor; removed actors stay here until the compaction at the end of
     * frame.
     */
    static Actor[] actors = new Actor[96];
    static int actorCount;
    /**
     * Rebuilt by each updateCamera with the active actors whose body box overlaps the view;
     * addActor keeps its length equal to that of actors.
     */
    static Actor[] sceneActors = new Actor[96];
    static int sceneActorCount;
    /** The player's shots. */
    static Actor[] units = new Actor[32];
    static int unitCount;
    /** Hostile shots, packed at the front. */
    static Actor[] enemies = new Actor[32];
    static int enemyCount;
    /**
     * Set by updateCamera while the player aims: the actor whose body box holds the centre of the
     * screen.
     */
    static Actor hoverActor;
    /**
     * Copied from player.target every frame.
     */
    static Actor selectedActor;
    /**
     * Followed instead of the player while it is active.
     */
    static Actor cameraTarget;
    /**
     * While set, its params[11] and params[12] are the view origin in pixels, unclipped.
     */
    static Actor focusEvent;
    /** View origin in world pixels. */
    static int camX;
    static int camY;
    /**
     * The view origin in pixels that updateCamera heads for in mode 2.
     */
    static int scrollX;
    static int scrollY;
    /** How far the view moved right during the last frame, in pixels. */
    static int scrollSpeed;
    /** How far the followed actor may stray from the middle of the view before it follows. */
    static int viewX;
    static int viewY;
    /**
     * The level's size in pixels once a map is loaded.
     */
    static int[] viewBounds = {0, 0, 320, 240};
    /**
     * In 1/256 pixel; a shot whose body box leaves it is dropped by updateShots.
     */
    static int[] levelBounds = new int[4];
    /** 7..10: the lowest and highest view x, then y, that script moves may reach. */
    static int[] clipBounds = new int[11];
    static int viewRange;
    /**
     * Replaced by eight zeros on each try; counters[3] is shown by showStatus.
     */
    static int[] counters = new int[8];
    /** Key masks the game ignores once applied. */
    static int[] ctrlFlags = new int[4];
    static String[] dialogueLines = new String[0];
    static int dialogueOffsetY = 136;
    /**
     * scripts[s][t] is track t of script s as bytes; scriptIds[s] holds that script's id.
     */
    static byte[][][] scripts = new byte[0][][];
    static int[] scriptIds = new int[0];
    static SpriteSheet[] sprites = new SpriteSheet[0];
    /**
     * Five icons on sheet 6, frames 0 to 4, stacked 42 pixels apart at x 262.
     */
    static Animator[] hud = new Animator[5];
    static TextRenderer font;
    static TextRenderer[] textRenderers = new TextRenderer[5];
    static Graphics graphics;
    static Animator pointerAnim;
    /**
     * Target length of a frame in milliseconds; also the animation step and what one frame takes
     * off Actor.cinematicTimer.
     */
    static int frameTime = 60;
    static int frameCounter;
    static int frameTick;
    static boolean slowMotion;
    /**
     * Divides the animation step while slowMotion is on.
     */
    static int slowFactor = 1;
    static boolean fastMode;
    static boolean frozen;
    /** 1 playing, 5 the player is down, 6 the try is over. */
    static int gameState;
    static int difficultyIndex;
    /**
     * Read by nextStage; 1 ends the try as a catch.
     */
    static int pendingAction;
    /** Frames the end of a try is shown before the level starts again. */
    static int pauseTimer;
    static int msgTimer;
    static int transitionTimer;
    static boolean sceneLock;
    static int spriteFlag;
    static boolean needsRedraw;
    static boolean needsRepaint;
    /**
     * True while the active script plays and the view is held in mode 2.
     */
    static boolean cinematicActive;
    static boolean cinematicDone;
    static int wipeX;
    static int wipeY;
    static int wipeSpeed;
    static boolean wipeReverse;

    /**
     * While true, frame returns after reading keys and paint shows only the loading text.
     */
    static boolean loading = true;
    static boolean paused;
    static boolean menuOpen;
    private static boolean running;
    private static Game instance;
    private static GloftMC4M midlet;
    private static Display display;
    /**
     * 2 holds the view at scrollX and scrollY; frame turns 7 back to 1 once cinematicDone is set.
     */
    private static int mode = 1;
    /**
     * map[row][col]: one hex digit of the level text per cell, so kinds 0 to 15.
     */
    private static int[][] map = new int[0][0];
    /**
     * Index into sprites of each actor type's sheet; types must be below 128.
     */
    private static int[] sheetOfType = new int[128];
    private static Hashtable strings = new Hashtable();
    private static int startScript;
    /**
     * Ids for actors made with uid 0; reset leaves it, so the count carries across tries.
     */
    private static int nextUid = 1000;
    private static String message;
    private static int shakeTimer;
    private static int flashTimer;
    private static int wipeSize;
    /**
     * OR of the masks given to applyFlags; these keys are cut from the player's input.
     */
    private static int disabledKeys;
    /**
     * All bits set lets every key through; frame narrows it only while the player updates.
     */
    private static int inputMask = -1;
    /**
     * keysDown, keysPressed and keysTapped are written by the key callbacks; the frame fields
     * below are the snapshot that readKeys takes once per frame.
     */
    private static int keysDown;
    private static int keysPressed;
    private static int keysTapped;
    private static int frameHeld;
    private static int framePressed;
    private static int frameTapped;
    private static final Random random = new Random();

    /**
     * Registering as the dialogue handler lets dialogues freeze the player's input through
     * onDialogueOpen and onDialogueClose.
     */
    Game(GloftMC4M m, Display d) {
        instance = this;
        midlet = m;
        display = d;
        dialogueHandler = this;
    }

    /** Shows the canvas, loads the level on a BackgroundTask and starts the loop. */
    final void initialize() {
        // One small proportional font serves the main renderer and all five text renderers.
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font = new TextRenderer(f);
        for (int i = 0; i < textRenderers.length; i++) {
            textRenderers[i] = new TextRenderer(f);
        }
        difficultyIndex = Settings.difficulty;
        // Any Settings.speed above 1 turns fastMode on.
        fastMode = Settings.speed > 1;
        loading = true;
        // load runs on this thread while the loop thread starts; load is synchronized on
        // Game.class like frame, and frame does nothing while loading is true.
        new Thread(new BackgroundTask(LEVEL)).start();
        running = true;
        new Thread(this).start();
    }

    final void resume() {
        paused = false;
        if (display != null) {
            display.setCurrent(this);
        }
    }

    /**
     * run stops calling frame, and repaints only when needsRepaint is set.
     */
    static void pause() {
        paused = true;
    }

    static void quit() {
        // midlet is cleared before notifyDestroyed, so a second call does not notify again.
        running = false;
        if (midlet != null) {
            GloftMC4M m = midlet;
            midlet = null;
            m.notifyDestroyed();
        }
    }

    public final void run() {
        // Each pass runs one frame and one repaint, then sleeps off the rest of frameTime.
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                synchronized (Game.class) {
                    frame();
                }
            }
            if (!paused || needsRepaint) {
                needsRepaint = false;
                repaint();
                serviceRepaints();
            }
            // For example, a pass that took 45 ms with frameTime 60 sleeps 15 ms; a pass that
            // overran still sleeps 1 ms so other threads get a turn.
            long wait = frameTime - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    // ------------------------------------------------------------------ input

    protected final void keyPressed(int keyCode) {
        // keysPressed stays set until readKeys, so a key pressed and released between two frames
        // is still seen.
        int bit = keyBit(keyCode);
        keysDown |= bit;
        keysPressed |= bit;
    }

    protected final void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        keysDown &= ~bit;
        // A release counts as a tap only when its press came after the last readKeys, that is
        // within one frame.
        keysTapped |= bit & keysPressed;
    }

    /** Bit k (0..9) numeric key k, 10 up, 11 down, 12 left, 13 right, 14 fire, 15 and 16 the soft keys, 18 star, 19 pound. */
    private int keyBit(int keyCode) {
        // The numeric key codes run consecutively, so KEY_NUM5 gives 1 << 5, which is 32.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << keyCode - KEY_NUM0;
        }
        switch (keyCode) {
        case KEY_STAR:
            return 1 << 18;
        case KEY_POUND:
            return 1 << 19;
        // Codes -6 and -7 become the soft-key bits directly, before getGameAction is asked.
        case -6:
            return 1 << 15;
        case -7:
            return 1 << 16;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a key; such a
            // code sets no bit.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
        case UP:
            return 1 << 10;
        case DOWN:
            return 1 << 11;
        case LEFT:
            return 1 << 12;
        case RIGHT:
            return 1 << 13;
        case FIRE:
            return 1 << 14;
        default:
            return 0;
        }
    }

    /** Takes the keys of the frame: a key that went down since the last frame counts as held too. */
    private static void readKeys() {
        framePressed = keysPressed;
        frameTapped = keysTapped;
        // Held also takes the keys pressed since the last frame, so a quick press reads as held
        // for one frame.
        frameHeld = keysDown | keysPressed;
        keysPressed = 0;
        keysTapped = 0;
    }

    static boolean isPressed(int mask) {
        // inputMask is 0 while the player updates frozen or in a cinematic, so this and the two
        // queries below then return false.
        return (framePressed & mask & inputMask) != 0;
    }

    static boolean isHeld(int mask) {
        return (frameHeld & mask & inputMask) != 0;
    }

    static boolean isTapped(int mask) {
        return (frameTapped & mask & inputMask) != 0;
    }

    /** The keys are forgotten until they are pressed again. */
    static void clearKeys(int mask) {
        // Both the frame snapshot and the pending callback bits are cleared, so the keys stay
        // unseen until the next press.
        framePressed &= ~mask;
        frameTapped &= ~mask;
        frameHeld &= ~mask;
        keysDown &= ~mask;
        keysPressed &= ~mask;
        keysTapped &= ~mask;
    }

    static void clearInput() {
        clearKeys(-1);
    }

    // ------------------------------------------------------------------ loading

    /** Builds the level from its text: the map, tables, sheets, actors, waypoints, strings and scripts. */
    static synchronized void load(String text) {
        // Actors, waypoints, sheets and script tracks are gathered first and turned into arrays
        // after the last line.
        Vector actorList = new Vector();
        Vector wayList = new Vector();
        Vector sheetList = new Vector();
        Vector lineList = new Vector();
        Vector scriptList = new Vector();
        Vector idList = new Vector();
        Vector speedRows = new Vector();
        Vector angleRows = new Vector();
        strings = new Hashtable();
        SpriteSheet sheet = null;
        Vector tracks = null;
        ByteArrayOutputStream track = null;
        int trackStart = 0;
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(pos, end).trim();
            pos = end + 1;
            // Blank lines and lines starting with # are skipped.
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] w = words(line);
            String key = w[0];
            // "map cols rows" is followed by rows lines of at least cols hex digits each.
            if (key.equals("map")) {
                int cols = Integer.parseInt(w[1]);
                int rows = Integer.parseInt(w[2]);
                map = new int[rows][cols];
                for (int r = 0; r < rows; r++) {
                    end = text.indexOf('\n', pos);
                    String row = text.substring(pos, end < 0 ? text.length() : end).trim();
                    pos = end < 0 ? text.length() : end + 1;
                    for (int c = 0; c < cols; c++) {
                        map[r][c] = Character.digit(row.charAt(c), 16);
                    }
                }
                // For example "map 40 12" gives levelBounds {0, 0, 800 << 8, 240 << 8} and
                // viewBounds {0, 0, 800, 240}.
                levelBounds = new int[] {0, 0, cols * 20 << 8, rows * 20 << 8};
                viewBounds = new int[] {0, 0, cols * 20, rows * 20};
                clipBounds[7] = 0;
                // The highest view x keeps the 320-pixel view inside the map: 40 columns give 800
                // - 320 = 480, and a map narrower than the screen gives 0.
                clipBounds[8] = Math.max(0, cols * 20 - 320);
                clipBounds[9] = 0;
                clipBounds[10] = Math.max(0, rows * 20 - 240);
            } else if (key.equals("weapons")) {
                // spawnShot reads it as rows of seven per weapon level, taking entry level * 7 +
                // 1.
                PlayerUnit.levelTable = numbers(w, 1);
            } else if (key.equals("speed")) {
                speedRows.addElement(numbers(w, 1));
            } else if (key.equals("time")) {
                Chaser.timeTable = numbers(w, 1);
            } else if (key.equals("angles")) {
                angleRows.addElement(numbers(w, 1));
            } else if (key.equals("view")) {
                viewRange = Integer.parseInt(w[1]);
            } else if (key.equals("ctrl")) {
                ctrlFlags = numbers(w, 1);
            } else if (key.equals("sheet")) {
                // The first number is read as hex. The frame and anim lines that follow fill the
                // most recent sheet, so they must come after a sheet line.
                sheet = new SpriteSheet(Integer.parseInt(w[1], 16), Integer.parseInt(w[2]));
                sheetList.addElement(sheet);
            } else if (key.equals("frame")) {
                // "frame range n..." gives every frame in the range one shared array of 14
                // numbers; missing numbers are 0 and more than 14 do not fit.
                int[] range = range(w[1]);
                int[] f = new int[14];
                int[] given = numbers(w, 2);
                System.arraycopy(given, 0, f, 0, given.length);
                // frames grows to hold the end of the range and keeps what it had.
                if (sheet.frames.length <= range[1]) {
                    int[][] grown = new int[range[1] + 1][];
                    System.arraycopy(sheet.frames, 0, grown, 0, sheet.frames.length);
                    sheet.frames = grown;
                }
                for (int i = range[0]; i <= range[1]; i++) {
                    sheet.frames[i] = f;
                }
            } else if (key.equals("anim")) {
                // "anim ranges frame:ms ...": for example "anim 3-5,8 0:100 1:80" gives animations
                // 3, 4, 5 and 8 the same frames 0 and 1, shown for 100 ms and 80 ms.
                int[] fr = new int[w.length - 2];
                int[] ms = new int[w.length - 2];
                for (int i = 2; i < w.length; i++) {
                    int colon = w[i].indexOf(':');
                    fr[i - 2] = Integer.parseInt(w[i].substring(0, colon));
                    ms[i - 2] = Integer.parseInt(w[i].substring(colon + 1));
                }
                for (int from = 0; from < w[1].length();) {
                    int comma = w[1].indexOf(',', from);
                    if (comma < 0) {
                        comma = w[1].length();
                    }
                    int[] range = range(w[1].substring(from, comma));
                    from = comma + 1;
                    // Both tables grow together so the frame and time arrays stay at the same
                    // index.
                    if (sheet.animFrames.length <= range[1]) {
                        int[][] f2 = new int[range[1] + 1][];
                        int[][] t2 = new int[range[1] + 1][];
                        System.arraycopy(sheet.animFrames, 0, f2, 0, sheet.animFrames.length);
                        System.arraycopy(sheet.animTimes, 0, t2, 0, sheet.animTimes.length);
                        sheet.animFrames = f2;
                        sheet.animTimes = t2;
                    }
                    for (int i = range[0]; i <= range[1]; i++) {
                        sheet.animFrames[i] = fr;
                        sheet.animTimes[i] = ms;
                    }
                }
            } else if (key.equals("type")) {
                sheetOfType[Integer.parseInt(w[1])] = Integer.parseInt(w[2]);
            } else if (key.equals("actor")) {
                // Actor lines wait until the end because newActor needs sprites, which is filled
                // only after the last line.
                actorList.addElement(w);
            } else if (key.equals("wp")) {
                // "wp kind x y script next" in pixels; the order of the wp lines gives each
                // waypoint the index that nextIndex and findWayPoint use.
                Route r = new Route(Integer.parseInt(w[2]) << 8, Integer.parseInt(w[3]) << 8);
                r.kind = Integer.parseInt(w[1]);
                r.animId = Integer.parseInt(w[4]);
                r.nextIndex = Integer.parseInt(w[5]);
                wayList.addElement(r);
            } else if (key.equals("string")) {
                // "string id text": everything after the id is kept as the text.
                strings.put(new Integer(Integer.parseInt(w[1])), rest(line, 2));
            } else if (key.equals("line")) {
                lineList.addElement(rest(line, 1));
            } else if (key.equals("start")) {
                startScript = Integer.parseInt(w[1]);
            } else if (key.equals("script")) {
                // The track lines that follow belong to this script until the next script line.
                idList.addElement(new Integer(Integer.parseInt(w[1])));
                tracks = new Vector();
                scriptList.addElement(tracks);
            } else if (key.equals("track")) {
                // "track n uid" starts a track with a four-byte header: n, 0, then uid low byte
                // first; its records begin at offset 4.
                int uid = Integer.parseInt(w[2]);
                track = new ByteArrayOutputStream();
                track.write(Integer.parseInt(w[1]));
                track.write(0);
                track.write(uid);
                track.write(uid >> 8);
                trackStart = 4;
                tracks.addElement(track);
            } else if (key.charAt(0) == '@') {
                // Each record is added to the most recent track, so @ lines must follow a track
                // line.
                encodeRecord(track, line);
            }
        }
        // each track ends with the offset of its first record
        scripts = new byte[scriptList.size()][][];
        scriptIds = new int[scriptList.size()];
        for (int s = 0; s < scripts.length; s++) {
            Vector t = (Vector) scriptList.elementAt(s);
            scriptIds[s] = ((Integer) idList.elementAt(s)).intValue();
            scripts[s] = new byte[t.size()][];
            for (int i = 0; i < t.size(); i++) {
                ByteArrayOutputStream b = (ByteArrayOutputStream) t.elementAt(i);
                // trackStart is 4 after any track line, written as two bytes low first.
                b.write(trackStart);
                b.write(trackStart >> 8);
                scripts[s][i] = b.toByteArray();
            }
        }
        // The HUD uses sprites[6], so a level needs at least seven sheet lines.
        sprites = new SpriteSheet[sheetList.size()];
        sheetList.copyInto(sprites);
        dialogueLines = new String[lineList.size()];
        lineList.copyInto(dialogueLines);
        Actor.wayPoints = new Route[wayList.size()];
        wayList.copyInto(Actor.wayPoints);
        // The speed and angle rows reach the Chaser tables in file order.
        Chaser.speedTable = new int[speedRows.size()][];
        speedRows.copyInto(Chaser.speedTable);
        Chaser.animTable = new int[angleRows.size()][];
        angleRows.copyInto(Chaser.animTable);
        // reset comes before the actors are added, as it empties the lists and forgets the old
        // player.
        reset();
        for (int i = 0; i < actorList.size(); i++) {
            String[] w = (String[]) actorList.elementAt(i);
            // "actor type uid x y anim key=value..." with x and y in pixels; uid 0 takes the next
            // free id.
            Actor a = newActor(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]) << 8,
                    Integer.parseInt(w[4]) << 8, Integer.parseInt(w[5]));
            for (int j = 6; j < w.length; j++) {
                int eq = w[j].indexOf('=');
                String name = w[j].substring(0, eq);
                int value = Integer.parseInt(w[j].substring(eq + 1));
                // "flags=v" sets the flags and mirrors the sprite; any other key is a params
                // index, so "9=30" sets params[9] to 30.
                if (name.equals("flags")) {
                    a.flags = value;
                    a.applyFlip();
                } else {
                    a.params[Integer.parseInt(name)] = value;
                }
            }
            // With several type-0 lines the last one becomes the player.
            if (a.type == 0) {
                player = (PlayerUnit) a;
            }
            addActor(a);
        }
        for (int i = 0; i < 5; i++) {
            hud[i] = new Animator(sprites[6], 262, 7 + i * 42);
            hud[i].setFrame(i);
        }
        // between health and ammo, under the chase countdown that Chaser.drawChaseTimer centres at (281, 37)
        hud[4].setPosition(254, 28);
        // Playing again; this also clears the state 6 that endTry left.
        gameState = 1;
        if (player != null) {
            player.updateAnimFrame();
            // Centres the view on the player at once before the first camera update.
            setScene(7);
        }
        updateCamera();
        // The start script, when the level names one that exists, plays from its start.
        int startTrack = ScriptPlayer.findTrackIndex(startScript);
        if (startTrack >= 0) {
            activeScript = new ScriptPlayer();
            activeScript.play(startTrack);
            activeScript.rewind();
        }
        // Set last, so frame and paint only ever see a finished level.
        loading = false;
    }

    /** Forgets the state of the last try. */
    private static void reset() {
        // The counts are zeroed without clearing the arrays; later adds overwrite the old entries.
        actorCount = sceneActorCount = unitCount = enemyCount = 0;
        player = null;
        chaser = null;
        activeScript = null;
        dialogue = null;
        DialogueNode.clearSprites();
        hoverActor = selectedActor = cameraTarget = focusEvent = null;
        pointerAnim = null;
        camX = camY = scrollX = scrollY = scrollSpeed = viewX = viewY = 0;
        counters = new int[8];
        mode = 1;
        pendingAction = pauseTimer = msgTimer = transitionTimer = 0;
        sceneLock = slowMotion = frozen = menuOpen = cinematicActive = cinematicDone = wipeReverse = false;
        slowFactor = 1;
        wipeSpeed = wipeSize = shakeTimer = flashTimer = 0;
        message = null;
        disabledKeys = 0;
        Actor.alertLevel = Actor.sharedState = Actor.cinematicTimer = 0;
        Actor.cinematicPlaying = false;
        ScriptPlayer.timelineActive = false;
        PlayerUnit.nearbyCount = 0;
    }

    /**
     * Splits on any character up to the space, which takes tabs and control characters too.
     */
    private static String[] words(String line) {
        Vector v = new Vector();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
            if (i > start) {
                v.addElement(line.substring(start, i));
            }
        }
        String[] w = new String[v.size()];
        v.copyInto(w);
        return w;
    }

    /** The line after its first n words. */
    private static String rest(String line, int n) {
        // Skips n words and then one character, so rest("string 7 Hello", 2) is "Hello"; further
        // spaces after the id stay in the text.
        int i = 0;
        for (int k = 0; k < n; k++) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
        }
        return line.substring(Math.min(i + 1, line.length()));
    }

    private static int[] numbers(String[] w, int from) {
        // A word that is not a number throws NumberFormatException, which load does not catch.
        int[] n = new int[w.length - from];
        for (int i = 0; i < n.length; i++) {
            n[i] = Integer.parseInt(w[from + i]);
        }
        return n;
    }

    /** "a-b" or "a". */
    private static int[] range(String s) {
        // The search starts at 1 so a leading minus is a sign: "-3" gives {-3, -3} and "2-5" gives
        // {2, 5}.
        int dash = s.indexOf('-', 1);
        if (dash < 0) {
            int v = Integer.parseInt(s);
            return new int[] {v, v};
        }
        return new int[] {Integer.parseInt(s.substring(0, dash)), Integer.parseInt(s.substring(dash + 1))};
    }

    /**
     * A keyframe record "@frame op args ; op args ...": the frame as two bytes low first, the count
     * of operations, then each opcode byte and its arguments in the widths ScriptPlayer reads.
     */
    private static void encodeRecord(ByteArrayOutputStream out, String line) {
        // Semicolons become spaces, so the operations are read in order by their argument counts
        // alone.
        String[] w = words(line.substring(1).replace(';', ' '));
        Vector ops = new Vector();
        // For example "@12 22 1 ; 37 300" gives bytes 12, 0, 2, then 22, 1, then 37, 44, 1, as 300
        // is 1 * 256 + 44.
        int frame = Integer.parseInt(w[0]);
        int i = 1;
        while (i < w.length) {
            int op = Integer.parseInt(w[i++]);
            String args = argWidths(op);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(op);
            for (int k = 0; k < args.length(); k++) {
                int v = Integer.parseInt(w[i++]);
                int bytes = args.charAt(k) - '0';
                for (int j = 0; j < bytes; j++) {
                    // Each value goes out low byte first; write keeps only the low 8 bits, so
                    // negative values become two's-complement bytes.
                    b.write(v >> 8 * j);
                }
            }
            ops.addElement(b.toByteArray());
        }
        out.write(frame);
        out.write(frame >> 8);
        // The count takes one byte, so a record holds at most 255 operations.
        out.write(ops.size());
        for (int k = 0; k < ops.size(); k++) {
            byte[] b = (byte[]) ops.elementAt(k);
            out.write(b, 0, b.length);
        }
    }

    /** The byte width of each argument of a script operation. */
    private static String argWidths(int op) {
        // Each digit is the byte width of one argument: "22" is two 2-byte arguments, and "" means
        // none.
        switch (op) {
        case 11:
        case 12:
        case 21:
        case 31:
        case 41:
        case 25:
        case 34:
        case 38:
        case 105:
        case 106:
        case 107:
        case 108:
        case 110:
        case 112:
            return "22";
        case 22:
        case 32:
        case 42:
            return "1";
        case 23:
        case 24:
        case 43:
        case 44:
            return "4";
        case 35:
        case 39:
        case 100:
        case 111:
            return "222";
        case 36:
            return "2222";
        case 37:
        case 103:
        case 109:
        case 114:
            return "2";
        case 102:
            return "21222";
        case 115:
            return "1222";
        default:
            return "";
        }
    }

    /** The argument bytes that follow a script opcode of 100 to 116. */
    static int opcodeLength(int op) {
        // Sums the widths of argWidths; for example 102, "21222", gives 9.
        String args = argWidths(op);
        int n = 0;
        for (int i = 0; i < args.length(); i++) {
            n += args.charAt(i) - '0';
        }
        return n;
    }

    // ------------------------------------------------------------------ actors

    /** A new actor of the type on its type's sheet, not yet in the level. */
    static Actor newActor(int type, int uid, int x, int y, int anim) {
        // Type 0 gets a PlayerUnit, 8 a Chaser and any other type a plain Actor.
        Actor a = type == 0 ? new PlayerUnit() : type == 8 ? new Chaser() : new Actor();
        a.type = type;
        a.uniqueId = uid != 0 ? uid : nextUid++;
        a.posX = x;
        a.posY = y;
        a.animator = new Animator(sprites[sheetOfType[type]], 0, 0);
        // Effects of type 3 play their animation once; every other type loops it.
        a.playAnim(anim, type == 3 ? 1 : -1);
        // Screen position and boxes are set at once, so a new actor can be hit or overlapped
        // before its first frame.
        a.updateAnimFrame();
        return a;
    }

    private static void addActor(Actor a) {
        if (actorCount == actors.length) {
            Actor[] grown = new Actor[actors.length * 2];
            System.arraycopy(actors, 0, grown, 0, actorCount);
            actors = grown;
            // sceneActors is made empty at the new size; the next updateCamera fills it again.
            sceneActors = new Actor[grown.length];
        }
        actors[actorCount++] = a;
    }

    /** Puts an actor of the type in the level; effects (type 3) play their animation once. */
    static Actor spawnActor(int x, int y, int type, int anim) {
        // An actor spawned during the update loop of frame is appended, and that loop rereads
        // actorCount, so it also updates in the same frame.
        Actor a = newActor(type, 0, x, y, anim);
        addActor(a);
        return a;
    }

    static Actor findActor(int uid) {
        // A linear search returning the first match; actors marked dead can still be found until
        // the end-of-frame compaction.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].uniqueId == uid) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * A shot that flies from (x, y) along angle: kind 0 is the player's (degrees, into units), kind
     * 3 a chaser's (0..255, into enemies). Its altitude is the height of (x, y) above (ox, oy).
     */
    static void spawnShot(int kind, int angle, int x, int y, int timer, int ox, int oy, int flag) {
        Actor s = newActor(2, 0, x, y, 1);
        // A chaser's 0..255 angle becomes degrees: 64 gives 64 * 360 / 256 = 90, so velX = cos(90)
        // * 12 = 0 and velY = 256 * 12 = 3072, which is 12 pixels a frame downward.
        int degrees = kind == 3 ? angle * 360 / 256 : angle;
        s.velX = cos(degrees) * 12;
        s.velY = sin(degrees) * 12;
        // Keeps the starting horizontal speed.
        s.params[3] = s.velX;
        s.timer = timer;
        s.altitude = oy - y;
        if (kind == 3) {
            s.params[0] = 10;
            s.isAttackable = true;
            // With the list full the shot is made but never stored, so it is neither moved nor
            // drawn.
            if (enemyCount < enemies.length) {
                enemies[enemyCount++] = s;
            }
        } else {
            // Needs the player; without a weapon level the shot's params[0] is 1.
            s.params[0] = player.level < 0 ? 1 : PlayerUnit.levelTable[player.level * 7 + 1];
            s.hitTrap = true;
            if (unitCount < units.length) {
                units[unitCount++] = s;
            }
        }
    }

    /** An impact at (x, y): an explosion that hurts everything but the player within 24 pixels. */
    static void spawnBlast(int x, int y, int owner, boolean a, boolean b, boolean c, int d) {
        // A 48-pixel square centred on the point is the blast's reach.
        spawnActor(x, y, 3, 0);
        int[] blast = {x - (24 << 8), y - (24 << 8), x + (24 << 8), y + (24 << 8)};
        for (int i = 0; i < actorCount; i++) {
            Actor t = actors[i];
            // Skips the player, effects, triggers, the actor whose id is owner, and removed or
            // defeated actors; the player is named as the source of the 10 points.
            if (t != player && t.type != 3 && t.type != 104 && t.uniqueId != owner && !Actor.isInactive(t) && boxesOverlap(t.bounds, blast)) {
                t.applyDamage(player, 10, 0, 0, 0, 1);
            }
        }
    }

    /** Moves the shots and drops those that are spent or out of the level. */
    private static int updateShots(Actor[] shots, int count) {
        // Compacts the list in place and keeps its order; phase 2 marks a shot spent by a hit.
        int n = 0;
        for (int i = 0; i < count; i++) {
            Actor s = shots[i];
            s.applyMotion();
            s.updateAnimFrame();
            if (s.phase != 2 && boxesOverlap(s.bounds, levelBounds)) {
                shots[n++] = s;
            }
        }
        // The freed tail slots are nulled and the new count is returned.
        for (int i = n; i < count; i++) {
            shots[i] = null;
        }
        return n;
    }

    static void setActorState(Actor a, int state) {
        // Ignores null; the player's state goes through setState, any other actor's becomes its
        // phase directly.
        if (a == null) {
            return;
        }
        if (a == player) {
            player.setState(state);
            return;
        }
        a.phase = state;
        // the target of an aiming sequence is the one the player's linked action strikes
        if (state == 40 && (a.type == 11 || a.type == 5)) {
            player.linkedAction = 0;
        }
    }

    // ------------------------------------------------------------------ the frame

    /** One frame of play. */
    static void frame() {
        // Keys are read even while loading, so presses made during a load are used up.
        readKeys();
        if (loading) {
            return;
        }
        // frameTick counts every frame after loading; frameCounter below only the frames actually
        // played.
        frameTick++;
        if (menuOpen) {
            // Only the left soft key, bit 15, is read; the rest of the frame is skipped so play
            // stays paused.
            if (isPressed(1 << 15)) {
                menuOpen = false;
            }
            return;
        }
        if (pauseTimer > 0) {
            // endTry sets 40 frames, about 2.4 seconds at 60 ms, before the level is loaded again.
            if (--pauseTimer == 0 && gameState == 6) {
                restartGame();
            }
            return;
        }
        frameCounter++;
        cinematicActive = activeScript != null && activeScript.isPlaying() && mode == 2;
        if (player != null) {
            // The player reads no keys while a dialogue has frozen play or a cinematic runs; the
            // mask is restored right after, so everything later sees all keys.
            inputMask = frozen || Actor.cinematicPlaying ? 0 : ~disabledKeys;
            player.updateState(false);
            inputMask = -1;
        }
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            // The player is already updated, and removed actors are skipped.
            if (a == player || !a.isActive()) {
                continue;
            }
            a.update();
            // a chaser's phases wait while a script plays (Chaser.update), and so does its motion
            if (activeScript == null || !(a instanceof Chaser)) {
                // Motion comes after update so the velocities update set take effect this frame.
                a.applyMotion();
            }
            a.updateAnimFrame();
            if (a.bubble != null) {
                a.bubble.update();
                // Checked for null again because update may already have dropped the bubble.
                if (a.bubble != null && !a.bubble.isOpen()) {
                    a.bubble = null;
                }
            }
        }
        // Shots are moved after the actors, so a shot an actor spent this frame is dropped now.
        unitCount = updateShots(units, unitCount);
        enemyCount = updateShots(enemies, enemyCount);
        if (activeScript != null) {
            activeScript.update();
            // update may stop or replace the script, hence the second null check.
            if (activeScript != null && activeScript.isFinished()) {
                activeScript = null;
            }
        }
        if (dialogue != null) {
            dialogue.update();
            if (dialogue != null && !dialogue.isOpen()) {
                dialogue = null;
            }
        }
        if (msgTimer > 0 && --msgTimer == 0) {
            message = null;
        }
        // For example 600 ms of cinematic lasts 10 frames at 60 ms each.
        if (Actor.cinematicPlaying && (Actor.cinematicTimer -= frameTime) <= 0) {
            Actor.cinematicPlaying = false;
        }
        if (cinematicDone) {
            // the player has left aiming: the aiming sequence ends
            cinematicDone = false;
            // Only mode 7 is handed back to normal play.
            if (mode == 7) {
                player.setState(1);
                setMode(1);
                sceneLock = false;
            }
        }
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (wipeSpeed > 0) {
            // For example a speed of 20 opens a wipe from 0 to 200 in ten frames; it then stops at
            // the bound.
            wipeSize += wipeReverse ? -wipeSpeed : wipeSpeed;
            if (wipeSize <= 0 || wipeSize >= 200) {
                wipeSize = wipeSize <= 0 ? 0 : 200;
                wipeSpeed = 0;
            }
        }
        // drop the removed actors
        int n = 0;
        // The kept actors stay in their order, so the drawing order does not change.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].isActive()) {
                actors[n++] = actors[i];
            }
        }
        for (int i = n; i < actorCount; i++) {
            actors[i] = null;
        }
        actorCount = n;
        if (chaser != null && !chaser.isActive()) {
            chaser = null;
        }
        // The camera moves after the compaction, so sceneActors holds only live actors.
        selectedActor = player == null ? null : player.target;
        updateCamera();
        // For example a factor of 3 gives 60 / 3 = 20 ms, so animations run at a third of their
        // speed while applyMotion still moves actors in full.
        int step = slowMotion ? frameTime / slowFactor : frameTime;
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            // Animations advance after the updates, so isAnimDone as an update sees it reflects
            // the previous frame.
            a.animator.update(step);
            if (a.overlay != null) {
                a.overlay.update(step);
            }
            if (a.attachment != null) {
                a.attachment.animator.update(step);
            }
        }
        for (int i = 0; i < unitCount; i++) {
            units[i].animator.update(step);
        }
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].animator.update(step);
        }
        if (pointerAnim != null) {
            pointerAnim.update(step);
            // A pointer animation is dropped once it has finished.
            if (pointerAnim.isAnimDone()) {
                pointerAnim = null;
            }
        }
    }

    /**
     * The view follows the player, or the camera target a script set, within the level; scripts
     * and focus areas place it, and while the player aims its keys move it.
     */
    static void updateCamera() {
        int oldX = camX;
        // Phases 18 and 38 are aiming; the camera is then not moved here.
        boolean aiming = player != null && (player.phase == 18 || player.phase == 38);
        if (!aiming && player != null) {
            int gx;
            int gy;
            if (mode == 2) {
                gx = scrollX;
                gy = scrollY;
            } else if (focusEvent != null) {
                gx = focusEvent.params[11];
                gy = focusEvent.params[12];
            } else {
                // tx and ty are the origin that would put the target in the middle of the 320 by
                // 240 view.
                Actor t = cameraTarget != null && cameraTarget.isActive() ? cameraTarget : player;
                int tx = (t.posX >> 8) - 160;
                int ty = (t.posY >> 8) - 120;
                // The view stays put until the target strays more than viewX or viewY: with viewX
                // 40, camX 100 and tx 150, clamp(100, 110, 190) moves it to 110, and then the clip
                // bounds apply.
                gx = clamp(camX, tx - viewX, tx + viewX);
                gy = clamp(camY, ty - viewY, ty + viewY);
                gx = clamp(gx, clipBounds[7], clipBounds[8]);
                gy = clamp(gy, clipBounds[9], clipBounds[10]);
            }
            if (transitionTimer > 0) {
                // Each frame covers 1/transitionTimer of the remaining way; at 1 the division
                // takes the rest, so the goal is reached when the timer runs out.
                camX += (gx - camX) / transitionTimer;
                camY += (gy - camY) / transitionTimer;
                transitionTimer--;
            } else {
                camX = gx;
                camY = gy;
            }
        }
        // Positive when the view moved right this frame.
        scrollSpeed = camX - oldX;
        hoverActor = null;
        sceneActorCount = 0;
        int[] view = {camX << 8, camY << 8, camX + 320 << 8, camY + 240 << 8};
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            if (a.isActive() && boxesOverlap(a.bounds, view)) {
                sceneActors[sceneActorCount++] = a;
                // When several actors hold the centre of the screen, the last one in the list
                // becomes hoverActor.
                if (aiming && a != player && pointInBox(camX + 160 << 8, camY + 120 << 8, a.bounds)) {
                    hoverActor = a;
                }
            }
        }
    }

    // ------------------------------------------------------------------ world

    /** The tile kind at a map cell; outside the map a wall. */
    static int tileAt(int col, int row) {
        // Anything off the map is kind 0, a wall, so the map's edges block.
        if (row < 0 || col < 0 || row >= map.length || col >= map[row].length) {
            return 0;
        }
        return map[row][col];
    }

    /** The tile kind under a point in pixels. */
    static int cellKind(int px, int py) {
        // Negative pixels are checked first because integer division rounds toward zero, and -5 /
        // 20 would give column 0.
        return px < 0 || py < 0 ? 0 : tileAt(px / 20, py / 20);
    }

    private static boolean blocks(int kind) {
        // The same kinds Actor.isWalkableTile leaves out.
        return kind == 0 || kind == 2 || kind == 3;
    }

    /** No blocking tile on the line between two points in 1/256 pixel. */
    private static boolean lineClear(int x0, int y0, int x1, int y1) {
        // Samples about every 5 pixels, ends included: 23 pixels give 5 steps and 6 samples; long
        // keeps the products from overflowing.
        int steps = distanceBetween(x0, y0, x1, y1) / 5 + 1;
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (int) ((long) (x1 - x0) * i / steps);
            int y = y0 + (int) ((long) (y1 - y0) * i / steps);
            if (blocks(cellKind(x >> 8, y >> 8))) {
                return false;
            }
        }
        return true;
    }

    /** The player is within range pixels of the box and no blocking tile lies between. */
    static boolean hasLineOfSight(int[] box, int range) {
        // Nothing sees a player who is down, phase 19.
        if (player == null || player.phase == 19) {
            return false;
        }
        // The line goes from the box's centre to a point 10 pixels above the player's position.
        int cx = box[0] + box[2] >> 1;
        int cy = box[1] + box[3] >> 1;
        return distanceBetween(cx, cy, player.posX, player.posY) <= range
                && lineClear(cx, cy, player.posX, player.posY - (10 << 8));
    }

    /** No blocking tile in the box, nor on the line from (x, y) to it. */
    static boolean isAreaClear(int x, int y, int x0, int y0, int x1, int y1) {
        // Samples a 10-pixel grid from the box's top-left corner, then checks the line from (x, y)
        // to the box's centre.
        for (int py = y0 >> 8; py <= y1 >> 8; py += 10) {
            for (int px = x0 >> 8; px <= x1 >> 8; px += 10) {
                if (blocks(cellKind(px, py))) {
                    return false;
                }
            }
        }
        return lineClear(x, y, x0 + x1 >> 1, y0 + y1 >> 1);
    }

    /**
     * The tiles of the shortest free path between two points, start first, each as row << 16 |
     * column; null when there is none.
     */
    static int[] tilePath(int x0, int y0, int x1, int y1) {
        // A breadth-first search over the four neighbours of each cell; prev holds -2 for unseen
        // cells and -1 for the start.
        int rows = map.length;
        int cols = rows == 0 ? 0 : map[0].length;
        int from = cell(x0, y0, cols);
        int to = cell(x1, y1, cols);
        if (from < 0 || to < 0) {
            return null;
        }
        int[] prev = new int[rows * cols];
        for (int i = 0; i < prev.length; i++) {
            prev[i] = -2;
        }
        // Each cell is queued at most once, so one slot per cell is enough.
        int[] queue = new int[prev.length];
        int head = 0;
        int tail = 0;
        queue[tail++] = from;
        prev[from] = -1;
        // Stops as soon as the goal is reached; a start equal to the goal gives a path of one
        // tile.
        while (head < tail && prev[to] == -2) {
            int c = queue[head++];
            for (int d = 0; d < 4; d++) {
                int col = c % cols + (d == 0 ? -1 : d == 1 ? 1 : 0);
                int row = c / cols + (d == 2 ? -1 : d == 3 ? 1 : 0);
                int next = row * cols + col;
                // The column check stops a step left from column 0 wrapping onto the row above;
                // blocking goal cells are never entered, so they give null.
                if (col >= 0 && row >= 0 && col < cols && row < rows && prev[next] == -2 && !blocks(map[row][col])) {
                    prev[next] = c;
                    queue[tail++] = next;
                }
            }
        }
        if (prev[to] == -2) {
            return null;
        }
        // The path is walked back through prev, first to count, then to fill from the end so the
        // start comes first; row 3, column 7 is stored as 3 << 16 | 7.
        int length = 0;
        for (int c = to; c != -1; c = prev[c]) {
            length++;
        }
        int[] path = new int[length];
        for (int c = to; c != -1; c = prev[c]) {
            path[--length] = c / cols << 16 | c % cols;
        }
        return path;
    }

    private static int cell(int x, int y, int cols) {
        // The column count comes from map[0] for every row.
        int col = (x >> 8) / 20;
        int row = (y >> 8) / 20;
        return x < 0 || y < 0 || row >= map.length || col >= cols ? -1 : row * cols + col;
    }

    /** Tiles along a free path, 999 when there is none. */
    static int pathDistance(int x0, int y0, int x1, int y1) {
        int[] path = tilePath(x0, y0, x1, y1);
        // Steps between tiles: 0 on the same tile, 1 next door.
        return path == null ? 999 : path.length - 1;
    }

    /** A live shot reaches an active actor it overlaps, but not the vehicle the player rides. */
    static boolean canStrike(Actor unit, Actor a) {
        // Needs a player; spent shots and the player's vehicle, player.partner, are left out.
        return unit.phase != 2 && a.isActive() && a != player.partner && inRange(unit, a.bounds);
    }

    static boolean inRange(Actor a, int[] box) {
        return boxesOverlap(a.bounds, box);
    }

    static boolean boxesOverlap(int[] a, int[] b) {
        // Boxes are {x0, y0, x1, y1}; the test is strict, so boxes that only touch do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static boolean inside(int x, int y, int x0, int y0, int x1, int y1) {
        // The edges count as inside.
        return x >= x0 && x <= x1 && y >= y0 && y <= y1;
    }

    static boolean pointInBox(int x, int y, int[] box) {
        return inside(x, y, box[0], box[1], box[2], box[3]);
    }

    /** Pixels between two actors. */
    static int distanceBetween(Actor a, Actor b) {
        return distanceBetween(a.posX, a.posY, b.posX, b.posY);
    }

    /** Pixels between two points in 1/256 pixel. */
    static int distanceBetween(int x0, int y0, int x1, int y1) {
        // Each difference is cut to whole pixels before squaring, so fractions are lost: 3 and 4
        // pixels give 5.
        long dx = x1 - x0 >> 8;
        long dy = y1 - y0 >> 8;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    static int absDistance(int v) {
        return v < 0 ? -v : v;
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** sin(d) * 256 for d of 0 to 90 degrees in steps of 5. */
    private static final short[] SINE = {0, 22, 44, 66, 88, 108, 128, 147, 165, 181, 196, 210, 222, 232, 241, 247, 252, 255, 256};

    /** sin of whole degrees, times 256. */
    private static int sin(int d) {
        // Folds any angle into 0..90 and interpolates between the 5-degree entries: 32 degrees
        // gives 128 + (147 - 128) * 2 / 5 = 135, and 200 degrees folds to 20 and gives -88.
        d = angleIndex(d);
        int q = d % 180 > 90 ? 180 - d % 180 : d % 180;
        int v = SINE[q / 5] + (q % 5 == 0 ? 0 : (SINE[q / 5 + 1] - SINE[q / 5]) * (q % 5) / 5);
        return d >= 180 ? -v : v;
    }

    private static int cos(int d) {
        // cos(d) is sin(d + 90).
        return sin(d + 90);
    }

    /** Degrees of the direction (dx, dy): 0 right, 90 down, 180 left, 270 up. */
    static int angleOf(int dx, int dy) {
        // A zero vector gives 0.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        long ax = absDistance(dx);
        long ay = absDistance(dy);
        // the angle whose tangent is the smaller over the larger side, 0 to 45
        int a = 0;
        long small = Math.min(ax, ay);
        long large = Math.max(ax, ay);
        // Finds the largest angle up to 45 whose tangent is at most small over large, comparing
        // cross products instead of dividing; equal sides stop at 45.
        while (a < 45 && (long) sin(a + 1) * large <= (long) cos(a + 1) * small) {
            a++;
        }
        // Steeper than 45 degrees is measured from the vertical; then left and upward vectors are
        // mirrored, so (0, -10) gives 270 and (-10, 0) gives 180.
        if (ay > ax) {
            a = 90 - a;
        }
        if (dx < 0) {
            a = 180 - a;
        }
        if (dy < 0) {
            a = 360 - a;
        }
        // An angle of 360 from a flat upward-right vector becomes 0.
        return angleIndex(a);
    }

    static int angleIndex(int a) {
        // Java's % keeps the sign, so -30 becomes (-30 + 360) % 360 = 330.
        return (a % 360 + 360) % 360;
    }

    /** The same direction as angleOf on a 0..255 scale. */
    static int directionTo(int dx, int dy) {
        // For example 90 degrees gives 90 * 256 / 360 = 64.
        return angleOf(dx, dy) * 256 / 360;
    }

    static int randomAngle(int base) {
        // Up to 6 either way of base.
        return base + randomRange(-6, 6);
    }

    static int randomRange(int lo, int hi) {
        // Both ends included: randomRange(10, 60) gives 10 to 60; >>> 1 keeps the value
        // non-negative, and hi must not be below lo.
        return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
    }

    /** The bubble's y: a unless the bubble would leave the screen, then b kept on it. */
    static int resolveY(int a, int b) {
        // The bubble spans a + 25 to a + 62: a of -40 puts its top at -15, so b is used, kept
        // within -25 and 178.
        if (a + 25 >= 0 && a + 62 <= 240) {
            return a;
        }
        return clamp(b, -25, 240 - 62);
    }

    // ------------------------------------------------------------------ flow

    static void setMode(int m) {
        mode = m;
    }

    static int currentMode() {
        return mode;
    }

    /** 7 centres the view on the player at once; the other scenes follow it. */
    static void setScene(int s) {
        // Any scene but 7 changes nothing here.
        if (s == 7 && player != null) {
            camX = (player.posX >> 8) - 160;
            camY = (player.posY >> 8) - 120;
        }
    }

    static void applyFlags(int[] flags) {
        // Replaces the disabled keys rather than adding to them; an empty array enables all keys.
        disabledKeys = 0;
        for (int i = 0; i < flags.length; i++) {
            disabledKeys |= flags[i];
        }
    }

    /** Slow motion by the factor f. */
    static void setSlowMotion(int f) {
        // A factor of 1 or less turns slow motion off.
        slowMotion = f > 1;
        slowFactor = f > 1 ? f : 1;
    }

    static void clearSlowMotion() {
        slowMotion = false;
        slowFactor = 1;
    }

    /** Puts the view's origin at the point (x, y) in 1/256 pixel and holds it there. */
    static void scrollCamera(int x, int y) {
        // The origin and the goal are both set, so with mode 2 the view does not move: 25600 gives
        // 100 pixels.
        scrollX = camX = x >> 8;
        scrollY = camY = y >> 8;
        setMode(2);
    }

    /** Glides the view's origin to the point (x, y) in 1/256 pixel and holds it there. */
    static void panCamera(int x, int y) {
        scrollX = x >> 8;
        scrollY = y >> 8;
        // updateCamera eases the view over 32 frames.
        transitionTimer = 32;
        setMode(2);
    }

    static void shake(int n) {
        // Frames during which paint shifts the view by up to 3 pixels each way.
        shakeTimer = n;
    }

    static void flash() {
        // Two frames of full white.
        flashTimer = 2;
    }

    static void playSound(int id) {
        if (!Settings.sound || Settings.muted) {
            return;
        }
        try {
            // * and % bind before +, so id 19 plays note 60 + 95 % 24 = 83, for 80 ms at volume
            // 60.
            Manager.playTone(60 + id * 5 % 24, 80, 60);
        } catch (Exception e) {
            // a host without tones stays silent
        }
    }

    /** The text of a string id, empty when the level has none. */
    static String getString(int id) {
        // Level strings are stored under Integer keys.
        String s = (String) strings.get(new Integer(id));
        return s == null ? "" : s;
    }

    /** The in-game menu; it pauses play until the left soft key closes it. */
    static void toggleMenu() {
        menuOpen = !menuOpen;
    }

    static void clearMenu() {
        menuOpen = false;
    }

    private static void showMessage(String text, int frames) {
        message = text;
        msgTimer = frames;
    }

    /** Health, ammunition and counters in the message box. */
    static void showStatus() {
        // Shows the two pairs the HUD shows beside its first two icons, plus counters[3], for 60
        // frames.
        showMessage(getString(3) + " " + player.params[2] + "/" + player.params[1] + "  " + getString(4) + " "
                + player.params[9] + "/" + player.params[10] + "  " + getString(5) + " " + counters[3], 60);
    }

    static void closeMessage() {
        message = null;
        msgTimer = 0;
    }

    /** Keeps the player's place, health, weapon and ammunition in a record store. */
    static void quickSave() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Ten ints written by DataOutputStream, four bytes each, 40 bytes in all.
            int[] keep = {player.posX, player.posY, player.params[1], player.params[2], player.params[9],
                player.params[10], player.level, player.previousLevel, player.params[17], player.params[18]};
            for (int i = 0; i < keep.length; i++) {
                out.writeInt(keep[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("quicksave", true);
            // The first record added to an empty store gets id 1, which later saves overwrite.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // Any failure only shows string 8.
            showMessage(getString(8), 40);
        }
    }

    static void quickLoad() {
        try {
            RecordStore rs = RecordStore.openRecordStore("quicksave", false);
            // The values are read back in the order quickSave wrote them; a store that does not
            // exist throws and shows string 8.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            player.posX = in.readInt();
            player.posY = in.readInt();
            player.params[1] = in.readInt();
            player.params[2] = in.readInt();
            player.params[9] = in.readInt();
            player.params[10] = in.readInt();
            player.level = in.readInt();
            player.previousLevel = in.readInt();
            player.params[17] = in.readInt();
            player.params[18] = in.readInt();
            // The player comes back standing, phase 1, with animation 0 and no motion.
            player.velX = player.velY = 0;
            player.phase = 1;
            player.playAnim(0, -1);
            player.updateAnimFrame();
        } catch (Exception e) {
            showMessage(getString(8), 40);
        }
    }

    /** The player is down: the chasers stop. */
    static void onDeath() {
        // State 5 marks the player as down.
        gameState = 5;
        playSound(19);
    }

    /** The player's fall has ended. */
    static void onDefeat() {
        endTry(11);
    }

    /** Ends the try: defeat when the player is down, else the stage is cleared. */
    static void advance() {
        endTry(player != null && player.phase == 19 ? 11 : 12);
    }

    /** Carries out pendingAction: 1, a chaser has caught the player. */
    static void nextStage() {
        // Anything but 1 is left pending.
        if (pendingAction == 1) {
            pendingAction = 0;
            endTry(10);
        }
    }

    /** Shows the end of the try, then the level starts again. */
    private static void endTry(int text) {
        // Only one end per try counts; later calls are ignored until load sets gameState back to
        // 1.
        if (gameState == 6) {
            return;
        }
        gameState = 6;
        showMessage(getString(text), 40);
        // frame counts these 40 frames down and then calls restartGame.
        pauseTimer = 40;
    }

    /** Loads the level again on a BackgroundTask. */
    static void restartGame() {
        // frame stops playing at once, and the new load resets the level's state.
        loading = true;
        new Thread(new BackgroundTask(LEVEL)).start();
    }

    /** The closing key of a dialogue does not reach play. */
    static void endDialogue() {
        // 16416 is 1 << 14 | 1 << 5: the fire key and numeric key 5.
        clearKeys(16416);
        // Makes run repaint even while paused.
        needsRepaint = true;
    }

    public final void onDialogueOpen() {
        // frame gives the player no keys while this is set.
        frozen = true;
    }

    public final void onDialogueClose() {
        frozen = false;
    }

    // ------------------------------------------------------------------ drawing

    static void setColor(int c) {
        // Only the low 24 bits are kept.
        graphics.setColor(c & 0xFFFFFF);
    }

    static void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        graphics.fillRoundRect(x, y, w, h, aw, ah);
    }

    static void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        graphics.drawRoundRect(x, y, w, h, aw, ah);
    }

    /** The box behind a speaker's name. */
    static void drawLabelBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x203050);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, h);
    }

    protected final void paint(Graphics g) {
        // Holds the same lock as frame, and graphics is kept static so Animator.draw and the
        // renderers can draw on it during this call.
        synchronized (Game.class) {
            graphics = g;
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            if (loading) {
                font.drawString(g, "\\0" + "Loading...", 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            // The shake shifts the camera for drawing only and is undone before the HUD, so the
            // HUD stays still and play does not see it.
            int dx = shakeTimer > 0 ? randomRange(-3, 3) : 0;
            int dy = shakeTimer > 0 ? randomRange(-3, 3) : 0;
            camX += dx;
            camY += dy;
            drawWorld(g);
            camX -= dx;
            camY -= dy;
            drawHud(g);
        }
    }

    private static void drawWorld(Graphics g) {
        // Layer 0's origin is the world-pixel corner of the view.
        Animator.originX[0] = camX;
        Animator.originY[0] = camY;
        // Covers from one cell before the view to the cell holding its far edges, coloured by tile
        // kind.
        for (int row = camY / 20 - 1; row <= (camY + 240) / 20; row++) {
            for (int col = camX / 20 - 1; col <= (camX + 320) / 20; col++) {
                g.setColor(TILE_COLORS[tileAt(col, row)]);
                g.fillRect(col * 20 - camX, row * 20 - camY, 20, 20);
            }
        }
        // Actors are drawn in list order, each with its overlay and shown attachment; then the
        // player's shots, hostile shots, the target frame and, on top, the speech bubbles.
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            drawActor(a);
            if (a.overlay != null) {
                a.overlay.draw();
            }
            if (a.attachment != null && a.attachment.isShown()) {
                drawActor(a.attachment);
            }
        }
        for (int i = 0; i < unitCount; i++) {
            drawActor(units[i]);
        }
        for (int i = 0; i < enemyCount; i++) {
            drawActor(enemies[i]);
        }
        // A red frame 2 pixels outside the target's body box, hidden while aiming.
        if (player != null && player.target != null && player.phase != 18 && player.phase != 38) {
            g.setColor(0xFF4040);
            g.drawRect((player.target.bounds[0] >> 8) - camX - 2, (player.target.bounds[1] >> 8) - camY - 2,
                    (player.target.bounds[2] - player.target.bounds[0] >> 8) + 4,
                    (player.target.bounds[3] - player.target.bounds[1] >> 8) + 4);
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].bubble != null) {
                actors[i].bubble.render();
            }
        }
    }

    private static void drawActor(Actor a) {
        // The screen position is taken from the camera as it is now, shake included.
        a.updateScreenPos();
        a.animator.setPosition(a.screenX, a.screenY);
        a.animator.draw();
        if (a.overlay != null) {
            // The overlay sits 30 pixels above the actor; drawWorld draws it after this.
            a.overlay.setPosition(a.screenX, a.screenY - 30);
        }
    }

    private static void drawHud(Graphics g) {
        // A cross-hair at the middle of the screen, red in phase 18 and white in 38.
        if (player != null && (player.phase == 18 || player.phase == 38)) {
            g.setColor(player.phase == 18 ? 0xFF2020 : 0xFFFFFF);
            g.drawArc(150, 110, 20, 20, 0, 360);
            g.drawLine(160, 104, 160, 136);
            g.drawLine(144, 120, 176, 120);
        }
        if (dialogue != null) {
            dialogue.render();
        }
        if (activeScript != null) {
            activeScript.draw(g);
        }
        // A script with hidden set hides the HUD.
        if (player != null && (activeScript == null || !activeScript.hidden)) {
            // The numbers sit to the right of the icons at x 262.
            hud[0].drawText(font, player.params[2] + "/" + player.params[1], 276, 16, Graphics.LEFT | Graphics.VCENTER);
            hud[1].drawText(font, player.params[9] + "/" + player.params[10], 276, 58, Graphics.LEFT | Graphics.VCENTER);
            if (pointerAnim != null) {
                pointerAnim.setPosition(262, 79);
                pointerAnim.draw();
            }
            // Each Chaser draws its own countdown.
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] instanceof Chaser) {
                    ((Chaser) actors[i]).drawChaseTimer();
                }
            }
        }
        if (message != null && msgTimer > 0) {
            g.setColor(0x000000);
            g.fillRect(10, 200, 300, 30);
            g.setColor(0xFFFFFF);
            g.drawRect(10, 200, 300, 30);
            font.drawString(g, "\\0" + message, 160, 215, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The menu shows strings 1 and 2.
        if (menuOpen) {
            g.setColor(0x202020);
            g.fillRect(80, 80, 160, 80);
            g.setColor(0xFFFFFF);
            g.drawRect(80, 80, 160, 80);
            font.drawString(g, "\\0" + getString(1), 160, 105, Graphics.HCENTER | Graphics.VCENTER);
            font.drawString(g, "\\0" + getString(2), 160, 135, Graphics.HCENTER | Graphics.VCENTER);
        }
        // For example wipeX 160, wipeY 120 and wipeSize 50 leave the square from 110 to 210 across
        // and 70 to 170 down; a reverse wipe that has shrunk to 0 keeps the screen black.
        if (wipeSpeed > 0 || wipeSize < 200 && wipeReverse) {
            // the view shows only a square of half-size wipeSize around (wipeX, wipeY)
            g.setColor(0);
            g.fillRect(0, 0, 320, Math.max(0, wipeY - wipeSize));
            g.fillRect(0, wipeY + wipeSize, 320, 240);
            g.fillRect(0, 0, Math.max(0, wipeX - wipeSize), 240);
            g.fillRect(wipeX + wipeSize, 0, 320, 240);
        }
        // White covers everything, the HUD included.
        if (flashTimer > 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 320, 240);
        }
    }

    /**
     * Indexed by tile kind, 0 to 10.
     */
    private static final int[] TILE_COLORS = {0x101010, 0x6b8e4e, 0x505860, 0x8a7a5a, 0x9a6a3a, 0x9a6a3a, 0x9a6a3a,
        0x9a6a3a, 0x3a3a6a, 0x7a5a9a, 0x7a5a9a};
}
