public final class Navigator extends Actor {
	private static short[][] table = new short[][] { 
	{ 0, 0, 1, 2 }, 
	{ 3, 3, 4, 5 } };
	private short pendingState = -1;
	private short queuedState = -1;
	private short targetX;
	private short targetY;
	private short savedState;
	
	public final void init() {
	}

	public final short lookup(short row, short col) {
		return table[row][col];
	}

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

	public final boolean handleState(short key) {
		switch (key) {
		case 0: {
			Navigator nav = this;
			if (pendingState != -1 && nav.pendingState != nav.params[15]) {
				nav.pushState(nav.pendingState);
				nav.setSlot((short) 0, nav.params[15]);
			}
			if (nav.queuedState != -1 && nav.queuedState != 0) {
				switch (nav.queuedState) {
				case 1:
					nav.enterState((short) 1);
					nav.setSlot((short) 1, nav.params[15]);
					break;
				}
			}
			return true;
		}

		case 1: {
			Navigator nav = this;
			if (pendingState != -1 && nav.pendingState != nav.params[15]) {
				nav.pushState(nav.pendingState);
				nav.setSlot((short) 1, nav.params[15]);
			}
			if (nav.queuedState != -1 && nav.queuedState != 1) {
				switch (nav.queuedState) {
				case 0:
					nav.enterState((short) 0);
					nav.setSlot((short) 0, nav.params[15]);
					break;
				}
			}
			nav.move(nav.params[15], 6);
			return true;
		}

		case 2: {
			Actor actor = this;
			if (isBusy() && actor.maxSteps > 1 && actor.stepsLeft > 0) {
				actor.stepsLeft--;
				if (actor.stepsLeft <= 0) {
					actor.movement.moving = false;
					if (actor.resumeOnEnd) {
						actor.setSlot((short) 0, actor.params[15]);
						actor.enterState((short) 0);
					}
				}
			}
			return true;
		}

		case 3: {
			// step towards the target, one axis at a time
			Navigator nav = this;
			short curX = params[8];
			short curY = nav.params[9];
			int dir = -1;
			short dist = 0;
			if (curX > nav.targetX) {
				dir = 0;
				dist = (short) Math.abs(nav.targetX - curX);
			} else if (curX < nav.targetX) {
				dir = 1;
				dist = (short) Math.abs(nav.targetX - curX);
			} else if (curY > nav.targetY) {
				dir = 2;
				dist = (short) Math.abs(nav.targetY - curY);
			} else if (curY < nav.targetY) {
				dir = 3;
				dist = (short) Math.abs(nav.targetY - curY);
			} else if (curX == nav.targetX
					&& curY == nav.targetY) {
				if (nav.pathActive) {
					nav.pathActive = false;
					nav.movement.moving = false;
				}
				nav.pushState(nav.savedState);
				nav.setSlot((short) 0, nav.params[15]);
				nav.enterState((short) 0);
				return true;
			}
			if (dir != nav.params[15]) {
				nav.pushState((short) dir);
				nav.setSlot((short) nav.direction, nav.params[15]);
			}
			if (6 < dist) {
				dist = 6;
			}
			nav.move(nav.params[15], (int) dist);
			return true;
		}

		case 4:
			return true;
		}
		return false;
	}

	public final void updateSelection() {
		queuedState = 0;
		pendingState = params[15];
		switch (params[3]) {
		case 0:
		case 1:
			if (keys.isHeld(1)) {
				pendingState = 2;
				queuedState = 1;
			} else if (keys.isHeld(2)) {
				pendingState = 3;
				queuedState = 1;
			} else if (keys.isHeld(4)) {
				pendingState = 0;
				queuedState = 1;
			} else if (keys.isHeld(8)) {
				pendingState = 1;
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

	public final void init(short x, short y, short saved, short speed, boolean flag,
			Actor actor) {
		super.init(x, y, saved, speed, flag, actor);
		this.targetX = x;
		this.targetY = y;
		this.savedState = saved;
		enterState((short) 3);
		setSlot((short) 1, params[15]);
	}
}
