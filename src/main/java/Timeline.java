/*
 * Holds a unit's tile position, start position, size and animation playback state, plus a list of
 * data rows keyed by their first element. setPhase switches the animation sequence being shown,
 * and addRow and findRow store and look up the rows.
 */
import java.util.Vector;

public class Timeline {

	GameScreen game = null;  //游戏主类
	int tileX = 0;    //当前位置列号
	int tileY;     //当前位置行号
	boolean moving;      //正在移动?
	GameEvent listener = null;
	int state = 0;
	int stepCount = 0;
	int phase = 0;
	boolean active = true;
	int startX          //初始格子横坐标
                 = 0;
	int startY        //初始格子纵坐标
                 = 0;
	Vector data       //每帧的动画图片编号序列
             = null;		
	Vector rows;
	int width;    //图片宽度
	int height;  //图片高度
	int depth;  //图片深度
	
	int frameIndex       //当前动画贴图ID或时间线编号
                   = 0;
	int frameTick        //帧计数器
                  = 0;
	int[] flags;
	int loopCount = 0;
	boolean paused = false;
	boolean finished = false;

	/**
	 * An out-of-range n falls back to sequence 0. A changed sequence restarts its tick, while the
	 * same sequence keeps playing.
	 */
	final void setPhase(int n, Animation ani) {

		if (n >= Animation.getSequenceCount(ani)) {

			this.frameTick = 0;
			this.frameIndex = 0;
		}
		else {
			if (n != this.frameIndex) {

				this.frameTick = 0;
			}
			this.frameIndex = n;
		}
	}

	public Timeline(GameScreen game, int x, int y, int width, int height, Vector data, int z) {
		this.game = null;
		this.tileX = 0;
		this.listener = null;
		this.phase = 0;
		this.active = true;
		this.startX = 0;
		this.startY = 0;
		this.frameIndex = 0;
		this.frameTick = 0;
		this.game = game;
		this.startX = x;
		this.startY = y;
		this.data = null;
		this.width = width;
		this.height = height;
		this.depth = z;
	}

	final void addRow(Vector vector) {
		if (this.rows == null) {
			this.rows = new Vector();
		}
		this.rows.addElement(vector);
	}

	/**
	 * Returns the first row whose first element, a decimal integer String, equals id. Null or
	 * empty rows are skipped, and a non-numeric first element makes parseInt throw.
	 */
	final Vector findRow(int id) {
		if (this.rows == null) return null;
		int size = this.rows.size();
		for (int i = 0; i < size; ++i) {
			Vector vector;
			int count = 0;
			if ((vector = (Vector)this.rows.elementAt(i)) == null || (count = vector.size()) == 0) continue;
			int n2 = Integer.parseInt((String)vector.elementAt(0));
			if (n2 != id) continue;
			return vector;
		}
		return null;
	}
}
