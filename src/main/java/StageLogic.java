/**
 * Drives an actor through a four-step cycle, one step per handleState call: idle until a chance
 * roll starts it, wait for the first animation, chase or attack, then wait again and return to its
 * origin.
 */
public final class StageLogic extends Actor
{
	/**
	 * findRow maps each code to the row holding it, and lookup reads a code back from a row and
	 * column.
	 */
	private static final short[][] table = {
		{ 0, 0, 0, 0 },
		{ 1, 1, 2, 3 },
		{ 4, 4, 4, 4 }
	};

	private short cooldown;

	public final boolean handleState(short state)
	{
		switch (state)
		{
			// Idle: cooldown is counted down first, and only at zero can sees(Game.player) and a
			// roll of params[16] per 1000 start the cycle.
			case 0:
			{
				if (cooldown > 0)
					--cooldown;
				else if (sees(Game.player)
					&& System.currentTimeMillis() > 1000L
					&& GameUtils.chance(params[16], 1000))
				{
					setFlag(16);
					enterState((short) 1);
					setSlot((short) 0, params[15]);
				}

				break;
			}
			case 1:
			{
				if (isAnimationDone())
				{
					enterState((short) 2);
					setSlot((short) 1, params[15]);
				}
				break;
			}
			case 2:
			{
				if (inRange(Game.player))
				{
					// pick a weighted random attack among usable targets
					final int[] attacks = new int[4];

					for (int i = 0; i < attacks.length; ++i)
					{
						// Attack ids and weights come in pairs from params[17]: the id is at 17 +
						// 2i and the weight at 18 + 2i. A target that is missing, is not a Sprite
						// or has flag 256 gets weight 0.
						final Actor target = Game.getActor(params[17 + (i << 1)]);

						if (target != null && (target instanceof Sprite) && !target.hasFlag(256))
							attacks[i] = params[18 + (i<<1)];
						else
							attacks[i] = 0;
					}

					int rnd = GameUtils.weightedIndex(attacks);

					// State 3 is entered only if performAction returns true; otherwise the attack
					// is tried again on the next call.
					if (Game.performAction(this, params[17 + (rnd<<1)], false))
						enterState((short) 3);
				}
				else if (GameUtils.pointInRect(params[8], params[9], Camera.getCamX(), Camera.getCamY(), Camera.getCamX() + 240, Camera.getCamY() + 320))
				{
					short dir = directionTo(Game.player);

					// Directions 0..3 pass through unchanged, while 4..7 become the angles 135,
					// 45, 225 and 315.
					switch (dir)
					{
						case 0:
						case 1:
						case 2:
						case 3:
						{
							move(dir, 3);
							break;
						}
						case 4:
						{
							move(45 * 3, 3);
							break;
						}
						case 5:
						{
							move(45, 3);
							break;
						}
						case 6:
						{
							move(45 * 5, 3);
							break;
						}
						case 7:
						{
							move(45 * 7, 3);
							break;
						}
					}
				}
				else
					enterState((short) 3);

				break;
			}
			case 3:
			{
				if (isAnimationDone())
				{
					setPosition(originX, originY);
					clearFlag(16);
					// The actor then stays idle for 200 calls before it can start again.
					cooldown = 200;
					enterState((short) 0);
				}
				break;
			}
			default:
			// Returning false tells the caller this state is not handled here.
			return false;
		}
		
		return true;
	}

	public final byte findRow(short s)
	{
		// Rows are scanned in order and the first match wins: 3 gives row 1, 4 gives row 2, and an
		// absent code gives -1.
		if (s == -1)
			return -1;

		for (int i = 0; i < table.length; ++i)
			for (int j = 0; j < table[i].length; ++j)
				if (s == table[i][j])
					return (byte) i;

		return -1;
	}

	public final short lookup(short r, short col)
	{
		// Only the row is range-checked; a column outside 0..3 throws
		// ArrayIndexOutOfBoundsException.
		if (r >= 0 && r < table.length)
		{
			return table[r][col];
		}
		else
		{
			// invalid
			return -1;
		}
	}

	public final void init()
	{
		slots = new int[0];

		enterState((short) 0);
	}
}
