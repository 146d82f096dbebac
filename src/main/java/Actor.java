/*
 * Moves a map character in four directions, using the facing codes -1 left, 0 up, 1 right and 2
 * down kept in state. Each step is checked against the game's collision test and walkability
 * before the position changes, and it can drag the view along. Walking and standing animation
 * phases are chosen from the same facing code. The static helpers take the actor as an argument
 * and share its fields with the game it belongs to. fillRoute stores a list of path points as
 * "x&y" strings.
 */
import java.util.Vector;

public final class Actor extends Timeline
{
	int homeX;
	int homeY;
	Vector route;
	int speed;
	boolean moving2;
	boolean scrollsView;
	int pendingDir;
	int moveStep;
	int animFrame;
	int wanderSteps;
	int auxValue;
	Vector pathNodes;
	boolean deleted;
	boolean deletedOnMap;

	/**
	 * Setting a new pending direction also clears moveStep, so the next movement counts its steps
	 * from zero.
	 */
	static void setDirection(final Actor actor, final int pendingDir)
	{
		actor.pendingDir = pendingDir;
		actor.moveStep = 0;
	}

	/**
	 * The actor starts facing up (state 0), not moving, with an empty route and no path nodes. The
	 * speed argument replaces the default of 2 set just before it.
	 */
	public Actor(final GameScreen gameScreen, final int startX, final int startY, final int tileX, final int speed, final int startX2, final int startY2, final int y)
	{
		super(gameScreen, startX, startY, startX2, startY2, null, y);
		this.route = new Vector();
		this.speed = 2;
		this.moving2 = false;
		this.scrollsView = false;
		this.pendingDir = -1;
		this.moveStep = 0;
		this.animFrame = 0;
		this.wanderSteps = 0;
		this.pathNodes = null;
		this.speed = speed;
		this.tileX = tileX;
		this.state = 0;
		this.scrollsView = false;
		this.moving = false;
	}

	/**
	 * Picks the walking phase for the facing: left and right share phase 7, up uses 4 and down
	 * uses 5. A state outside -1..2 leaves the phase as it was.
	 */
	static void updateAnimation(final Actor actor)
	{
		switch (actor.state)
		{
		case -1:
		case 1:
			actor.setPhase(7, actor.game.getAnimation(actor));
			break;
		case 0:
			actor.setPhase(4, actor.game.getAnimation(actor));
			break;
		case 2:
			actor.setPhase(5, actor.game.getAnimation(actor));
			break;
		}
	}

	/**
	 * Same facing mapping as updateAnimation() but with the standing phases, for an actor that is
	 * not moving.
	 */
	static void setStandAnim(final Actor actor)
	{
		switch (actor.state)
		{
		case -1:
		case 1:
			actor.setPhase(3, actor.game.getAnimation(actor));
			break;
		case 0:
			actor.setPhase(0, actor.game.getAnimation(actor));
			break;
		case 2:
			actor.setPhase(1, actor.game.getAnimation(actor));
			break;
		}
	}

	/**
	 * While frameIndex is inside the animation's sequences, the tick follows the global frame
	 * counter at a quarter rate, wrapped to the sequence length. For example, counter 37 with 3
	 * frames gives 37/4 = 9 and 9 % 3 = 0. An out-of-range index falls back to the first sequence
	 * and frame.
	 */
	static void advanceFrame(final Actor actor)
	{
		if (actor.frameIndex < actor.game.getAnimation(actor).sequences.length)
		{
			actor.frameTick = GameScreen.frameCounter / 4 % actor.game.getAnimation(actor).sequences[actor.frameIndex].length;
			return;
		}
		actor.frameIndex = 0;
		actor.frameTick = 0;
	}

