/*
 * Models a shield as a 24 by 18 grid of cells laid over a rectangle, where each live cell is a
 * solid block. The constructor shapes the grid with initShape, checkAndDamage maps a hit point
 * onto cells and clears a round patch, and draw paints each remaining cell scaled to the current
 * width and height.
 */
package com.ixledor.app_wsretrospaceinvade1788385984783;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Destructible bunker made of a cell grid.
 */
public final class Bunker {
    public float x, y;
    public float width, height;
    public static final int GRID_W = 24, GRID_H = 18;
    private final byte[][] grid = new byte[GRID_H][GRID_W]; // 1 = alive, 0 = destroyed
    private final RectF destRect = new RectF();
    private final Paint paint = new Paint();

    public Bunker(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        paint.setColor(Color.rgb(50, 240, 90)); // Classic terminal green bunkers
        initShape();
    }

    /**
     * Rebuilds the whole shape in place, which is how repairAll undoes all damage.
     */
    public void initShape() {
        // Fill rectangle base
        for (int row = 0; row < GRID_H; row++) {
            for (int col = 0; col < GRID_W; col++) {
                grid[row][col] = 1;
            }
        }
        // Cut top roof angled corners
        for (int row = 0; row < 4; row++) {
            // Row 0 clears four cells at each end and row 3 clears one, giving a stepped slope on
            // both top corners.
            for (int col = 0; col < 4 - row; col++) {
                grid[row][col] = 0;
                grid[row][GRID_W - 1 - col] = 0;
            }
        }
        // Cut the arch out of the bottom middle
        int archTopRow = 11;
        for (int row = archTopRow; row < GRID_H; row++) {
            // GRID_W - 8 is 16, so rows 11 to 17 lose columns 7 through 16.
            for (int col = 7; col <= GRID_W - 8; col++) {
                grid[row][col] = 0;
            }
        }
        // Keep the arch's top corners
        grid[archTopRow][7] = 1;
        grid[archTopRow][GRID_W - 8] = 1;
    }

    public void repairAll() {
        initShape();
    }

    public boolean checkAndDamage(float px, float py, float radius) {
        // Points outside the bunker rectangle return false without touching the grid; points on
        // its edges count as inside.
        if (px < x || px > x + width || py < y || py > y + height) return false;

        float cellW = width / GRID_W;
        float cellH = height / GRID_H;

        int centerCol = (int) ((px - x) / cellW);
        int centerRow = (int) ((py - y) / cellH);

        // The blast radius is measured in cell widths and is at least one cell. Example: width 96
        // gives cellW 4, so radius 10 gives cells 2 and clears the 13 cells whose squared offset
        // from the center is at most 4.5.
        int cells = (int) Math.max(1, radius / cellW);
        boolean dmg = false;

        // Clear cells within a circle around the hit
        for (int r = centerRow - cells; r <= centerRow + cells; r++) {
            for (int c = centerCol - cells; c <= centerCol + cells; c++) {
                // A hit exactly on the right or bottom edge gives a center index one past the
                // grid; those cells are skipped while in-range neighbours are still cleared.
                if (r < 0 || r >= GRID_H || c < 0 || c >= GRID_W) continue;
                float distSq = (r - centerRow) * (r - centerRow) + (c - centerCol) * (c - centerCol);
                if (distSq <= cells * cells + 0.5f) {
                    if (grid[r][c] == 1) {
                        grid[r][c] = 0;
                        dmg = true;
                    }
                }
            }
        }
        // True only when at least one live cell was cleared, so a hit on an already emptied area
        // reports no damage.
        return dmg;
    }

    public void draw(Canvas canvas) {
        float cellW = width / GRID_W;
        float cellH = height / GRID_H;

        for (int row = 0; row < GRID_H; row++) {
            for (int col = 0; col < GRID_W; col++) {
                if (grid[row][col] == 1) {
                    destRect.set(
                            x + col * cellW,
                            y + row * cellH,
                            x + (col + 1) * cellW,
                            y + (row + 1) * cellH
                    );
                    canvas.drawRect(destRect, paint);
                }
            }
        }
    }
}
