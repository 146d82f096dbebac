/**
 * Event of fixed type 6; evtId and pnEffect are ignored.
 */
public final class Effect extends GameEvent
{
	int amount;
	int duration;
	int speed;
	boolean looping = false;
	
	Effect(int evtId, int pnEffect, int pOpacity, int pDuration, int pDewavingTime, boolean pLooping)
	{
		super(6);
		amount = pOpacity;
		duration = pDuration;
		speed = pDewavingTime;
		looping = pLooping;
	}
	
}