	/**
	 * Copies tileY into tileX and drops the game's pending animation. If a listener is attached,
	 * it is cleared as dialog target and the game's queue moves on to its next entry.
	 */
	static void release(final Actor actor)
	{
		actor.tileX = actor.tileY;
		if (actor.game.pendingAnim != null)
		{
			Animation.clear(actor.game.pendingAnim);
		}
		actor.game.pendingAnim = null;
		if (actor.listener != null)
		{
			GameScreen.clearDialogTarget(actor.listener);
			actor.listener = null;
			actor.game.advanceQueue();
		}
	}

	/**
	 * Both axis distances must be strictly below n5. With n5 = 4, (10,10) and (13,8) give 3 and 2,
	 * so the result is true; with n5 = 3 it is false.
	 */
	static boolean isNear(final int n, final int n2, final int n3, final int n4, final int n5)
	{
		return Math.abs(n - n3) < n5 && Math.abs(n2 - n4) < n5;
	}

	static void setHome(final Actor actor, final int homeX, final int homeY)
	{
		actor.homeX = homeX;
		actor.homeY = homeY;
	}

	/**
	 * A null array keeps the current nodes. Otherwise the vector is reused and refilled with each
	 * row's first two values joined as "x&y". When b is false the order is reversed, so
	 * {{3,4},{5,6}} gives "5&6" then "3&4".
	 */
	public static void fillRoute(final Actor actor, final int[][] array, final boolean b)
	{
		if (array == null)
		{
			return;
		}
		if (actor.pathNodes == null)
		{
			actor.pathNodes = new Vector();
		}
		else
		{
			actor.pathNodes.removeAllElements();
		}
		if (b)
		{
			for (int n = 0; n <= array.length - 1; ++n)
			{
				actor.pathNodes.addElement(String.valueOf(array[n][0]) + "&" + array[n][1]);
			}
		}
		else
		{
			for (int n2 = array.length - 1; n2 >= 0; --n2)
			{
				actor.pathNodes.addElement(String.valueOf(array[n2][0]) + "&" + array[n2][1]);
			}
		}
	}

	static boolean tryMove(final Actor actor, final int n)
	{
		// While this actor owns the running script it only stands and reports success without
		// moving.
		if (actor.game.scriptOwner == actor)
		{
			setStandAnim(actor);
			return true;
		}
		boolean b = true;
		updateAnimation(actor);
		// A step of n happens only when checkCollision returns 0 and the target point is walkable.
		// Otherwise the result is false and the position is unchanged. A state outside -1..2 moves
		// nothing but returns true.
		switch (actor.state)
		{
		case -1:
			if (actor.game.checkCollision(-1, n, actor.startX, actor.startY, actor) != 0 || !actor.game.isWalkable(actor.startX - n, actor.startY))
			{
				b = false;
				break;
			}
			actor.startX -= n;
			// An actor that scrolls the view drags it along by the same distance.
			if (actor.scrollsView)
			{
				actor.game.scrollLeft(n);
			}
			break;
		case 0:
			if (actor.game.checkCollision(0, n, actor.startX, actor.startY, actor) != 0 || !actor.game.isWalkable(actor.startX, actor.startY - n))
			{
				b = false;
				break;
			}
			actor.startY -= n;
			if (actor.scrollsView)
			{
				actor.game.scrollUp(n);
			}
			break;
		case 1:
			if (actor.game.checkCollision(1, n, actor.startX, actor.startY, actor) != 0 || !actor.game.isWalkable(actor.startX + n, actor.startY))
			{
				b = false;
				break;
			}
			actor.startX += n;
			if (actor.scrollsView)
			{
				actor.game.scrollRight(n);
			}
			break;
		case 2:
			if (actor.game.checkCollision(2, n, actor.startX, actor.startY, actor) != 0 || !actor.game.isWalkable(actor.startX, actor.startY + n))
			{
				b = false;
				break;
			}
			actor.startY += n;
			if (actor.scrollsView)
			{
				actor.game.scrollDown(n);
			}
			break;
		}
		return b;
	}
}
