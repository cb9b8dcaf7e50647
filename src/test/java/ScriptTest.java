/*
 * Tests for the level's scripts, choice prompts, the two-option menu, quick save and the stage's
 * end trigger, each run on a freshly loaded level through TestHost. A test moves the player onto
 * an actor's spot or taps keys by pressing for one frame and releasing, runs frames, then checks
 * positions, phases, the game state or the player's bubble. Positions are kept shifted left by 8,
 * so `>> 8` gives whole pixels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest {
    @Test
    public void aTrackMovesItsActorToTheKeyframesTargetByThatFrame() {
        TestHost.start();
        Actor enemy = Game.findActor(11);
        TestHost.frames(15);
        // Fifteen frames into the thirty-frame move, x must lie strictly between 110 and 150, so
        // the track moves the actor gradually rather than jumping to the keyframe's target.
        assertTrue("on its way", (enemy.posX >> 8) > 110 && (enemy.posX >> 8) < 150);
        TestHost.frames(15);
        // By frame 30 both coordinates equal the target exactly, with no fractional remainder.
        assertEquals(150, enemy.posX >> 8);
        assertEquals(150, enemy.posY >> 8);
    }

    /** The player steps onto the trigger of the choice prompt; key 1 restarts the level. */
    private static boolean choose(int key) throws Exception {
        TestHost.startInPlay();
        PlayerUnit p = Game.player;
        // The ten frames let the trigger fire and attach the prompt's icon to the player before
        // any key is sent.
        TestHost.stepOnto(26);
        TestHost.frames(10);
        assertNotNull("the prompt shows its icon", p.attachment);
        // A key of 0 presses nothing, so the prompt runs out on its own.
        if (key != 0) {
            TestHost.press(key);
            TestHost.frames(1);
            TestHost.release(key);
        }
        // A restart replaces the player object, so a changed reference is how a restart is
        // detected. Giving up after 150 frames makes the no-restart case end with false.
        for (int i = 0; i < 150 && Game.player == p; i++) {
            TestHost.frames(1);
            // Frames are held back while the level is loading, so none runs on a half-built level.
            while (Game.loading) {
                Thread.sleep(5);
            }
        }
        return Game.player != p;
    }

    @Test
    public void theChoiceKeyStartsTheFirstScriptAndNoKeyTheSecond() throws Exception {
        assertTrue("script 51 restarts the level", choose(javax.microedition.lcdui.Canvas.KEY_NUM1));
        // Without a key, the same player survives all 150 frames.
        assertFalse(choose(0));
    }

    @Test
    public void quickSaveThenQuickLoadPutsThePlayerBack() {
        TestHost.startInPlay();
        PlayerUnit p = Game.player;
        p.posX = 123 << 8;
        p.params[2] = 77;
        // The values saved are x 123, stored as 31488, and 77.
        Game.quickSave();
        p.posX = 200 << 8;
        p.params[2] = 10;
        // Quick load writes back into the same player object, since the assertions read p rather
        // than Game.player.
        Game.quickLoad();
        assertEquals(123, p.posX >> 8);
        assertEquals(77, p.params[2]);
    }

    @Test
    public void theTwoOptionMenuActivatesTheTriggerOfTheChosenOption() {
        TestHost.startInPlay();
        PlayerUnit p = Game.player;
        // Saved at the start spot, x 50, so a load shows as a jump back from 200.
        Game.quickSave();
        TestHost.stepOnto(27);
        TestHost.frames(3);
        p.posX = 200 << 8;
        // the second option, Load, is selected first
        TestHost.press(TestHost.FIRE);
        TestHost.frames(1);
        TestHost.release(TestHost.FIRE);
        TestHost.frames(3);
        // Phase 1 on actor 23 shows that the Load option's trigger fired.
        assertEquals(1, Game.findActor(23).phase);
        assertEquals("loaded", 50, p.posX >> 8);
    }

    @Test
    public void aKeyHeldForThreeFramesFlipsTheMenuOnce() {
        TestHost.startInPlay();
        TestHost.stepOnto(27);
        TestHost.frames(3);
        // LEFT is down for three frames; FIRE confirms on the second: the first option, Save
        TestHost.press(TestHost.LEFT);
        TestHost.frames(1);
        TestHost.press(TestHost.FIRE);
        TestHost.frames(1);
        TestHost.release(TestHost.FIRE);
        TestHost.frames(1);
        TestHost.release(TestHost.LEFT);
        // Although LEFT stayed down for three frames, the selection moved once, to Save, so only
        // actor 22 was activated.
        assertEquals(1, Game.findActor(22).phase);
        assertEquals(0, Game.findActor(23).phase);
    }

    @Test
    public void theTriggerAtTheFarEndClearsTheStage() throws Exception {
        TestHost.startInPlay();
        TestHost.stepOnto(32);
        TestHost.frames(2);
        // Game state 6 is the state this test expects once the stage ends.
        assertEquals("the try ends", 6, Game.gameState);
        // The message field is private, so reflection reads its static value.
        java.lang.reflect.Field message = Game.class.getDeclaredField("message");
        message.setAccessible(true);
        assertEquals(Game.getString(12), message.get(null));
    }

    /**
     * Trigger 40 runs script 70: two choices of key 1, the second's starts script 52; trigger 41
     * runs script 71: op 105 on pickup 21, then a bubble.
     */
    private static final String SCRIPTS = "actor 104 40 150 70 0 2=0 3=70\n"
            + "actor 104 41 190 70 0 2=0 3=71\n"
            + "script 70\ntrack 0 0\n@0 109 1\n@20 110 0 0\n@30 109 1\n@50 110 52 0\n"
            + "script 71\ntrack 0 0\n@0 105 21 1\n@5 111 1 0 101\n";

    private static void tap(int key) {
        TestHost.press(key);
        TestHost.frames(1);
        TestHost.release(key);
    }

    @Test
    public void aChoiceArmedAfterASkippedOneTakesItsKey() {
        TestHost.startWith(SCRIPTS);
        DialogueNode startBubble = Game.player.bubble;
        TestHost.stepOnto(40);
        TestHost.frames(5);
        // another key skips the first choice
        tap(javax.microedition.lcdui.Canvas.KEY_NUM3);
        // Thirty frames carry script 70 past its second choice at frame 30.
        TestHost.frames(30);
        tap(javax.microedition.lcdui.Canvas.KEY_NUM1);
        TestHost.frames(20);
        assertNotNull("script 52's bubble", Game.player.bubble);
        // A different bubble object shows that script 52 ran and replaced the start bubble.
        assertNotSame(startBubble, Game.player.bubble);
    }

    @Test
    public void op105OnAnActorNoLongerInTheLevelLetsTheScriptGoOn() {
        TestHost.startWith(SCRIPTS);
        DialogueNode startBubble = Game.player.bubble;
        TestHost.stepOnto(21);
        TestHost.frames(1);
        // Once taken, pickup 21 is gone, so op 105 in script 71 names an actor that no longer
        // exists.
        assertNull("the pickup is taken", Game.findActor(21));
        TestHost.stepOnto(41);
        TestHost.frames(10);
        // The bubble at frame 5 still appears, so the script went on past op 105.
        assertNotNull(Game.player.bubble);
        assertNotSame(startBubble, Game.player.bubble);
    }
}
