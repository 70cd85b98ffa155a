/*
 * Owns four kinds of background and feedback visuals: scrolling stars, fading particles, rising
 * text labels and short-lived gravity wells, plus a screen-shake offset. Callers spawn items
 * through the spawn and init methods, advance everything once per frame with update, and then draw
 * each layer with its own draw method. update moves wells before particles, so a well that expires
 * in a frame no longer pulls particles in that frame, and it drops particles and texts once their
 * life runs out. shakeX and shakeY are recomputed each update for the caller to offset its
 * drawing.
 */
package com.ixledor.app_wsretrospaceinvade1788385984783;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Starfield, particle, floating text and singularity (gravity well) effects.
 */
public final class Effects {
    public static final class Star {
        public float x, y;
        public float speed;
        public float size;
        public int color;
        public Star(float x, float y, float speed, float size, int color) {
            this.x = x; this.y = y; this.speed = speed; this.size = size; this.color = color;
        }
    }
    public static final class Particle {
        public float x, y, vx, vy;
        public float size;
        public int color;
        public float life, maxLife;
        public Particle(float x, float y, float vx, float vy, float size, int color, float maxLife) {
            this.x = x; this.y = y; this.vx = vx; this.vy = vy; this.size = size; this.color = color;
            this.maxLife = maxLife; this.life = maxLife;
        }
    }
    public static final class FloatingText {
        public String text;
        public float x, y, vy;
        public float life, maxLife;
        public int color;
        public float textSize;
        public FloatingText(String text, float x, float y, int color, float textSize) {
            // Every text lives one second and rises 50 units per second.
            this.text = text; this.x = x; this.y = y; this.vy = -50f; this.maxLife = 1.0f; this.life = 1.0f;
            this.color = color; this.textSize = textSize;
        }
    }

    // Gravity well that pulls particles toward its center
    public static final class Singularity {
        public float x, y;
        public float radius;          // visual radius
        public float maxRadius;       // peak influence radius
        public float duration;
        public float timer;
        public float angle;           // rotation animate
        public Singularity(float x, float y, float maxRadius, float duration) {
            this.x = x; this.y = y; this.maxRadius = maxRadius; this.duration = duration;
            // The timer counts down from duration; update recomputes radius from the timer each
            // frame.
            this.timer = duration; this.radius = 10f;
        }
    }

    private final List<Star> stars = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();
    private final List<FloatingText> texts = new ArrayList<>();
    public final List<Singularity> singularities = new ArrayList<>();

    private final Random rnd = new Random();
    private final Paint pPaint = new Paint();
    private final Paint tPaint = new Paint();
    private final Paint sPaint = new Paint();

    /**
     * Capped at 25 by addShake and decayed in update.
     */
    public float shakeIntensity = 0f;
    public float shakeX = 0f, shakeY = 0f;

    public Effects() {
        pPaint.setStyle(Paint.Style.FILL);
        pPaint.setAntiAlias(false);
        tPaint.setAntiAlias(true);
        tPaint.setTextAlign(Paint.Align.CENTER);
        tPaint.setFakeBoldText(true);
        sPaint.setAntiAlias(true);
    }

    public void initStars(int numStars, float width, float height) {
        initStars(numStars, 0f, 0f, width, height);
    }

    public void initStars(int numStars, float minX, float minY, float width, float height) {
        stars.clear();
        // width and height act as the right and bottom edges, so the span is width minus minX,
        // kept at least 1.
        float rangeW = Math.max(1f, width - minX);
        float rangeH = Math.max(1f, height - minY);
        for (int i = 0; i < numStars; i++) {
            float x = minX + (rnd.nextFloat() * rangeW);
            float y = minY + (rnd.nextFloat() * rangeH);
            float speed = 20f + rnd.nextFloat() * 120f;
            float size = (rnd.nextFloat() < 0.8f) ? 2f : 3.5f;
            // About 20% of stars are cyan, 32% pink (40% of the rest) and 48% white.
            int col = (rnd.nextFloat() < 0.2f) ? Color.rgb(120, 220, 255) : (rnd.nextFloat() < 0.4f) ? Color.rgb(255, 180, 220) : Color.WHITE;
            stars.add(new Star(x, y, speed, size, col));
        }
    }

    public void spawnExplosion(float x, float y, int color, int count, float scale) {
        for (int i = 0; i < count; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            // Particles move at 20% to 100% of scale per second and live 0.4 to 0.9 seconds.
            float speed = (0.2f + rnd.nextFloat() * 0.8f) * scale;
            float vx = (float) Math.cos(ang) * speed;
            float vy = (float) Math.sin(ang) * speed;
            float size = 3f + rnd.nextFloat() * 4.5f;
            float life = 0.4f + rnd.nextFloat() * 0.5f;
            particles.add(new Particle(x, y, vx, vy, size, color, life));
        }
    }

    public void spawnFloatingText(String text, float x, float y, int color, float size) {
        texts.add(new FloatingText(text, x, y, color, size));
    }

    public void addShake(float intensity) {
        shakeIntensity = Math.min(25f, shakeIntensity + intensity);
    }

    public void spawnSingularity(float x, float y, float maxRadius, float duration) {
        // Each well stays in the list until update counts its timer down to zero or below.
        singularities.add(new Singularity(x, y, maxRadius, duration));
    }

    public void update(float dt, float width, float height, boolean warp) {
        update(dt, 0f, 0f, width, height, warp);
    }

