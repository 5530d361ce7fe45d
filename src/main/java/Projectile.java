/*
 * Manages ten projectiles that move by stepping along their velocity, plus a shared pool of ten
 * hit-effect sprites. initialize must run before updateAll, draw or registerAll, because they
 * index the static arrays it fills. Each frame, updateAll traces every in-flight projectile. When
 * one stops, it switches the projectile to state 2 and takes a sprite. Once that sprite's
 * animation finishes, the sprite goes back to the pool and the projectile is reset to state 0.
 * registerAll queues active slots for drawing, and draw renders a slot as a tracer line or as its
 * hit sprite. trace shares its working values through static fields.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile {

    // registers: byte[5] - state, velocity x, velocity y, slot index
    // extRegisters: short[6], addressed with negative register numbers - x, y, height, angle
    // Sprite pool: Effect[10] + boolean[10]

    private static Projectile[] projectiles;
    /**
     * Each sprite starts with animIndex and sequence at -1, so isFinished reports true until the
     * sprite is reset with a real animation.
     */
    private static Effect[] sprites = new Effect[10];
    // true marks a sprite slot as available
    private static boolean[] spriteFree = new boolean[10];
    private byte[] registers;
    private short[] extRegisters;
    private byte tries;
    private Effect hitSprite;
    /**
     * -1 means no result yet; 0 is a terrain hit, leaving the map or the trace limit; 1 is an
     * actor hit; 2 means the projectile gave up after more than three updates. draw picks the
     * sprite height from this value.
     */
    private byte outcome = -1;

    /**
     * These are passed to GameUtils.offsetRect together with the current trace point, and the
     * result fills hitBox for the actor collision test.
     */
    private static final short[] stepDeltas = {-4, -4, 4, 4};
    private static short[] hitBox = new short[4];

    /**
     * Counts trace calls until reset; on the eleventh call trace returns -1 without moving.
     */
    private int iterations;
    private static int velX;
    private static int velY;
    private static int startX;
    private static int startY;
    private static int curX;
    private static int curY;
    private static int stepCount;
    private static int stepX;
    private static int stepY;
    private static int angle;

    // ---- Static init / updateAll ----

    public static void initialize() {
        if (projectiles == null) {
            projectiles = new Projectile[10];
        }
        for (int i = 0; i < projectiles.length; i++) {
            Projectile projectile;
            (projectile = projectiles[i] = new Projectile()).reset();
            // The slot index is stored after reset because reset replaces the registers array.
            projectile.registers[3] = (byte)i;
        }

        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Effect((short)-1, (short)-1, 1, false);
            spriteFree[i] = true;
        }
    }

    // per-frame update
    public static void updateAll() {
        for (int i = 0; i < projectiles.length; i++) {
            Projectile projectile;
            switch ((projectile = projectiles[i]).getValue(0)) {
                case 0:
                    // state 0: inactive, skip
                default:
                    break;
                case 1: {
                    // state 1: in flight
                    projectile.tries++;
                    boolean stopped = false;
                    // left the map
                    if (!GameUtils.pointInRect(projectile.getValue(-1), projectile.getValue(-2), 0, 0, Game.map.getPixelWidth(),
                                             Game.map.getPixelHeight())) {
                        stopped = true;
                        projectile.outcome = 0;
                    }

                    int result;
                    // trace still runs after the map-bounds exit, so a -2 from it overwrites
                    // outcome 0 with 1.
                    if ((result = projectile.trace()) != 0) {
                        stopped = true;
                        // -1: terrain hit or trace limit reached
                        if (result == -1) {
                            projectile.outcome = 0;
                        }
                        // -2: actor hit
                        else if (result == -2) {
                            projectile.outcome = 1;
                        }
                    }

                    if (!stopped && projectile.tries > 3) {
                        stopped = true;
                        projectile.outcome = 2;
                    }

                    if (stopped) {
                        projectile.setValue(0, 2);

                        // take the first available sprite slot, or none
                        Effect sprite = null;
                        // Slots are scanned from 0. If none is free, hitSprite stays null and draw
                        // skips the slot.
                        for (int slot = 0; slot < sprites.length; ++slot) {
                            if (spriteFree[slot]) {
                                spriteFree[slot] = false;
                                sprite = sprites[slot];
                                // followCamera is true, so Effect subtracts the camera itself,
                                // which is why draw passes world coordinates. With a duration of
                                // 1, the sprite finishes the first time its offsets return to
                                // zero.
                                sprite.reset(Game.HIT_ANIMATION, (short)0, 1, true);
                                break;
                            }
                        }
                        projectile.hitSprite = sprite;
                    }
                    break;
                }
                case 2: {
                    // state 2: hit animation
                    if (projectile.hitSprite.isFinished()) {
                        // give the sprite back to the pool
                        Effect finished = projectile.hitSprite;
                        for (int slot = 0; slot < sprites.length; ++slot) {
                            if (sprites[slot] == finished) {
                                spriteFree[slot] = true;
                                // The sprite is put back to -1/-1 so that an idle pool entry
                                // reports finished.
                                sprites[slot].reset((short)-1, (short)-1, -1, false);
                                break;
                            }
                        }
                        projectile.reset();
                    }
                    break;
                }
            }
        }
    }

    // ---- draw ----

    public static void draw(Graphics g, int slot) {
        if (slot < 0 || slot >= projectiles.length) {
            return;
        }
        Projectile projectile = projectiles[slot];

        switch (projectile.getValue(0)) {
            case 0:
                // state 0: nothing
                return;
            case 1: {
                // state 1: line of random length along the flight angle
                int x = projectile.getValue(-1) - Camera.getCamX();
                int y = projectile.getValue(-2) - Camera.getCamY() - projectile.getValue(-3);
                short heading = projectile.getValue(-4);
                // A new length is picked on every draw call.
                int length = GameUtils.randomRange(20, 40);
                // The end point lies behind the head: the cosine part is subtracted from x, and
                // the sine part ends up added to y through the double negation.
                int endX = x
                    - GameUtils.cosScaled(length, heading);
                int endY = y
                    - -GameUtils.sinScaled(length, heading);
                // yellow
                g.setColor(16776960);
                g.drawLine(x, y, endX, endY);
                return;
            }
            case 2: {
                // state 2: hit sprite
                if (projectile.hitSprite == null || projectile.hitSprite.animIndex < 0 || projectile.hitSprite.sequence < 0) {
                    break;
                }
                // Terrain and map-exit hits keep the flight height, a give-up draws at height 1,
                // and an actor hit draws at height 0.
                short height = 0;
                if (projectile.outcome == 0) {
                    height = projectile.getValue(-3);
                } else if (projectile.outcome == 2) {
                    height = 1;
                }
                // render also advances the animation and counts down its duration, which is what
                // lets updateAll see it finish.
                projectile.hitSprite.render(g, projectile.getValue(-1), projectile.getValue(-2), height);
            }
        }
    }

    // ---- registerAll ----

    // submits draw entries of all active projectiles to the DrawQueue
    public static void registerAll() {
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i].getValue(0) != 0) {
                // Type 2 marks a projectile entry, separate from the pooled effects that Effect
                // submits as type 3, and the slot index comes back as draw's slot.
                DrawQueue.submit((short)i,
                               (byte)2,
                               projectiles[i].getValue(-1), // x
                               projectiles[i].getValue(-2), // y
                               projectiles[i].getValue(-3)); // height
            }
        }
    }

    // ---- register accessors ----

    private void setValue(final int register, final int value) {
        // >= 0 → byte registers[register] ; < 0 → extRegisters[-register]
        if (register >= 0) {
            // Byte registers wrap outside -128..127; for example, a velocity of 200 is stored as
            // -56.
            this.registers[register] = (byte)value;
        } else {
            // A register number of -n maps to extRegisters[n]: -1 is x, -2 is y, -3 is height and
            // -4 is angle. Index 0 is never reached, since register 0 takes the byte branch.
            this.extRegisters[-register] = (short)value;
        }
    }

    private short getValue(final int register) {
        if (register >= 0) {
            return this.registers[register];
        }
        return this.extRegisters[-register];
    }

    private void reset() {
        // The arrays are newly allocated and so already zero-filled; the setValue calls below only
        // restate that state 0 means inactive.
        this.registers = new byte[5];
        this.extRegisters = new short[6];
        this.setValue(0, 0);
        this.setValue(1, 0);
        this.setValue(2, 0);
        this.setValue(-4, 0);
        this.tries = 0;
        this.iterations = 0;
        this.outcome = -1;
    }

    // ---- trace ----

    // Moves the projectile by its velocity; returns 0, -1 (terrain or limit) or -2 (actor hit).
    private int trace() {
        this.iterations++;
        if (this.iterations > 10) {
            return -1;
        } else {
            int result = 0;
            velX = this.getValue(1);
            velY = this.getValue(2);
            startX = this.getValue(-1);
            startY = this.getValue(-2);
            curX = startX;
            curY = startY;
            int lastX = curX;
            int lastY = curY;
            angle = this.getValue(-4);
            // split the movement into steps of about 4 pixels
            if (Math.abs(velX) < 4 && Math.abs(velY) < 4) {
                stepCount = 1;
                stepX = velX;
                stepY = velY;
            } else {
                // For example, velX 20 and velY 6 give stepCount (5120/4)>>8 = 5, stepX 5120/5>>8
                // = 4 and stepY 1536/5>>8 = 1. Any axis below 8 still yields a single step.
                stepCount = ((Math.abs(velX) > Math.abs(velY) ? Math.abs(velX) : Math.abs(velY)) << 8) / 4 >> 8;
                stepX = (velX << 8) / stepCount >> 8;
                stepY = (velY << 8) / stepCount >> 8;
            }

            for (int step = 0; step < stepCount; ++step) {
                try {
                    // advance along the dominant axis, derive the other one from the angle
                    if (Math.abs(stepX) >= Math.abs(stepY)) {
                        curX += stepX;
                        // The tangent is undefined at 90 and 270 degrees, so there the other axis
                        // keeps its previous value.
                        if (angle != 90 && angle != 270) {
                            curY = (-(curX - startX)
                                * GameUtils.tan(angle)
                               >> 12) + startY;
                        }
                    } else {
                        curY += stepY;
                        if (angle != 90 && angle != 270) {
                            // A zero tangent, as at 0 or 180 degrees, makes this division throw;
                            // the catch below then leaves curX as it was.
                            curX = ((-(curY - startY) << 16) / GameUtils.tan(angle) >> 4)
                                + startX;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // map flag 2 marks solid terrain
                if ((Game.map.getFlags(curX, curY) & 2) != 2) {
                    for (int k = 0; k < Game.actorCount; ++k) {
                        Actor actor;
                        if ((actor = Game.getActor(Game.actorIds[k])) != null && actor.hasState(1)
                            && actor.hasFlag(8) && !actor.hasFlag(128)
                            ) {
                            GameUtils.offsetRect(stepDeltas, hitBox, curX, curY);
                            if (actor.collidesWith(hitBox)) {
                                // The loop stops at the first matching actor, and the hit point is
                                // not copied into lastX/lastY.
                                result = -2;
                                break;
                            }
                        }
                    }

                    if (result == 0) {
                        lastX = curX;
                        lastY = curY;
                        continue;
                    }
                    break;
                }
                result = -1;
                break;
            }

            // keep the last free position
            this.setValue(-1, lastX);
            this.setValue(-2, lastY);
            return result;
        }
    }
}
