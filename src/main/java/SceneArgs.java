/**
 * STAGECHANGE_EVENT: go to map stage and stand at pixel (x, y) facing dir (-1 left, 0 up, 1 right,
 * 2 down).
 */
public final class SceneArgs extends GameEvent
{
	int stage;
	int dir;
	int x;
	int y;

	SceneArgs(int type, int stage, int dir, int x, int y)
	{
		// The type is passed through as given; STAGECHANGE_EVENT is not forced here.
		super(type);
		this.stage = stage;
		this.dir = dir;
		this.x = x;
		this.y = y;
	}
}