    public void update(float dt, float minX, float minY, float width, float height, boolean warp) {
        // Shake
        if (shakeIntensity > 0.1f) {
            shakeX = (rnd.nextFloat() * 2f - 1f) * shakeIntensity;
            shakeY = (rnd.nextFloat() * 2f - 1f) * shakeIntensity;
            // Shake falls to a tenth of its value per second independent of frame rate; example:
            // 20 with dt 0.5 becomes about 6.3. Once it is at or below 0.1 it snaps to zero and
            // the offsets clear.
            shakeIntensity *= (float) Math.pow(0.1f, dt);
        } else {
            shakeX = 0f; shakeY = 0f; shakeIntensity = 0f;
        }

        // Warp scrolls stars 4.5 times faster; a star past the bottom edge re-enters at minY with
        // a new random x.
        float scrollScale = warp ? 4.5f : 1.0f;
        float rangeX = Math.max(1f, width - minX);
        for (Star s : stars) {
            s.y += s.speed * scrollScale * dt;
            if (s.y > height) {
                s.y = minY;
                s.x = (rnd.nextFloat() * rangeX) + minX;
            }
        }

        // Update Singularities
        Iterator<Singularity> sit = singularities.iterator();
        while (sit.hasNext()) {
            Singularity sing = sit.next();
            sing.timer -= dt;
            sing.angle += 5f * dt;
            // Animate radius: Grow quickly, plateau, then collapse
            float prog = 1f - (sing.timer / sing.duration);
            // Radius ramps up over the first 20% of the lifetime, holds at maxRadius, then shrinks
            // over the last 20%. Example: duration 2 and timer 1.8 give prog 0.1 and a radius of
            // half maxRadius.
            if (prog < 0.2f) {
                sing.radius = (prog / 0.2f) * sing.maxRadius;
            } else if (prog > 0.8f) {
                sing.radius = ((1f - prog) / 0.2f) * sing.maxRadius;
            } else {
                sing.radius = sing.maxRadius;
            }
            if (sing.timer <= 0) {
                sit.remove();
            }
        }

        // Update particles with singularity gravitational influence
        Iterator<Particle> pit = particles.iterator();
        while (pit.hasNext()) {
            Particle p = pit.next();
            // Life is checked before movement, so an expiring particle is removed without a final
            // move.
            p.life -= dt;
            if (p.life <= 0) {
                pit.remove();
                continue;
            }
            // Gravitational pull
            for (Singularity sing : singularities) {
                float dx = sing.x - p.x;
                float dy = sing.y - p.y;
                float distSq = dx * dx + dy * dy + 400f; // softened so the pull stays finite at the center
                // Pull weakens with squared distance: 200 per second at the center, about 7.7 at
                // distance 100. The added 400 also keeps dist above zero for the division below.
                float forceMag = 80000f / distSq;
                float dist = (float) Math.sqrt(distSq);
                p.vx += (dx / dist) * forceMag * dt;
                p.vy += (dy / dist) * forceMag * dt;
            }
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            // Damping is applied once per update call and is not scaled by dt.
            p.vx *= 0.96f;
            p.vy *= 0.96f;
        }

        Iterator<FloatingText> tit = texts.iterator();
        while (tit.hasNext()) {
            FloatingText t = tit.next();
            t.life -= dt;
            if (t.life <= 0) {
                tit.remove();
                continue;
            }
            t.y += t.vy * dt;
        }
    }

    public void drawStars(Canvas canvas) {
        for (Star s : stars) {
            pPaint.setColor(s.color);
            // Stars are drawn 1.5 times taller than wide.
            canvas.drawRect(s.x, s.y, s.x + s.size, s.y + s.size * 1.5f, pPaint);
        }
    }

    public void drawSingularities(Canvas canvas) {
        for (Singularity sing : singularities) {
            // Draw concentric rings
            sPaint.setStyle(Paint.Style.STROKE);
            // Rings sit at one, two and three thirds of the radius, with alpha 144, 108 and 72 and
            // stroke widths 4.5, 6 and 7.5.
            for (int ring = 1; ring <= 3; ring++) {
                float r = sing.radius * (ring / 3f);
                sPaint.setColor(Color.argb((int) (180 * (1f - ring * 0.2f)), 160, 80, 255));
                sPaint.setStrokeWidth(3f + ring * 1.5f);
                canvas.drawCircle(sing.x, sing.y, r, sPaint);
            }
            // Core void
            sPaint.setStyle(Paint.Style.FILL);
            sPaint.setColor(Color.argb(230, 20, 0, 40));
            // The dark core fills 35% of the radius and the gold stroke sits just outside it at
            // 38%.
            canvas.drawCircle(sing.x, sing.y, sing.radius * 0.35f, sPaint);
            
            // Golden ring around the core
            sPaint.setStyle(Paint.Style.STROKE);
            sPaint.setColor(Color.argb(240, 255, 230, 100));
            sPaint.setStrokeWidth(2.5f);
            canvas.drawCircle(sing.x, sing.y, sing.radius * 0.38f, sPaint);
        }
    }

    public void drawParticles(Canvas canvas) {
        for (Particle p : particles) {
            // Alpha fades linearly from 255 toward 0 over the particle's life and replaces the
            // color's own alpha byte; clamping keeps it within one byte.
            int alpha = (int) (255 * (p.life / p.maxLife));
            alpha = Math.max(0, Math.min(255, alpha));
            int col = (alpha << 24) | (p.color & 0x00FFFFFF);
            pPaint.setColor(col);
            canvas.drawRect(p.x, p.y, p.x + p.size, p.y + p.size, pPaint);
        }
    }

    public void drawTexts(Canvas canvas) {
        for (FloatingText t : texts) {
            // Same linear fade as particles, over the text's one-second life.
            int alpha = (int) (255 * (t.life / t.maxLife));
            alpha = Math.max(0, Math.min(255, alpha));
            tPaint.setTextSize(t.textSize);
            tPaint.setColor((alpha << 24) | (t.color & 0x00FFFFFF));
            canvas.drawText(t.text, t.x, t.y, tPaint);
        }
    }
}
