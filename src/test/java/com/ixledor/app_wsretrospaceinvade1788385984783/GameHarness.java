/*
 * Runs the real launch path under Robolectric: MainActivity builds the AppView, and from it the
 * harness takes the GameView that every test drives. Frames come only from advancing the main
 * looper's clock in 16 ms steps, while touches are built as MotionEvents and sent to the view.
 * Private GameView fields are read and written by reflection, and drawing is captured on a
 * recording canvas so that tests can check HUD texts and line counts. Helpers inject bullets and
 * count a bunker's grid so tests can set up and check hits.
 */
package com.ixledor.app_wsretrospaceinvade1788385984783;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ixledor.generatedapp.AppView;
import com.ixledor.generatedapp.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * Launches the Activity as Android does, at a 1080 x 2340 phone, and drives its GameView by frames and touches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public abstract class GameHarness {
    protected ActivityController<MainActivity> controller;
    protected GameView game;

    @Before
    public void launch() {
        // With the choreographer paused, frame callbacks wait until the tests advance the looper,
        // so each frame is counted exactly.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The GameView is the first child of the content view, an AppView, as MainActivity sets it
        // up.
        game = ((AppView) content.getChildAt(0)).getGameView();
        frames(3);
        ((Random) get("rnd")).setSeed(7);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Advances the clock one vsync (16 ms) at a time. */
    protected void frames(int count) {
        for (int i = 0; i < count; i++) shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
    }

    protected void seconds(float s) {
        // Rounds to whole frames: 1 s is 62.5, rounded to 63 frames, or 1.008 s.
        frames(Math.round(s * 1000f / 16f));
    }

    protected void tapTitle() {
        RectF crt = get("crtRect");
        // A down and an up at the CRT's centre; on the title screen this starts a game.
        touch(MotionEvent.ACTION_DOWN, crt.centerX(), crt.centerY());
        touch(MotionEvent.ACTION_UP, crt.centerX(), crt.centerY());
    }

    protected void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        game.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A touch with several fingers; action carries its pointer index already. */
    protected void touch(int action, float[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal the indexes of the points, so point 1 is the finger the POINTER_1
            // actions name.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, points.length, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        game.dispatchTouchEvent(e);
        e.recycle();
    }

    protected void press(String button) {
        RectF r = get(button);
        touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
    }

    protected void release(String button) {
        RectF r = get(button);
        touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY());
    }

    protected void tap(String button) {
        press(button);
        release(button);
    }

    @SuppressWarnings("unchecked")
    protected <T> T get(String name) {
        try {
            Field f = GameView.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected void set(String name, Object value) {
        try {
            Field f = GameView.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected float num(String name) {
        // Lets tests read int and float fields alike as floats.
        return ((Number) get(name)).floatValue();
    }

    /** Draws the view on a recording canvas. */
    protected ShadowLegacyCanvas drawn() {
        // A bitmap canvas of the view's own size; Robolectric's legacy shadow records each text
        // and line drawn on it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888));
        game.draw(canvas);
        return (ShadowLegacyCanvas) shadowOf(canvas);
    }

    protected List<String> drawnTexts() {
        ShadowLegacyCanvas canvas = drawn();
        List<String> texts = new ArrayList<>();
        // Gathers every string drawn in one full draw of the view, in draw order.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.add(canvas.getDrawnTextEvent(i).text);
        return texts;
    }

    protected Bullet addBullet(float x, float y, float vy, Bullet.Owner owner) {
        // The bullet goes into the game's live list, so the next frame moves it and tests its
        // collisions.
        Bullet b = new Bullet(x, y, 0, vy, owner, 0, 4f, 14f, false, false, 1f);
        bullets().add(b);
        return b;
    }

    /** Puts a player shot just inside the bottom of a ship drawn at the given cell size. */
    protected Bullet shootAt(Alien target, float cell) {
        // The shot starts one unit above the target's bottom edge at its centre and moves up at
        // 700, so the next frame hits it.
        return addBullet(target.x + target.getWidth(cell) / 2f, target.y + target.getHeight(cell) - 1f, -700f, Bullet.Owner.PLAYER);
    }

    protected static int liveCells(Bunker bunker) {
        try {
            Field f = Bunker.class.getDeclaredField("grid");
            f.setAccessible(true);
            int live = 0;
            // Adds up every byte of the bunker's private grid, so carving makes the sum smaller
            // and a repair brings it back.
            for (byte[] row : (byte[][]) f.get(bunker)) for (byte cell : row) live += cell;
            return live;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected List<Alien> aliens() {
        return get("aliens");
    }

    protected List<Bullet> bullets() {
        return get("bullets");
    }
}
