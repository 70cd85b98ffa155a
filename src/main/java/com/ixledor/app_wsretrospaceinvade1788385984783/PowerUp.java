/*
 * Represents a pickup that falls straight down at vy units per second and draws as a rounded box
 * filled with its type's color, outlined in white and labelled with its type's short text in
 * black.
 */
package com.ixledor.app_wsretrospaceinvade1788385984783;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Falling power-up pickup drawn as a labelled rounded box.
 */
public final class PowerUp {
    public enum Type {
        TRIPLE_SHOT("3X", Color.rgb(0, 255, 230)),
        PIERCE_LASER("BEAM", Color.rgb(255, 60, 140)),
        HOMING_MISSILES("ROKT", Color.rgb(255, 200, 0)),
        TIME_FREEZE("FREEZE", Color.rgb(100, 220, 255)),
        REPAIR_BUNKERS("FIX", Color.rgb(60, 255, 120)),
        WARP_CHARGE("WARP+", Color.rgb(180, 80, 255));

        public final String label;
        public final int color;
        Type(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }

    public Type type;
    /**
     * Default fall speed is 160 and size is a half-width of 26; the box is 2*size wide and
     * 1.4*size tall, centered on x,y.
     */
    public float x, y, vy = 160f;
    public float size = 26f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PowerUp(float x, float y, Type type) {
        this.x = x;
        this.y = y;
        this.type = type;
        paint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void update(float dt) {
        y += vy * dt;
    }

    public void draw(Canvas canvas) {
        paint.setColor(type.color);
        // Filled rounded background
        canvas.drawRoundRect(x - size, y - size * 0.7f, x + size, y + size * 0.7f, 8f, 8f, paint);
        
        // White outline
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2f);
        canvas.drawRoundRect(x - size, y - size * 0.7f, x + size, y + size * 0.7f, 8f, 8f, paint);
        // Restores FILL because the next draw only resets the color, not the style.
        paint.setStyle(Paint.Style.FILL);

        // Draw label text
        textPaint.setTextSize(size * 0.75f);
        canvas.drawText(type.label, x, y + size * 0.28f, textPaint);
    }
}
