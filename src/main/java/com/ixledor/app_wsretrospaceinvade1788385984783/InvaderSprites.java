/*
 * Stores each sprite as an array of equal-length strings where '1' marks a filled cell and any
 * other character is left empty. drawGrid turns every '1' into a square pixelSize wide at column c
 * and row r offset from x,y, and the getWidth and getHeight helpers give the drawn size from the
 * first row's length and the row count. The three small invader types have two frames each, which
 * Alien alternates by its frame flag; the UFO and boss have one grid each.
 */
package com.ixledor.app_wsretrospaceinvade1788385984783;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Bitmap sprites stored as rows of '0'/'1' characters, and a helper to draw them.
 */
public final class InvaderSprites {
    /**
     * 8 columns by 8 rows; each frame pair shares its dimensions so the drawn size stays fixed
     * while animating.
     */
    public static final String[] SQUID_F1 = {
            "00011000",
            "00111100",
            "01111110",
            "11011011",
            "11111111",
            "00100100",
            "01011010",
            "10100101"
    };
    public static final String[] SQUID_F2 = {
            "00011000",
            "00111100",
            "01111110",
            "11011011",
            "11111111",
            "01011010",
            "10000001",
            "01000010"
    };

    /**
     * 11 columns by 8 rows.
     */
    public static final String[] CRAB_F1 = {
            "00100000100",
            "00010001000",
            "00111111100",
            "01101110110",
            "11111111111",
            "10111111101",
            "10100000101",
            "00011011000"
    };
    public static final String[] CRAB_F2 = {
            "00100000100",
            "10010001001",
            "10111111101",
            "11101110111",
            "11111111111",
            "01111111110",
            "00100000100",
            "01000000010"
    };

    /**
     * 12 columns by 8 rows.
     */
    public static final String[] OCTO_F1 = {
            "000011110000",
            "011111111110",
            "111111111111",
            "111001100111",
            "111111111111",
            "000110011000",
            "001101101100",
            "110000000011"
    };
    public static final String[] OCTO_F2 = {
            "000011110000",
            "011111111110",
            "111111111111",
            "111001100111",
            "111111111111",
            "001100001100",
            "011001100110",
            "000110011000"
    };

    /**
     * 16 columns by 7 rows.
     */
    public static final String[] UFO = {
            "0000011111100000",
            "0001111111111000",
            "0011111111111100",
            "0110110110110110",
            "1111111111111111",
            "0011100110011100",
            "0001000000001000"
    };

    /**
     * 13 columns by 8 rows.
     */
    public static final String[] PLAYER = {
            "0000001000000",
            "0000011100000",
            "0000011100000",
            "0111111111110",
            "1111111111111",
            "1111111111111",
            "1111111111111",
            "1111111111111"
    };
    
    // Dreadnought boss sprite (24x14 grid)
    public static final String[] BOSS_DREADNOUGHT = {
            "000000001111111100000000",
            "000000111111111111000000",
            "000011110111111011110000",
            "001111111111111111111100",
            "011101111001100111101110",
            "111111111111111111111111",
            "110111111111111111111011",
            "100011111100001111110001",
            "100001111000000111100001",
            "000011111100001111110000",
            "000111001111111100111000",
            "001100000111111000001100",
            "011000000011110000000110",
            "110000000001100000000011"
    };

    public static void drawGrid(Canvas canvas, String[] grid, float x, float y, float pixelSize, Paint paint) {
        int rows = grid.length;
        // Column count comes from row 0, so every row must be at least that long and the array
        // must be non-empty, or the indexing throws.
        int cols = grid[0].length();
        for (int r = 0; r < rows; r++) {
            String row = grid[r];
            for (int c = 0; c < cols; c++) {
                // Each filled cell is a separate drawRect; with pixelSize 4, a 12 by 8 grid spans
                // 48 by 32 units.
                if (row.charAt(c) == '1') {
                    canvas.drawRect(
                            x + c * pixelSize,
                            y + r * pixelSize,
                            x + (c + 1) * pixelSize,
                            y + (r + 1) * pixelSize,
                            paint
                    );
                }
            }
        }
    }

    /**
     * Same formula Alien uses for its health bar width.
     */
    public static float getWidth(String[] grid, float pixelSize) {
        return grid[0].length() * pixelSize;
    }

    public static float getHeight(String[] grid, float pixelSize) {
        return grid.length * pixelSize;
    }
}
