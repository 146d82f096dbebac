/*
 * Finds a tile path for one moving Timeline over the GameScreen map using A*. The constructor
 * builds one reusable node per tile. findPath expands the cheapest open node through its four
 * orthogonal neighbours and drops any neighbour where the mover's current body box would collide.
 * When the target comes off the open list, it follows cameFrom links back to build the path. Node
 * scores and both lists are kept across calls.
 */
import java.util.Vector;

public class PathFinder {
	
	private GameScreen game;
	private Timeline mover;
	private GfxUtil[][] nodes;
	private Vector openList;
	private Vector closedList;
	
	public PathFinder(GameScreen game, Timeline mover) {
		this.openList = new Vector();
		this.closedList = new Vector();
		this.game = game;
		this.mover = mover;
		
		// The first index runs over columns and the second over rows, which matches findPath's
		// nodes[x][y] access.
		this.nodes = new GfxUtil[game.map.columns][game.map.rows];

		for (byte y = 0; y < game.map.columns; ++y) {
			for (byte x = 0; x < game.map.rows; ++x) {
				this.nodes[y][x] = new GfxUtil(this, y, x);
			}
		}
	}
	
	// A*寻路：返回从目标倒推到起点的格子序列（不含起点），找不到时返回null
	public final int[][] findPath(int x, int y, int targetX, int targetY) {
		GfxUtil startNode, node;
		int i, length, k;
		Vector tempOpen;
		Vector posX, posY;
		int[][] path =null;
		this.openList.removeAllElements();
		this.closedList.removeAllElements();
		startNode = this.nodes[x][y];
		startNode.cost = 0;
		// The heuristic is Manhattan distance in tiles while each step costs 16. For example, a
		// neighbour 3 tiles from the target after one step scores 16+3=19.
		startNode.estimate = Math.abs(startNode.x - targetX) + Math.abs(startNode.y - targetY);
		startNode.total = startNode.cost + startNode.estimate;
		// The start links to itself, and the walk-back loop also stops on this self-link.
		startNode.cameFrom = startNode;
		this.openList.addElement(startNode);
		
		int[][] offList = new int[][] { {0,-1}, {-1,0},{1,0},{0, 1}};
		try {
			do {
				node = null;
				// Linear scan for the lowest total; the strict comparison keeps the earliest entry
				// when totals tie.
				int f = Integer.MAX_VALUE;
				tempOpen = this.openList;
				for (i = 0; i < tempOpen.size(); i++) {
					k = ((GfxUtil)tempOpen.elementAt(i)).total;
					if (f > k) {
						node = ((GfxUtil)tempOpen.elementAt(i));
						f = k;
					}
				}
				GfxUtil thisNode = node;
				this.openList.removeElement(thisNode);
				this.closedList.addElement(thisNode);
				processingNode:
				for (i = 0; i < offList.length; i++) {
					// Neighbours on or beyond the outer ring (index 0 or the last row or column)
					// are never entered.
					if ((thisNode.y+offList[i][1]<=0) || (thisNode.y+offList[i][1]>game.map.rows-2) ||(thisNode.x+offList[i][0]<=0)||(thisNode.x+offList[i][0]>game.map.columns-2)) continue; 
					GfxUtil tempNode = this.nodes[thisNode.x+offList[i][0]][thisNode.y+offList[i][1]];
					if (closedList.contains(tempNode) ) {
						continue;
					} else {
						Animation ani = this.game.getAnimation(this.mover);
						Rect body = Animation.getBodyBox(ani, 
									        this.mover.frameIndex, 
									        this.mover.frameTick);
						int px=tempNode.x * TileMap.tileWidth+body.x;
						int py=tempNode.y * TileMap.tileHeight+body.y;

						// The tile is blocked when the mover's body box, placed at the tile's
						// pixel origin, collides; any nonzero result counts as a hit.
						if (game.checkCollision(px,py, body.width, body.height, mover)!=0) continue processingNode;
					}

					int g = thisNode.cost;
					if (offList[i][0]!=0 && offList[i][1]!=0)
						g += 32;
					else
						g += 16;
					// New nodes get fresh scores; nodes already open are only rewired when the new
					// cost is lower.
					if (!this.openList.contains(tempNode)) {
						this.openList.addElement(tempNode);
						tempNode.cameFrom = thisNode;
						tempNode.cost = g;
						tempNode.estimate = Math.abs(tempNode.x-targetX)+Math.abs(tempNode.y-targetY);
						tempNode.total = tempNode.cost+tempNode.estimate;
					} else if (g < tempNode.cost){
						tempNode.cameFrom = thisNode;
						tempNode.cost = g;
						tempNode.estimate = Math.abs(tempNode.x-targetX)+Math.abs(tempNode.y-targetY);
						tempNode.total = tempNode.cost+tempNode.estimate;
					}
				}
				// Success is tested when the target leaves the open list, not when it is first
				// found. The result runs from the target back toward the start, excludes the
				// start, and is empty when start equals target.
				if (thisNode.x == targetX && thisNode.y == targetY) {
					node = thisNode;
					posX = new Vector();
					posY = new Vector();
					
					while ((node.x != x || node.y != y) && node.cameFrom!=node) {
						posX.addElement(new Integer(node.x));
						posY.addElement(new Integer(node.y));
						node = node.cameFrom;
					}
					length = posX.size();
					path = new int[length][2];
					for (i=0; i<length; i++) {
						path[i][0]=((Integer)posX.elementAt(i)).intValue();
						path[i][1]=((Integer)posY.elementAt(i)).intValue();
					}
					return path;
				}
			} while (!this.openList.isEmpty());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached with null when the open list empties or an exception is caught.
		return path;
	}

	public PathFinder() {
	}
}
