/*
 * Moves the player with held keys and checks its position in pixels (after >> 8), its phase and
 * its tile type against the level's walls, climbing tile, link tile and drop. hold presses a key
 * for some frames, releases it and returns Game.player. startAt places the player at a pixel point
 * by shifting it into 1/256 px. The expected numbers fit 20 px tiles, since tile (3,3) has its
 * centre at 70 px.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerMoveTest {
    private static PlayerUnit hold(int key, int frames) {
        TestHost.press(key);
        TestHost.frames(frames);
        TestHost.release(key);
        return Game.player;
    }

    /** The player of a fresh level, put at (x, y) in pixels. */
    private static PlayerUnit startAt(int x, int y) {
        TestHost.startInPlay();
        PlayerUnit p = Game.player;
        p.posX = x << 8;
        p.posY = y << 8;
        return p;
    }

    @Test
    public void heldKeyWalksUntilAWall() {
        TestHost.startInPlay();
        PlayerUnit p = hold(TestHost.RIGHT, 5);
        // The player starts at x 50 px, as aWallAboveStopsTheWalk asserts, so more than 60 px
        // shows a walk to the right.
        assertTrue("walked right", (p.posX >> 8) > 60);
        assertEquals(90, p.posY >> 8);

        p = hold(TestHost.LEFT, 30);
        assertTrue("the wall of column 0 stops it", (p.posX >> 8) >= 20);
    }

    @Test
    public void enteringAClimbingTileFromBelowSettlesOnItsCentreInPhase4() {
        PlayerUnit p = startAt(68, 90);
        TestHost.press(TestHost.UP);
        // The loop stops at phase 4 or after 6 frames, so a missing snap fails the assertion
        // instead of looping forever.
        for (int i = 0; i < 6 && p.phase != 4; i++) {
            TestHost.frames(1);
        }
        TestHost.release(TestHost.UP);
        assertEquals("snapped onto the climbing tile", 4, p.phase);
        assertTrue(p.isOnClimbTile());
        assertEquals("the centre of tile (3,3)", 70, p.posX >> 8);
        assertEquals(70, p.posY >> 8);
    }

    @Test
    public void thePlayerWalksOntoTheLinkTileStopsAndWalksOffAgain() {
        // From (250,150), two frames of RIGHT must reach link tile (13,7), which spans x 260 to
        // 279. The walk must stop there in phase 1, and a new press must carry the player to at
        // least 280 px.
        PlayerUnit p = startAt(250, 150);
        hold(TestHost.RIGHT, 2);
        TestHost.frames(2);
        assertEquals("stopped on the link tile (13,7)", 9, p.getTileType());
        assertEquals(1, p.phase);
        hold(TestHost.RIGHT, 3);
        assertTrue("walked off it", (p.posX >> 8) >= 280);
    }

    @Test
    public void aWallAboveStopsTheWalk() {
        TestHost.startInPlay();
        PlayerUnit p = hold(TestHost.UP, 30);
        assertEquals(50, p.posX >> 8);
        assertTrue("row 0 is a wall", (p.posY >> 8) >= 20);
        int y = p.posY;
        hold(TestHost.UP, 5);
        assertEquals(y, p.posY);
    }

    @Test
    public void downStopsOnTheFloorAboveTheDropAndLeftWalksOn() {
        PlayerUnit p = startAt(130, 110);
        hold(TestHost.DOWN, 20);
        TestHost.frames(2);
        // Row 8 starts at 160 px, and the player must stop at 155 px and keep that height while
        // walking left.
        assertEquals("stopped above the kind-0 row 8", 155, p.posY >> 8);
        hold(TestHost.LEFT, 3);
        assertTrue("walks on", (p.posX >> 8) < 130);
        assertEquals(155, p.posY >> 8);
    }

    @Test
    public void pushingOnAClimbingTileJumpsAcrossTheKind3Wall() {
        PlayerUnit p = startAt(150, 79);
        TestHost.press(TestHost.RIGHT);
        // Allows 14 frames to reach wall-jump phase 8, then up to 10 frames for the jump to end.
        for (int i = 0; i < 14 && p.phase != 8; i++) {
            TestHost.frames(1);
        }
        assertEquals("the wall jump", 8, p.phase);
        TestHost.release(TestHost.RIGHT);
        for (int i = 0; i < 10 && p.phase == 8; i++) {
            TestHost.frames(1);
        }
        assertTrue("landed beyond the three wall tiles", (p.posX >> 8) >= 240);
    }

    @Test
    public void theThrowScriptDropsThePlayerUntilFloor() {
        TestHost.startInPlay();
        PlayerUnit p = Game.player;
        TestHost.stepOnto(29);
        boolean fell = false;
        // Records whether phase 29 showed on any frame, since by the end the player must be back
        // in phase 1 on tile type 1.
        for (int i = 0; i < 30; i++) {
            TestHost.frames(1);
            fell |= p.phase == 29;
        }
        assertTrue("fell over the drop", fell);
        assertEquals(1, p.phase);
        assertEquals(1, p.getTileType());
    }

    @Test
    public void afterTheVehicleRideAStepBackFromALockedTargetIsADash() {
        TestHost.startInPlay();
        PlayerUnit p = Game.player;
        TestHost.stepOnto(25);
        TestHost.frames(310);
        assertNull("the ride is over", p.leader);
        // After the ride the player is put at (180,90) px. Two frames of RIGHT must lock p.target,
        // and a one-frame LEFT must then give phase 10.
        p.posX = 180 << 8;
        p.posY = 90 << 8;
        hold(TestHost.RIGHT, 2);
        assertNotNull(p.target);
        hold(TestHost.LEFT, 1);
        assertEquals(10, p.phase);
    }
}
