/*
 * Checks the player's controls from title to a running game: starting, moving, firing, the shield
 * and its parry, and the gravity warp. Each test taps the title first, then drives the GameView
 * through the harness with button presses, raw multi-finger touches and frames of 16 ms. Results
 * are read back through reflected fields such as playerX, score, shieldEnergy and warpCharge.
 * Bullets are sometimes injected beside a target so that a hit lands in the very next frame.
 */
package com.ixledor.app_wsretrospaceinvade1788385984783;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;

/** Jobs 2 to 6: start a game, move, fire, shield and parry, gravity warp. */
public class ControlsTest extends GameHarness {
    /**
     * Puts pointer index 1 into the action bits, so the ACTION_POINTER_DOWN and ACTION_POINTER_UP
     * events below refer to the second finger.
     */
    private static final int POINTER_1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    /**
     * Counts only shots owned by the player, so alien bombs that fall during the test don't change
     * the count.
     */
    private long playerShots() {
        return bullets().stream().filter(b -> b.owner == Bullet.Owner.PLAYER).count();
    }

    @Test
    public void tapOnTitleStartsGame() {
        tapTitle();
        assertEquals(GameView.State.PLAYING, get("state"));
        assertEquals(0, (int) get("score"));
        assertEquals(3, (int) get("lives"));
        assertEquals(1, (int) get("wave"));
    }

    @Test
    public void togglesOnTitleDoNotStartGame() {
        for (String toggle : new String[] {"btnPause", "btnCrt", "btnSound"}) tap(toggle);
        assertEquals(GameView.State.TITLE, get("state"));
    }

    @Test
    public void heldArrowsMoveShipAtItsSpeedAndStayInsideScreen() {
        tapTitle();
        RectF crt = get("crtRect");
        float start = num("playerX");
        press("btnRight");
        frames(10);
        // Ten frames of 16 ms make 0.16 s, so at 380 units per second the ship should have moved
        // 60.8, give or take one unit.
        assertEquals(380f * 0.16f, num("playerX") - start, 1f);
        seconds(2f);
        // The ship is 13 cells wide; after two more seconds it must be stopped at its half width
        // plus a 6-unit margin from the CRT's right edge.
        float wHalf = 13 * num("pixelSize") / 2f;
        assertEquals(crt.right - wHalf - 6f, num("playerX"), 0.01f);
        release("btnRight");
        press("btnLeft");
        seconds(3f);
        assertEquals(crt.left + wHalf + 6f, num("playerX"), 0.01f);
    }

    @Test
    public void slidingOffButtonReleasesIt() {
        tapTitle();
        RectF left = get("btnLeft");
        press("btnLeft");
        // Moving the finger 100 units above the button has to count as letting go, even though no
        // ACTION_UP arrives.
        touch(MotionEvent.ACTION_MOVE, left.centerX(), left.top - 100f);
        assertFalse(get("leftPressed"));
        float x = num("playerX");
        frames(5);
        assertEquals(x, num("playerX"), 0f);
    }

    @Test
    public void liftingOneOfTwoFingersKeepsTheOtherHeldAndCancelReleasesBoth() {
        tapTitle();
        RectF left = get("btnLeft"), fire = get("btnFire");
        float[] a = {left.centerX(), left.centerY()}, b = {fire.centerX(), fire.centerY()};
        touch(MotionEvent.ACTION_DOWN, a);
        // Two fingers go down, the first on LEFT and the second on FIRE; lifting only the second
        // must leave LEFT held.
        touch(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, a, b);
        assertTrue((boolean) get("leftPressed") && (boolean) get("firePressed"));
        touch(MotionEvent.ACTION_POINTER_UP | POINTER_1, a, b);
        assertTrue(get("leftPressed"));
        assertFalse(get("firePressed"));
        touch(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, a, b);
        // A cancel, unlike a pointer up, must release every button at once.
        touch(MotionEvent.ACTION_CANCEL, a, b);
        assertFalse((boolean) get("leftPressed") || (boolean) get("firePressed"));
    }

    @Test
    public void dragInFieldPutsShipUnderFinger() {
        tapTitle();
        RectF crt = get("crtRect");
        touch(MotionEvent.ACTION_MOVE, crt.left + 300f, crt.centerY());
        assertEquals(crt.left + 300f, num("playerX"), 0f);
    }

    @Test
    public void heldFireShootsAtCooldownPace() {
        tapTitle();
        press("btnFire");
        // 31 frames span about half a second, and held fire is expected to produce exactly three
        // player shots in that time.
        frames(31);
        assertEquals(3, playerShots());
    }

    @Test
    public void tapInFieldMovesAndFires() {
        tapTitle();
        RectF crt = get("crtRect");
        // One press in the field both puts the ship under the finger and fires a single shot from
        // that x.
        touch(MotionEvent.ACTION_DOWN, crt.left + 200f, crt.centerY());
        assertEquals(crt.left + 200f, num("playerX"), 0f);
        assertEquals(1, playerShots());
        assertEquals(crt.left + 200f, bullets().get(0).x, 0f);
    }

