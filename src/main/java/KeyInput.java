/*
 * Turns raw key codes into bit flags and, once per frame in update, works out which keys are held,
 * which went down this frame, and whether the same new press came twice quickly. keyState is the
 * live bitmask written from outside; when queueIndex is nonzero the six-slot queue supplies states
 * instead. reset clears every field and the queue.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyInput {
    private static int currentKeys;
    private static int pressedKeys;
    private static int repeatKeys;
    private static int candidateKeys;
    private static int frameCounter;
    public static int keyState;

    private static int[] keyQueue = new int[6];
    private static int queueLength;
    private static int queueIndex;

    public static void reset() {
        currentKeys = 0;
        pressedKeys = 0;
        repeatKeys = 0;
        candidateKeys = 0;
        frameCounter = 0;
        keyState = 0;

        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }

        queueIndex = 0;
        queueLength = 0;
    }

    public static void update() {
        int state;

        // queueIndex 0 means read the live keyState. Otherwise the queue slot is read and the
        // index advances modulo 6, so after slot 5 it wraps to 0 and live input resumes: from 4 it
        // reads slots 4 and 5, then switches back.
        if (queueIndex == 0) {
            state = keyState;
        } else {
            state = keyQueue[queueIndex];
            queueIndex = (queueIndex + 1) % 6;
        }

        // Keeps only bits that are set now but were clear last frame: previous 0b01, now 0b11
        // gives pressed 0b10.
        pressedKeys = state & (~currentKeys);
        currentKeys = state;
        frameCounter++;

        // The same keys pressed again within six frames count as a repeat
        if (pressedKeys != 0) {
            // A repeat lasts one frame and clears the candidate, so a third quick press starts a
            // new candidate instead of repeating again.
            if (candidateKeys != 0 && frameCounter < 6 && candidateKeys == pressedKeys) {
                repeatKeys = pressedKeys;
                candidateKeys = 0;
            } else {
                frameCounter = 0;
                repeatKeys = 0;
                candidateKeys = pressedKeys;
            }
        } else if (repeatKeys != 0) {
            repeatKeys = 0;
        }
    }

    public static boolean isHeld(int keyBit) {
        return (currentKeys & keyBit) != 0;
    }

    public static boolean hasPressed() {
        return pressedKeys != 0;
    }

    public static boolean isPressed(int keyBit) {
        // keyBit 0 asks whether no key went down this frame: it is true only when pressedKeys is
        // 0, since 0 masked with anything is false.
        if (keyBit == 0 && pressedKeys == 0) {
            return true;
        } else {
            return (pressedKeys & keyBit) != 0;
        }
    }

    /**
     * Both the small codes 1 to 7 and Canvas digit, star and pound codes map to bits; 1 to 5 share
     * bits with digits 2, 8, 4, 6 and 5. Any unlisted code gives 0.
     */
    public static int toKeyBit(int code) {
        switch (code) {
            case 1:
            case Canvas.KEY_NUM2:
                return 1;
            case 2:
            case Canvas.KEY_NUM8:
                return 2;
            case 3:
            case Canvas.KEY_NUM4:
                return 4;
            case 4:
            case Canvas.KEY_NUM6:
                return 8;
            case 5:
            case Canvas.KEY_NUM5:
                return 16384;
            case 6:
                return 4096;
            case 7:
                return 8192;
            case Canvas.KEY_POUND:
                return 2048;
            case Canvas.KEY_STAR:
                return 1024;
            case Canvas.KEY_NUM0:
                return 16;
            case Canvas.KEY_NUM1:
                return 32;
            case Canvas.KEY_NUM3:
                return 64;
            case Canvas.KEY_NUM7:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            case -1:
                return 32768;
            default:
                return 0;
        }
    }
    
}
