/**
 * 描述游戏中的一种事件。<br>
 * 
 * 一种事件表现为事件的编号和该事件在游戏中是否完全播放。
 */

public class GameEvent {
	/**
	 * 事件的编号
	 */
	int code;

	/**
	 * 判断事件是否播放完
	 */
	boolean done = false;

	/**
	 * 游戏事件构造方法
	 * 
	 * @param code
	 *            <br>
	 *            事件的编号
	 */
	public GameEvent(int code) {
		this.code = code;
		// Stays false until the event has fully played.
		done = false;
	}
}
