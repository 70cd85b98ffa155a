/*
 * Checks the enemy side of a game: the fleet's steps and bombs, the mystery UFO, the boss of every
 * third wave, the power-ups, clearing a wave and game over. Helpers move the fleet to the point
 * just before an edge turn, drop a power-up on the ship, fire a single volley, or empty a wave and
 * wait out its pause. Timers such as fleetStepTimer, ufoSpawnTimer and alienBombTimer are set to
 * 0.001 so that the event they count down to happens on the next frame. The tests then compare
 * positions, lives, score and HUD texts with the values each step is expected to produce.
 */
package com.ixledor.app_wsretrospaceinvade1788385984783;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.util.List;

import org.junit.Test;

/** Jobs 7 to 12: the fleet, the UFO, the boss wave, power-ups, clearing a wave, game over and replay. */
public class EnemiesTest extends GameHarness {
    /**
     * Filled by startGame, because the CRT rectangle and the alien cell size are known only after
     * the title tap.
     */
    private RectF crt;
    private float cell;

    private void startGame() {
        tapTitle();
        crt = get("crtRect");
        cell = num("alienPixelSize");
    }

    /** Moves the fleet so that its next step hits the right edge, and makes that step come on the next frame. */
    private void fleetToRightEdge() {
        float right = 0;
        for (Alien a : aliens()) right = Math.max(right, a.x + a.getWidth(cell));
        // The fleet steps 3.5 cells and its right limit is 3.5% of the CRT width inside the edge,
        // so this shift leaves the fleet's right side one unit short of the point where its next
        // step would pass that limit.
        float shift = crt.right - crt.width() * 0.035f - 3.5f * cell - right + 1f;
        for (Alien a : aliens()) a.x += shift;
        set("fleetStepTimer", 0.001f);
    }

    private void catchPowerUp(PowerUp.Type type) {
        ((List<PowerUp>) get("powerUps")).add(new PowerUp(num("playerX"), num("playerY") - 10f, type));
        frames(1);
    }

    private void fireOnce() {
        // Clearing the bullets and the cooldown first means every bullet counted after this one
        // frame comes from this single press.
        bullets().clear();
        set("shootCooldown", 0f);
        press("btnFire");
        frames(1);
        release("btnFire");
    }

    /**
     * Empties the fleet and kills any boss; the wave must switch to WAVE_CLEARED at once and play
     * again within 2.1 s.
     */
    private void clearWaveAndWait() {
        aliens().clear();
        Alien boss = get("boss");
        if (boss != null) boss.alive = false;
        frames(1);
        assertEquals(GameView.State.WAVE_CLEARED, get("state"));
        seconds(2.1f);
        assertEquals(GameView.State.PLAYING, get("state"));
    }

    @Test
    public void fleetStepsTurnsAtEdgeAndSpeedsUpAsItThins() {
        startGame();
        Alien first = aliens().get(0);
        float x = first.x, y = first.y;
        // 0.77 s rounds to 48 frames, or 0.768 s, which is long enough for one step of 3.5 cells.
        seconds(0.77f);
        assertEquals(x + 3.5f * cell, first.x, 0.01f);
        fleetToRightEdge();
        x = first.x;
        frames(1);
        // At the edge the step goes down 5 cells instead of sideways, and the direction turns to
        // -1.
        assertEquals(x, first.x, 0f);
        assertEquals(y + 5f * cell, first.y, 0.01f);
        assertEquals(-1f, num("fleetDir"), 0f);
        // With 25 of the 50 aliens removed, the step interval is expected to fall to 0.325 s.
        aliens().subList(0, 25).clear();
        frames(1);
        assertEquals(0.325f, num("fleetStepInterval"), 0.001f);
    }