    @Test
    public void shotKillsAlienForItsTypesPoints() {
        tapTitle();
        float cell = num("alienPixelSize");
        // These indexes are expected to hold a squid, a crab and an octopus, worth 30, 20 and 10
        // points.
        Alien squid = aliens().get(0), crab = aliens().get(11), octopus = aliens().get(33);
        for (Alien a : List.of(squid, crab, octopus)) {
            shootAt(a, cell);
        }
        frames(1);
        assertFalse(squid.alive || crab.alive || octopus.alive);
        // The three killed aliens are gone from the list in the same frame, so 50 becomes 47, and
        // each shot is spent on its hit.
        assertEquals(47, aliens().size());
        assertEquals(30 + 20 + 10, (int) get("score"));
        assertTrue(bullets().isEmpty());
    }

    @Test
    public void shotThatMeetsBunkerCarvesItAndIsSpent() {
        tapTitle();
        Bunker bunker = ((List<Bunker>) get("bunkers")).get(0);
        int cells = liveCells(bunker);
        // A player shot placed 2 units above the bunker's bottom edge, moving up, hits it on the
        // next frame.
        addBullet(bunker.x + 5f, bunker.y + bunker.height - 2f, -700f, Bullet.Owner.PLAYER);
        frames(1);
        assertTrue(liveCells(bunker) < cells);
        assertTrue(bullets().isEmpty());
    }

    @Test
    public void heldShieldDrainsAndDropsThenRefills() {
        tapTitle();
        press("btnShield");
        seconds(1f);
        // The test expects about 65 energy after one second held, then the shield turns off below
        // 5 energy, and once released it refills by about 15 per second.
        assertEquals(65f, num("shieldEnergy"), 1f);
        seconds(2f);
        assertFalse(get("shieldActive"));
        float drained = num("shieldEnergy");
        assertTrue(drained < 5f);
        release("btnShield");
        seconds(1f);
        assertEquals(drained + 15f, num("shieldEnergy"), 1f);
    }

    @Test
    public void shieldParriesAlienShotForDoublePoints() {
        tapTitle();
        set("warpCharge", 50f);
        press("btnShield");
        // This is the ship's vertical middle: playerY less half of an 8-cell height.
        float shipMiddle = num("playerY") - 8 * num("pixelSize") / 2f;
        Bullet bomb = addBullet(num("playerX"), shipMiddle - 40f, 300f, Bullet.Owner.ALIEN);
        frames(1);
        assertEquals(Bullet.Owner.REFLECTED, bomb.owner);
        assertEquals(-480f, bomb.vy, 0f);
        // The parry sends the 300 bomb back up at -480, adds 8 warp charge (50 to 58) and costs no
        // life.
        assertEquals(58f, num("warpCharge"), 0.1f);
        assertEquals(3, (int) get("lives"));

        Alien crab = aliens().get(12);
        float cell = num("alienPixelSize");
        bomb.x = crab.x + crab.getWidth(cell) / 2f;
        // The reflected bomb is put just inside the crab's bottom, straight up, so the next frame
        // kills it for 40 points, double a crab's 20.
        bomb.y = crab.y + crab.getHeight(cell) - 1f;
        bomb.vx = 0;
        frames(1);
        assertFalse(crab.alive);
        assertEquals(40, (int) get("score"));
    }

    @Test
    public void warpSpendsChargeAndItsVortexSwallowsShotsAndCrushesAliens() {
        tapTitle();
        tap("btnWarp");
        // The warp charge starts at 100 and one warp costs 35, leaving 65, and it adds one vortex
        // to the effects.
        assertEquals(65f, num("warpCharge"), 0.1f);
        Effects effects = get("effects");
        assertEquals(1, effects.singularities.size());
        frames(45);
        Effects.Singularity vortex = effects.singularities.get(0);
        // After 45 frames the vortex is set up; a bomb 5 units above it and an octopus centred on
        // it must both be gone within 15 frames, for 20 points.
        Bullet bomb = addBullet(vortex.x, vortex.y - 5f, 300f, Bullet.Owner.ALIEN);
        Alien octopus = aliens().get(45);
        float cell = num("alienPixelSize");
        octopus.x = vortex.x - octopus.getWidth(cell) / 2f;
        octopus.y = vortex.y - octopus.getHeight(cell) / 2f;
        frames(15);
        assertFalse(bullets().contains(bomb));
        assertFalse(octopus.alive);
        assertEquals(20, (int) get("score"));
    }

    @Test
    public void warpBelowThirtyFiveChargeDoesNothing() {
        // At 30 charge, below the 35 cost, the warp button changes nothing.
        tapTitle();
        set("warpCharge", 30f);
        tap("btnWarp");
        assertEquals(30f, num("warpCharge"), 0f);
        assertTrue(((Effects) get("effects")).singularities.isEmpty());
    }
}
