/*
 * Checks the player's health in params[2]. A hostile shot lowers it by Actor.typeDamage(10) and it
 * is back within 60 frames. Damage equal to the whole health leads through phase 19 and game state
 * 6 to a reloaded level with a new player.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DamageTest {
    @Test
    public void aHostileShotOnThePlayerLowersItsHealthByItsKind() {
        TestHost.startInPlay();
        PlayerUnit p = Game.player;
        TestHost.frames(1);
        int health = p.params[2];
        Game.spawnShot(3, 0, p.posX, p.posY - (16 << 8), 0, p.posX, p.posY, 0);
        TestHost.frames(1);
        assertEquals(health - Actor.typeDamage(10), p.params[2]);
        assertEquals("the shot is spent", 0, Game.enemyCount);
        // health grows back once the hit is past
        TestHost.frames(60);
        assertEquals(health, p.params[2]);
    }

    @Test
    public void healthAtZeroFallsThroughPhase19AndTheLevelStartsAgain() throws Exception {
        TestHost.startInPlay();
        PlayerUnit p = Game.player;
        TestHost.frames(1);
        p.takeDamage(null, p.params[2], 0);
        assertEquals(19, p.phase);
        TestHost.frames(10);
        assertEquals("the end of the try shows", 6, Game.gameState);
        // Waits out Game.loading after each frame so the reload finishes, and stops once
        // Game.player is a new object or after 60 frames.
        for (int i = 0; i < 60 && Game.player == p; i++) {
            TestHost.frames(1);
            while (Game.loading) {
                Thread.sleep(5);
            }
        }
        assertNotSame("the level loaded again", p, Game.player);
        assertEquals(50, Game.player.posX >> 8);
        // A fresh player must start at x 50 px with params[2] equal to params[1].
        assertEquals(Game.player.params[1], Game.player.params[2]);
    }
}
