/*
 * Holds the parameters of one game event of several kinds in a single class. Each constructor
 * passes a type code to GameEvent and fills only the fields that kind uses; the others keep their
 * defaults (level 2, empty text, visible true, active false). Several overloads pass a fixed code
 * rather than evtType, so the stored type depends on which overload is called. Fields are reused
 * per kind: index holds a frame, resource, id or channel.
 */
import java.util.Vector;

public final class Command extends GameEvent
{
	int level = 2;
	String text = "";
	
	boolean visible = true;
	
	String label;
	int index;
	Timeline owner;
	int posX;
	int posY;
	Vector items = null;
	int[] values = null;
	int[] counts = null;
	BattleUnit target = null;
	String name;
	boolean active;
	int offsetX;
	int offsetY;
	
	/**
	 * Type code is fixed at 36; evtType is not stored, and the unit goes into target.
	 */
	Command(int evtType, BattleUnit pUnit) 
	{
		super(36);
		active = true;
		target = pUnit;
	}
	
	/**
	 * Type code is fixed at 35; nofItems and evtType are not stored, and active stays false.
	 */
	Command(int evtType, int nofItems, int pX, int pY, int pLevel, String pText) 
	{
		super(35);
		index = 0;
		posX = pX;
		posY = pY;
		level = pLevel;
		text = pText;
	}
	
	Command(int evtType, int[] pValues, int[] pCounts, int pX, int pY) 
	{
		super(evtType);
		active = true;
		values = pValues;
		counts = pCounts;
		posX = pX;
		posY = pY;
	}

	public Command(int evtType, String pName, int[] pTUIDs) 
	{
		super(evtType);
		name = pName;
		values = pTUIDs;
	}

	public Command(int evtType, String pName, int[] pTUIDs, Timeline pTargetGroup) 
	{
		super(125);
		name = pName;
		values = pTUIDs;
		owner = pTargetGroup;
	}

	Command(int evtType, String pName, int pFrame, int pX, int pY) 
	{
		super(89);
		active = true;
		name = pName;
		index = pFrame;
		posX = pX;
		posY = pY;
	}
	
	/**
	 * Type code is fixed at 38; active takes pOpen, while pOpenAll is not stored.
	 */
	Command(int evtType, Vector pItems, int pX, int pY, boolean pOpen, boolean pOpenAll) 
	{
		super(38);
		items = pItems;
		posX = pX;
		posY = pY;
		active = pOpen;
	}
	
	Command(int evtType, int pRes) 
	{
		super(evtType);
		active = true;
		index = pRes;
	}	
	
	Command(int evtType, int pTUID, Timeline pTargetGroup) 
	{
		super(evtType);
		active = true;
		index = pTUID;
		owner = pTargetGroup;
	}

	Command(int evtType, int pX, int pY) 
	{
		super(evtType);
		active = true;
		posX = pX;
		posY = pY;
	}
	
	Command(int evtType, int pTUID, int pX, int pY) 
	{
		super(evtType);
		active = true;
		index = pTUID;
		posX = pX;
		posY = pY;
	}

	Command(int evtType, int currTGID, int orgX, int orgY, Timeline pTargetGroup) 
	{
		super(22);
		active = true;
		index = currTGID;
		posX = orgX;
		posY = orgY;
		owner = pTargetGroup;	
	}	
	
	public Command(int evtType, int channel, boolean off) 
	{
		// evtType is ignored; the type is always 21. active is false when the tip is not shown.
		super(21);
		index = channel;
		active = off;
	}

	/**
	 * The width and height are kept in offsetX and offsetY.
	 */
	Command(int evtType, int pX, int pY, int pWidth, int pHeight) 
	{
		super(evtType);
		active = true;
		posX = pX;
		posY = pY;
		offsetX = pWidth;
		offsetY = pHeight;
	}

	public Command(int evtType, String pName) 
	{
		super(evtType);
		name = pName;
	}

	public Command(int evtType, String pName, String pSampleName) 
	{
		super(126);
		name = pName;
		label = pSampleName;
	}
}
