/**
 * Keeps one shared 240x320 view in static fields and moves it toward a tracked actor, a scripted
 * follow destination, or the center of a bounds rectangle. reset must run first because it
 * allocates window and limits, and applyFocus must run before update because update reads
 * focusRect. While a follow is active, update steps the camera toward the stored destination by
 * maxSpeed per call and releases the followed actor when it arrives. It then aims at the target's
 * anchor, clamps into focusRect, and either jumps there or moves speed pixels per axis. Camera
 * instances act as focus zones whose per-edge flags decide which edges replace the global limits.
 */
public final class Camera extends Actor {

	private static short camX, camY, viewWidth, viewHeight;
	private static short[] limits, window, focusRect;
	private static Actor target;
	private static Camera instance;

	public static int speed = 10;
	public static int ease = 5;

	private static boolean following, moved;
	private static short targetX = -1, targetY = -1, lastX = -1, lastY = -1;
	private static short maxSpeed = 0;
	private static Actor followed;

	// Which edges of this object's rect constrain the camera
	private byte[] flags;

	/**
	 * Sets the origin and a fixed 240x320 view, allocates window and a zeroed limits array that
	 * stays zero until setLimits, and clears the focus zone; the arguments are not read.
	 */
	public static void reset(short left, short top, short right, short bottom) {
		camX = 0;
		camY = 0;
		viewWidth = 240;
		viewHeight = 320;
		window = new short [4];
		window[0] = camX;
		window[1] = camY;
		window[2] = (short) (camX + viewWidth);
		window[3] = (short) (camY + viewHeight);
		limits = new short [4];
		instance = null;
	}

	public static void setLimits(int left, int top, int right, int bottom) {
		limits[0] = (short) left;
		limits[1] = (short) top;
		limits[2] = (short) right;
		limits[3] = (short) bottom;
	}

	/**
	 * Builds focusRect edge by edge: an edge whose flag is 1 takes the zone's rect value, and any
	 * other value takes the global limit. flags are ordered left, right, top, bottom, unlike the
	 * rect, so flags[1] pairs with rect[2]. A null actor copies limits whole.
	 */
	public static void applyFocus(Camera actor, boolean restrain) {
		instance = actor;
		short[] rect = null;
		byte[] flags = null;
		if (actor == null) {
			rect = limits;
			flags = new byte [] {1, 1, 1, 1};
		} else {
			rect = instance.getRect();
			flags = instance.flags;
		}
		short left = (flags[0] == 1) ? rect[0] : limits[0];
		short top = (flags[2] == 1) ? rect[1] : limits[1];
		short right = (flags[1] == 1) ? rect[2] : limits[2];
		short bottom = (flags[3] == 1) ? rect[3] : limits[3];
		focusRect = new short[] {left, top, right, bottom};
		if (restrain) {
			update(true);
		}
	}

	public static void startFollow(Actor actor, short x, short y, short step) {
		int sw = Game.map.getPixelWidth();
		int sh = Game.map.getPixelHeight();

		// Clamps the requested center so the view stays on the map, or centers on a map smaller
		// than the view. Example: for map width 600, x 550 becomes 480, so targetX is 360.
		if (sw < 240)
			x = (short) (sw / 2);
		else if (x - 120 < 0)
			x = (short) 120;
		else if (x + 120 > sw)
			x = (short) (sw - 120);
		if (sh < 320)
			y = (short) (sh / 2);
		else if (y - 160 < 0)
			y = (short) 160;
		else if (y + 160 > sh)
			y = (short) (sh - 160);
		following = true;
		followed = actor;
		targetX = (short) (x - 120);
		targetY = (short) (y - 160);
		// Reset to -1 so the stall test in update cannot match on the first step.
		lastX = -1;
		lastY = -1;
		maxSpeed = step;
	}

