/*
 * Static helpers for the game: length-prefixed array serialization over Data streams, random
 * picks, fixed-point trigonometry in whole degrees with results scaled by 4096, rectangle tests,
 * and drawing routines for a 240x320 screen. Each write method has a matching read that expects
 * the same layout: a boolean presence flag, a length, and then the elements. The trig helpers
 * share sinTable and tanTable; atan2Degrees inverts tanTable by binary search, and Camera pairs it
 * with cosScaled and sinScaled to step along a direction. Scrolling text and the spinner keep
 * state in static fields and advance one step per call.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils {

	private static Random random = new Random();
	/**
	 * Kept across calls so repeated draws of the same string continue scrolling; a different
	 * string restarts at offset 0.
	 */
	private static int scrollOffset = 0;
	private static String scrollText = "";

	// sin(0..90 degrees) scaled by 4096
	private static final int[] sinTable = {0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128,
			1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290,
			2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227,
			3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849,
			3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093,
			4095, 4096};
	// tan(0..89 degrees) scaled by 4096
	private static final int[] tanTable = {0, 71, 142, 214, 285, 358, 430, 502, 575, 649, 722, 795, 870, 945, 1020, 1097, 1173,
			1251, 1330, 1410, 1489, 1572, 1654, 1738, 1822, 1908, 1997, 2086, 2177, 2269, 2364, 2461, 2559, 2659, 2762,
			2867, 2975, 3085, 3199, 3316, 3436, 3559, 3688, 3819, 3955, 4096, 4241, 4392, 4548, 4713, 4881, 5059, 5243,
			5437, 5637, 5850, 6072, 6307, 6555, 6816, 7094, 7391, 7706, 8039, 8399, 8788, 9203, 9651, 10138, 10666,
			11261, 11897, 12611, 13403, 14296, 15286, 16441, 17749, 19281, 21083, 23233, 25847, 29146, 33367, 38978,
			46811, 58723, 78283, 118062, 236241};

	/**
	 * Four arc start angles; rotationState is -1 or 1 while spinning and 0 when stopped.
	 */
	private static short[] rotations;
	private static byte rotationState;

	private GameUtils ( ) {
	}

	/**
	 * Layout: a presence boolean, an int length, then the raw bytes. null and empty differ: empty
	 * writes true followed by 0.
	 */
	public static final void writeBytes(byte[] buffer, DataOutputStream dos)
			throws IOException {
		if (buffer == null) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(true);
			int len = buffer.length;
			dos.writeInt(len);
			for (int i = 0; i < len; i++) {
				dos.writeByte(buffer[i]);
			}
		}
	}

	public static final byte[] readBytes(DataInputStream dis)
			throws IOException {
		if (!dis.readBoolean()) {
			return null;
		}
		// The length is taken as read, so a negative value throws NegativeArraySizeException.
		byte[] buffer = new byte[dis.readInt()];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = dis.readByte();
		}
		return buffer;
	}

	/**
	 * Every inner array must be non-null, because each one's length is written.
	 */
	public static final void writeByteArrays(byte[][] array, DataOutputStream dos)
			throws IOException {
		if (array == null) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(true);
			dos.writeInt(array.length);
			for (int i = 0; i < array.length; i++) {
				dos.writeInt(array[i].length);
				for (int j = 0; j < array[i].length; j++) {
					dos.writeByte(array[i][j]);
				}
			}
		}
	}

	public static final byte[][] readByteArrays(DataInputStream dis)
			throws IOException {
		if (!dis.readBoolean()) {
			return null;
		}
		byte[][] array = new byte[dis.readInt()][];
		for (int i = 0; i < array.length; i++) {
			array[i] = new byte[dis.readInt()];
			for (int j = 0; j < array[i].length; j++) {
				array[i][j] = dis.readByte();
			}
		}
		return array;
	}

	/**
	 * Unlike writeBytes, the length goes out as a 16-bit short, and readShorts reads it back the
	 * same way.
	 */
	public static final void writeShorts(short[] buffer, DataOutputStream dos)
			throws IOException {
		if (buffer == null) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(true);
			int len = buffer.length;
			dos.writeShort(len);
			for (int i = 0; i < len; i++) {
				dos.writeShort(buffer[i]);
			}
		}
	}

	/**
	 * The length prefix is a short here too, matching readInts.
	 */
	public static final void writeInts(int[] buffer, DataOutputStream dos)
			throws IOException {
		if (buffer == null) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(true);
			int len = buffer.length;
			dos.writeShort(len);
			for (int i = 0; i < len; i++) {
				dos.writeInt(buffer[i]);
			}
		}
	}

	public static final short[] readShorts(DataInputStream dis)
			throws IOException {
		if (!dis.readBoolean()) {
			return null;
		}
		short[] buffer = new short[dis.readShort()];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = dis.readShort();
		}
		return buffer;
	}

	public static final int[] readInts(DataInputStream dis)
			throws IOException {
		if (!dis.readBoolean()) {
			return null;
		}
		int[] buffer = new int[dis.readShort()];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = dis.readInt();
		}
		return buffer;
	}

	/**
	 * Reads length bytes big-endian; the mask keeps only each byte's own 8 bits, so sign extension
	 * cannot spill into higher bytes. Example: {0xFF, 0x01} with length 2 gives 0xFF01, which the
	 * short cast turns into -255. Lengths 1 and 2 come back sign-extended, and 3 does not.
	 */
	public final static int bytesToInt(byte[] data, int offset, int length) {
		int result = 0;
		int mask = 0;
		for (int j = length - 1; j >= 0; j--) {
			mask = (length - j - 1) << 3;
			result |= ((data[offset + j] << mask) & (0xFF << mask));
		}
		switch (length) {
			case 1:
				return (byte) result;
			case 2:
				return (short) result;
		}
		return result;
	}

	/**
	 * True with probability odds out of maxVal. Example: for odds 30 and maxVal 100, a remainder
	 * from 0 to 29 passes. Non-positive odds always fail, and odds at or above maxVal always pass
	 * without drawing.
	 */
	public static final boolean chance(int odds, int maxVal) {
		if (odds <= 0)
			return false;
		else if (odds >= maxVal)
			return true;
		else if (Math.abs(random.nextInt()) % maxVal < odds)
			return true;
		return false;
	}

	public static final int randomInt(int size) {
		// Result lies from 0 to size-1, and size 0 gives 0.
		return ((size == 0) ? 0 : (Math.abs(random.nextInt()) % size));
	}

	public static final int randomRange(int min, int max) {
		// min is inclusive and max exclusive.
		return randomInt(max - min) + min;
	}

	/**
	 * Negative weights are left out of the total. The draw walks cumulative ranges: for {2,0,3}
	 * the total is 5, draws 0-1 give 0, and draws 2-4 give 2. A zero weight has an empty range and
	 * is never picked.
	 */
	public static final int weightedIndex(int[] weights) {
		if (weights == null)
			return -1;
		int totalWeight = 0;
		for (int i = 0; i < weights.length; i++)
			totalWeight += (weights[i] >= 0) ? weights[i] : 0;
		if (totalWeight <= 0)
			return -1;
		int randValue = randomRange(0, totalWeight), offset = 0;
		for (int i = 0; i < weights.length; i++) {
			if (randValue >= offset && randValue < offset + weights[i]) {
				if (weights[i] == 0)
					continue;
				return i;
			}
			offset += weights[i];
		}
		return -1;
	}

	/**
	 * Prefixes "/" and appends ".png" to name; returns null if loading throws.
	 */
	public static final Image loadImage(String name) {
		Image img = null;
		try {
			img = Image.createImage("/" + name + ".png");
		} catch (Exception e) {
		}
		return img;
	}

	/**
	 * Draws the text four times, shifted one pixel left, right, up and down, in the outline color,
	 * then once on top, and restores the previous color. 65 is Graphics.BASELINE plus HCENTER.
	 */
	public static final void drawOutlinedString(Graphics g, String string, int cx, int cy, int anchor, int textColor, int outlineColor) {
		int oldColor = g.getColor();
		// BASELINE | HCENTER
		if (anchor == 65)
			cy += Fonts.baselineOffset;
		g.setColor(outlineColor);
		g.drawString(string, cx - 1, cy, anchor);
		g.drawString(string, cx + 1, cy, anchor);
		g.drawString(string, cx, cy - 1, anchor);
		g.drawString(string, cx, cy + 1, anchor);
		g.setColor(textColor);
		g.drawString(string, cx, cy, anchor);
		g.setColor(oldColor);
	}

	public static final void fillFullPolygon(Graphics g, int x, int y, int width, int height, int color) {
		int xPoints[] = {0, 240, 240, 0};
		int yPoints[] = {0, 0, 320, 320};
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// DirectGraphics takes the color as ARGB, so its top byte sets the alpha.
		dg.fillPolygon(xPoints, 0, yPoints, 0, 4, color);
	}

	/**
	 * Translates only the first four entries; it returns silently when either array is null or the
	 * lengths differ.
	 */
	public static void offsetRect(short[] src, short[] dest, int x, int y) {
		if (src == null || dest == null || src.length != dest.length)
			return;
		dest[0] = (short) (src[0] + x);
		dest[1] = (short) (src[1] + y);
		dest[2] = (short) (src[2] + x);
		dest[3] = (short) (src[3] + y);
	}

	/**
	 * Edges are inclusive, and each axis accepts its corners in either order: with x1 = 10 and x2
	 * = 0, x = 5 passes.
	 */
	public static final boolean pointInRect(int x, int y, int x1, int y1, int x2, int y2) {
		if (x1 > x2) {
			if (x > x1 || x < x2)
				return false;
		} else
			if (x < x1 || x > x2)
				return false;
		if (y1 > y2) {
			if (y > y1 || y < y2)
				return false;
		} else
			if (y < y1 || y > y2)
				return false;
		return true;
	}

	public static final boolean pointInRectArray(int x, int y, int[] array) {
		int x1 = array[0], y1 = array[1],
				x2 = array[2], y2 = array[3];
		if (x1 > x2) {
			if (x > x1 || x < x2)
				return false;
		} else
			if (x < x1 || x > x2)
				return false;
		if (y1 > y2) {
			if (y > y1 || y < y2)
				return false;
		} else
			if (y < y1 || y > y2)
				return false;
		return true;
	}

	/**
	 * Touching edges count as overlap; each rect is read as left, top, right, bottom.
	 */
	public static final boolean rectsIntersect(short[] rect1, short[] rect2) {
		if (rect1 == null || rect2 == null)
			return false;
		if (rect1[0] <= rect2[2] && rect2[0] <= rect1[2]
				&& rect1[1] <= rect2[3] && rect2[1] <= rect1[3])
			return true;
		return false;
	}

	public static final void drawScrollingText(Graphics g, String text, int cx, int cy, int width, int height) {
		if (text == null || text == "")
			return;
		if (!scrollText.equals(text)) {
			scrollOffset = 0;
			scrollText = text;
		}
		// The clip stops 3 px short of width and is restored to the full screen afterward, not to
		// the caller's clip.
		g.setClip(cx, cy, width - 3, height);
		// TOP | LEFT
		g.drawString(text, cx - scrollOffset, cy, Graphics.TOP | Graphics.LEFT);
		scrollOffset += 6;
		if (scrollOffset > Fonts.font.stringWidth(text))
			scrollOffset = -width;
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Approximates the distance as max + 3/8 * min using shifts. Example: for 30 and 40, 70 - 15 -
	 * 7 + 3 = 51, against an exact 50.
	 */
	public static final int approxHypot(int x, int y) {
		x = (x >= 0) ? x : -x;
		y = (y >= 0) ? y : -y;
		int min = (x > y) ? y : x;
		return x + y - (min >> 1) - (min >> 2) + (min >> 3);
	}

	/**
	 * The period is 180. An angle of 90 throws through sneakyThrow, and angles above 90 mirror
	 * with a negative sign, so 135 gives -4096.
	 */
	public static final int tan(int angle) {
		angle = angle % 180;
		if (angle < 0)
			angle += 180;
		if (angle == 90) {
			throw sneakyThrow(new Exception("tan(int angle):angle is unavailable!"));
		}
		int tanX = 1;
		if (angle > 90) {
			tanX = -1;
		}
		angle = (angle > 90) ? 180 - angle : angle;
		return tanTable[angle] * tanX;
	}

	public static int sinScaled(int value, int degrees) {
		int realAngle = degrees % 360;
		realAngle = realAngle < 0 ? realAngle + 360 : realAngle;
		int sinX = 1;
		// Angles above 180 fold into the upper half with the sign flipped, then angles above 90
		// mirror around 90, so a table lookup from 0 to 90 covers every input.
		if (realAngle > 180) {
			realAngle -= 180;
			sinX = -1;
		}
		realAngle = realAngle > 90 ? 180 - realAngle : realAngle;
		// Multiplication binds before the shift, so the full product is scaled down. Example:
		// sinScaled(10, 210) folds to 30 with sign -1, giving -20480 >> 12 = -5.
		return value * (sinTable[realAngle] * sinX) >> 12;
	}

	public static int cosScaled(int value, int degrees) {
		int realAngle = degrees % 360;
		realAngle = realAngle < 0 ? realAngle + 360 : realAngle;
		int cosX = 1;
		// The sign is negative only strictly between 90 and 270.
		if (realAngle > 90 && realAngle < 270) {
			cosX = -1;
		}
		realAngle = realAngle >= 270 ? (360 - realAngle) : realAngle;
		realAngle = realAngle >= 180 ? (realAngle - 180) : realAngle;
		realAngle = realAngle >= 90 ? (180 - realAngle) : realAngle;
		// The folds reduce any angle to 0..90, and cos a is read as sin(90 - a). Example: 120
		// folds to 60 with a negative sign, giving -value/2.
		return value * (sinTable[90 - realAngle] * cosX) >> 12;
	}

	/**
	 * Returns whole degrees from 0 to 359, counterclockwise with y positive upward. x = 0 is
	 * answered directly, which also avoids dividing by zero.
	 */
	public final static int atan2Degrees(int x, int y) {
		if (x == 0) {
			if (y >= 0)
				return 90;
			else
				return 270;
		}
		int absY = (y >= 0) ? y : -y;
		int absX = (x >= 0) ? x : -x;
		// Forms |y|/|x| scaled by 4096, the same scale as tanTable, so it can be matched against
		// table entries.
		int angle = (absY << 12) / absX;
		int target = angle;
		int l = 0;
		int r = tanTable.length - 1;
		int m = 0;
		int len = tanTable.length;
		// Binary search keeps the target between tanTable[l] and tanTable[r] until two entries
		// remain; then the closer one wins. A ratio above the last entry ends at 89.
		while (len > 2) {
			m = (len >> 1) + l;
			if (tanTable[m] == target) {
				angle = m;
				break;
			}
			if (target > tanTable[m]) {
				l = m;
				len = r - l + 1;
				continue;
			} else {
				r = m;
				len = r - l + 1;
				continue;
			}
		}
		if (len <= 2) {
			angle = (target - tanTable[l] < tanTable[r] - target) ? l : r;
		}
		// Maps the first-quadrant angle to the real quadrant. Example: x = -10, y = 10 has ratio
		// 4096, which matches 45, and becomes 135.
		if ((x < 0) || (y < 0)) {
			if ((x < 0) && (y >= 0)) {
				angle = 180 - angle;
			} else if ((x < 0) && (y < 0)) {
				angle += 180;
			} else if ((x >= 0) && (y < 0)) {
				angle = 360 - angle;
			}
		}
		return angle;
	}

	/**
	 * -1 starts the arcs at 0, 90, 180, 270 and counts up; 1 starts them at 90 through 360 and
	 * counts down. Any other value only stores the state.
	 */
	public static void initDirections(byte direction) {
		if (rotations == null) {
			rotations = new short [4];
		}
		rotationState = direction;
		if (rotationState == -1) {
			rotations[0] = 0;
			rotations[1] = 90;
			rotations[2] = 180;
			rotations[3] = 270;
		} else {
			if (rotationState == 1) {
				rotations[0] = 90;
				rotations[1] = 180;
				rotations[2] = 270;
				rotations[3] = 360;
			}
		}
	}

	public static boolean isStopped() {
		if (rotationState == 0) {
			return true;
		}
		return false;
	}

	public static void drawSpinner(Graphics g) {
		if (rotationState != 0) {
			g.setColor(0x000000);

			// Integer square root of 40000 by Newton's method
			int c = 40000, nc = 40000, lc;
			// Newton's iteration stops once the estimate stops shrinking, leaving a radius of 200
			// centered on the screen at (120, 160).
			do {
				lc = nc;
				nc = (nc + (c / nc)) >> 1;
			} while (nc < lc && nc > 0);

			int radius = nc;
			int sx = 120 - radius;
			int sy = 160 - radius;

			for (int i = 0; i < rotations.length; i++) {
				// Start angles are negated so the arcs turn clockwise. Each sweep is 90 -
				// rotations[0]: under -1 the arcs shrink from quarter circles, and under 1 they
				// grow from nothing.
				g.fillArc(sx, sy, radius << 1, radius << 1, -rotations[i], 90 - rotations[0]);
			}

			for (int j = 0; j < rotations.length; j++) {
				// Eight degrees per call, so either direction stops after 12 calls: 0 reaches 96,
				// or 90 drops to -6.
				rotations[j] += rotationState == -1 ? 8 : -8;
			}

			// Stop once the sweep is complete
			if ((rotationState == -1 && rotations[0] >= 90)
					|| (rotationState == 1 && rotations[0] < 0)) {
				rotationState = 0;
			}
			return;
		}
		return;
	}

	/**
	 * Reads rect[1] to rect[4] as x, y, width, height, skipping index 0, and returns left, top,
	 * right, bottom. Example: {k, 10, 20, 30, 40} gives {10, 20, 40, 60}.
	 */
	public static int[] computeBox(int[] rect) {
		int[] result = new int[4];
		result[0] = rect[1];
		result[1] = rect[2];
		result[2] = rect[1] + rect[3];
		result[3] = rect[2] + rect[4];
		return result;
	}

	// Throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original exception propagates unchanged; the
		// RuntimeException return type lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
