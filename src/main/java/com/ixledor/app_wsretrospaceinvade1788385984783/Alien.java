/*
 * Describes one enemy whose score value, hit points, color and size in sprite cells are fixed by
 * its type in the constructor. Drawing picks a sprite grid from InvaderSprites by type,
 * alternating two grids for the three small invader types according to the frame flag, and renders
 * it at x,y scaled by pixelSize. UFO and boss types also get a health bar above the sprite.
 * getWidth and getHeight scale baseWidth and baseHeight, which match the column and row counts of
 * the grids draw uses.
 */
package com.ixledor.app_wsretrospaceinvade1788385984783;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * An enemy ship: one of the classic invader types, the UFO or the boss.
 */
public final class Alien {
    public enum Type { SQUID, CRAB, OCTOPUS, UFO, BOSS }

    public Type type;
    public float x, y;
    public int points;
    public boolean alive = true;
    public float health, maxHealth;
    public float bossPhase = 0f;
    public float shootCooldown = 0f;
    public int color;

    public float baseWidth, baseHeight;

    public Alien(Type type, float x, float y) {
        this.type = type;
        this.x = x;
        this.y = y;
        // Each type sets all of points, health, maxHealth, color and base size; baseWidth and
        // baseHeight equal the sprite grid's columns and rows, so the size reported by getWidth
        // and getHeight lines up with what draw paints.
        switch (type) {
            case SQUID:
                points = 30; health = 1; maxHealth = 1;
                color = Color.rgb(245, 60, 255);
                baseWidth = 8; baseHeight = 8;
                break;
            case CRAB:
                points = 20; health = 1; maxHealth = 1;
                color = Color.rgb(40, 225, 255);
                baseWidth = 11; baseHeight = 8;
                break;
            case OCTOPUS:
                points = 10; health = 1; maxHealth = 1;
                color = Color.rgb(75, 255, 120);
                baseWidth = 12; baseHeight = 8;
                break;
            case UFO:
                points = 200; health = 3; maxHealth = 3;
                color = Color.rgb(255, 60, 80);
                baseWidth = 16; baseHeight = 7;
                break;
            case BOSS:
                points = 1500; health = 35; maxHealth = 35;
                color = Color.rgb(255, 170, 0);
                baseWidth = 24; baseHeight = 14;
                break;
        }
    }

    /**
     * One Paint is shared by every Alien, so draw sets its color at the start of each call.
     */
    private static final Paint paint = new Paint();

    public void draw(Canvas canvas, float pixelSize, boolean frame) {
        if (!alive) return;
        paint.setColor(color);

        String[] grid;
        switch (type) {
            case SQUID: grid = frame ? InvaderSprites.SQUID_F2 : InvaderSprites.SQUID_F1; break;
            case CRAB: grid = frame ? InvaderSprites.CRAB_F2 : InvaderSprites.CRAB_F1; break;
            case OCTOPUS: grid = frame ? InvaderSprites.OCTO_F2 : InvaderSprites.OCTO_F1; break;
            case UFO: grid = InvaderSprites.UFO; break;
            case BOSS: grid = InvaderSprites.BOSS_DREADNOUGHT; break;
            default: grid = InvaderSprites.SQUID_F1; break;
        }

        InvaderSprites.drawGrid(canvas, grid, x, y, pixelSize, paint);

        if (type == Type.BOSS || type == Type.UFO) {
            // Both UFO (3) and boss (35) pass this check. Example: a boss with 14 health gives
            // hpFrac 0.4, so the colored bar covers 40% of the 24-cell-wide gray bar drawn 10
            // units above the sprite and 5 units tall.
            if (maxHealth > 1) {
                float width = grid[0].length() * pixelSize;
                float hpBarY = y - 10;
                paint.setColor(Color.argb(180, 50, 50, 50));
                canvas.drawRect(x, hpBarY, x + width, hpBarY + 5, paint);
                float hpFrac = health / maxHealth;
                paint.setColor(type == Type.BOSS ? Color.rgb(255, 210, 0) : Color.rgb(255, 50, 50));
                canvas.drawRect(x, hpBarY, x + (width * hpFrac), hpBarY + 5, paint);
            }
        }
    }

    public float getWidth(float pixelSize) { return baseWidth * pixelSize; }
    public float getHeight(float pixelSize) { return baseHeight * pixelSize; }
}
