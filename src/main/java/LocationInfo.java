public final class LocationInfo {
	/**
	 * One world map location: a map point, a label position, and the level entry data used by
	 * handleKey.
	 */
	String name; /*!< 名称 */
	short x; /*!< 地图坐标 */
	short y; /*!< 地图坐标 */
	short x2; /*!< 显示坐标 */
	short y2; /*!< 显示坐标 */
	byte type;/*!< 类型 */
	byte state; /*!< 状态 */
	short entryX; /*!< 副本入口位置 */
	short entryY;/*!< 副本入口位置 */
}
