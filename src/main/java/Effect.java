/**
 * Holds a target point, speed and pan-back flag under fixed type code 6; pnEffect is dropped.
 */
public final class Effect extends GameEvent
{
	int targetX;
	int targetY;
	int speed;
	boolean panBack = false;
	
	Effect(int evtId, int pnEffect, int pTargetX, int pTargetY, int pSpeed, boolean pPanBack)
	{
		super(6);
		targetX = pTargetX;
		targetY = pTargetY;
		speed = pSpeed;
		panBack = pPanBack;
	}
	
}
