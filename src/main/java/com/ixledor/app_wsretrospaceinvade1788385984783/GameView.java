/*
 * Runs a portrait Space Invaders style game inside a single Android view. It sizes a 3:4 CRT
 * screen area and the touch buttons from the view size, steps the simulation on each Choreographer
 * frame and paints the scene in onDraw. doFrame measures elapsed time and calls update, which
 * moves the player, UFO, boss, fleet, warp singularities, bullets and power-ups in that order,
 * then invalidates so onDraw renders the same shared fields. Touch events set held-button flags,
 * move the ship or trigger one-shot actions, and update reads those flags on the next frame. A
 * state enum decides which parts run, and the best score is kept in SharedPreferences.
 */
package com.ixledor.app_wsretrospaceinvade1788385984783;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own frame callback, so the same instance is posted to and removed from the
 * Choreographer. All game state lives in fields that doFrame, onTouchEvent and onDraw share on the
 * UI thread.
 */
public final class GameView extends View implements Choreographer.FrameCallback {

    // --- Geometry & Screen ---
    private float screenW = 0, screenH = 0;
    /**
     * Play-field rectangle in view pixels. It is set in onSizeChanged and bounds movement,
     * culling, the star field and the overlays.
     */
    private final RectF crtRect = new RectF();
    /**
     * The CRT rectangle grown by 7 px on every side and drawn as the outer frame. Its bottom edge
     * anchors the control deck and the button row.
     */
    private final RectF crtBezelRect = new RectF();
    private final Path crtClipPath = new Path(); // Rounded clip for the CRT screen
    /**
     * Play-field size in pixels, kept at a width:height ratio of 3:4.
     */
    private float crtW = 0, crtH = 0;
    /**
     * Pixels per sprite cell for the player, fleet, boss and UFO. onSizeChanged recomputes them
     * from crtW, so these defaults only matter before the first layout.
     */
    private float pixelSize = 4.0f;
    private float alienPixelSize = 3.5f;
    private float bossPixelSize = 5.5f;
    private float ufoPixelSize = 4.5f;

    // --- Game State ---
    public enum State { TITLE, PLAYING, WAVE_CLEARED, GAME_OVER, PAUSED }
    /**
     * Only PLAYING runs the full simulation. TITLE and PAUSED still animate Effects, WAVE_CLEARED
     * counts down to the next wave, and GAME_OVER stops everything except Effects.
     */
    private State state = State.TITLE;
    private int score = 0, highScore = 0, wave = 1, lives = 3;
    /**
     * Seconds left before the next wave is built; set to 2 when a wave is emptied.
     */
    private float waveClearTimer = 0;

    // --- Player ---
    private float playerX, playerY;
    private float playerSpeed = 380f;
    private final float playerWidth = 13, playerHeight = 8;
    /**
     * Seconds until the next held-fire shot; update decreases it and firePlayerLaser resets it.
     */
    private float shootCooldown = 0;
    /**
     * Seconds of post-hit blinking. Alien bullets that touch the ship during this time are removed
     * without costing a life.
     */
    private float respawnInvulnerable = 0;
    private boolean shieldActive = false;
    /**
     * The shield drains 35 per second while active and refills 15 per second otherwise. A full bar
     * therefore lasts about 2.9 s and refills from empty in about 6.7 s.
     */
    private float shieldEnergy = 100f;
    private final float maxShieldEnergy = 100f;
    /**
     * Warp charge regains 4 per second and each warp costs 35, so an empty bar needs about 8.75 s
     * for one warp. Kills, parries and absorbed bullets add bonuses.
     */
    private float warpCharge = 100f;
    private final float maxWarpCharge = 100f;

    // Active Power-up effects
    private PowerUp.Type activeWeapon = null;
    /**
     * Seconds left on activeWeapon; when it reaches zero the ship reverts to the plain laser.
     */
    private float weaponTimer = 0;
    /**
     * While positive, the fleet and boss neither move nor shoot; the UFO and bullets keep moving.
     */
    private float freezeTimer = 0;

    // --- Actors ---
    private final List<Alien> aliens = new ArrayList<>();
    /**
     * +1 marches right and -1 left; it flips whenever a step would cross a side margin.
     */
    private float fleetDir = 1f;
    /**
     * fleetStepTimer counts down to the next march step; fleetStepInterval is the delay restored
     * after each step.
     */
    private float fleetStepTimer = 0, fleetStepInterval = 0.7f;
    /**
     * Toggles on each march step and selects the sprite frame for both the fleet and the boss.
     */
    private boolean fleetAnimFrame = false;
    /**
     * Ever-increasing step count passed to the march sound.
     */
    private int marchStep = 0;
    /**
     * Seconds until a random alien drops a bomb; re-rolled between 0.6 and 1.5 s after each bomb.
     */
    private float alienBombTimer = 1.2f;

    /**
     * Holds the one UFO that can exist at a time, or null between passes while ufoSpawnTimer
     * counts down.
     */
    private Alien mysteryUfo = null;
    private float ufoSpawnTimer = 15f;
    private float ufoSpeed = 160f;

    /**
     * Non-null only on boss waves; bossDir is its horizontal direction and bounces at the side
     * margins.
     */
    private Alien boss = null;
    private float bossDir = 1f;

    private final List<Bunker> bunkers = new ArrayList<>();
    private final List<Bullet> bullets = new ArrayList<>();
    private final List<PowerUp> powerUps = new ArrayList<>();
    private final Effects effects = new Effects();
    private final Random rnd = new Random();
    /**
     * Toggled by the CRT button; it only controls the scanline pass in onDraw.
     */
    private boolean crtScanlines = true;

    // --- User Input ---
    private boolean leftPressed = false, rightPressed = false, firePressed = false;

    // --- Painting Resources ---
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint uiPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scanlinePaint = new Paint();
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bezelOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bezelInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crtGlarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // --- Touch Hitboxes ---
    private final RectF btnLeft = new RectF(), btnRight = new RectF(), btnFire = new RectF();
    private final RectF btnShield = new RectF(), btnWarp = new RectF(), btnPause = new RectF();
    private final RectF btnCrt = new RectF(), btnSound = new RectF();

    // --- Engine Lifecycle ---
    private long lastFrameNanos = 0;
    /**
     * Cleared on detach, so a callback already in flight stops without posting itself again.
     */
    private boolean isRunning = false;
    private final RetroAudio audio;
    /**
     * Null when opening preferences failed; both reads and writes check for that.
     */
    private SharedPreferences prefs;

