/*
 * Keeps a scrolling view that follows getScreenX/getScreenY, along with a panel whose margins ease
 * between layouts. setScrollMode stores a mode and does its one-time setup. updateScroll then runs
 * once per frame with a time step: it moves posX/posY by the mode's rule, eases the margins
 * through updateLayout, and finally derives limitX/limitY and offsetX/offsetY in screen units. In
 * mode 0 the view trails the screen position with a velocity lead and is clamped to the bounds
 * from setBounds, and tile flags can pick the layout phase. In mode 3 it steps posY toward targetY
 * and reports arrival through isIdle.
 */
package unnamed;

/**
 * State sits in one-slot arrays. setIndex ignores 1 or more, so slot 0 is the only one used. Call
 * initState before anything else; after releaseScroll every accessor throws NullPointerException until
 * initState runs again.
 */
public abstract class ScrollController extends PlatformActor
{
	/**
	 * posX/posY move by FixedPoint.mul of the remaining gap and this value, so the view eases
	 * toward the led screen position instead of jumping.
	 */
	private static final int SCROLL_FOLLOW_SPRING = 1228;
	/**
	 * Used in mode 1, where six of these steps are taken off the initial lead.
	 */
	private static final int SCROLL_PLATFORM_STEP = (1 << 12);
	/**
	 * Layout phases for setPhase; updateLayout reads the current one on every mode 0 or mode 3
	 * update to decide which margins to ease.
	 */
	private static final int PHASE_OPTIONS = 0;
	private static final int PHASE_DROP = 1;
	private static final int PHASE_ZOOM = 2;
	private static final int PHASE_CAMERA = 3;
	private static final int PHASE_REMOVE = 4;

	private int currentIndex;
	private int[] modes;
	private int[] posX;
	private int[] posY;
	/**
	 * Lead added to the followed screen position in applyVelocity, in position scale; it builds
	 * while the actor moves fast and decays when it slows.
	 */
	private int[] velX;
	private int[] velY;
	/**
	 * Top-left of the view in screen units, recomputed at the end of every updateScroll;
	 * offsetX/offsetY are these minus the panel margins.
	 */
	private int[] limitX;
	private int[] limitY;
	private int[] offsetX;
	private int[] offsetY;
	/**
	 * As written by updateLayout, extentY holds 176 less the left and right margins, and extentX
	 * the play-area height less the top and bottom margins.
	 */
	private int[] extentY;
	private int[] extentX;
	private int[] panelX;
	private int[] panelY;
	/**
	 * Set by mode 2 from the distance to the target, never below 1638400.
	 */
	private int[] dragLimit;
	private int[] dragStep;
	private int[] startX;
	private int[] startY;
	private int[] targetX;
	private int[] targetY;
	private boolean[] atTarget;
	/**
	 * Bounds in position scale from setBounds; they stay 0 until it runs, so clampPosition would
	 * pin the view at 0.
	 */
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	private int[] anchor;
	/**
	 * Panel margins in screen units, eased 16 per update by updateLayout; the top and left margins
	 * also become panelY and panelX.
	 */
	private int marginTop;
	private int marginBottom;
	private int marginLeft;
	private int marginRight;
	private int phase;

	private boolean marginsYChanged = false;
	private boolean marginsXChanged = false;

	/**
	 * Allocates each per-slot array with one entry and then resets the layout, which needs the
	 * arrays to exist.
	 */
	public void initState()
	{
		currentIndex = 0;
		modes = new int[1];
		posX = new int[1];
		posY = new int[1];
		velX = new int[1];
		velY = new int[1];
		limitX = new int[1];
		limitY = new int[1];
		offsetX = new int[1];
		offsetY = new int[1];
		extentY = new int[1];
		extentX = new int[1];
		panelX = new int[1];
		panelY = new int[1];
		dragLimit = new int[1];
		dragStep = new int[1];
		startX = new int[1];
		startY = new int[1];
		targetX = new int[1];
		targetY = new int[1];
		anchor = new int[1];
		atTarget = new boolean[1];
		resetLayout();
	}

	/**
	 * Starts in PHASE_CAMERA with an empty vertical band and the full 176 width, and marks the
	 * view as arrived so isIdle is true.
	 */
	public void resetLayout()
	{
		phase = PHASE_CAMERA;
		// Top and bottom margins each start at half of getPlayAreaHeight(), so extentX begins at about 0.
		marginTop = marginBottom = (getPlayAreaHeight() >> 1);
		marginRight = 0;
		marginLeft = 0;
		// Forces slot 0 before writing, since the writes below go through currentIndex.
		setIndex(0);
		extentY[currentIndex] = 176;
		extentX[currentIndex] = 0;
		atTarget[currentIndex] = true;
	}

