/*
 * Checks that loading places the player at (50, 90), creates the listed actors with their kinds,
 * starts the start script, and that one frame advances the frame counter by one and moves the
 * player out of its first phase.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingTheLevelPlacesTheActorsAndTheLoopRuns() {
        TestHost.start();
        assertNotNull(Game.player);
        assertEquals(50, Game.player.posX >> 8);
        assertEquals(90, Game.player.posY >> 8);
        assertTrue(Game.findActor(2) instanceof Chaser);
        assertEquals(1, Game.findActor(10).type);
        assertNotNull("the start script plays", Game.activeScript);
        int frames = Game.frameCounter;
        TestHost.frames(1);
        assertEquals(frames + 1, Game.frameCounter);
        assertEquals("the player left its first phase", 1, Game.player.phase);
    }
}
