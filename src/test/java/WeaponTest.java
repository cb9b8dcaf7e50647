/*
 * Tests firing, reloading, pickups, weapon swapping, takedowns, the timed blast and target choice.
 * The player's weapon stats come from PlayerUnit.levelTable, which holds seven values for each
 * level, read at level * 7 + offset. As used here, offset 0 is the capacity, 1 the shot kind, 2
 * the reload length, 3 the cost and 4 the pickup refill. params[9] is read as the loaded ammo on
 * the player and as health on enemies, and params[10] as the player's reserve.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WeaponTest {
    @Test
    public void firingSpendsTheCostAndShoots() {
        TestHost.startInPlay();
        PlayerUnit p = Game.player;
        int cost = PlayerUnit.levelTable[p.level * 7 + 3];
        int ammo = p.params[9];
        TestHost.press(TestHost.FIRE);
        // the strike frames spawn a shot every other time (PlayerUnit.toggle is shared)
        for (int i = 0; i < 4 && Game.unitCount == 0; i++) {
            TestHost.frames(1);
        }
        TestHost.release(TestHost.FIRE);
        assertEquals(ammo - cost, p.params[9]);
        assertEquals(1, Game.unitCount);
        assertEquals("the shot's kind is the level's", PlayerUnit.levelTable[p.level * 7 + 1], Game.units[0].params[0]);
        int x = Game.units[0].posX;
        TestHost.frames(1);
        // One frame later the shot's x has changed, so it moves by itself.
        assertTrue("the shot flies", Game.units[0].posX != x);
    }

    @Test
    public void anEmptyWeaponReloadsFromTheReserveAfterTheTablesLength() {
        TestHost.startInPlay();
        PlayerUnit p = Game.player;
        int capacity = PlayerUnit.levelTable[p.level * 7];
        int length = PlayerUnit.levelTable[p.level * 7 + 2];
        int reserve = p.params[10];
        // Emptying the weapon makes the next frame enter the reload phase 17.
        p.params[9] = 0;
        TestHost.frames(1);
        assertEquals(17, p.phase);
        // The reload runs for length frames after it starts. After 1 + (length - 1) frames the
        // weapon is still empty, and two more frames fill it.
        TestHost.frames(length - 1);
        assertEquals("still reloading", 0, p.params[9]);
        TestHost.frames(2);
        assertEquals(capacity, p.params[9]);
        assertEquals(reserve - capacity, p.params[10]);
    }

    @Test
    public void pickupsEquipAndRefill() {
        TestHost.startInPlay();
        PlayerUnit p = Game.player;
        TestHost.stepOnto(21);
        int reserve = p.params[10];
        TestHost.frames(1);
        // Pickup 21 adds level 2's refill, at index 2 * 7 + 4 = 18, to the reserve and is removed
        // from the level.
        assertEquals(reserve + PlayerUnit.levelTable[2 * 7 + 4], p.params[10]);
        assertNull(Game.findActor(21));

        TestHost.stepOnto(20);
        TestHost.frames(1);
        assertEquals(0, p.level);
        // Pickup 20 switches the player to level 0 and loads that level's capacity, levelTable[0].
        assertEquals(PlayerUnit.levelTable[0], p.params[9]);
        TestHost.frames(20);
        // Key code -7 is the right soft key. The 20 frames before it give the pickup time to
        // finish.
        TestHost.press(-7);
        TestHost.frames(1);
        TestHost.release(-7);
        assertEquals("the right soft key swaps back", 2, p.level);
    }

    /** A fresh level with the player dx pixels left of enemy 11, which it has locked as target. */
    private static Actor lockOntoEnemy11(int dx) {
        TestHost.startInPlay();
        Actor enemy = Game.findActor(11);
        // Shifting dx left by 8 turns pixels into position units, so dx = 30 puts the player 7680
        // units to the left on the same row.
        Game.player.posX = enemy.posX - (dx << 8);
        Game.player.posY = enemy.posY;
        TestHost.frames(1);
        assertSame(enemy, Game.player.target);
        return enemy;
    }

    @Test
    public void aNearEnemyIsTakenDownInsteadOfShot() {
        Actor enemy = lockOntoEnemy11(30);
        PlayerUnit p = Game.player;
        int ammo = p.params[9];
        TestHost.press(TestHost.FIRE);
        TestHost.frames(1);
        TestHost.release(TestHost.FIRE);
        // At 30 pixels, firing starts takedown phases 20 and 21 instead of a shot, so the ammo
        // stays unchanged.
        assertEquals(20, p.phase);
        assertEquals(21, enemy.phase);
        assertEquals(ammo, p.params[9]);
        TestHost.frames(20);
        assertTrue(Actor.isDefeated(enemy));
    }

    @Test
    public void theTimedMovesBlastHurtsTheTargetAndLeavesTriggersInPlace() {
        // enemy 11 stands at x 110: the player at x 70, beside trigger 29
        Actor enemy = lockOntoEnemy11(40);
        PlayerUnit p = Game.player;
        int health = enemy.params[9];
        TestHost.press(TestHost.STAR);
        TestHost.frames(1);
        TestHost.release(TestHost.STAR);
        TestHost.frames(20);
        assertTrue("the blast hurts the target", enemy.params[9] < health);
        assertNotNull("trigger 29 beside it stays", Game.findActor(29));
        TestHost.stepOnto(29);
        TestHost.frames(2);
        // Phase 24 shows that trigger 29 still works after the blast.
        assertEquals("and still throws the player", 24, p.phase);
    }

    @Test
    public void theNearestOfMoreThanEightEnemiesInFrontIsTheTarget() {
        TestHost.startInPlay();
        // enemies 10 and 11 are in front already; one farther than both, then the nearest, then five
        Game.spawnActor(250 << 8, 90 << 8, 1, 0).params[9] = 20;
        Actor nearest = Game.spawnActor(70 << 8, 90 << 8, 1, 0);
        nearest.params[9] = 20;
        for (int x = 130; x <= 210; x += 20) {
            Game.spawnActor(x << 8, 90 << 8, 1, 0).params[9] = 20;
        }
        TestHost.frames(1);
        // Only eight are counted, yet the nearest, at x 70, still becomes the target.
        assertEquals(8, PlayerUnit.nearbyCount);
        assertSame(nearest, Game.player.target);
    }
}