    @Test
    public void fleetDropsBombsAndOneThatHitsCostsLifeThenGraceAndClearsWeapon() {
        startGame();
        set("alienBombTimer", 0.001f);
        frames(1);
        assertEquals(1, bullets().size());
        assertEquals(Bullet.Owner.ALIEN, bullets().get(0).owner);
        // Fleet bombs fall at 315 units per second.
        assertEquals(315f, bullets().get(0).vy, 0f);
        bullets().clear();
        set("activeWeapon", PowerUp.Type.TRIPLE_SHOT);
        float hull = num("playerY") - 10f;
        // A bomb 10 units above the ship reaches its hull on the next frame.
        addBullet(num("playerX"), hull, 300f, Bullet.Owner.ALIEN);
        frames(1);
        assertEquals(2, (int) get("lives"));
        // A hit costs one life, grants 2 s of invulnerability and takes away the active weapon.
        assertEquals(2f, num("respawnInvulnerable"), 0.05f);
        assertNull(get("activeWeapon"));
        addBullet(num("playerX"), hull, 300f, Bullet.Owner.ALIEN);
        frames(1);
        assertEquals(2, (int) get("lives"));
        // A second bomb during the grace period costs nothing, and no alien bullet is left near
        // the ship.
        assertTrue(bullets().stream().noneMatch(b -> b.owner == Bullet.Owner.ALIEN && b.y > hull - 20f));
    }

    @Test
    public void droppingAlienCarvesBunkerItOverlaps() {
        startGame();
        Bunker bunker = ((List<Bunker>) get("bunkers")).get(3);
        int cells = liveCells(bunker);
        fleetToRightEdge();
        Alien octopus = aliens().get(49);
        // After the 5-cell drop, the octopus's bottom will reach 10 units inside the bunker's top
        // edge.
        octopus.y = bunker.y + 10f - octopus.getHeight(cell) - 5f * cell;
        assertTrue(octopus.x + octopus.getWidth(cell) / 2f < bunker.x + bunker.width);
        frames(1);
        assertTrue(liveCells(bunker) < cells);
    }

    @Test
    public void fleetReachingShipCostsOneLifeAndStillDropsWhole() {
        startGame();
        float line = num("playerY") - 8 * num("pixelSize") * 0.5f;
        Alien last = aliens().get(49);
        // The last alien's bottom is set so that, after the next 5-cell drop, it lies one unit
        // past the ship's middle line.
        float down = line - (last.y + last.getHeight(cell)) - 5f * cell + 1f;
        for (Alien a : aliens()) a.y += down;
        fleetToRightEdge();
        float[] ys = new float[50];
        for (int i = 0; i < 50; i++) ys[i] = aliens().get(i).y;
        frames(1);
        assertEquals(2, (int) get("lives"));
        // The contact costs exactly one life, yet all 50 aliens still take the whole 5-cell drop
        // together.
        for (int i = 0; i < 50; i++) assertEquals("alien " + i, ys[i] + 5f * cell, aliens().get(i).y, 0.01f);
    }

    @Test
    public void ufoAppearsCrossesAndLeaves() {
        startGame();
        set("ufoSpawnTimer", 0.001f);
        frames(1);
        Alien ufo = get("mysteryUfo");
        // The UFO enters 80 units left of the CRT and moves at 160 per second, so 10 frames add
        // about 25.6.
        assertEquals(crt.left - 80f, ufo.x, 0f);
        frames(10);
        assertEquals(crt.left - 80f + 160f * 0.16f, ufo.x, 0.5f);
        // One frame at 160 per second moves it 2.56, taking it past crt.right + 80, where it is
        // removed and marked dead.
        ufo.x = crt.right + 79f;
        frames(1);
        assertNull(get("mysteryUfo"));
        assertFalse(ufo.alive);
    }

    @Test
    public void threeHitsKillUfoForBonusAndPowerUp() {
        startGame();
        set("ufoSpawnTimer", 0.001f);
        frames(1);
        Alien ufo = get("mysteryUfo");
        float ufoCell = num("ufoPixelSize");
        ufo.x = crt.centerX();
        float cx = ufo.x + ufo.getWidth(ufoCell) / 2f, bottom = ufo.y + ufo.getHeight(ufoCell) - 1f;
        addBullet(cx, bottom, -700f, Bullet.Owner.PLAYER);
        addBullet(cx, bottom, -700f, Bullet.Owner.PLAYER);
        frames(1);
        // Two hits in one frame are not enough; the third kills the UFO for 200 points and drops
        // one power-up.
        assertTrue(ufo.alive);
        addBullet(ufo.x + ufo.getWidth(ufoCell) / 2f, bottom, -700f, Bullet.Owner.PLAYER);
        frames(1);
        assertFalse(ufo.alive);
        assertNull(get("mysteryUfo"));
        assertEquals(200, (int) get("score"));
        assertEquals(1, ((List<PowerUp>) get("powerUps")).size());
    }

