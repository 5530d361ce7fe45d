import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// DrawQueue — what the world draws this frame, drawn from the top of the map down (by y).
public final class DrawQueue {

    // {id, type, x, y, height}
    private static Vector entries = new Vector();

    private DrawQueue() {
    }

    public static void submit(short id, byte type, short x, short y, short height) {
        entries.addElement(new short[]{id, type, x, y, height});
    }

    public static void clear() {
        entries.removeAllElements();
    }

    // type 1 an actor, 2 a projectile, 3 a pooled effect
    public static void draw(Graphics g) {
        short[][] sorted = new short[entries.size()][];
        entries.copyInto(sorted);
        for (int i = 1; i < sorted.length; i++) {
            for (int j = i; j > 0 && sorted[j - 1][3] > sorted[j][3]; j--) {
                short[] swap = sorted[j];
                sorted[j] = sorted[j - 1];
                sorted[j - 1] = swap;
            }
        }
        for (int i = 0; i < sorted.length; i++) {
            switch (sorted[i][1]) {
                case 1:
                    Game.getActor(sorted[i][0]).draw(g);
                    break;
                case 2:
                    Projectile.draw(g, sorted[i][0]);
                    break;
                case 3:
                    Effect.renderPool(g, sorted[i][0]);
                    break;
                default:
                    break;
            }
        }
    }
}
