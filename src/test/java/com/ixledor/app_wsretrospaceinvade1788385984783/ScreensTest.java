/*
 * Checks the screens and systems around play: pause, the CRT scanlines toggle, synthesized sound,
 * the saved high score, the view's frame loop and a change of screen size. Some tests reach beyond
 * GameView by reflection, into RetroAudio's fields and its SoundPool shadow, and into the shared
 * preferences. The sound test waits for the WAV files written to the cache, checks their headers
 * and marks them as loaded so that plays are recorded. Other tests detach and reattach the view,
 * relaunch the activity, or resize the view and check the new layout.
 */
package com.ixledor.app_wsretrospaceinvade1788385984783;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.RectF;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ixledor.generatedapp.AppView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

/** Jobs 13 to 18: pause, CRT scanlines, sound, the kept high score, the frame loop and a new screen size. */
public class ScreensTest extends GameHarness {
    /**
     * Each name maps to a file snd_<name>.wav in the retro_audio cache folder.
     */
    private static final String[] SOUNDS = {
        "shoot", "march_0", "march_1", "march_2", "march_3", "boom", "ufo", "parry", "warp", "powerup", "alien_shoot"
    };

    private void killFirstAlien() {
        shootAt(aliens().get(0), num("alienPixelSize"));
        frames(1);
    }