	/**
	 * Only the arrays are dropped; initState later resets margins and phase but not the bounds
	 * from setBounds.
	 */
	public void releaseScroll()
	{
		modes = null;
		posX = null;
		posY = null;
		limitX = null;
		limitY = null;
		offsetX = null;
		offsetY = null;
		extentY = null;
		extentX = null;
		panelX = null;
		panelY = null;
		dragLimit = null;
		dragStep = null;
		startX = null;
		startY = null;
		targetX = null;
		targetY = null;
		velX = null;
		velY = null;
		anchor = null;
		atTarget = null;
	}

	/**
	 * Per-frame motion happens in updateScroll, which moves the view only for modes 0 and 3; the
	 * other modes just get their setup here.
	 */
	public void setScrollMode(int state)
	{
		modes[currentIndex] = state;
		// state 8 keeps the current follow velocity
		if (state != 8)
		{
			velX[currentIndex] = 0;
			velY[currentIndex] = 0;
		}
		switch (modes[currentIndex])
		{
		case 0:
		{
			setPhase(PHASE_OPTIONS);
			break;
		}
		case 1:
		{
			setPosX(getScreenX());
			setPosY(getScreenY());
			if (!isInputSuspended())
			{
				// Only while input is not suspended: the lead is half of extentY, on the side opposite the
				// facing direction, reduced by six platform steps.
				velX[currentIndex] = (isFacingRight() ? -unitsToScale(getExtentY() >> 1) : unitsToScale(getExtentY() >> 1)) + (isFacingRight() ? SCROLL_PLATFORM_STEP * 6 : -SCROLL_PLATFORM_STEP * 6);
			}
			break;
		}
		case 2:
		{

			// Already at the target: the drag limit takes its floor value and the view counts as
			// arrived.
			if (targetX[currentIndex] == posX[currentIndex] && targetY[currentIndex] == posY[currentIndex])
			{
				dragLimit[currentIndex] = 1638400;
				atTarget[currentIndex] = true;
				break;
			}
			startX[currentIndex] = posX[currentIndex];
			startY[currentIndex] = posY[currentIndex];

			atTarget[currentIndex] = false;
			int sx = targetX[currentIndex] - posX[currentIndex];
			int sy = targetY[currentIndex] - posY[currentIndex];

			// Uses the larger axis distance; for example a gap of 81920 by 20480 gives 81920,
			// which is passed to FixedPoint.mul with 102400 and kept at least 1638400.
			int ndist = Math.max(Math.abs(sx), Math.abs(sy));
			dragLimit[currentIndex] = Math.max(1638400,
						 FixedPoint.mul(ndist, 102400));

			dragStep[currentIndex] = 0;
			break;
		}
		case 3:
		{
			// Starts a vertical move; moveTowardTarget sets atTarget again once posY reaches
			// targetY.
			atTarget[currentIndex] = false;
			startY[currentIndex] = posY[currentIndex];
			Math.abs(targetY[currentIndex] - posY[currentIndex]);
			break;
		}
		case 4:
		case 5:
		{
			// Only fixed extents are set; updateScroll then centers on the position, so limitX
			// equals the position in units and limitY is 32 units less.
			setExtentY(0);
			setExtentX(65);
			break;
		}
		}
	}

	/**
	 * Runs mode motion first, then layout, and only then derives limits, so the limits use this
	 * frame's position and panel.
	 */
	public final void updateScroll(int step0)
	{
		switch (modes[currentIndex])
		{
		case 0:
		{
			// Touch on maps 13, 15, 18 or 77 keeps the current phase; otherwise tile flags choose
			// it every frame.
			if (!isTouchActive() || (getMapId() != 13 && getMapId() != 15 && getMapId() != 18 && getMapId() != 77))
				chooseMode();
			applyVelocity(step0);
			clampPosition();
			updateLayout();
			break;
		}
		case 3:
		{
			moveTowardTarget(step0);
			updateLayout();
			break;
		}
		}

		int adjX = 0;
		int adjY = 0;
		// Modes other than 0, 3 and 8 center a window of extentY by extentX units on the position.
		if (modes[currentIndex] != 0 && modes[currentIndex] != 8 && modes[currentIndex] != 3)
		{
			limitX[currentIndex] = scaleToUnits(posX[currentIndex] + adjX) - (extentY[currentIndex] >> 1);
			limitY[currentIndex] = scaleToUnits(posY[currentIndex] + adjY) - (extentX[currentIndex] >> 1);
		}
		else
		{
			// Modes 0, 3 and 8 center a 176-wide, full-height view (88 is half of 176) and shift
			// it by the panel margins; since offsetX subtracts panelX again, offsetX ends up as
			// the position in units minus 88.
			limitX[currentIndex] = scaleToUnits(posX[currentIndex] + adjX) - 88 + panelX[currentIndex];
			limitY[currentIndex] = scaleToUnits(posY[currentIndex] + adjY) - (getPlayAreaHeight() >> 1) + panelY[currentIndex];
		}

		offsetX[currentIndex] = limitX[currentIndex] - panelX[currentIndex];
		offsetY[currentIndex] = limitY[currentIndex] - panelY[currentIndex];

	}

