/*
 * Checks the game's launch state: the title screen with its HUD text, a 3:4 CRT area holding 50
 * aliens and 4 bunkers, and a fleet that stays still while frames pass before any tap.
 */
package com.ixledor.app_wsretrospaceinvade1788385984783;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.util.List;

import org.junit.Test;

/** Job 1: the app starts on the title screen with a full fleet and four bunkers inside the CRT screen. */
public class StartAppTest extends GameHarness {
    @Test
    public void launchShowsTitleWithFleetAndBunkers() {
        assertEquals("Retro Invaders", controller.get().getTitle().toString());
        assertEquals(1080, game.getWidth());
        assertEquals(GameView.State.TITLE, get("state"));
        RectF crt = get("crtRect");
        // A width-to-height ratio of 0.75 is a portrait 3:4 frame, such as 810 by 1080.
        assertEquals(0.75f, crt.width() / crt.height(), 0.001f);
        assertEquals(50, aliens().size());
        for (Alien a : aliens()) assertTrue(crt.contains(a.x, a.y));
        List<Bunker> bunkers = get("bunkers");
        assertEquals(4, bunkers.size());
        // Checking both opposite corners proves each bunker lies wholly inside the CRT rectangle.
        for (Bunker b : bunkers) assertTrue(crt.contains(b.x, b.y) && crt.contains(b.x + b.width, b.y + b.height));
        List<String> texts = drawnTexts();
        // Passing the list as the message shows every drawn string when one is missing.
        assertTrue(texts.toString(), texts.containsAll(List.of("1UP 0", "HIGH 0", "LIVES 3  •  WAVE 1", "TAP ANYWHERE TO START", "DEFLECT SHIELD")));
        float y = aliens().get(0).y;
        frames(30);
        assertEquals(GameView.State.TITLE, get("state"));
        // A zero tolerance fails on any vertical step taken during the 30 title-screen frames.
        assertEquals(y, aliens().get(0).y, 0f);
    }
}
