import static org.junit.Assert.*;

import org.junit.Test;

public class ChaserTest {
    @Test
    public void aWatchingChaserMovesTowardThePlayerBeyondItsView() {
        TestHost.start();
        Game.activeScript = null;
        Chaser c = (Chaser) Game.findActor(2);
        PlayerUnit p = Game.player;
        p.posX = 80 << 8;
        p.posY = c.posY;
        int far = Game.distanceBetween(p, c);
        assertTrue(far > Game.viewRange);
        TestHost.frames(20);
        assertTrue("closer after 20 frames", Game.distanceBetween(p, c) < far - 50);
    }

    @Test
    public void thePlayersShotsHoldItForTheTimeOfTheTable() {
        TestHost.start();
        Game.activeScript = null;
        Chaser c = (Chaser) Game.findActor(2);
        PlayerUnit p = Game.player;
        p.posX = 170 << 8;
        p.posY = c.posY;
        for (int i = 0; i < 200 && c.params[8] > 0; i++) {
            Game.spawnEffect(0, 0, c.posX, c.posY - (16 << 8), 0, c.posX, c.posY, 0);
            TestHost.frames(1);
        }
        assertTrue(c.params[8] <= 0);
        TestHost.frames(10);
        assertEquals("held", 4, c.phase);
        int frames = Chaser.timeTable[Game.difficultyIndex] * 1000 / Game.frameTime;
        TestHost.frames(frames - 15);
        assertEquals(4, c.phase);
        assertEquals("the try goes on while the time runs", 1, Game.gameState);
        TestHost.frames(20);
        assertEquals("seen when the time is out: the try ends", 6, Game.gameState);
    }
}