	/**
	 * Builds a lead in whichever direction the actor moves fast, then eases posX/posY toward the
	 * screen position plus that lead.
	 */
	private final void applyVelocity(int step0)
	{
		// step0 is scaled by 51200/1000; for example, a step0 of 20 gives 1024 per update.
		int accel = 51200 * step0 / 1000;
		// Beyond 102400 either way the lead grows toward that size; the check comes before the
		// add, so it can pass 102400 by up to one accel.
		if (getVelocityX() > 102400)
		{
			if (velX[currentIndex] < 102400)
				velX[currentIndex] += accel;
		}
		else if (getVelocityX() < -102400)
		{
			if (velX[currentIndex] > -102400)
				velX[currentIndex] -= accel;
		}
		else
		{
			// Otherwise the lead decays toward 0 without crossing it: a velX of -500 with accel
			// 1024 lands on 0, while -2000 becomes -976.
			if (velX[currentIndex] > 0)
				velX[currentIndex] -= Math.min(accel, velX[currentIndex]);
			else if (velX[currentIndex] < 0)
				velX[currentIndex] -= Math.max(-accel, velX[currentIndex]);
		}

		if (getVelocityY() > 102400)
		{
			if (velY[currentIndex] < 102400)
				velY[currentIndex] += accel;
		}
		else if (getVelocityY() < -102400)
		{
			if (velY[currentIndex] > -102400)
				velY[currentIndex] -= accel;
		}
		else
		{
			if (velY[currentIndex] > 0)
				velY[currentIndex] -= Math.min(accel, velY[currentIndex]);
			else if (velY[currentIndex] < 0)
				velY[currentIndex] -= Math.max(-accel, velY[currentIndex]);
		}

		// Gap between the led screen position and the view, before the spring gain is applied.
		int tx = getScreenX() + velX[currentIndex] - posX[currentIndex];
		int ty = getScreenY() + velY[currentIndex] - posY[currentIndex];

		posX[currentIndex] += FixedPoint.mul(tx, SCROLL_FOLLOW_SPRING);
		posY[currentIndex] += FixedPoint.mul(ty, SCROLL_FOLLOW_SPRING);
	}

	/**
	 * Reads minX, minY, maxX and maxY from the first four entries; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final void setBounds(int[] limit)
	{
		minX = limit[0];
		minY = limit[1];
		maxX = limit[2];
		maxY = limit[3];
	}

	public final void clampPosition()
	{
		if (posX[currentIndex] < minX)
			posX[currentIndex] = minX;
		else if (posX[currentIndex] > maxX)
			posX[currentIndex] = maxX;

		if (posY[currentIndex] < minY)
			posY[currentIndex] = minY;
		else if (posY[currentIndex] > maxY)
			posY[currentIndex] = maxY;
	}

	/**
	 * Moves a toward b by 16 without passing it; for example, approach(100, 40) gives 84 and
	 * approach(45, 40) gives 40.
	 */
	private final int approach(int a, int b)
	{
		if (a != b)
		{
			final int STEP = 16;

			if (a < b)
			{
				a += STEP;
				if (a > b)
					a = b;
			}
			else if (a > b)
			{
				a -= STEP;
				if (a < b)
					a = b;
			}
		}

		return a;
	}