    /**
     * Reads a private field of any object through its runtime class, here the audio object.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void pauseStopsGameAndPauseAgainResumes() {
        tapTitle();
        tap("btnPause");
        assertEquals(GameView.State.PAUSED, get("state"));
        // A player shot 200 units above the ship must not move while paused.
        Bullet shot = addBullet(num("playerX"), num("playerY") - 200f, -700f, Bullet.Owner.PLAYER);
        float shotY = shot.y, alienX = aliens().get(0).x;
        seconds(1f);
        assertEquals(shotY, shot.y, 0f);
        assertEquals(alienX, aliens().get(0).x, 0f);
        assertTrue(drawnTexts().containsAll(List.of("PAUSED", "Tap PAUSE or anywhere to Resume", "RESUME")));
        tap("btnPause");
        assertEquals(GameView.State.PLAYING, get("state"));
        frames(1);
        assertTrue(shot.y < shotY);
    }

    @Test
    public void touchWhilePausedOnlyResumes() {
        tapTitle();
        RectF crt = get("crtRect");
        float x = num("playerX");
        tap("btnPause");
        // A press in the field while paused only resumes, with no move and no shot; the same holds
        // for the warp button.
        touch(MotionEvent.ACTION_DOWN, crt.left + 100f, crt.centerY());
        assertEquals(GameView.State.PLAYING, get("state"));
        assertEquals(x, num("playerX"), 0f);
        assertTrue(bullets().isEmpty());
        tap("btnPause");
        tap("btnWarp");
        assertEquals(GameView.State.PLAYING, get("state"));
        assertEquals(100f, num("warpCharge"), 0.1f);
        assertTrue(((Effects) get("effects")).singularities.isEmpty());
        tap("btnPause");
        // The CRT toggle while paused leaves the game paused.
        tap("btnCrt");
        assertEquals(GameView.State.PAUSED, get("state"));
    }

    @Test
    public void crtToggleSwitchesScanlinesAndLabelOnly() {
        tapTitle();
        int withScanlines = drawn().getLinePaintHistoryCount();
        assertTrue(drawnTexts().contains("CRT:ON"));
        tap("btnCrt");
        assertEquals(GameView.State.PLAYING, get("state"));
        assertTrue(drawnTexts().contains("CRT:OFF"));
        RectF crt = get("crtRect");
        // Turning the CRT off removes one scanline for every 4 units of CRT height, rounded up.
        assertEquals((int) Math.ceil(crt.height() / 4f), withScanlines - drawn().getLinePaintHistoryCount());
        tap("btnCrt");
        assertEquals(withScanlines, drawn().getLinePaintHistoryCount());
    }

    @Test
    public void soundsAreSynthesizedLoadedAndPlayOnlyWhileSoundIsOn() throws Exception {
        RetroAudio audio = get("audio");
        File folder = new File(controller.get().getCacheDir(), "retro_audio");
        // Waits up to 200 × 50 ms = 10 s for the sounds to be written and loaded, using the last
        // handle as the sign of completion.
        for (int i = 0; i < 200 && (int) field(audio, "soundAlienShoot") == 0; i++) Thread.sleep(50);
        ShadowSoundPool pool = shadowOf((SoundPool) field(audio, "soundPool"));
        for (String name : SOUNDS) {
            File wav = new File(folder, "snd_" + name + ".wav");
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(b.array(), 0, 4, "US-ASCII"));
            // Checks a 44-byte PCM WAV header: RIFF size is the file size less 8, format 1, one
            // channel, 22050 Hz, 16 bits, and a data size equal to the file size less 44.
            assertEquals(b.capacity() - 8, b.getInt(4));
            assertEquals("WAVEfmt ", new String(b.array(), 8, 8, "US-ASCII"));
            assertEquals(1, b.getShort(20));
            assertEquals(1, b.getShort(22));
            assertEquals(22050, b.getInt(24));
            assertEquals(16, b.getShort(34));
            assertEquals("data", new String(b.array(), 36, 4, "US-ASCII"));
            assertEquals(b.capacity() - 44, b.getInt(40));
            // Tells the shadow pool that the load has finished, so plays of this path get
            // recorded.
            pool.notifyPathLoaded(wav.getAbsolutePath(), true);
        }
        String shoot = new File(folder, "snd_shoot.wav").getAbsolutePath();
        tapTitle();
        RectF crt = get("crtRect");
        // After the title tap, one more press in the field fires, and firing plays the shoot
        // sound.
        touch(MotionEvent.ACTION_DOWN, crt.centerX(), crt.centerY());
        assertTrue(pool.wasPathPlayed(shoot));
        tap("btnSound");
        assertTrue(drawnTexts().contains("SND:OFF"));
        pool.clearPlayed();
        touch(MotionEvent.ACTION_DOWN, crt.centerX(), crt.centerY());
        assertFalse(pool.wasPathPlayed(shoot));
        tap("btnSound");
        touch(MotionEvent.ACTION_DOWN, crt.centerX(), crt.centerY());
        assertTrue(pool.wasPathPlayed(shoot));
    }

    @Test
    public void highScoreIsSavedAndShownAfterRelaunch() {
        tapTitle();
        killFirstAlien();
        Context context = controller.get();
        // The high score is written to the preferences as soon as the kill raises it, with no need
        // to end the game.
        assertEquals(30, context.getSharedPreferences("retro_invaders_prefs", Context.MODE_PRIVATE).getInt("high_score", 0));
        controller.pause().stop().destroy();
        launch();
        assertTrue(drawnTexts().contains("HIGH 30"));
        tapTitle();
        // Index 40 holds an alien worth 10; 10 is below the saved 30, so the stored high score
        // stays as it was.
        aliens().set(0, aliens().get(40));
        killFirstAlien();
        assertEquals(10, (int) get("score"));
        assertEquals(30, context.getSharedPreferences("retro_invaders_prefs", Context.MODE_PRIVATE).getInt("high_score", 0));
    }

    @Test
    public void frameLoopRunsOnlyWhileAttachedAndOncePerFrame() {
        tapTitle();
        press("btnRight");
        float x = num("playerX");
        frames(5);
        // Five frames while holding right add about 5 × 380 × 0.016 = 30.4.
        assertEquals(x + 5 * 380f * 0.016f, num("playerX"), 0.5f);
        AppView frame = (AppView) game.getParent();
        // While detached from the window, the view must run no frames.
        frame.removeView(game);
        x = num("playerX");
        frames(10);
        assertEquals(x, num("playerX"), 0f);
        frame.addView(game, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frames(2);
        assertEquals(GameView.State.PLAYING, get("state"));
        x = num("playerX");
        frames(10);
        // Once reattached, ten frames move the ship only ten frames' worth, 60.8, which shows that
        // one loop runs, not two.
        assertEquals(x + 10 * 380f * 0.016f, num("playerX"), 0.5f);
    }

    @Test
    public void newSizeLaysOutAnewAndReturnsToTitle() {
        tapTitle();
        killFirstAlien();
        set("wave", 2);
        // At 800 × 1200 the view lays out anew: a 3:4 CRT inside the view, FIRE 10 units from the
        // right edge, and a reset to the title with wave 1 and 50 aliens inside the CRT.
        game.setLayoutParams(new FrameLayout.LayoutParams(800, 1200));
        frames(2);
        assertEquals(800, game.getWidth());
        RectF crt = get("crtRect");
        assertEquals(0.75f, crt.width() / crt.height(), 0.001f);
        assertTrue(crt.right < 800f && crt.bottom < 1200f);
        assertEquals(790f, ((RectF) get("btnFire")).right, 0f);
        assertEquals(GameView.State.TITLE, get("state"));
        assertEquals(0, (int) get("score"));
        assertEquals(1, (int) get("wave"));
        assertEquals(50, aliens().size());
        for (Alien a : aliens()) assertTrue(crt.contains(a.x, a.y));
        assertNotEquals(1080f, num("screenW"), 0f);
    }
}
