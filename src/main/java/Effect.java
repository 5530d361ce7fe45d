import javax.microedition.lcdui.Graphics;

// Effect — pooled animation effect entity.
public final class Effect {
    /**
     * offsets[0] is the frame passed to drawFrame and advance() updates both entries; both at zero
     * marks a return to the start of the sequence.
     */
    public short[] offsets = new short[2];
    public short animIndex = 0;
    public short sequence = 0;
    private boolean finished;
    private int duration;
    private boolean followCamera;
    private static Effect[] pool = new Effect[127];
    // per slot: x, y, height
    private static short[][] poolParams = new short[127][3];
    /**
     * 0 = free, 1 = taken; the Effect objects stay in the pool and are reused through reset().
     */
    private static byte[] poolUsed = new byte[127];

    public Effect(final short animIndex, final short sequence, final int duration, final boolean followCamera) {
        this.reset(animIndex, sequence, duration, followCamera);
    }

    // reinitializes all fields
    public final void reset(final short animIndex, final short sequence, final int duration, final boolean followCamera) {
        this.animIndex = animIndex;
        this.sequence = sequence;
        this.offsets[1] = 0;
        this.offsets[0] = 0;
        this.duration = duration;
        this.finished = false;
        this.followCamera = followCamera;
    }

    private boolean renderFrame(final Graphics g, int x, int y, final int height, final short[] frameOffsets) {
        // an invalid effect counts as done
        if (this.animIndex < 0) {
            return true;
        }

        // A drawing failure is only logged, so the animation still advances and the countdown
        // still runs for this frame.
        try {
            Animation animation = Game.animations[this.animIndex];

            if (this.followCamera) {
                x = x - Camera.getCamX();
                y = y - Camera.getCamY();
            }

            animation.drawFrame(g, this.sequence, frameOffsets[0], x, y - height, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // advance the animation
        Animation animation;
        if ((animation = Game.animations[this.animIndex]) != null) {
            animation.advance(this.sequence, this.offsets);
        }

        // count the duration down while the offsets are back at zero
        if ((this.offsets[0] == 0 && this.offsets[1] == 0) && this.duration > 0) {
            this.duration--;
            if (this.duration == 0) {
                this.finished = true;
            }
        }

        return this.finished;
    }

    // an effect reset to (-1, -1) counts as finished
    public final boolean isFinished() {
        if (this.animIndex == -1 && this.sequence == -1) {
            return true;
        }
        return this.finished;
    }

    public final boolean render(final Graphics g, final int x, final int y, final int height) {
        return this.renderFrame(g, x, y, height, this.offsets);
    }

    // fills the pool with empty effects and marks every slot free
    public static void initPool() {
        for (int i = 0; i < pool.length; i++) {
            // (-1, -1) is the pair isFinished() treats as done, so an unallocated slot never reads
            // as running.
            pool[i] = new Effect((short)-1, (short)-1, -1, false);
            poolUsed[i] = 0;
        }
    }

    // Takes a free pool slot; returns null if the pool is full.
    public static Effect allocate(short animIndex, short sequence, short x, short y, short height, int duration, boolean followCamera) {
        // First free slot wins. The slot index is also the id submitted to DrawQueue and the
        // argument renderPool takes.
        for (int i = 0; i < pool.length; i++) {
            if (poolUsed[i] == 0) {
                poolUsed[i] = 1;
                pool[i].reset(animIndex, sequence, duration, followCamera);
                poolParams[i][0] = x;
                poolParams[i][1] = y;
                poolParams[i][2] = height;
                return pool[i];
            }
        }
        return null;
    }

    // submits all active pooled effects to the DrawQueue as type 3
    public static void submitPool() {
        for (int i = 0; i < pool.length; i++) {
            if (poolUsed[i] == 1 && pool[i] != null) {
                DrawQueue.submit((short)i, (byte)3, poolParams[i][0], poolParams[i][1], poolParams[i][2]);
            }
        }
    }

    // Renders one pooled effect slot and frees it when finished.
    public static void renderPool(final Graphics g, int slot) {
        if (slot < 0 || slot >= pool.length) {
            return;
        }
        if (pool[slot] == null) {
            return;
        }
        if (poolUsed[slot] == 0) {
            return;
        }

        // The slot is freed only after render reports finished; until then it stays taken and is
        // submitted every frame.
        if (pool[slot].render(g, poolParams[slot][0], poolParams[slot][1], poolParams[slot][2])) {
            int index;
            if ((index = slot) >= 0 && index < pool.length && pool[index] != null && poolUsed[index] != 0) {
                poolUsed[index] = 0;
            }
        }
    }
}