    @Test
    public void bossComesEveryThirdWaveWithHealthByWave() {
        startGame();
        for (int wave = 1; wave <= 6; wave++) {
            assertEquals(wave, (int) get("wave"));
            Alien boss = get("boss");
            // The boss appears only when wave % 3 == 0, with 25 + 5 × wave health, so 40 on wave 3
            // and 55 on wave 6.
            if (wave % 3 == 0) assertEquals(25f + 5f * wave, boss.health, 0f);
            else assertNull(boss);
            clearWaveAndWait();
        }
    }

    @Test
    public void bossMovesTurnsFiresSpreadAndDiesForBonus() {
        startGame();
        set("wave", 2);
        clearWaveAndWait();
        Alien boss = get("boss");
        float bossCell = num("bossPixelSize");
        float x = boss.x;
        bullets().clear();
        boss.shootCooldown = 0.001f;
        frames(1);
        // The boss moves at 90 per second: one 16 ms frame adds 1.44.
        assertEquals(x + 90f * 0.016f, boss.x, 0.01f);
        assertEquals(3, bullets().size());
        float vx = 0;
        for (Bullet b : bullets()) { assertEquals(Bullet.Owner.ALIEN, b.owner); vx += Math.abs(b.vx); }
        // One boss volley is three alien bullets whose horizontal speeds add up to 180 in size.
        assertEquals(180f, vx, 0f);
        // This puts the boss's right side one unit past crt.right - 10, which makes it turn to -1.
        boss.x = crt.right - 10f - boss.getWidth(bossCell) + 1f;
        frames(1);
        assertEquals(-1f, num("bossDir"), 0f);

        aliens().clear();
        frames(1);
        // An empty fleet does not clear the wave while the boss lives.
        assertEquals(GameView.State.PLAYING, get("state"));
        boss.health = 1f;
        shootAt(boss, bossCell);
        frames(1);
        assertFalse(boss.alive);
        // A boss kill is worth 1500, drops one power-up and clears the wave.
        assertEquals(1500, (int) get("score"));
        assertEquals(1, ((List<PowerUp>) get("powerUps")).size());
        assertEquals(GameView.State.WAVE_CLEARED, get("state"));
    }

    @Test
    public void weaponPowerUpsChangeShotsForFourteenSeconds() {
        startGame();
        catchPowerUp(PowerUp.Type.TRIPLE_SHOT);
        assertEquals(PowerUp.Type.TRIPLE_SHOT, get("activeWeapon"));
        assertTrue(drawnTexts().contains("PWR: 3X (14s)"));
        fireOnce();
        assertEquals(3, bullets().size());
        catchPowerUp(PowerUp.Type.PIERCE_LASER);
        fireOnce();
        assertTrue(bullets().get(0).piercing);
        catchPowerUp(PowerUp.Type.HOMING_MISSILES);
        // Each catch sets the weapon timer back to 14 s, whichever weapon was active before.
        assertEquals(14f, num("weaponTimer"), 0.05f);
        fireOnce();
        // Homing missiles fire two shots per press, where triple shot fires three.
        assertEquals(2, bullets().size());
        assertTrue(bullets().get(0).homing && bullets().get(1).homing);
        set("weaponTimer", 0.01f);
        frames(1);
        assertNull(get("activeWeapon"));
    }