	// Moves the view margins toward the layout of the current phase
	private final void updateLayout()
	{
		// clearToTimer pulls the top and bottom margins toward 0 and movesizeuptime pulls the left
		// and right ones; each phase sets them before the shared easing below.
		boolean clearToTimer = false;
		boolean movesizeuptime = false;
		switch (phase)
		{
		case PHASE_OPTIONS:
		{
			movesizeuptime = true;
			clearToTimer = true;
			break;
		}
		case PHASE_DROP:
		{
			// Horizontal margins are pulled to 0 only once one of them already is; the vertical
			// margins follow a band 84 units tall, shifted by how far the screen position sits
			// from the view.
			if (marginLeft == 0 || marginRight == 0)
				movesizeuptime = true;
			int dy = getScreenY() - getPosY();
			int shift = scaleToUnits(dy);
			// With zero shift, both margins settle at (getPlayAreaHeight() - 84) >> 1. For example, 208
			// gives 62 each, so extentX is 84.
			int l = approach(marginTop, shift + ((getPlayAreaHeight() - 84) >> 1));
			int r = approach(marginBottom, -shift + ((getPlayAreaHeight() - 84) >> 1));
			marginsYChanged = l != marginTop || r != marginBottom;
			marginTop = l;
			marginBottom = r;
			break;
		}
		case PHASE_ZOOM:
		{
			// Mirrors PHASE_DROP: vertical margins shrink only if one is already 0, and horizontal
			// ones settle at 52 each with zero shift, leaving extentY at 176 - 104 = 72.
			if (marginTop == 0 || marginBottom == 0)
				clearToTimer = true;
			int dx = getScreenX() - getPosX();
			int shift = scaleToUnits(dx);
			int l = approach(marginLeft, 52 + shift);
			int r = approach(marginRight, 52 - shift);

			marginsXChanged = l != marginLeft || r != marginRight;

			marginLeft = l;
			marginRight = r;
			break;

		}
		case PHASE_CAMERA:
		{
			// The +1 makes the two halves sum to getPlayAreaHeight() even when it is odd, so extentX
			// reaches 0. For example, 209 gives 105 + 104.
			marginTop = approach(marginTop, (getPlayAreaHeight() + 1) >> 1);
			marginBottom = approach(marginBottom, getPlayAreaHeight() >> 1);
			break;
		}
		case PHASE_REMOVE:
		{
			// Horizontal margins settle at 64 each (extentY 48) only after both vertical ones
			// reach 0; until then the vertical margins are cleared first.
			if (marginTop == 0 && marginBottom == 0)
			{
				int dx = getScreenX() - getPosX();
				int shift = scaleToUnits(dx);
				int margin = 64;
				marginLeft = approach(marginLeft, margin + shift);
				marginRight = approach(marginRight, margin - shift);
			}
			else
				clearToTimer = true;
			break;
		}
		}
		if (clearToTimer)
		{
			marginTop = approach(marginTop, 0);
			marginBottom = approach(marginBottom, 0);
		}
		if (movesizeuptime)
		{
			marginLeft = approach(marginLeft, 0);
			marginRight = approach(marginRight, 0);
		}
		// A negative bottom margin is folded into the top so that their sum, and with it extentX,
		// is unchanged; top 70 and bottom -6 become 64 and 0.
		if (marginBottom < 0)
		{
			marginTop += marginBottom;
			marginBottom = 0;
		}

		// Publishes the eased margins to the current slot for the getters and for updateScroll's
		// limits.
		panelX[currentIndex] = marginLeft;
		panelY[currentIndex] = marginTop;
		extentY[currentIndex] = 176 - marginLeft - marginRight;
		extentX[currentIndex] = getPlayAreaHeight() - marginTop - marginBottom;
	}

	// Tile flags under the followed position pick the layout phase
	public final void chooseMode()
	{
		// Dividing by 40960 turns the screen position into the grid that lookupTile indexes.
		int dpair = lookupTile((getScreenX() / 40960), getScreenY() / 40960);
		int nState = PHASE_OPTIONS;

		// Bit 0x20 wins over 0x10, so a tile with 0x30 picks PHASE_DROP; with neither bit set the
		// phase is PHASE_OPTIONS.
		if ((dpair & 0x20) == 32)
		{
			nState = PHASE_DROP;
		}
		else if ((dpair & 0x10) == 16)
		{
			nState = PHASE_ZOOM;
		}
		setPhase(nState);
	}

	public void setPhase(int id)
	{
		phase = id;
	}

	/**
	 * True when the last targeted move has arrived, as set by mode 2, mode 3 or resetLayout.
	 */
	public final boolean isIdle()
	{
		return atTarget[currentIndex];
	}