	public static void update(boolean time) {
		if (target == null && following) {
			boolean finished = false;
			int moveX = camX;
			int moveY = camY;
			// No movement since the previous step, for example because the clamp below held the
			// camera, also ends the follow so it cannot run forever.
			if (moveX == lastX && moveY == lastY) {
				finished = true;
			} else if (GameUtils.approxHypot(targetX - moveX, targetY - moveY) < maxSpeed) {
				finished = true;
				moveX = targetX;
				moveY = targetY;
			} else {
				lastX = (short) moveX;
				lastY = (short) moveY;
				// Screen y grows downward, so y is negated going into atan2Degrees and the sine is
				// negated back. A target 50 px straight below gives 270 degrees and dy =
				// +maxSpeed.
				int angle = GameUtils.atan2Degrees(targetX - moveX, -(targetY - moveY));
				int dx = GameUtils.cosScaled(maxSpeed, angle);
				int dy = -GameUtils.sinScaled(maxSpeed, angle);
				moveX += dx;
				moveY += dy;
			}
			setPosition((short) moveX, (short) moveY);
			if (finished) {
				followed.busy = false;
				targetX = targetY = -1;
				maxSpeed = 0;
				followed = null;
				following = false;
			}
		}
		int px = camX, py = camY;
		int tx = px, ty = py;
		short anchorX = 0, anchorY = 0;
		if (target != null) {
			anchorX = target.params[8];
			anchorY = target.params[9];
		}
		// params[15] selects the axis that gets the ease offset, measured in tenths of the view.
		// Example: with ease 3 and width 240, case 0 puts the anchor 72 px from the left edge and
		// case 1 puts it 168 px in; other values keep the current spot.
		if (target != null) {
			switch (target.params[15]) {
				case 0:
					tx = anchorX - (viewWidth / 10) * ease;
					ty = anchorY - viewHeight / 2;
					break;
				case 1:
					tx = anchorX - (viewWidth / 10) * (10 - ease);
					ty = anchorY - viewHeight / 2;
					break;
				case 2:
					ty = anchorY - (viewHeight / 10) * ease;
					tx = anchorX - viewWidth / 2;
					break;
				case 3:
					ty = anchorY - (viewHeight / 10) * (10 - ease);
					tx = anchorX - viewWidth / 2;
					break;
			}
		}
		short left = focusRect[0];
		short top = focusRect[1];
		int width = focusRect[2] - focusRect[0];
		int height = focusRect[3] - focusRect[1];
		// A focus area no larger than the view is centered in it: width 200 from left 0 gives tx =
		// 0 + 100 - 120 = -20.
		if (width <= viewWidth)
			tx = left + width / 2 - viewWidth / 2;
		else if (tx < left) {
			tx = left;
		} else if (tx + viewWidth > left + width) {

			tx = left + width - viewWidth;
		}
		if (height <= viewHeight)
			ty = top + height / 2 - viewHeight / 2;
		else if (ty < top) {
			ty = top;
		} else if (ty + viewHeight > top + height) {
			ty = top + height - viewHeight;
		}
		// Computed before stepping, so it reports whether the camera still had somewhere to go.
		if (px == tx && py == ty) {
			moved = false;
		} else {
			moved = true;
		}

		// Without time, the camera moves at most speed pixels per axis per call and never past the
		// target; with time, it jumps straight there.
		if (!time) {
			if (px > tx) {
				px -= speed;
				if (px < tx) {
					px = tx;
				}
			} else if (px < tx) {
				px += speed;

				if (px > tx) {
					px = tx;
				}
			}
			if (py > ty) {
				py -= speed;

				if (py < ty) {
					py = ty;
				}
			} else if (py < ty) {
				py += speed;

				if (py > ty) {
					py = ty;
				}
			}
		} else {

			px = tx;
			py = ty;
		}
		setPosition((short) px, (short) py);
	}

	/**
	 * Does no clamping; window is kept in step with the new corner.
	 */
	public static void setPosition(short x, short y) {
		camX = x;
		camY = y;

		window[0] = camX;
		window[1] = camY;
		window[2] = (short) (camX + viewWidth);
		window[3] = (short) (camY + viewHeight);
	}

	public static int getCamX() {
		return camX;
	}

	public static int getCamY() {
		return camY;
	}

	public static short[] getWindow() {
		return window;
	}

	public static boolean isMoved() {
		return moved;
	}

	/**
	 * Returns true only when an immediate snap was done.
	 */
	public static boolean setFollowTarget(Actor actor, boolean immediate) {
		if (actor != target) {
			target = actor;
		}
		if (immediate) {
			update(true);
			return true;
		}
		return false;
	}

	public static Actor getTarget() {
		return target;
	}


	/**
	 * Copies params 17, 18, 15, 16 into the left, right, top, bottom flag order that applyFocus
	 * reads.
	 */
	public final void init() {
		slots = new int[2];
		slots[0] = params[19];
		slots[1] = params[20];

		flags = new byte [4];
		flags[0] = (byte) params[17];
		flags[1] = (byte) params[18];
		flags[2] = (byte) params[15];
		flags[3] = (byte) params[16];
	}

	public final void nudge(short x, short y) {
		return;
	}

	/**
	 * Tests the actor's anchor point against this zone's rect, inset by params[21] horizontally
	 * and params[22] vertically.
	 */
	public final boolean overlaps(Actor actor) {
		short[] rect = getRect();
		if (GameUtils.pointInRect(actor.params[8], actor.params[9], rect[0] + params[21],
											  rect[1] + params[22], rect[2] - params[21], rect[3] - params[22])) {
			return true;
		}
		return false;
	}


	public final boolean handleState(short id) {
		return false;
	}


	public final short lookup(short x, short y) {
		return -1;
	}


	public final byte findRow(short x) {
		return -1;
	}
}