    @Test
    public void freezeStopsFleetAndBossButNotUfo() {
        startGame();
        Alien boss = new Alien(Alien.Type.BOSS, crt.centerX(), crt.top + 100f);
        set("boss", boss);
        set("ufoSpawnTimer", 0.001f);
        catchPowerUp(PowerUp.Type.TIME_FREEZE);
        assertTrue(drawnTexts().contains("FREEZE: 5s"));
        float fleetX = aliens().get(0).x, bossX = boss.x;
        Alien ufo = get("mysteryUfo");
        float ufoX = ufo.x;
        // Over 5 s of freeze the fleet and the boss stay put, while the UFO at 160 per second
        // covers about 800 units.
        seconds(5f);
        assertEquals(fleetX, aliens().get(0).x, 0f);
        assertEquals(bossX, boss.x, 0f);
        assertTrue(ufo.x > ufoX + 700f);
        // 1.5 s more, and the freeze has ended: both the boss and the fleet move again.
        seconds(1.5f);
        assertTrue(boss.x != bossX);
        assertTrue(aliens().get(0).x != fleetX);
    }

    @Test
    public void repairAndWarpPowerUpsRestoreBunkersAndMeters() {
        startGame();
        Bunker bunker = ((List<Bunker>) get("bunkers")).get(1);
        int full = liveCells(bunker);
        bunker.checkAndDamage(bunker.x + 10f, bunker.y + 10f, 20f);
        catchPowerUp(PowerUp.Type.REPAIR_BUNKERS);
        // The repair power-up restores every carved cell of a bunker.
        assertEquals(full, liveCells(bunker));
        set("warpCharge", 10f);
        set("shieldEnergy", 10f);
        catchPowerUp(PowerUp.Type.WARP_CHARGE);
        // The warp power-up fills both the warp charge and the shield energy to 100.
        assertEquals(100f, num("warpCharge"), 0f);
        assertEquals(100f, num("shieldEnergy"), 0f);
    }

    @Test
    public void powerUpFallingPastScreenIsDropped() {
        startGame();
        List<PowerUp> powerUps = get("powerUps");
        // A power-up 29 units below the CRT's bottom is removed after one frame.
        powerUps.add(new PowerUp(crt.left + 30f, crt.bottom + 29f, PowerUp.Type.WARP_CHARGE));
        frames(1);
        assertTrue(powerUps.isEmpty());
    }

    @Test
    public void killingLastAlienClearsWaveAndNextWaveStartsFresh() {
        startGame();
        Bunker bunker = ((List<Bunker>) get("bunkers")).get(0);
        int full = liveCells(bunker);
        bunker.checkAndDamage(bunker.x + 10f, bunker.y + 10f, 20f);
        // Only the first alien is left, so killing it clears the wave.
        aliens().subList(1, 50).clear();
        Alien last = aliens().get(0);
        shootAt(last, cell);
        frames(1);
        assertEquals(GameView.State.WAVE_CLEARED, get("state"));
        assertTrue(drawnTexts().contains("WAVE 1 CLEARED!"));
        // The WAVE_CLEARED pause still holds at 1.9 s and is over at 2.1 s; wave 2 starts with 50
        // aliens and rebuilt bunkers.
        seconds(1.9f);
        assertEquals(GameView.State.WAVE_CLEARED, get("state"));
        seconds(0.2f);
        assertEquals(GameView.State.PLAYING, get("state"));
        assertEquals(2, (int) get("wave"));
        assertEquals(50, aliens().size());
        assertEquals(full, liveCells(((List<Bunker>) get("bunkers")).get(0)));
    }

    @Test
    public void losingLastLifeEndsGameAndTapReplays() {
        startGame();
        Alien squid = aliens().get(0);
        shootAt(squid, cell);
        set("lives", 1);
        // With one life left, one bomb on the hull ends the game, after 30 points from the squid.
        addBullet(num("playerX"), num("playerY") - 10f, 300f, Bullet.Owner.ALIEN);
        frames(1);
        assertEquals(GameView.State.GAME_OVER, get("state"));
        assertTrue(drawnTexts().containsAll(List.of("GAME OVER", "FINAL SCORE: 30", "BEST SCORE: 30", "WAVES SURVIVED: 0")));
        // Game over waits for a tap: ten frames later it is still the state.
        frames(10);
        assertEquals(GameView.State.GAME_OVER, get("state"));
        tapTitle();
        assertEquals(GameView.State.PLAYING, get("state"));
        assertEquals(3, (int) get("lives"));
        assertEquals(0, (int) get("score"));
        // A new game resets lives and score but keeps the best score of 30.
        assertEquals(30, (int) get("highScore"));
    }
}
