/**
 * Drives an Actor through a small state machine run one step per handleState call. State 0 is idle
 * and applies requested turns, state 1 walks six units per call in the current direction, state 2
 * counts down a step budget, state 3 walks to a stored target, and state 4 does nothing; any other
 * state returns false. updateSelection turns held keys into pendingFacing and queuedState, which
 * the next state 0 or state 1 step consumes. activate starts state 2, and the six-argument init
 * starts state 3.
 */
public final class Navigator extends Actor {
	/**
	 * findRow maps 0, 1 and 2 to row 0, and maps 3, 4 and 5 to row 1.
	 */
	private static short[][] table = new short[][] { 
	{ 0, 0, 1, 2 }, 
	{ 3, 3, 4, 5 } };
	private short pendingFacing = -1;
	private short queuedState = -1;
	private short targetX;
	private short targetY;
	private short finalFacing;
	
	public final void init() {
	}

	public final short lookup(short row, short col) {
		return table[row][col];
	}

	/**
	 * Returns -1 for -1 or for any value absent from the table; lookup, by contrast, indexes the
	 * table without a bounds check.
	 */
	public final byte findRow(short state) {
		if (state == -1) 
			return -1;
		for (int row = 0; row < table.length; row++) {
			for (int col = 0; col < table[row].length; col++) 
				if (state == table[row][col]) 
					return (byte) row;
		}
		return -1;
	}

	public final boolean handleState(short state) {
		switch (state) {
		case 0: {
			if (pendingFacing != -1 && pendingFacing != params[15]) {
				setFacing(pendingFacing);
				setSlot((short) 0, params[15]);
			}
			// Only a queued 1 has an effect here, switching to the walking state.
			if (queuedState != -1 && queuedState != 0) {
				switch (queuedState) {
				case 1:
					enterState((short) 1);
					setSlot((short) 1, params[15]);
					break;
				}
			}
			return true;
		}

		case 1: {
			if (pendingFacing != -1 && pendingFacing != params[15]) {
				setFacing(pendingFacing);
				setSlot((short) 1, params[15]);
			}
			// Only a queued 0 stops walking. Because updateSelection queues 0 whenever no
			// direction key is held, releasing the keys returns the actor to idle.
			if (queuedState != -1 && queuedState != 1) {
				switch (queuedState) {
				case 0:
					enterState((short) 0);
					setSlot((short) 0, params[15]);
					break;
				}
			}
			move(params[15], 6);
			return true;
		}

		case 2: {
			// Counts down only while busy with a step budget above one. Reaching zero stops
			// movement and, if resumeOnEnd is set, goes back to idle.
			if (isBusy() && maxSteps > 1 && stepsLeft > 0) {
				stepsLeft--;
				if (stepsLeft <= 0) {
					movement.moving = false;
					if (resumeOnEnd) {
						setSlot((short) 0, params[15]);
						enterState((short) 0);
					}
				}
			}
			return true;
		}

		case 3: {
			// step towards the target, one axis at a time
			short curX = params[8];
			short curY = params[9];
			int dir = -1;
			short dist = 0;
			// The x axis is closed before the y axis. Directions are 0 for decreasing x, 1 for
			// increasing x, 2 for decreasing y and 3 for increasing y, matching the key mapping in
			// updateSelection. Moving from x 10 to a target of 3 takes steps of 6 and then 1,
			// after which y is handled.
			if (curX > targetX) {
				dir = 0;
				dist = (short) Math.abs(targetX - curX);
			} else if (curX < targetX) {
				dir = 1;
				dist = (short) Math.abs(targetX - curX);
			} else if (curY > targetY) {
				dir = 2;
				dist = (short) Math.abs(targetY - curY);
			} else if (curY < targetY) {
				dir = 3;
				dist = (short) Math.abs(targetY - curY);
			} else if (curX == targetX
					&& curY == targetY) {
				// On arrival the actor turns to finalFacing and goes idle.
				if (pathActive) {
					pathActive = false;
					movement.moving = false;
				}
				setFacing(finalFacing);
				setSlot((short) 0, params[15]);
				enterState((short) 0);
				return true;
			}
			if (dir != params[15]) {
				setFacing((short) dir);
				setSlot(animationRow, params[15]);
			}
			if (6 < dist) {
				dist = 6;
			}
			move(params[15], dist);
			return true;
		}

		case 4:
			return true;
		}
		return false;
	}

	public final void updateSelection() {
		queuedState = 0;
		pendingFacing = params[15];
		// Keys are read only when params[3] is 0 or 1, and the first held key wins in the order 1,
		// 2, 4, 8.
		switch (params[3]) {
		case 0:
		case 1:
			if (keys.isHeld(1)) {
				pendingFacing = 2;
				queuedState = 1;
			} else if (keys.isHeld(2)) {
				pendingFacing = 3;
				queuedState = 1;
			} else if (keys.isHeld(4)) {
				pendingFacing = 0;
				queuedState = 1;
			} else if (keys.isHeld(8)) {
				pendingFacing = 1;
				queuedState = 1;
			}
			break;
		}
	}

	public final void activate(Actor actor, int x, int y, boolean flag) {
		super.activate(actor, x, y, flag);
		setMode((short) x);
		enterState((short) 2);
	}

	/**
	 * The start position becomes the target, and saved becomes the facing used on arrival. State 3
	 * then walks until params[8] and params[9] equal the target.
	 */
	public final void init(short x, short y, short saved, short speed, boolean flag,
			Actor actor) {
		super.init(x, y, saved, speed, flag, actor);
		this.targetX = x;
		this.targetY = y;
		this.finalFacing = saved;
		enterState((short) 3);
		setSlot((short) 1, params[15]);
	}
}