	/**
	 * Only posY moves. The speed is 8192 per update, halved within 40960 of the target and
	 * quartered within 20480, and the last step is clamped onto targetY; for example, a gap of
	 * 30000 moves 4096.
	 */
	private final void moveTowardTarget(int step0)
	{
		int speed = 8192;
		int dy = Math.abs(posY[currentIndex] - targetY[currentIndex]);
		if (dy < 20480)
			speed >>= 2;
		else if (dy < 40960)
			speed >>= 1;
		if (posY[currentIndex] != targetY[currentIndex])
		{
			if (posY[currentIndex] < targetY[currentIndex])
			{
				posY[currentIndex] += speed;
				if (posY[currentIndex] > targetY[currentIndex])
					posY[currentIndex] = targetY[currentIndex];
			}
			else
			{
				posY[currentIndex] -= speed;
				if (posY[currentIndex] < targetY[currentIndex])
					posY[currentIndex] = targetY[currentIndex];
			}
		}

		// atTarget is only ever set here. Clearing it is left to setScrollMode.
		if (posY[currentIndex] == targetY[currentIndex])
			atTarget[currentIndex] = true;
	}

	/**
	 * Applies FixedPoint.div by 40960, multiplies by 24 and then applies FixedPoint.toInt;
	 * updateScroll and updateLayout use it for limits and margin shifts.
	 */
	public int scaleToUnits(int a)
	{
		return FixedPoint.toInt(FixedPoint.div(a, 40960) * 24);

	}

	/**
	 * Goes the other way from scaleToUnits; mode 1 uses it to turn half of extentY into a lead in
	 * position scale.
	 */
	public int unitsToScale(int a)
	{
		return FixedPoint.mul(FixedPoint.div(FixedPoint.fromInt(a), FixedPoint.fromInt(24)), 40960);
	}

	public int getLimitX()
	{
		return limitX[currentIndex];
	}

	public int getLimitY()
	{
		return limitY[currentIndex];
	}

	public int getOffsetX()
	{
		return offsetX[currentIndex];
	}

	public int getOffsetY()
	{
		return offsetY[currentIndex];
	}

	public int getPosX()
	{
		return posX[currentIndex];
	}

	public void setPosX(int a)
	{
		posX[currentIndex] = a;
	}

	public int getPosY()
	{
		return posY[currentIndex];
	}

	public void setPosY(int a)
	{
		posY[currentIndex] = a;
	}

	/**
	 * With bClamp the target is held inside the bounds from setBounds, as clampPosition does for
	 * the view.
	 */
	public void setTargetX(int x, boolean bClamp)
	{
		targetX[currentIndex] = x;
		if (bClamp)
		{
			if (targetX[currentIndex] < minX)
				targetX[currentIndex] = minX;
			else if (targetX[currentIndex] > maxX)
				targetX[currentIndex] = maxX;
		}
	}

	public void setTargetY(int y, boolean bClamp)
	{
		targetY[currentIndex] = y;
		if (bClamp)
		{
			if (targetY[currentIndex] < minY)
				targetY[currentIndex] = minY;
			else if (targetY[currentIndex] > maxY)
				targetY[currentIndex] = maxY;
		}
	}

	public int getExtentY()
	{
		return extentY[currentIndex];
	}

	public int getExtentX()
	{
		return extentX[currentIndex];
	}

	public void setExtentY(int a)
	{
		extentY[currentIndex] = a;
	}

	public void setExtentX(int a)
	{
		extentX[currentIndex] = a;
	}

	public int getPanelX()
	{
		return panelX[currentIndex];
	}

	public int getPanelY()
	{
		return panelY[currentIndex];
	}

	/**
	 * setTarget, setDamageCooldown and setVelX write an explicit slot rather than currentIndex, so
	 * any slot other than 0 throws ArrayIndexOutOfBoundsException.
	 */
	public void setTarget(int index, int slot)
	{
		anchor[slot] = index;
	}

	public void setDamageCooldown(int steps, int slot)
	{
		dragStep[slot] = steps;
	}

	public void setVelX(int speed, int slot)
	{
		velX[slot] = speed;
	}

	/**
	 * A negative value is stored as is, after which every slot access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setIndex(int a)
	{
		if (a < 1)
			currentIndex = a;
	}

	/**
	 * Subclasses report whether touch input is active; updateScroll uses it together with the map
	 * id to skip choosing a phase.
	 */
	public abstract boolean isTouchActive();

	public void applyDamage(int left, int right, int hurtTop)
	{

	}
}
