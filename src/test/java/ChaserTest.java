/*
 * Tests how a Chaser moves, is held and is released, looking actors up by id with Game.findActor.
 * wornDown sets the player 190 px across and spawns a shot on chaser 2 every frame, for at most
 * 200 frames, until its params[8] is spent. The held tests then watch phase 4, the attachment's
 * animation and Game.gameState. The rest check waypoint walking, a pause while a script plays and
 * where a far chaser is put.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChaserTest {
    @Test
    public void aWatchingChaserMovesTowardThePlayerBeyondItsView() {
        TestHost.startInPlay();
        Chaser c = (Chaser) Game.findActor(2);
        PlayerUnit p = Game.player;
        // 80 << 8 is 20480 in 1/256 px, and the test first asserts that the distance to the chaser
        // is beyond Game.viewRange.
        p.posX = 80 << 8;
        p.posY = c.posY;
        int far = Game.distanceBetween(p, c);
        assertTrue(far > Game.viewRange);
        TestHost.frames(20);
        assertTrue("closer after 20 frames", Game.distanceBetween(p, c) < far - 50);
    }

    /** Chaser 2 under the player's shots, fired from 100 px away, until its params[8] is spent. */
    private static Chaser wornDown() {
        TestHost.startInPlay();
        Chaser c = (Chaser) Game.findActor(2);
        Game.player.posX = 190 << 8;
        Game.player.posY = c.posY;
        for (int i = 0; i < 200 && c.params[8] > 0; i++) {
            // Each shot starts 16 px above the chaser and is aimed at its position.
            Game.spawnShot(0, 0, c.posX, c.posY - (16 << 8), 0, c.posX, c.posY, 0);
            TestHost.frames(1);
        }
        assertTrue(c.params[8] <= 0);
        return c;
    }

    @Test
    public void thePlayersShotsHoldItForTheTimeOfTheTable() {
        Chaser c = wornDown();
        TestHost.frames(10);
        assertEquals("held", 4, c.phase);
        // The table entry is multiplied by 1000 and divided by Game.frameTime. For example, an
        // entry of 10 with a frameTime of 50 gives 200 frames. After the 10 frames already
        // stepped, frames - 15 more leaves the chaser 5 frames short of the limit, and 20 more
        // pass it by 15.
        int frames = Chaser.timeTable[Game.difficultyIndex] * 1000 / Game.frameTime;
        TestHost.frames(frames - 15);
        assertEquals(4, c.phase);
        assertEquals("the try goes on while the time runs", 1, Game.gameState);
        TestHost.frames(20);
        assertEquals("seen when the time is out: the try ends", 6, Game.gameState);
    }

    @Test
    public void fireNearAHeldChaserReleasesIt() {
        Chaser c = wornDown();
        PlayerUnit p = Game.player;
        TestHost.frames(10);
        assertEquals(4, c.phase);
        assertEquals("the far icon", 19, c.attachment.currentAnim());
        // Moving 20 px to the side must switch the icon from animation 19 to 5.
        p.posX = c.posX + (20 << 8);
        TestHost.frames(2);
        assertEquals("the near icon", 5, c.attachment.currentAnim());
        TestHost.press(TestHost.FIRE);
        TestHost.frames(2);
        TestHost.release(TestHost.FIRE);
        assertEquals("released", 0, c.phase);
        // Releasing restores params[8] from params[17].
        assertEquals(c.params[17], c.params[8]);
    }

    @Test
    public void aChaserThatDoesNotHuntWalksToAWaypointAndSearchesThere() {
        TestHost.startInPlay();
        Chaser c = (Chaser) Game.findActor(3);
        Route wp = Actor.findWayPoint(1);
        int before = Game.distanceBetween(c.posX, c.posY, wp.x, wp.y);
        TestHost.frames(30);
        // The distance must shrink by more than 40 in 30 frames, and then stay the same while
        // searching.
        assertTrue("walked toward waypoint 1", Game.distanceBetween(c.posX, c.posY, wp.x, wp.y) < before - 40);
        assertTrue(c.searching);
        int x = c.posX;
        TestHost.frames(10);
        assertEquals("searching, it stays", x, c.posX);
    }

    @Test
    public void theSweepScriptMakesAChaserFireAtThePlayer() {
        TestHost.startInPlay();
        TestHost.stepOnto(31);
        TestHost.frames(20);
        assertNotNull("script 64 still plays", Game.activeScript);
        assertTrue(Game.player.params[2] < 100);
    }

    @Test
    public void aChaserStaysWhileAScriptPlays() {
        TestHost.start();
        Chaser c = (Chaser) Game.findActor(2);
        // A velX of 2560 is 10 px a frame, yet posX must not change while the start script plays.
        c.velX = 2560;
        int x = c.posX;
        TestHost.frames(5);
        assertNotNull("the start script plays", Game.activeScript);
        assertEquals(x, c.posX);
    }

    @Test
    public void aFarChaserOutOfSightComesBackOnItsOwnSide() {
        TestHost.startInPlay();
        Chaser c = (Chaser) Game.findActor(2);
        PlayerUnit p = Game.player;
        p.posX = 30 << 8;
        p.posY = 30 << 8;
        assertTrue(Game.distanceBetween(p, c) > 260 && c.posY > p.posY);
        TestHost.frames(1);
        // With the player at 30 px, posY is 7680, so the chaser must land on 7680 + 10240 = 17920,
        // which is 40 px below.
        assertEquals("the band's edge below the player", p.posY + (40 << 8), c.posY);
    }
}
