import javax.microedition.lcdui.Graphics;

// Actor — a script object of the map: position and properties, state, animation and movement.
public abstract class Actor {

    // [2] animation, [3] mode, [8] x, [9] y, [12] talk action, [13] its argument, [15] facing (0 left 1 right 2 up 3 down), [16] role id / chance
    public short[] params;
    public int[] slots;
    public short id;
    public short originX;
    public short originY;
    public boolean busy;
    // current animation row
    public byte animationRow;
    public int maxSteps;
    public int stepsLeft;
    public boolean resumeOnEnd;
    public boolean pathActive;
    public final Movement movement = new Movement();
    public final KeyInput keys = new KeyInput();

    private short state;
    private int flags;
    private short sequence;
    private final short[] animState = new short[2];
    private boolean animationDone;

    public static final class Movement {
        public boolean moving;
    }

    public abstract boolean handleState(short state);

    public abstract byte findRow(short sequence);

    public abstract short lookup(short row, short col);

    public abstract void init();

    public final void enterState(short s) {
        state = s;
    }

    public final boolean hasState(int s) {
        return state == s;
    }

    // 8 hittable, 16 shown on the map, 128 not hittable, 256 beaten
    public final void setFlag(int flag) {
        flags |= flag;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setFacing(short dir) {
        params[15] = dir;
    }

    // plays the animation row facing dir from its start
    public final void setSlot(short row, short dir) {
        // The row and facing pick the sequence. The frame counters restart and the done flag
        // clears, so isAnimationDone stays false until the new sequence wraps.
        sequence = lookup(row, dir);
        animationRow = findRow(sequence);
        animState[0] = 0;
        animState[1] = 0;
        animationDone = false;
    }

    // true once the sequence has played through
    public final boolean isAnimationDone() {
        return animationDone;
    }

    public final void move(short dir, int px) {
        int dx = dir == 0 ? -1 : dir == 1 ? 1 : 0;
        int dy = dir == 2 ? -1 : dir == 3 ? 1 : 0;
        // Steps one pixel at a time and stops before the first solid position, so the actor ends
        // flush against a wall. With px 5 and solid ground 3 px ahead it moves 2 px. A dir above 3
        // moves nothing.
        for (int i = 0; i < px && !isSolid(params[8] + dx, params[9] + dy); i++) {
            params[8] += dx;
            params[9] += dy;
        }
    }

    public final void move(int angle, int px) {
        // This is one jump to the target. If the target is solid the actor stays put, with no
        // partial step toward it. The y part is subtracted because screen y grows downward.
        int x = params[8] + GameUtils.cosScaled(px, angle);
        int y = params[9] - GameUtils.sinScaled(px, angle);
        if (!isSolid(x, y)) {
            setPosition(x, y);
        }
    }

    // the feet (12 x 8 px above the point) touch a solid tile
    private static boolean isSolid(int x, int y) {
        // Bit 2 of the tile flags marks solid. Columns x - 6 and x + 5 and rows y - 8 and y - 1
        // are the corners, all above the point itself.
        return ((Game.map.getFlags(x - 6, y - 8) | Game.map.getFlags(x + 5, y - 8)
                | Game.map.getFlags(x - 6, y - 1) | Game.map.getFlags(x + 5, y - 1)) & 2) != 0;
    }

    // int, so that it stands beside Camera's static setPosition(short, short)
    public final void setPosition(int x, int y) {
        // Values outside the short range wrap when stored.
        params[8] = (short) x;
        params[9] = (short) y;
    }

    // {left, top, right, bottom}
    public final short[] getRect() {
        // The box is 16 px wide and 24 px tall, standing on the point. At (100, 50) it is {92, 26,
        // 108, 50}.
        return new short[]{(short) (params[8] - 8), (short) (params[9] - 24), (short) (params[8] + 8), params[9]};
    }

    public final boolean collidesWith(short[] rect) {
        return GameUtils.rectsIntersect(getRect(), rect);
    }

    public final boolean sees(Actor other) {
        // Seeing reaches 96 px and inRange 24 px, both measured with GameUtils.approxHypot.
        return distanceTo(other) <= 96;
    }

    public final boolean inRange(Actor other) {
        return distanceTo(other) <= 24;
    }

    private int distanceTo(Actor other) {
        return GameUtils.approxHypot(other.params[8] - params[8], other.params[9] - params[9]);
    }

    // 0..3 as the facing, 4 up-left, 5 up-right, 6 down-left, 7 down-right
    public final short directionTo(Actor other) {
        int dx = other.params[8] - params[8];
        int dy = other.params[9] - params[9];
        // An axis wins only when it is more than twice the other. (30, 10) gives 1 and (20, 15)
        // gives 7. Equal positions give 7.
        if (Math.abs(dx) > Math.abs(dy) * 2) {
            return (short) (dx < 0 ? 0 : 1);
        }
        if (Math.abs(dy) > Math.abs(dx) * 2) {
            return (short) (dy < 0 ? 2 : 3);
        }
        return (short) (dy < 0 ? (dx < 0 ? 4 : 5) : (dx < 0 ? 6 : 7));
    }

    public final boolean isBusy() {
        return busy;
    }

    public final void setMode(short mode) {
        params[3] = mode;
    }

    // busy for steps frames, then back to standing if resume
    public void activate(Actor by, int mode, int steps, boolean resume) {
        busy = true;
        maxSteps = steps;
        stepsLeft = steps;
        resumeOnEnd = resume;
        movement.moving = true;
    }

    // walks to (x, y), then faces saved
    public void init(short x, short y, short saved, short speed, boolean flag, Actor by) {
        pathActive = true;
        movement.moving = true;
    }

    // per-frame input hook
    public void updateSelection() {
    }

    // one frame: input, state handler, animation
    public final void update() {
        updateSelection();
        handleState(state);
        Animation animation = Game.animations[params[2]];
        animation.advance(sequence, animState);
        // Both counters back at 0 after advancing means the sequence wrapped. The flag then stays
        // set until the next setSlot.
        if (animState[0] == 0 && animState[1] == 0) {
            animationDone = true;
        }
    }

    // draws the animation at the map position; facing right mirrors the side rows
    public final void draw(Graphics g) {
        // Screen position is the map position minus the camera origin.
        Game.animations[params[2]].drawFrame(g, sequence, animState[0],
                params[8] - Camera.getCamX(), params[9] - Camera.getCamY(), params[15] == 1);
    }
}
