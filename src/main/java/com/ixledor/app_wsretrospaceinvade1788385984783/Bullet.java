/*
 * Holds one projectile's position, velocity in x and y, size, color, owner and damage, plus
 * piercing and homing flags; it has no behavior, so other code must move it and apply these
 * values.
 */
package com.ixledor.app_wsretrospaceinvade1788385984783;

/**
 * Plain data holder for a bullet.
 */
public final class Bullet {
    public enum Owner { PLAYER, ALIEN, REFLECTED }

    public float x, y, vx, vy;
    public float width, height;
    public Owner owner;
    public int color;
    public boolean piercing;
    public boolean homing;
    public float damage;

    public Bullet(float x, float y, float vx, float vy, Owner owner, int color, float width, float height, boolean piercing, boolean homing, float damage) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.owner = owner;
        this.color = color;
        this.width = width;
        this.height = height;
        this.piercing = piercing;
        this.homing = homing;
        this.damage = damage;
    }
}
