import static org.junit.Assert.*;

import org.junit.Test;

public class DialogueTest {
    private static void fire() {
        TestHost.press(TestHost.FIRE);
        TestHost.frames(1);
        TestHost.release(TestHost.FIRE);
        TestHost.frames(1);
    }

    @Test
    public void thePanelAdvancesOnFireThroughItsChildAndClosesAtItsLastLine() {
        TestHost.start();
        // 41 frames give the start script time to open the panel.
        TestHost.frames(41);
        assertNotNull("the start script opens the panel", Game.dialogue);
        assertTrue("play waits", Game.frozen);
        int lastLine = Game.dialogueLines.length - 1;
        int chars = 0;
        for (int i = 0; i < lastLine; i++) {
            chars += Game.dialogueLines[i].length();
        }
        // every press reveals two characters; all lines but the last are not enough to close it
        for (int i = 0; i < chars / 2; i++) {
            fire();
        }
        assertNotNull(Game.dialogue);
        for (int i = 0; i < 100 && Game.dialogue != null; i++) {
            fire();
        }
        assertNull("closed at its last line", Game.dialogue);
        assertFalse(Game.frozen);
    }

    @Test
    public void aBubbleRevealsItsTextAndFreesItself() {
        TestHost.startInPlay();
        Actor enemy = Game.findActor(11);
        enemy.startSpeech(0, 100);
        assertNotNull(enemy.bubble);
        assertTrue(enemy.bubble.isOpen());
        // Example: a 40-character text gives 600 frames. The bubble must last until 30 frames
        // before that and be gone 60 frames after.
        int frames = Game.getString(100).length() / 2 * 30;
        TestHost.frames(frames - 30);
        assertNotNull("still revealing", enemy.bubble);
        TestHost.frames(90);
        assertNull(enemy.bubble);
    }

    /** Presses of FIRE until the start script's panel closes, with its line 2 as given. */
    private static int pressesToClose(String line2) {
        TestHost.start();
        // The lines are replaced before the start script opens the panel. The digits after # are
        // the header that names the speaker.
        Game.dialogueLines = new String[] {"#00 Welcome, agent.", "#10 Move: arrows.", line2, "#02 Good luck."};
        TestHost.frames(41);
        int presses = 0;
        // At most 100 presses, so a panel that never closes still ends the loop.
        for (; presses < 100 && Game.dialogue != null; presses++) {
            fire();
        }
        return presses;
    }

    @Test
    public void aLineBackInThePromptWithThePromptsSpeakerIsNoBranch() {
        // a branch reveals its line anew; with the prompt's own speaker (header digit) the prompt
        // takes the line where it stands
        assertTrue(pressesToClose("#00 Fire: 5 or OK.") < pressesToClose("#01 Fire: 5 or OK."));
    }
}
