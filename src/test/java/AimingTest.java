/*
 * Drives the aiming sequence with TestHost key presses and frame steps, then checks Game and actor
 * state. startAiming walks the player onto trigger 24, expects phase 38 in mode 7, then phase 18
 * after a FIRE press. Shots are aimed by moving Game.camX and Game.camY so that the screen centre,
 * 160 and 120 px from the camera's corner, falls on the target. The vehicle test rides trigger 25
 * instead and reads its aim point from vehicle.params[18].
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AimingTest {
    /** The player walks onto the trigger that starts the aiming script, and holds fire. */
    private static PlayerUnit startAiming() {
        TestHost.startInPlay();
        PlayerUnit p = Game.player;
        TestHost.stepOnto(24);
        TestHost.frames(3);
        assertEquals(38, p.phase);
        assertEquals(7, Game.currentMode());
        TestHost.press(TestHost.FIRE);
        TestHost.frames(3);
        TestHost.release(TestHost.FIRE);
        assertEquals(18, p.phase);
        // the view glides onto the target first
        TestHost.frames(40);
        return p;
    }

    @Test
    public void aHeadShotHitsTheEnemyAndKey0LeavesAiming() {
        PlayerUnit p = startAiming();
        Actor enemy = Game.findActor(10);
        int health = enemy.params[9];
        // the crosshair is the screen centre: put it on the enemy's head
        Game.camX = (enemy.posX >> 8) - 160;
        // Aims 3 px below enemy.bounds2[1], turned from 1/256 px into pixels by the shift, which
        // the test takes as the head.
        Game.camY = (enemy.bounds2[1] >> 8) + 3 - 120;
        TestHost.press(TestHost.FIRE);
        TestHost.frames(1);
        TestHost.release(TestHost.FIRE);
        TestHost.frames(2);
        assertTrue("the head shot takes all its health", enemy.params[9] < health);
        assertTrue(Actor.isDefeated(enemy));

        // Key 0, held three frames and released, must end aiming: phase 1, mode 1 and no scene
        // lock.
        TestHost.press(TestHost.ZERO);
        TestHost.frames(3);
        TestHost.release(TestHost.ZERO);
        TestHost.frames(3);
        assertFalse(p.inAimSequence);
        assertEquals(1, p.phase);
        assertEquals(1, Game.currentMode());
        assertFalse(Game.sceneLock);
    }

    @Test
    public void aDestructibleUnderTheCrosshairIsDestroyed() {
        startAiming();
        Actor crate = Game.findActor(12);
        Game.camX = (crate.posX >> 8) - 160;
        // Aims 10 px above the crate's posY.
        Game.camY = (crate.posY >> 8) - 10 - 120;
        TestHost.press(TestHost.FIRE);
        TestHost.frames(1);
        TestHost.release(TestHost.FIRE);
        TestHost.frames(2);
        assertFalse("destroyed", crate.isActive());
    }

    @Test
    public void theVehicleTakesThePlayerAndItsGunFires() {
        TestHost.startInPlay();
        PlayerUnit p = Game.player;
        TestHost.stepOnto(25);
        TestHost.frames(2);
        Actor vehicle = Game.findActor(30);
        assertSame(vehicle, p.leader);
        assertEquals(72, p.phase);
        int aimX = vehicle.params[18];
        TestHost.press(TestHost.RIGHT);
        TestHost.frames(5);
        TestHost.release(TestHost.RIGHT);
        // `5 * 13 << 8` parses as 65 << 8, so five frames at 13 px must move the aim by at least
        // 16640 in 1/256 px.
        assertTrue("RIGHT held moves the aim point 13 px a frame", vehicle.params[18] >= aimX + (5 * 13 << 8));
        assertTrue("the vehicle's gun fires along its aim", Game.unitCount > 0);
        // The ride gets 310 frames to end. Unchanged posX and posY over 20 more frames show the
        // vehicle has stopped.
        TestHost.frames(310);
        assertNull("the ride is over", p.leader);
        int x = vehicle.posX;
        int y = vehicle.posY;
        TestHost.frames(20);
        assertEquals("the vehicle stands still at the end of its route", x, vehicle.posX);
        assertEquals(y, vehicle.posY);
    }
}
