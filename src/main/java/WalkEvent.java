/**
 * GameEvent of kind 3 ordering a walk: destination x, y, the Timeline to move, its speed, and
 * blocking, repeating and flying flags.
 */
public final class WalkEvent extends GameEvent
{
	int x;
	int y;
	boolean blocking;
	boolean repeating;
	Timeline target;
	int speed;
	boolean flying;

	WalkEvent(final int n, final int x, final int y, final Timeline target, final boolean blocking, final boolean repeating, final int speed, final boolean flying)
	{
		super(3);
		this.target = null;
		this.blocking = false;
		this.repeating = false;
		this.x = x;
		this.y = y;
		this.blocking = blocking;
		this.repeating = repeating;
		this.target = target;
		this.speed = speed;
		this.flying = flying;
	}
}