    /**
     * Loads the stored best score, falling back to 0 if preferences cannot be opened. Also sets
     * the fixed styles of the frame, button and scanline paints.
     */
    public GameView(Context context) {
        super(context);
        audio = new RetroAudio(context);

        try {
            prefs = context.getSharedPreferences("retro_invaders_prefs", Context.MODE_PRIVATE);
            if (prefs != null) {
                highScore = prefs.getInt("high_score", 0);
            }
        } catch (Throwable ignored) {
            highScore = 0;
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);

        buttonPaint.setStyle(Paint.Style.FILL);
        buttonStroke.setStyle(Paint.Style.STROKE);
        buttonStroke.setStrokeWidth(3f);

        bezelOuterPaint.setStyle(Paint.Style.FILL);
        bezelOuterPaint.setColor(Color.rgb(20, 22, 34)); 

        bezelInnerPaint.setStyle(Paint.Style.STROKE);
        bezelInnerPaint.setColor(Color.rgb(46, 50, 72));
        bezelInnerPaint.setStrokeWidth(3f);

        crtGlarePaint.setStyle(Paint.Style.STROKE);
        crtGlarePaint.setColor(Color.argb(35, 255, 255, 255));
        crtGlarePaint.setStrokeWidth(2f);

        scanlinePaint.setColor(Color.argb(42, 0, 0, 0));
        scanlinePaint.setStrokeWidth(1.6f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isRunning = true;
        if (audio != null) audio.resume();
        // Removing before posting keeps at most one pending frame callback, so the simulation
        // never steps twice in one frame.
        Choreographer.getInstance().removeFrameCallback(this);
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop and the audio. lastFrameNanos is kept, so the first frame after
        // re-attaching sees a long gap, which doFrame clamps to 0.1 s.
        isRunning = false;
        if (audio != null) audio.pause();
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero-sized layout pass is ignored so the previous geometry stays in place.
        if (w <= 0 || h <= 0) return;

        screenW = w; screenH = h;
        // Reserves a top band for the marquee (at least 76 px or 9.5% of the height) and a bottom
        // band for the controls (at least 165 px or 22%). The largest 3:4 screen is then fitted
        // between them.
        float topMenuH = Math.max(76f, screenH * 0.095f);
        float controlsH = Math.max(165f, screenH * 0.22f);
        float paddingX = Math.max(14f, screenW * 0.04f);

        float availableW = screenW - paddingX * 2f;
        float availableH = screenH - topMenuH - controlsH;

        // Full width is tried first. A 1080x2340 view gives availableW 993.6 and crtH 1324.8,
        // which fits in the 1602.9 px left, so the screen is centred vertically with its top at
        // 361.35. On a short view the height wins instead and the width shrinks to crtH * 3/4.
        crtW = availableW;
        crtH = crtW * (4.0f / 3.0f);

        if (crtH > availableH) {
            crtH = availableH;
            crtW = crtH / (4.0f / 3.0f);
        }

        float startX = (screenW - crtW) / 2f;
        float startY = topMenuH + (availableH - crtH) / 2f;

        crtRect.set(startX, startY, startX + crtW, startY + crtH);
        crtBezelRect.set(startX - 7f, startY - 7f, startX + crtW + 7f, startY + crtH + 7f);
        
        crtClipPath.reset();
        crtClipPath.addRoundRect(crtRect, 18f, 18f, Path.Direction.CW);

        // Sprite scales follow the screen width, with floors for tiny screens. At crtW 993.6 the
        // ship uses 7.95 px cells and the fleet 4.62 px; the boss and UFO use 1.5x and 1.25x the
        // fleet scale.
        pixelSize = Math.max(3.0f, crtW / 125.0f);
        alienPixelSize = Math.max(2.1f, crtW / 215.0f);
        bossPixelSize = alienPixelSize * 1.5f;
        ufoPixelSize = alienPixelSize * 1.25f;

        // Stars are seeded only after crtRect is known, because crtRect bounds them.
        effects.initStars(60, crtRect.left, crtRect.top, crtRect.right, crtRect.bottom);

        // The buttons depend on crtBezelRect. Every size change returns to the title with a fresh
        // wave, so a resize during play discards the current game.
        layoutButtons();
        resetGameToTitle();
    }

    private void layoutButtons() {
        // Skips layout until a real size is known; doFrame and onDraw use the same 10 px
        // threshold.
        if (screenW <= 10f || screenH <= 10f) return;

        // The sound, CRT and pause toggles sit right-aligned in the top band, each 38 px tall and
        // 16 px from the top.
        btnSound.set(screenW - 58f, 16f, screenW - 12f, 16f + 38f);
        btnCrt.set(screenW - 116f, 16f, screenW - 68f, 16f + 38f);
        btnPause.set(screenW - 186f, 16f, screenW - 126f, 16f + 38f);

        float crtBottomY = crtBezelRect.bottom + 8f;
        float remainingH = screenH - crtBottomY;
        float startY = crtBottomY + 36f;
        // Button height is the space left under the frame minus 46 px, clamped to 58..84 px.
        float buttonH = Math.max(58f, Math.min(84f, remainingH - 46f));

        // The left 38% of the width holds LEFT and RIGHT, split evenly with a 10 px gap. On a 1080
        // px view the span is 390.4 px, so LEFT covers 10..200.2 and RIGHT covers 210.2..400.4.
        float halfLeftW = screenW * 0.38f - 10f * 2f;
        float oneMoveW = halfLeftW / 2f;
        btnLeft.set(10f, startY, 10f + oneMoveW - 5f, startY + buttonH);
        btnRight.set(10f + oneMoveW + 5f, startY, 10f + halfLeftW, startY + buttonH);

        // From 40% of the width onward, the remainder is cut into three equal buttons with 10 px
        // gaps. At 1080 px each is 206 px wide: SHIELD 432..638, WARP 648..854, FIRE 864..1070.
        float halfRightX = screenW * 0.40f;
        float halfRightW = screenW - halfRightX - 10f;
        float miniW = (halfRightW - 10f * 2f) / 3f;

        btnShield.set(halfRightX, startY, halfRightX + miniW, startY + buttonH);
        btnWarp.set(halfRightX + miniW + 10f, startY, halfRightX + miniW * 2f + 10f, startY + buttonH);
        btnFire.set(halfRightX + (miniW + 10f) * 2f, startY, screenW - 10f, startY + buttonH);
    }

    /**
     * Puts the ship at its start position and builds wave 1 behind the title overlay. Shield, warp
     * and weapon state are reset only by startNewGame.
     */
    private void resetGameToTitle() {
        state = State.TITLE;
        score = 0; wave = 1; lives = 3;
        playerX = crtRect.centerX();
        playerY = crtRect.bottom - Math.max(26f, crtH * 0.07f);
        initWave(1);
    }

    /**
     * Full restart used from the title and game-over screens. The state becomes PLAYING last,
     * after the wave exists.
     */
    private void startNewGame() {
        score = 0; wave = 1; lives = 3;
        shieldEnergy = maxShieldEnergy; warpCharge = maxWarpCharge;
        activeWeapon = null; weaponTimer = 0; freezeTimer = 0;
        playerX = crtRect.centerX();
        playerY = crtRect.bottom - Math.max(26f, crtH * 0.07f);
        initWave(1);
        state = State.PLAYING;
    }

    /**
     * Empties every per-wave list, including live singularities, so nothing carries over from the
     * last wave; the bunkers are rebuilt at full strength as well.
     */
    private void initWave(int targetWave) {
        aliens.clear(); bullets.clear(); powerUps.clear(); effects.singularities.clear();
        mysteryUfo = null; boss = null;
        // The first UFO appears 10 to 20 s into the wave.
        ufoSpawnTimer = 10f + rnd.nextFloat() * 10f;
        // The starting delay between march steps shrinks by 0.08 s per wave, with a 0.12 s floor.
        // Wave 1 waits 0.75 s, wave 5 waits 0.43 s, and wave 9 onward waits 0.12 s. After the
        // first step, updateFleet replaces this with an interval based on how many aliens remain.
        fleetStepInterval = Math.max(0.12f, 0.75f - (targetWave - 1) * 0.08f);
        fleetStepTimer = fleetStepInterval;
        fleetDir = 1f;

        // Every third wave (3, 6, 9...) adds a boss centred near the top with 25 + 5 x wave
        // health, which is 40 on wave 3. The fleet is pushed lower on these waves to leave the
        // boss room.
        boolean bossWave = (targetWave % 3 == 0);
        if (bossWave) {
            float initBossW = 24 * bossPixelSize;
            boss = new Alien(Alien.Type.BOSS, (crtRect.centerX() - initBossW / 2f), (crtRect.top + crtH * 0.11f));
            boss.maxHealth = 25f + targetWave * 5f;
            boss.health = boss.maxHealth;
            bossDir = 1f;
        }

        // Builds a grid of 5 rows by 10 columns, 50 aliens in all: squids in the top row, crabs in
        // the next two, octopuses in the last two. It is centred using a width of nine column
        // steps plus twelve sprite cells, 142.5 cells in all.
        float colSpacing = alienPixelSize * 14.5f;
        float rowSpacing = alienPixelSize * 11.5f;
        float gridW = 12 * alienPixelSize + 9 * colSpacing;
        float gridStartX = crtRect.left + (crtW - gridW) / 2f;
        float gridStartY = bossWave ? (crtRect.top + crtH * 0.28f) : (crtRect.top + crtH * 0.21f);

        for (int r = 0; r < 5; r++) {
            Alien.Type alienType = (r == 0) ? Alien.Type.SQUID : (r < 3) ? Alien.Type.CRAB : Alien.Type.OCTOPUS;
            for (int c = 0; c < 10; c++) {
                aliens.add(new Alien(alienType, gridStartX + c * colSpacing, gridStartY + r * rowSpacing));
            }
        }

        bunkers.clear();
        // Four bunkers sit at 70% of the screen height, each at most 115 px wide with a 0.68
        // height ratio. They are inset 7% from each side with equal gaps; at crtW 993.6 each is
        // 115 px wide and the gaps are about 131.5 px.
        float bunkerW = Math.min(115f, crtW * 0.13f);
        float bunkerH = bunkerW * 0.68f;
        float initBankY = crtRect.top + crtH * 0.70f;
        float padX = crtW * 0.07f;
        float centeringGap = (crtW - padX * 2 - 4 * bunkerW) / 3f;
        for (int i = 0; i < 4; i++) {
            float bx = crtRect.left + padX + i * (bunkerW + centeringGap);
            bunkers.add(new Bunker(bx, initBankY, bunkerW, bunkerH));
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Without this check, a late callback after detach would restart the loop.
        if (!isRunning) return;
        // Until layout provides a size, the loop keeps itself alive without simulating.
        if (screenW <= 10f || screenH <= 10f) { Choreographer.getInstance().postFrameCallback(this); return; }
        try {
            // The first frame yields dt 0. Later steps are capped at 0.1 s, so a stall or a
            // re-attach moves actors at most one tenth of a second's worth at once.
            if (lastFrameNanos == 0) lastFrameNanos = frameTimeNanos;
            float dt = (frameTimeNanos - lastFrameNanos) / 1_000_000_000.0f;
            lastFrameNanos = frameTimeNanos;
            update(dt > 0.1f ? 0.1f : dt);
            invalidate();
        } catch (Throwable ignored) {}
        // The callback is re-posted even after a swallowed error, so one failing frame does not
        // end the game loop.
        if (isRunning) Choreographer.getInstance().postFrameCallback(this);
    }

    private void update(float dt) {
        // Effects animate in every state, so stars keep moving behind the title and pause screens.
        // The flag tells Effects whether any singularity is active.
        effects.update(dt, crtRect.left, crtRect.top, crtRect.right, crtRect.bottom, !effects.singularities.isEmpty());
        if (state == State.PAUSED || state == State.TITLE) return;
        // After the 2 s banner, the next wave is built and play resumes with lives and score kept.
        if (state == State.WAVE_CLEARED) {
            waveClearTimer -= dt;
            if (waveClearTimer <= 0) { wave++; initWave(wave); state = State.PLAYING; }
            return;
        }
        if (state == State.GAME_OVER) return;

        if (respawnInvulnerable > 0) respawnInvulnerable -= dt;

        // Running out of energy turns the shield off. Touch events may switch it on again, and it
        // then drains from whatever small amount has refilled.
        if (shieldActive) {
            shieldEnergy = Math.max(0, shieldEnergy - 35f * dt);
            if (shieldEnergy <= 0) shieldActive = false;
        } else {
            shieldEnergy = Math.min(maxShieldEnergy, shieldEnergy + 15f * dt);
        }
        warpCharge = Math.min(maxWarpCharge, warpCharge + 4f * dt);

        // An expiring weapon falls back to the default laser.
        if (weaponTimer > 0) {
            weaponTimer -= dt;
            if (weaponTimer <= 0) activeWeapon = null;
        }
        boolean isFrozen = false;
        // Freeze is sampled once per frame, so the boss and fleet checks below agree.
        if (freezeTimer > 0) { freezeTimer -= dt; isFrozen = true; }

        // Held buttons move the ship at 380 px/s. The ship centre is then clamped so its sprite
        // stays 6 px inside the screen edges.
        if (leftPressed) playerX -= playerSpeed * dt;
        if (rightPressed) playerX += playerSpeed * dt;
        float wHalf = (playerWidth * pixelSize) / 2f;
        playerX = Math.max(crtRect.left + wHalf + 6f, Math.min(crtRect.right - wHalf - 6f, playerX));

        // Holding FIRE shoots whenever the cooldown has run out; the cooldown set by
        // firePlayerLaser starts ticking in the same frame.
        if (firePressed && shootCooldown <= 0) firePlayerLaser();
        if (shootCooldown > 0) shootCooldown -= dt;

        // Enemies move before bullets are stepped, so collisions use this frame's positions. The
        // win check runs last, after dead aliens have been removed.
        updateUfo(dt);
        if (boss != null && boss.alive) {
            if (!isFrozen) updateBoss(dt);
        }

        if (!isFrozen) updateFleet(dt);
        applySingularityPhysics(dt);
        updateBullets(dt);
        updatePowerUps(dt);

        // The wave ends once every fleet alien is gone and any boss is dead; the UFO does not need
        // to be killed.
        if (aliens.isEmpty() && (boss == null || !boss.alive)) {
            state = State.WAVE_CLEARED;
            waveClearTimer = 2.0f;
            audio.playPowerUp();
            effects.spawnFloatingText("WAVE " + wave + " CLEARED!", crtRect.centerX(), crtRect.centerY(), Color.rgb(0, 255, 230), 38f);
        }
    }

    /**
     * Every shot sets a cooldown and starts at the top of the ship sprite; negative vertical
     * speeds travel up the screen. The triple shot adds two side bolts at ±120 px/s, the pierce
     * laser is one faster bolt with a longer cooldown, and the homing pair fans out at ±40 px/s
     * before it starts steering.
     */
    private void firePlayerLaser() {
        shootCooldown = 0.22f; audio.playShoot();
        float barrelY = playerY - (playerHeight * pixelSize);
        if (activeWeapon == PowerUp.Type.TRIPLE_SHOT) {
            bullets.add(new Bullet(playerX, barrelY, 0, -680, Bullet.Owner.PLAYER, Color.rgb(0, 255, 240), 4.0f, 16f, false, false, 1.0f));
            bullets.add(new Bullet(playerX - 14f, barrelY + 4f, -120f, -650f, Bullet.Owner.PLAYER, Color.rgb(0, 255, 240), 4.0f, 16f, false, false, 1.0f));
            bullets.add(new Bullet(playerX + 14f, barrelY + 4f, 120f, -650f, Bullet.Owner.PLAYER, Color.rgb(0, 255, 240), 4.0f, 16f, false, false, 1.0f));
        } else if (activeWeapon == PowerUp.Type.PIERCE_LASER) {
            shootCooldown = 0.32f;
            bullets.add(new Bullet(playerX, barrelY, 0, -850, Bullet.Owner.PLAYER, Color.rgb(255, 60, 160), 7.0f, 28f, true, false, 3.0f));
        } else if (activeWeapon == PowerUp.Type.HOMING_MISSILES) {
            shootCooldown = 0.28f;
            bullets.add(new Bullet(playerX - 10f, barrelY, -40f, -550f, Bullet.Owner.PLAYER, Color.rgb(255, 210, 0), 6.0f, 14f, false, true, 2.0f));
            bullets.add(new Bullet(playerX + 10f, barrelY, 40f, -550f, Bullet.Owner.PLAYER, Color.rgb(255, 210, 0), 6.0f, 14f, false, true, 2.0f));
        } else {
            bullets.add(new Bullet(playerX, barrelY, 0, -700, Bullet.Owner.PLAYER, Color.rgb(255, 255, 255), 4.0f, 16f, false, false, 1.0f));
        }
    }

    /**
     * Public so touch handling can call it; it needs 35 charge. The vortex is clamped 50 px inside
     * the sides and placed 28% of the screen height above the ship, but never higher than 35% down
     * from the top. At crtH 1324.8 that is about 371 px above the ship, with a radius of pixelSize
     * x 26.
     */
    public void activateGravityWarp() {
        if (warpCharge < 35f) return;
        warpCharge -= 35f; audio.playWarp(); effects.addShake(12f);
        float warpX = Math.max(crtRect.left + 50f, Math.min(crtRect.right - 50f, playerX));
        float warpY = Math.max(crtRect.top + crtH * 0.35f, playerY - crtH * 0.28f);
        effects.spawnSingularity(warpX, warpY, pixelSize * 26f, 3.2f);
        effects.spawnFloatingText("GRAVITY WARP!", warpX, warpY - 26f, Color.rgb(200, 100, 255), 30f);
    }

    /**
     * The UFO crosses left to right at 160 px/s, starting 80 px off-screen and vanishing 80 px
     * past the right edge; on a 993.6 px screen a pass takes about 7.2 s. The spawn timer only
     * runs while no UFO is on screen, then waits another 18 to 33 s.
     */
    private void updateUfo(float dt) {
        if (mysteryUfo != null && mysteryUfo.alive) {
            mysteryUfo.x += ufoSpeed * dt;
            if (mysteryUfo.x > crtRect.right + 80) { mysteryUfo.alive = false; mysteryUfo = null; }
        } else {
            ufoSpawnTimer -= dt;
            if (ufoSpawnTimer <= 0) {
                mysteryUfo = new Alien(Alien.Type.UFO, crtRect.left - 80f, crtRect.top + crtH * 0.08f);
                ufoSpawnTimer = 18f + rnd.nextFloat() * 15f; audio.playUfo();
            }
        }
    }

    /**
     * The boss sweeps at 90 px/s and turns within 10 px of either side. Every 1.1 s it fires a
     * three-bullet spread from its bottom centre: one straight shot and two angled ones starting
     * 26 px to each side.
     */
    private void updateBoss(float dt) {
        float bw = boss.getWidth(bossPixelSize);
        boss.x += bossDir * 90f * dt;
        if (boss.x + bw >= crtRect.right - 10f) bossDir = -1f;
        else if (boss.x <= crtRect.left + 10f) bossDir = 1f;

        boss.shootCooldown -= dt;
        if (boss.shootCooldown <= 0) {
            boss.shootCooldown = 1.1f;
            float gunX = boss.x + bw / 2f;
            float gunY = boss.y + boss.getHeight(bossPixelSize);
            bullets.add(new Bullet(gunX, gunY, 0, 320f, Bullet.Owner.ALIEN, Color.rgb(255, 50, 50), 5.0f, 18f, false, false, 1.0f));
            bullets.add(new Bullet(gunX - 26f, gunY, -90f, 300f, Bullet.Owner.ALIEN, Color.rgb(255, 120, 0), 5.0f, 18f, false, false, 1.0f));
            bullets.add(new Bullet(gunX + 26f, gunY, 90f, 300f, Bullet.Owner.ALIEN, Color.rgb(255, 120, 0), 5.0f, 18f, false, false, 1.0f));
            audio.playAlienShoot();
        }
    }

    /**
     * The fleet jumps in discrete steps rather than moving every frame. The step delay scales with
     * the number of survivors: 0.65 s for 50, 0.325 s for 25, and the 0.08 s floor at 6 or fewer,
     * so the last aliens speed up sharply.
     */
    private void updateFleet(float dt) {
        if (aliens.isEmpty()) return;
        fleetStepInterval = Math.max(0.08f, 0.65f * (aliens.size() / 50.0f));
        fleetStepTimer -= dt;
        if (fleetStepTimer <= 0) {
            fleetStepTimer = fleetStepInterval; fleetAnimFrame = !fleetAnimFrame; marchStep++;
            audio.playMarch(marchStep);

            // Each step moves the fleet 3.5 cells. The whole fleet is tested at its next position
            // first, so no alien ever crosses the 3.5% side margin, and one alien reaching the
            // edge turns every alien.
            float marchAmount = 3.5f * alienPixelSize;
            float paddingX = crtW * 0.035f;
            boolean edgeHit = false;
            for (Alien a : aliens) {
                float nX = a.x + fleetDir * marchAmount;
                if ((fleetDir > 0 && nX + a.getWidth(alienPixelSize) >= crtRect.right - paddingX) ||
                    (fleetDir < 0 && nX <= crtRect.left + paddingX)) {
                    edgeHit = true; break;
                }
            }

            if (edgeHit) {
                // When an edge is hit there is no sideways move that step; the fleet reverses and
                // drops five cells. Aliens that overlap a bunker carve a hole of radius six cells
                // at their bottom centre.
                fleetDir = -fleetDir; float drop = alienPixelSize * 5f; boolean reachedPlayer = false;
                for (Alien a : aliens) {
                    a.y += drop;
                    for (Bunker b : bunkers) {
                        if (a.y + a.getHeight(alienPixelSize) >= b.y && a.y <= b.y + b.height &&
                            a.x + a.getWidth(alienPixelSize) >= b.x && a.x <= b.x + b.width) {
                            float cx = a.x + a.getWidth(alienPixelSize) / 2f; float cy = a.y + a.getHeight(alienPixelSize);
                            b.checkAndDamage(cx, cy, alienPixelSize * 6f);
                        }
                    }
                    // The whole fleet still drops, and a single march step costs at most one life.
                    if (a.y + a.getHeight(alienPixelSize) >= playerY - playerHeight * pixelSize * 0.5f) reachedPlayer = true;
                }
                if (reachedPlayer) playerHit();
            } else {
                for (Alien a : aliens) a.x += fleetDir * marchAmount;
            }
        }

        // Bombing continues between march steps, and any alien can fire, not only the front row.
        // Bombs fall at 300 + 15 x wave px/s (345 on wave 3) with up to ±15 px/s of sideways
        // drift.
        alienBombTimer -= dt;
        if (alienBombTimer <= 0 && !aliens.isEmpty()) {
            alienBombTimer = 0.6f + rnd.nextFloat() * 0.9f;
            Alien shooter = aliens.get(rnd.nextInt(aliens.size()));
            float bx = shooter.x + shooter.getWidth(alienPixelSize) / 2f;
            float by = shooter.y + shooter.getHeight(alienPixelSize);
            bullets.add(new Bullet(bx, by, (rnd.nextFloat() - 0.5f) * 30f, 300f + wave * 15f, Bullet.Owner.ALIEN, Color.rgb(255, 60, 60), 4.0f, 14f, false, false, 1.0f));
            audio.playAlienShoot();
        }
    }

    /**
     * For each singularity, alien bullets within 2.8 radii are pulled toward the centre at 600
     * px/s², and those within 0.4 radius are destroyed for +2 warp charge; player and reflected
     * bullets are ignored. Aliens whose centre lies within one radius lose 6 health per second and
     * score double when crushed. At a radius of 206.7 px the pull reaches about 579 px.
     */
    private void applySingularityPhysics(float dt) {
        if (effects.singularities.isEmpty()) return;
        for (Effects.Singularity s : effects.singularities) {
            float pullRadiusSq = (s.radius * 2.8f) * (s.radius * 2.8f);
            Iterator<Bullet> bit = bullets.iterator();
            while (bit.hasNext()) {
                Bullet b = bit.next();
                if (b.owner == Bullet.Owner.ALIEN) {
                    float dx = s.x - b.x; float dy = s.y - b.y; float distSq = dx * dx + dy * dy;
                    if (distSq < pullRadiusSq) {
                        float dist = (float) Math.sqrt(distSq);
                        if (dist < s.radius * 0.4f) {
                            bit.remove(); effects.spawnExplosion(b.x, b.y, Color.rgb(180, 80, 255), 6, 90f);
                            warpCharge = Math.min(maxWarpCharge, warpCharge + 2.0f);
                        } else {
                            float force = 600f; b.vx += (dx / dist) * force * dt; b.vy += (dy / dist) * force * dt;
                        }
                    }
                }
            }
            for (Alien a : aliens) {
                float ax = a.x + a.getWidth(alienPixelSize) / 2f; float ay = a.y + a.getHeight(alienPixelSize) / 2f;
                float dx = s.x - ax; float dy = s.y - ay;
                if (dx * dx + dy * dy < s.radius * s.radius) {
                    a.health -= 6.0f * dt;
                    if (a.health <= 0 && a.alive) {
                        a.alive = false; addScore(a.points * 2); effects.spawnExplosion(ax, ay, a.color, 18, 140f);
                        effects.spawnFloatingText("SINGULARITY!", ax, ay, Color.rgb(220, 100, 255), 26f);
                    }
                }
            }
            // Dead aliens are pruned after each singularity, so later singularities and later
            // stages of the update never see them.
            Iterator<Alien> ait = aliens.iterator();
            while (ait.hasNext()) { if (!ait.next().alive) ait.remove(); }
        }
    }

    /**
     * Each bullet is steered if it is homing, then moved, culled 20 px outside the screen, and
     * tested against the bunkers. After that the test depends on the owner: player and reflected
     * shots check the UFO, then the boss, then the fleet, while alien shots check the shield and
     * then the ship. A removed bullet skips every later test.
     */
    private void updateBullets(float dt) {
        Iterator<Bullet> it = bullets.iterator();
        while (it.hasNext()) {
            Bullet b = it.next();
            // Each frame, homing picks the nearest fleet alien by centre distance, ignoring the
            // UFO and boss, and accelerates toward it at 700 px/s². The 1 px guard avoids dividing
            // by a near-zero distance.
            if (b.homing && !aliens.isEmpty()) {
                Alien closest = null; float minDistSq = Float.MAX_VALUE;
                for (Alien a : aliens) {
                    float ax = a.x + a.getWidth(alienPixelSize) / 2f - b.x; float ay = a.y + a.getHeight(alienPixelSize) / 2f - b.y;
                    float dSq = ax * ax + ay * ay;
                    if (dSq < minDistSq) { minDistSq = dSq; closest = a; }
                }
                if (closest != null) {
                    float tX = closest.x + closest.getWidth(alienPixelSize) / 2f; float tY = closest.y + closest.getHeight(alienPixelSize) / 2f;
                    float dx = tX - b.x; float dy = tY - b.y; float dist = (float) Math.sqrt(dx * dx + dy * dy);
                    if (dist > 1f) {
                        b.vx += (dx / dist) * 700f * dt; b.vy += (dy / dist) * 700f * dt;
                    }
                }
            }
            b.x += b.vx * dt; b.y += b.vy * dt;
            if (b.y < crtRect.top - 20 || b.y > crtRect.bottom + 20 || b.x < crtRect.left - 20 || b.x > crtRect.right + 20) { it.remove(); continue; }

            // Bunkers stop bullets from either side. The carve radius is 1.5 bunker grid cells, at
            // least 3.5 px, and the first bunker that reports damage consumes the bullet.
            boolean bunkerHit = false;
            for (Bunker bk : bunkers) {
                float r = Math.max(3.5f, bk.width / Bunker.GRID_W * 1.5f);
                if (bk.checkAndDamage(b.x, b.y, r)) { bunkerHit = true; effects.spawnExplosion(b.x, b.y, Color.rgb(60, 240, 80), 5, 80f); break; }
            }
            if (bunkerHit) { it.remove(); continue; }

            // Reflected bullets hit enemies like player shots but score double against the fleet.
            // Non-piercing shots stop at their first target, while piercing ones carry on through
            // the UFO, the boss and every overlapping alien.
            if (b.owner == Bullet.Owner.PLAYER || b.owner == Bullet.Owner.REFLECTED) {
                if (mysteryUfo != null && mysteryUfo.alive) {
                    if (checkHit(b, mysteryUfo, ufoPixelSize)) {
                        mysteryUfo.health -= b.damage; effects.spawnExplosion(b.x, b.y, mysteryUfo.color, 16, 160f);
                        if (mysteryUfo.health <= 0) {
                            mysteryUfo.alive = false; addScore(mysteryUfo.points); spawnPowerUp(mysteryUfo.x, mysteryUfo.y);
                            effects.spawnFloatingText("+" + mysteryUfo.points + " UFO BONUS!", mysteryUfo.x, mysteryUfo.y, Color.rgb(255, 60, 100), 28f);
                            audio.playExplosion(); mysteryUfo = null;
                        }
                        if (!b.piercing) { it.remove(); continue; }
                    }
                }
                if (boss != null && boss.alive) {
                    if (checkHit(b, boss, bossPixelSize)) {
                        boss.health -= b.damage; effects.spawnExplosion(b.x, b.y, boss.color, 8, 120f);
                        if (boss.health <= 0) {
                            boss.alive = false; addScore(boss.points); effects.addShake(20f);
                            effects.spawnExplosion(boss.x + boss.getWidth(bossPixelSize)/2f, boss.y + boss.getHeight(bossPixelSize)/2f, Color.rgb(255, 200, 50), 45, 260f);
                            effects.spawnFloatingText("BOSS DEFEATED! +" + boss.points, crtRect.centerX(), boss.y, Color.rgb(255, 220, 50), 32f);
                            audio.playExplosion(); spawnPowerUp(boss.x + boss.getWidth(bossPixelSize)/2f, boss.y + 35f);
                        }
                        if (!b.piercing) { it.remove(); continue; }
                    }
                }
                boolean hits = false;
                for (Alien alien : aliens) {
                    if (alien.alive && checkHit(b, alien, alienPixelSize)) {
                        alien.health -= b.damage; hits = true;
                        effects.spawnExplosion(b.x, b.y, alien.color, 12, 120f);
                        if (alien.health <= 0) {
                            alien.alive = false;
                            addScore(b.owner == Bullet.Owner.REFLECTED ? (alien.points * 2) : alien.points);
                            // Fleet kills add 3 warp charge and have a 10% chance to drop a random
                            // power-up.
                            audio.playExplosion(); warpCharge = Math.min(maxWarpCharge, warpCharge + 3.0f);
                            if (rnd.nextFloat() < 0.1f) spawnPowerUp(alien.x + alien.getWidth(alienPixelSize)/2f, alien.y);
                        }
                        if (!b.piercing) break;
                    }
                }
                // Removal waits until the loop ends, because changing the list during a for-each
                // would make it throw.
                Iterator<Alien> ait = aliens.iterator();
                while (ait.hasNext()) { if (!ait.next().alive) ait.remove(); }
                if (hits && !b.piercing) { it.remove(); continue; }
            }

            // The ship hitbox is the sprite rectangle, with playerY as its bottom edge.
            if (b.owner == Bullet.Owner.ALIEN) {
                float pW = playerWidth * pixelSize; float pH = playerHeight * pixelSize;
                float lx = playerX - pW / 2f; float rx = playerX + pW / 2f; float uy = playerY - pH; float ly = playerY;
                // Parry: a bomb inside the shield circle, 0.9 ship widths around the ship centre,
                // becomes REFLECTED. It flies up at 1.6x its speed (345 px/s down becomes 552 px/s
                // up) with random ±75 px/s drift, and the player gains +8 warp. The continue keeps
                // the bullet alive and skips the ship test.
                if (shieldActive) {
                    float shieldR = pW * 0.9f;
                    float dx = b.x - playerX; float dy = b.y - (playerY - pH / 2f);
                    if (dx * dx + dy * dy <= shieldR * shieldR) {
                        b.owner = Bullet.Owner.REFLECTED; b.vy = -Math.abs(b.vy) * 1.6f; b.vx = (rnd.nextFloat() - 0.5f) * 150f;
                        b.color = Color.rgb(60, 255, 180); audio.playParry();
                        effects.spawnExplosion(b.x, b.y, Color.rgb(0, 255, 230), 12, 140f);
                        effects.spawnFloatingText("PARRY! 2X", b.x, b.y - 20f, Color.rgb(0, 255, 230), 26f);
                        warpCharge = Math.min(maxWarpCharge, warpCharge + 8f); continue;
                    }
                }
                // A hit during invulnerability still removes the bullet but costs no life.
                if (b.x >= lx && b.x <= rx && b.y >= uy && b.y <= ly) {
                    it.remove(); if (respawnInvulnerable <= 0) playerHit();
                }
            }
        }
    }

    /**
     * Only the bullet's centre point counts, tested against the sprite box at the given cell
     * scale, so a wide bullet can graze a target without hitting it.
     */
    private boolean checkHit(Bullet b, Alien a, float px) {
        float aW = a.getWidth(px); float aH = a.getHeight(px);
        return b.x >= a.x && b.x <= a.x + aW && b.y >= a.y && b.y <= a.y + aH;
    }

    /**
     * Each power-up type is equally likely.
     */
    private void spawnPowerUp(float x, float y) {
        PowerUp.Type[] t = PowerUp.Type.values();
        PowerUp.Type type = t[rnd.nextInt(t.length)];
        powerUps.add(new PowerUp(x, y, type));
    }

    /**
     * The pickup box is the ship rectangle grown by 20 px on every side. Drops more than 30 px
     * below the screen are removed; their motion comes from PowerUp.update.
     */
    private void updatePowerUps(float dt) {
        float pW = playerWidth * pixelSize; float pH = playerHeight * pixelSize;
        float lx = playerX - pW / 2f - 20f; float rx = playerX + pW / 2f + 20f; float uy = playerY - pH - 20f; float ly = playerY + 20f;
        Iterator<PowerUp> it = powerUps.iterator();
        while (it.hasNext()) {
            PowerUp p = it.next(); p.update(dt);
            if (p.y > crtRect.bottom + 30) { it.remove(); continue; }
            if (p.x >= lx && p.x <= rx && p.y >= uy && p.y <= ly) {
                audio.playPowerUp(); applyPowerUp(p.type);
                effects.spawnFloatingText("+" + p.type.name(), playerX, playerY - 36f, p.type.color, 26f);
                it.remove();
            }
        }
    }

    /**
     * A new weapon replaces the current one and resets the timer to 14 s. Freeze lasts 5.5 s,
     * repair restores every bunker, and WARP_CHARGE refills both the warp and the shield bars.
     */
    private void applyPowerUp(PowerUp.Type type) {
        switch (type) {
            case TRIPLE_SHOT: case PIERCE_LASER: case HOMING_MISSILES: activeWeapon = type; weaponTimer = 14f; break;
            case TIME_FREEZE: freezeTimer = 5.5f; effects.spawnFloatingText("CHRONO FREEZE!", crtRect.centerX(), crtRect.centerY() - 40f, Color.rgb(100, 220, 255), 32f); break;
            case REPAIR_BUNKERS: for (Bunker b : bunkers) b.repairAll(); effects.spawnFloatingText("BUNKERS RESTORED!", crtRect.centerX(), playerY - 70f, Color.rgb(60, 255, 120), 28f); break;
            case WARP_CHARGE: warpCharge = maxWarpCharge; shieldEnergy = maxShieldEnergy; break;
        }
    }

    /**
     * Costs one life, grants 2 s of invulnerability and drops the active weapon, while freeze,
     * shield and warp are kept. At zero lives the state becomes GAME_OVER.
     */
    private void playerHit() {
        effects.addShake(18f); audio.playExplosion(); effects.spawnExplosion(playerX, playerY, Color.rgb(255, 80, 80), 30, 220f);
        lives--; respawnInvulnerable = 2.0f; activeWeapon = null;
        if (lives <= 0) {
            state = State.GAME_OVER; if (score > highScore) { highScore = score; saveHighScore(); }
        }
    }

    /**
     * The best score follows the running score live, so the marquee shows a new record at once;
     * each improvement queues a preferences write.
     */
    private void addScore(int pts) {
        score += pts; if (score > highScore) { highScore = score; saveHighScore(); }
    }

    /**
     * apply writes in the background. Any failure is dropped and the in-memory best score remains.
     */
    private void saveHighScore() {
        try { if (prefs != null) prefs.edit().putInt("high_score", highScore).apply(); } catch (Throwable ignored) {}
    }

    /**
     * Handles each event in three passes: first-finger taps on the toggles and state changes, then
     * presses and field taps, then rebuilding held buttons on moves and lifts. Every event is
     * consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Coordinates come from the pointer that caused this event, so a second finger's press is
        // located correctly.
        int action = e.getActionMasked(); int index = e.getActionIndex();
        float x = e.getX(index); float y = e.getY(index);

        if (action == MotionEvent.ACTION_DOWN) {
            if (btnSound.contains(x, y)) { audio.setSoundEnabled(!audio.isSoundEnabled()); return true; }
            if (btnCrt.contains(x, y)) { crtScanlines = !crtScanlines; return true; }
            // While paused, any touch outside SND and CRT resumes, as the PAUSED overlay says.
            if (btnPause.contains(x, y) || state == State.PAUSED) {
                if (state == State.PLAYING) state = State.PAUSED; else if (state == State.PAUSED) state = State.PLAYING; return true;
            }
            // On the title and game-over screens the first touch only starts a game, so it never
            // also presses a control.
            if (state == State.TITLE || state == State.GAME_OVER) { startNewGame(); return true; }
        }

        // The field is everything above the button row minus an 18 px gap, including the top band.
        boolean inField = (y < btnLeft.top - 18f);
        boolean isDownOrPointerDown = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN);

        // Each new pointer presses at most one control. WARP acts once per press, and a tap in the
        // field moves the ship under the finger and fires at once.
        if (isDownOrPointerDown) {
            if (btnLeft.contains(x, y)) leftPressed = true;
            else if (btnRight.contains(x, y)) rightPressed = true;
            else if (btnFire.contains(x, y)) firePressed = true;
            else if (btnShield.contains(x, y)) shieldActive = true;
            else if (btnWarp.contains(x, y)) activateGravityWarp();
            else if (inField && state == State.PLAYING) {
                float wHalf = playerWidth * pixelSize / 2f;
                playerX = Math.max(crtRect.left + wHalf + 6f, Math.min(crtRect.right - wHalf - 6f, x));
                firePlayerLaser();
            }
        }

        // Move events report every pointer, so the held flags are rebuilt from scratch. Sliding a
        // finger off a button releases it, and a finger in the field drags the ship.
        if (action == MotionEvent.ACTION_MOVE) {
            int count = e.getPointerCount(); boolean nL = false, nR = false, nF = false, nS = false;
            for (int i = 0; i < count; i++) {
                float px = e.getX(i); float py = e.getY(i);
                if (btnLeft.contains(px, py)) nL = true;
                if (btnRight.contains(px, py)) nR = true;
                if (btnFire.contains(px, py)) nF = true;
                if (btnShield.contains(px, py)) nS = true;
                if (py < btnLeft.top - 18f && state == State.PLAYING) {
                    float wHalf = playerWidth * pixelSize / 2f;
                    playerX = Math.max(crtRect.left + wHalf + 6f, Math.min(crtRect.right - wHalf - 6f, px));
                }
            }
            leftPressed = nL; rightPressed = nR; firePressed = nF; shieldActive = nS;
        }

        // During an up event the lifted pointer is still counted, so it is skipped when
        // re-deriving held buttons from the fingers that remain. A cancel ends every pointer.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
            if (e.getPointerCount() <= 1 || action == MotionEvent.ACTION_CANCEL) {
                leftPressed = false; rightPressed = false; firePressed = false; shieldActive = false;
            } else {
                leftPressed = false; rightPressed = false; firePressed = false; shieldActive = false;
                for (int i = 0; i < e.getPointerCount(); i++) {
                    if (i == index) continue;
                    float px = e.getX(i); float py = e.getY(i);
                    if (btnLeft.contains(px, py)) leftPressed = true;
                    if (btnRight.contains(px, py)) rightPressed = true;
                    if (btnFire.contains(px, py)) firePressed = true;
                    if (btnShield.contains(px, py)) shieldActive = true;
                }
            }
        }
        return true;
    }

    /**
     * Paints back to front: cabinet background, marquee and frame, then the clipped screen. Only
     * the playfield layer is shaken. Scanlines, glass and overlays are drawn after the shake is
     * undone but still inside the rounded clip, which is removed before the label and the control
     * deck.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (screenW <= 10f || screenH <= 10f) return;

        try {
            canvas.drawColor(Color.rgb(12, 13, 20));
            drawCabinetMarquee(canvas);

            canvas.drawRoundRect(crtBezelRect, 22f, 22f, bezelOuterPaint);
            canvas.drawRoundRect(crtRect, 18f, 18f, bezelInnerPaint);

            canvas.save();
            
            // Clip to the precomputed rounded screen path
            canvas.clipPath(crtClipPath);
            
            canvas.drawColor(Color.rgb(8, 8, 22));

            canvas.save();
            if (effects.shakeIntensity > 0.01f) {
                canvas.translate(effects.shakeX, effects.shakeY);
            }

            effects.drawStars(canvas);
            effects.drawSingularities(canvas);

            for (Bunker bk : bunkers) bk.draw(canvas);
            for (Alien a : aliens) a.draw(canvas, alienPixelSize, fleetAnimFrame);
            if (mysteryUfo != null && mysteryUfo.alive) mysteryUfo.draw(canvas, ufoPixelSize, false);
            if (boss != null && boss.alive) boss.draw(canvas, bossPixelSize, fleetAnimFrame);

            for (Bullet b : bullets) {
                uiPaint.setColor(b.color);
                canvas.drawRoundRect(b.x - b.width / 2f, b.y - b.height / 2f, b.x + b.width / 2f, b.y + b.height / 2f, 2f, 2f, uiPaint);
            }
            for (PowerUp p : powerUps) p.draw(canvas);

            drawPlayer(canvas);
            effects.drawParticles(canvas);
            effects.drawTexts(canvas);

            canvas.restore();

            if (crtScanlines) {
                // Draws one dark line every 4 px across the screen.
                for (float y = crtRect.top; y < crtRect.bottom; y += 4f) {
                    canvas.drawLine(crtRect.left, y, crtRect.right, y, scanlinePaint);
                }
            }
            drawCrtGlassOverlay(canvas);

            if (state == State.TITLE) drawTitleOverlay(canvas);
            else if (state == State.GAME_OVER) drawGameOverOverlay(canvas);
            else if (state == State.PAUSED) drawPausedOverlay(canvas);

            canvas.restore();

            // Label underneath CRT Frame
            textPaint.setTextSize(10f);
            textPaint.setColor(Color.rgb(85, 95, 120));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("RETRO 3:4 CRT MONITOR  •  HIGH DEFINITION COIN-OP", crtRect.centerX(), crtBezelRect.bottom + 12f, textPaint);

            // Touch control deck at the bottom
            drawControlDeck(canvas);
        } catch (Throwable t) {
            // Ignore transient draw crashes
        }
    }

    /**
     * Darkens the screen rim and draws one faint diagonal glare. uiPaint is left in FILL style
     * because later draws depend on that.
     */
    private void drawCrtGlassOverlay(Canvas canvas) {
        uiPaint.setStyle(Paint.Style.STROKE);
        uiPaint.setColor(Color.argb(55, 0, 0, 0));
        uiPaint.setStrokeWidth(6.0f);
        canvas.drawRoundRect(crtRect, 18f, 18f, uiPaint);

        crtGlarePaint.setColor(Color.argb(16, 255, 255, 255));
        crtGlarePaint.setStrokeWidth(3f);
        canvas.drawLine(crtRect.left + crtW * 0.08f, crtRect.top + crtH * 0.35f, crtRect.left + crtW * 0.45f, crtRect.top + crtH * 0.05f, crtGlarePaint);
        uiPaint.setStyle(Paint.Style.FILL);
    }

    private void drawPlayer(Canvas canvas) {
        // While invulnerable the ship blinks every 0.1 s: an even value of (int)(t x 10) hides it,
        // so the ship is hidden at 1.25 s and drawn at 1.35 s.
        if (respawnInvulnerable > 0 && ((int) (respawnInvulnerable * 10) % 2 == 0)) return;
        float pW = playerWidth * pixelSize; float pH = playerHeight * pixelSize;
        float l = playerX - pW / 2f; float t = playerY - pH;
        uiPaint.setColor(Color.rgb(60, 255, 120));
        InvaderSprites.drawGrid(canvas, InvaderSprites.PLAYER, l, t, pixelSize, uiPaint);
        if (shieldActive) {
            uiPaint.setStyle(Paint.Style.STROKE);
            uiPaint.setStrokeWidth(4f);
            uiPaint.setColor(Color.argb(220, 0, 245, 255));
            // The ring radius is 0.85 ship widths, just inside the 0.9 used for the parry test.
            canvas.drawCircle(playerX, playerY - pH / 2f, pW * 0.85f, uiPaint);
            uiPaint.setStrokeWidth(2f);
            uiPaint.setColor(Color.argb(130, 180, 255, 255));
            canvas.drawCircle(playerX, playerY - pH / 2f, pW * 0.85f + 4f, uiPaint);
            uiPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * The top band is drawn with fixed pixel text sizes. The left alignment set here is reset by
     * the later draws that need centred text.
     */
    private void drawCabinetMarquee(Canvas canvas) {
        uiPaint.setStyle(Paint.Style.FILL); uiPaint.setColor(Color.rgb(18, 20, 30));
        canvas.drawRect(0, 0, screenW, crtBezelRect.top - 8f, uiPaint);
        uiPaint.setColor(Color.rgb(255, 70, 160)); canvas.drawRect(0, 0, screenW, 3f, uiPaint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(15f); textPaint.setColor(Color.rgb(0, 255, 240));
        canvas.drawText("★ SPACE INVADERS ★", 14f, 26f, textPaint);
        textPaint.setTextSize(18f); textPaint.setColor(Color.WHITE);
        canvas.drawText("1UP " + score, 14f, 52f, textPaint);
        textPaint.setColor(Color.rgb(255, 215, 0));
        canvas.drawText("HIGH " + highScore, screenW * 0.38f, 52f, textPaint);
        textPaint.setTextSize(14f); textPaint.setColor(Color.rgb(70, 255, 120));
        canvas.drawText("LIVES " + lives + "  •  WAVE " + wave, 14f, 74f, textPaint);

        // The weapon timer takes precedence over freeze in the status line, and the seconds are
        // truncated.
        if (activeWeapon != null) {
            textPaint.setColor(activeWeapon.color);
            canvas.drawText("PWR: " + activeWeapon.label + " (" + (int) weaponTimer + "s)", screenW * 0.44f, 74f, textPaint);
        } else if (freezeTimer > 0) {
            textPaint.setColor(Color.rgb(100, 220, 255));
            canvas.drawText("FREEZE: " + (int) freezeTimer + "s", screenW * 0.44f, 74f, textPaint);
        }

        drawSmallToggle(canvas, btnSound, audio.isSoundEnabled() ? "SND:ON" : "SND:OFF", audio.isSoundEnabled() ? Color.rgb(60, 255, 120) : Color.GRAY);
        drawSmallToggle(canvas, btnCrt, crtScanlines ? "CRT:ON" : "CRT:OFF", crtScanlines ? Color.rgb(0, 230, 255) : Color.GRAY);
        drawSmallToggle(canvas, btnPause, (state == State.PAUSED ? "RESUME" : "PAUSE"), Color.rgb(255, 210, 50));
    }

    /**
     * Each gauge takes 48% of the width minus margins. READY appears at 35 charge, the warp cost,
     * and the warp button is never drawn pressed because warp acts only on touch down.
     */
    private void drawControlDeck(Canvas canvas) {
        float deckY = crtBezelRect.bottom + 18f;
        uiPaint.setStyle(Paint.Style.FILL); uiPaint.setColor(Color.rgb(18, 20, 32));
        canvas.drawRect(0, deckY, screenW, screenH, uiPaint);
        uiPaint.setColor(Color.rgb(45, 52, 75)); canvas.drawRect(0, deckY, screenW, deckY + 2.5f, uiPaint);

        float pad = 14f; float gaugeW = (screenW - 40f) * 0.48f; float gaugeY = deckY + 14f;
        float sF = shieldEnergy / maxShieldEnergy;
        uiPaint.setColor(Color.argb(140, 35, 40, 60)); canvas.drawRect(pad, gaugeY, pad + gaugeW, gaugeY + 7f, uiPaint);
        uiPaint.setColor(Color.rgb(0, 240, 255)); canvas.drawRect(pad, gaugeY, pad + gaugeW * sF, gaugeY + 7f, uiPaint);
        textPaint.setTextSize(11f); textPaint.setColor(Color.rgb(0, 240, 255)); textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("DEFLECT SHIELD", pad, gaugeY - 4f, textPaint);

        float wF = warpCharge / maxWarpCharge;
        float wX = screenW - pad - gaugeW;
        uiPaint.setColor(Color.argb(140, 35, 40, 60)); canvas.drawRect(wX, gaugeY, wX + gaugeW, gaugeY + 7f, uiPaint);
        uiPaint.setColor(Color.rgb(190, 80, 255)); canvas.drawRect(wX, gaugeY, wX + gaugeW * wF, gaugeY + 7f, uiPaint);
        textPaint.setColor(Color.rgb(190, 80, 255)); textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(warpCharge >= 35f ? "WARP VORTEX READY!" : "WARP CHARGING...", screenW - pad, gaugeY - 4f, textPaint);

        drawArcadeButton(canvas, btnLeft, "◄ LEFT", leftPressed, Color.rgb(70, 140, 255));
        drawArcadeButton(canvas, btnRight, "RIGHT ►", rightPressed, Color.rgb(70, 140, 255));
        int sCol = shieldActive ? Color.rgb(0, 255, 255) : Color.rgb(0, 180, 210);
        drawArcadeButton(canvas, btnShield, "SHIELD\nPARRY", shieldActive, sCol);
        int wCol = (warpCharge >= 35f) ? Color.rgb(210, 90, 255) : Color.rgb(100, 60, 120);
        drawArcadeButton(canvas, btnWarp, "WARP\nVORTEX", false, wCol);
        drawArcadeButton(canvas, btnFire, "FIRE", firePressed, Color.rgb(255, 60, 80));
    }

    private void drawSmallToggle(Canvas c, RectF r, String label, int col) {
        buttonPaint.setColor(Color.argb(160, 20, 25, 40)); c.drawRoundRect(r, 6f, 6f, buttonPaint);
        buttonStroke.setColor(col); buttonStroke.setStrokeWidth(2f); c.drawRoundRect(r, 6f, 6f, buttonStroke);
        textPaint.setTextSize(11f); textPaint.setColor(col); textPaint.setTextAlign(Paint.Align.CENTER);
        c.drawText(label, r.centerX(), r.centerY() + 4f, textPaint);
    }

    /**
     * Labels containing a newline are drawn as two lines around the centre; only the first two
     * lines are shown.
     */
    private void drawArcadeButton(Canvas c, RectF r, String label, boolean pressed, int col) {
        buttonPaint.setColor(pressed ? Color.argb(210, 40, 50, 75) : Color.argb(140, 15, 20, 32));
        c.drawRoundRect(r, 12f, 12f, buttonPaint);
        buttonStroke.setColor(col); buttonStroke.setStrokeWidth(pressed ? 3.8f : 2.4f);
        c.drawRoundRect(r, 12f, 12f, buttonStroke);
        textPaint.setTextSize(15f); textPaint.setColor(col); textPaint.setTextAlign(Paint.Align.CENTER);
        if (label.contains("\n")) {
            String[] lines = label.split("\n");
            c.drawText(lines[0], r.centerX(), r.centerY() - 3f, textPaint);
            c.drawText(lines[1], r.centerX(), r.centerY() + 16f, textPaint);
        } else {
            c.drawText(label, r.centerX(), r.centerY() + 5f, textPaint);
        }
    }

    /**
     * The blink alpha swings between 160 and 255 with the wall clock, completing about one cycle
     * per 1.05 s. It animates because doFrame invalidates in every state, and the alpha is reset
     * afterwards so later text is drawn opaque.
     */
    private void drawTitleOverlay(Canvas c) {
        uiPaint.setColor(Color.argb(215, 8, 8, 20)); c.drawRect(crtRect, uiPaint);
        float cx = crtRect.centerX(); textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.rgb(0, 255, 240)); textPaint.setTextSize(28f);
        c.drawText("RETRO SPACE", cx, crtRect.top + crtH * 0.18f, textPaint);
        textPaint.setColor(Color.rgb(255, 70, 160)); textPaint.setTextSize(36f);
        c.drawText("INVADERS", cx, crtRect.top + crtH * 0.25f, textPaint);
        textPaint.setColor(Color.rgb(255, 220, 50)); textPaint.setTextSize(16f);
        c.drawText("★ 3:4 CRT RATIO  •  PARRY & WARP ★", cx, crtRect.top + crtH * 0.31f, textPaint);

        textPaint.setTextSize(13.5f); textPaint.setColor(Color.rgb(220, 230, 255));
        float hy = crtRect.top + crtH * 0.40f;
        c.drawText("⚡ SHIELD: Hold to Parry enemy lasers back (2X PTS)!", cx, hy, textPaint);
        c.drawText("🌀 WARP: Singularity sucks bullets & crushes invaders!", cx, hy + 28f, textPaint);
        c.drawText("🛡️ BUNKERS: Genuine destructible voxel physics", cx, hy + 56f, textPaint);
        c.drawText("🚀 ARSENAL: 3X Shot, Plasma Pierce, Homing, EMP", cx, hy + 84f, textPaint);
        c.drawText("👾 DREADNOUGHTS: Massive bosses every 3 waves!", cx, hy + 112f, textPaint);

        textPaint.setColor(Color.rgb(60, 255, 120)); textPaint.setTextSize(22f);
        float blinkV = (float) (Math.sin(System.currentTimeMillis() * 0.006) * 0.5 + 0.5);
        textPaint.setAlpha((int) (160 + blinkV * 95));
        c.drawText("TAP ANYWHERE TO START", cx, crtRect.top + crtH * 0.82f, textPaint);
        textPaint.setAlpha(255);
    }

    private void drawGameOverOverlay(Canvas c) {
        uiPaint.setColor(Color.argb(225, 20, 5, 15)); c.drawRect(crtRect, uiPaint);
        float cx = crtRect.centerX(); textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.rgb(255, 60, 80)); textPaint.setTextSize(38f);
        c.drawText("GAME OVER", cx, crtRect.top + crtH * 0.25f, textPaint);
        textPaint.setColor(Color.WHITE); textPaint.setTextSize(20f);
        c.drawText("FINAL SCORE: " + score, cx, crtRect.top + crtH * 0.38f, textPaint);
        textPaint.setColor(Color.rgb(255, 215, 0));
        c.drawText("BEST SCORE: " + highScore, cx, crtRect.top + crtH * 0.46f, textPaint);
        textPaint.setColor(Color.rgb(0, 240, 255));
        // wave is the wave that was being played when the game ended, so the survived count is one
        // less.
        c.drawText("WAVES SURVIVED: " + (wave - 1), cx, crtRect.top + crtH * 0.54f, textPaint);
        textPaint.setColor(Color.rgb(70, 255, 120)); textPaint.setTextSize(22f);
        float blinkV = (float) (Math.sin(System.currentTimeMillis() * 0.006) * 0.5 + 0.5);
        textPaint.setAlpha((int) (160 + blinkV * 95));
        c.drawText("TAP TO REPLAY", cx, crtRect.top + crtH * 0.76f, textPaint);
        textPaint.setAlpha(255);
    }

    /**
     * Dims the screen less than the title and game-over overlays do, so the frozen scene stays
     * visible.
     */
    private void drawPausedOverlay(Canvas c) {
        uiPaint.setColor(Color.argb(180, 10, 12, 22)); c.drawRect(crtRect, uiPaint);
        float cx = crtRect.centerX(); textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.rgb(255, 210, 50)); textPaint.setTextSize(34f);
        c.drawText("PAUSED", cx, crtRect.top + crtH * 0.44f, textPaint);
        textPaint.setColor(Color.WHITE); textPaint.setTextSize(17f);
        c.drawText("Tap PAUSE or anywhere to Resume", cx, crtRect.top + crtH * 0.53f, textPaint);
    }
}
