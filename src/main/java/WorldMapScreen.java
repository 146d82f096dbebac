/*
 * Shows a scrollable world map of the locations table and lets a cursor pick one. show() builds
 * the instance (the constructor then calls open()), saves player2's state and sets
 * GameScreen.state to 72. While the map is up, handleKey() moves the cursor, update() plays any
 * pending auto-move, and paint() draws the map, markers and info bar. Every cursor move calls
 * clampOffset() to recentre the view and selectAt() to refresh the selection. close(), or a
 * confirmed trip in mode 1, releases the images, clears instance and restores player2's saved
 * state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMapScreen {

	static LocationInfo[] locations;               //副本名称等
	/**
	 * The open map, or null when closed; show() only constructs a new one when this is null.
	 */
	static WorldMapScreen instance = null;
	private static GameScreen game = null;   //游戏主类
	private Image mapImage = null;

	private Image pointImage;   //标记点
	private Image markImage;
	private int lastX = 0;
	private int lastY = 0;
	private int cursorTick = 0;
	private boolean panning = false;
	private int[][] routeCache = null;
	/**
	 * Draw offsets of the map image; clampOffset sets them to 0 or a negative value.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Index into locations under the cursor, or -1 when none.
	 */
	private static int selected = 0;
	/**
	 * In mode 0, confirm, cancel and unmapped keys close the map and rings mark the cursor. In
	 * mode 1, player2 walks with the cursor and can travel to a location.
	 */
	private static int mode = 0;
	/**
	 * Countdown run by update(); -1 means idle, reaching 0 closes the map, and handleKey ignores
	 * keys while it runs.
	 */
	private int delay = -1;
	/**
	 * GameScreen.state that close() restores.
	 */
	private static int returnScreen = -1;
	private int viewW;
	private int viewH;
	/**
	 * Cursor position in map pixels.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Auto-move target for update(); -1 on an axis means no move is pending on it.
	 */
	private int pendingX = -1;
	private int pendingY = -1;
	private int panStep = 4;
	/**
	 * player2's state captured by show() and put back on close or travel.
	 */
	private static int savedState;
	/**
	 * Map extent used to clamp scrolling and the cursor's x range.
	 */
	private static int screenW = 240;
	private static int screenH = 320;
	/**
	 * Viewport size: the screen capped at 240×320, set in open().
	 */
	private static int visibleW = 0;
	private static int visibleH = 0;

	/**
	 * Picks the lowest-index location whose 10×10 box overlaps a 16×16 box starting 8 pixels left
	 * of the cursor; otherwise selected stays -1.
	 */
	private static void selectAt(int x, int y) {
		selected = -1;
		for (int i=0;i<locations.length;++i) {
			if (GameScreen.rectsOverlap(x-8,y,16,16,locations[i].x,locations[i].y,10,10)) {
				selected = i;
				break;
			}
		}
	}

	/**
	 * n must be a valid index into locations. The method centres the view on that location and
	 * marks it as the start point drawn in mode 0. The pan step is 6, or 4 in mode 1.
	 */
	public final void open(int n) {
		this.cursorTick = 0;
		this.panStep = 6;
		if (WorldMapScreen.mode == 1)
			this.panStep = 4;
		if (GameCanvas.screenWidth > 240)
			WorldMapScreen.visibleW = 240;
		else
			WorldMapScreen.visibleW = GameCanvas.screenWidth;
		if (GameCanvas.screenHeight > 320)
			WorldMapScreen.visibleH = 320;
		else
			WorldMapScreen.visibleH = GameCanvas.screenHeight;
		WorldMapScreen.selected = n;
		this.viewW = WorldMapScreen.visibleW / 2;
		this.viewH = WorldMapScreen.visibleH / 2;
		n = WorldMapScreen.selected;
		this.targetX = locations[n].x;
		this.targetY = locations[n].y;
		this.clampOffset(this.targetX, this.targetY);
		this.lastX = this.targetX;
		this.lastY = this.targetY;
		this.panning = false;
		WorldMapScreen.selectAt(this.targetX, this.targetY);
	}

	/**
	 * Returns the first location whose name appears anywhere inside the given text, or -1.
	 */
	static int findLocation(String name) {
		for (int i = 0; i < locations.length; ++i) {
			if (name.indexOf(locations[i].name) == -1) continue;
			return i;
		}
		return -1;
	}

	private WorldMapScreen(GameScreen gameScreen, int index, int u, int mode, int cx, int screen) {         
		this.offsetX = 0;
		this.offsetY = 0;
		this.delay = -1;
		this.panning = false;
		this.pendingX = -1;
		this.pendingY = -1;
		this.routeCache = null;
		this.lastX = 0;
		this.lastY = 0;
		this.panning = false;
		this.panStep = 4;
		WorldMapScreen.returnScreen = screen;
		WorldMapScreen.game = gameScreen;
		this.pointImage = GfxUtil.loadImage(this.pointImage, "/bigworld/mappoint.png");
		this.markImage = GfxUtil.loadImage(this.markImage, "/bigworld/bm.png");
		WorldMapScreen.mode = mode;
		this.panStep = 6;
		this.delay = -1;
		// These offsets are replaced when open() calls clampOffset.
		this.offsetX = WorldMapScreen.visibleW - WorldMapScreen.screenW >>1;
		this.offsetY = WorldMapScreen.visibleH - WorldMapScreen.screenH >>1;
		WorldMapScreen.selected = index;
		this.open(index);
	}

	/**
	 * Scrolls so the point sits mid-view, limited to the map. Example: with visibleW 176 and viewW
	 * 88, px=150 gives 62, below 240-176=64, so offsetX is -62; px=200 gives 112, clamped to -64.
	 * With a full 240-wide view the limit is 0, so there is no horizontal scrolling.
	 */
	private void clampOffset(int px, int py) {
		int n=WorldMapScreen.visibleW;
		int m=WorldMapScreen.visibleH;
		this.offsetX = px - this.viewW;
		if (this.offsetX <= 0) {
			this.offsetX = 0;
		} else if (this.offsetX >= WorldMapScreen.screenW - n) {
			this.offsetX = -1*(WorldMapScreen.screenW - n);
		} else {
			this.offsetX = -1*this.offsetX;
		}
		this.offsetY = py - this.viewH;
		if (this.offsetY <= 0) {
			this.offsetY = 0;
		} else if (this.offsetY >= WorldMapScreen.screenH - m) {
			this.offsetY = -1*(WorldMapScreen.screenH - m);
		} else {
			this.offsetY = -1*this.offsetY;
		}
	}

	/**
	 * Paints player2's current animation frame at the given screen point.
	 */
	private static void drawMarker(Graphics g, int x, int y) {
                Animation ani=WorldMapScreen.game.getAnimation(WorldMapScreen.game.player2);
                Animation.paint(
			ani, 
			g, 
			x, 
			y, 
			WorldMapScreen.game.player2.frameIndex, 
			WorldMapScreen.game.player2.frameTick,
			(GfxUtil.isNone(WorldMapScreen.game.player2.state)));
	}

	/**
	 * Loaded on first use; after release() the next call loads it again.
	 */
	private Image getBigImage() {
		if (this.mapImage == null) {
			this.mapImage = GfxUtil.loadImage(this.mapImage, "/bigworld/bigmap.png");
		}
		return this.mapImage;
	}

	final void paint(Graphics g) {
		int n=0, m=0;
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The margins centre the capped 240×320 view on larger screens.
		if (GameCanvas.screenWidth>240)
			n=(GameCanvas.screenWidth-WorldMapScreen.visibleW)/2;
		if (GameCanvas.screenHeight>320)
			m=(GameCanvas.screenHeight-WorldMapScreen.visibleH)/2;
		int saveColor=g.getColor(); 
		g.drawImage(this.getBigImage(), this.offsetX + n, this.offsetY + m, 0);
		for (int i=0;i<WorldMapScreen.locations.length;++i) {
			short locX = WorldMapScreen.locations[i].x;
			short locY = WorldMapScreen.locations[i].y;
			// Offsets are never positive after clampOffset, so abs turns them into the scroll
			// distance.
			int x=locX - Math.abs(this.offsetX);
			int y=locY - Math.abs(this.offsetY);
			int x2=WorldMapScreen.locations[i].x2 - Math.abs(this.offsetX);
			int y2=WorldMapScreen.locations[i].y2 - Math.abs(this.offsetY);
			// Points within 10 pixels past the view edge are still drawn.
			if (x>=0&&x<(WorldMapScreen.visibleW+10)&&y>=0&&y<(WorldMapScreen.visibleH+10)) {
				if (GameScreen.unlockFlags[i]) {
					// The selected point blinks: it is drawn for 3 frames, then hidden for 3.
					if (WorldMapScreen.selected!=i||(GameScreen.frameCounter/3)%2==0)
						g.drawImage(this.pointImage, x + n, y + m, 0);
					this.drawLocationIcon(g, x2 + n, y2 + m, WorldMapScreen.locations[i].name, true);
				} else {
					this.drawLocationIcon(g, x2 + n, y2 + m, WorldMapScreen.locations[i].name, false);
				}
			}
		}
		if (WorldMapScreen.selected >=0) {
			int centerX=GameCanvas.screenWidth;
			int centerY=GameCanvas.screenHeight;
			int infoLen=GameCanvas.font.getHeight();
			int lineTop;
			// 光标靠近上边时提示条放到屏幕底部
			if (this.targetY<50)
				lineTop=centerY-infoLen;
			else
				lineTop=0;
			GameScreen.fillTiledRect(g, 0, lineTop, centerX, infoLen, -2013265920);
			String info="按5键进入   "+locations[WorldMapScreen.selected].name;
			// Locked locations show only their name, without the press-5 hint.
			if (!GameScreen.unlockFlags[WorldMapScreen.selected]) {
				info=locations[WorldMapScreen.selected].name;
			}
			g.setColor(16777215);
			g.drawString(info, (centerX - GameCanvas.font.stringWidth(info)>>1), lineTop, 0);
		}
		if (WorldMapScreen.mode == 0) {
			// Mode 0 draws player2 where the map was opened and three shrinking rings at the
			// cursor.
			WorldMapScreen.drawMarker(g, this.lastX - Math.abs(this.offsetX) + 5 + n, this.lastY - Math.abs(this.offsetY) + 10 + m);
			int x = this.targetX - Math.abs(this.offsetX) + 6 + n;
			int y = this.targetY - Math.abs(this.offsetY) + 6 + m;
			Graphics g2=g;
			int markColor=g2.getColor();
			g2.setColor(0, 0, 255);
			// Ring sizes run 20 down to 1 over a 20-frame cycle, shifted by 0, 15 and 25. At
			// frameCounter 7 they are 13, 18 and 8.
			int size=20-(GameScreen.frameCounter % 20);
			g2.drawRoundRect(x-size/2, y-size/2, size, size, 20, 20);
			g2.setColor(255, 0, 0);
			size=20-((GameScreen.frameCounter+15) % 20);
			g2.drawRoundRect(x-size/2, y-size/2, size, size, 20, 20);
			g2.setColor(0, 255, 0);
			size=20-((GameScreen.frameCounter+25) % 20);
			g2.drawRoundRect(x-size/2, y-size/2, size, size, 20, 20);
			g2.setColor(markColor);
		} else {
			// In mode 1 player2 is drawn at the cursor itself.
			WorldMapScreen.drawMarker(g, this.targetX - Math.abs(this.offsetX) + n, this.targetY - Math.abs(this.offsetY) + 10 + m);
		}
		if (WorldMapScreen.mode == 1&&WorldMapScreen.selected!=-1) {
			// Plays sequence 0 of backgroundAnim at bottom centre, with its tick cycling 0–4 and
			// advancing every three frames.
			Animation.paint(WorldMapScreen.game.backgroundAnim, g, (GameCanvas.screenWidth>>1), GameCanvas.screenHeight, 0, GameScreen.frameCounter/3%5, false);
		}
		// Restores the colour that was current before the map was drawn.
		g.setColor(saveColor);
	}

	/**
	 * Each name maps to a 24-pixel column of markImage, from 0 to 168. The top 69-pixel row is
	 * used for unlocked locations and the row below for locked ones. Names not listed draw
	 * nothing.
	 */
	private void drawLocationIcon(Graphics g, int x, int y, String name, boolean visible) {
		int sx=0;
		int sy=visible?0:69;
		int sw=24;
		if (name.equals("天地门")) {
			sx=0;
			GfxUtil.drawRegionClipped(g, this.markImage, sx, sy, sw, 69, 0, x, y, 0);
		} else if (name.equals("无双城")) {
			sx=24;
			GfxUtil.drawRegionClipped(g, this.markImage, sx, sy, sw, 69, 0, x, y, 0);
		} else if (name.equals("清月谷")) {
			sx=48;
			GfxUtil.drawRegionClipped(g, this.markImage, sx, sy, sw, 69, 0, x, y, 0);
		} else if (name.equals("风山")) {
			sx=72;
			GfxUtil.drawRegionClipped(g, this.markImage, sx, sy, sw, 69, 0, x, y, 0);
		} else if (name.equals("灵秀山")) {
			sx=96;
			GfxUtil.drawRegionClipped(g, this.markImage, sx, sy, sw, 69, 0, x, y, 0);
		} else if (name.equals("魔剑门")) {
			sx=120;
			GfxUtil.drawRegionClipped(g, this.markImage, sx, sy, sw, 69, 0, x, y, 0);
		} else if (name.equals("玄剑山")) {
			sx=144;
			GfxUtil.drawRegionClipped(g, this.markImage, sx, sy, sw, 69, 0, x, y, 0);
		} else if (name.equals("天幕峰")) {
			sx=168;
			GfxUtil.drawRegionClipped(g, this.markImage, sx, sy, sw, 69, 0, x, y, 0);
		}
	}

	final void handleKey(int key) {
		// During an auto-move only key -6 is handled; during the delay countdown no key is.
		if (key != -6 && (this.pendingX != -1 || this.pendingY != -1)) return;
		if (this.delay != -1) return;
		switch (key) {
			// Mode 0 closes the map; the key is always passed on to the game.
			case -7: {
				if (WorldMapScreen.mode == 0) {
					WorldMapScreen.close();
				}
				WorldMapScreen.game.onKeyRepeat(key);
				return;
			}
			case -6: 
			case -5: 
			case 53: {
				// A locked selection only queues a refusal message. An unlocked one shows a
				// confirmation prompt while busy2 is false, and travels once busy2 is true.
				if (WorldMapScreen.mode == 1) {
					if (WorldMapScreen.selected != -1) {
						if (!GameScreen.unlockFlags[WorldMapScreen.selected]) {
							GameScreen.queueMessage(String.valueOf(new StringBuffer().append(locations[WorldMapScreen.selected].name)
                                            .append("暂时不能进入！")), null);
							WorldMapScreen.game.onKeyRepeat(key);
							return;
						}
						if (!GameScreen.busy2) {
							GameScreen.startMessage(String.valueOf(new StringBuffer().append("是否前往 ").append(WorldMapScreen.locations[WorldMapScreen.selected].name).append(" ?")));
						} else {
							// Travel closes the map by hand instead of through close(), so it does
							// not return to returnScreen. It restores player2, then enters the
							// level at the location's entry tile converted to pixels, using its
							// type and state.
							GameScreen.busy2 = false;
							int x, y;
							WorldMapScreen.game.listIndex = WorldMapScreen.selected;
							GameScreen.startLoading(false);
							GameScreen.menuState = 0;
							WorldMapScreen.instance.release();
							GameScreen.refreshState();
							WorldMapScreen.instance = null;
							GameScreen.refreshState();
							WorldMapScreen.game.player2.state = WorldMapScreen.savedState;
							GameScreen.refreshState();
							Actor.updateAnimation(WorldMapScreen.game.player2);
							GameScreen.refreshState();
							GameScreen.refreshState();
							WorldMapScreen.game.listIndex = WorldMapScreen.selected;
							GameScreen.refreshState();
							x = GameScreen.tileToX(locations[WorldMapScreen.selected].entryX);
							y = GameScreen.tileToY(locations[WorldMapScreen.selected].entryY);
							GameScreen.refreshState();
							WorldMapScreen.game.enterLevel(locations[WorldMapScreen.selected].type, 
								x, 
								y, 
								locations[WorldMapScreen.selected].state);
							GameScreen.refreshState();
							// player2 starts at the game's cursor cell after enterLevel.
							WorldMapScreen.game.player2.startX = WorldMapScreen.game.cursorX2;
							WorldMapScreen.game.player2.startY = WorldMapScreen.game.cursorY;
							WorldMapScreen.game.refreshMapView();
							GameScreen.setStateWait();
							WorldMapScreen.game.actionQueue.removeAllElements();
							WorldMapScreen.game.onKeyRepeat(-2);
						}
					}
				} else {
					WorldMapScreen.close();
				}
				// In mode 0 confirm keys close the map; in every case the key is passed on.
				WorldMapScreen.game.onKeyRepeat(key);
				return;
			}
			// In mode 1, a direction key turns player2 to face that way and counts a turn before
			// the cursor moves. For example, with step 6, x=238 becomes 244 and is clamped to 240.
			case -4: 
			case 54: {
				if (WorldMapScreen.mode == 1) {
					WorldMapScreen.game.player2.state = 1;
					Actor.updateAnimation(WorldMapScreen.game.player2);
					++WorldMapScreen.game.turnCount;
				}
				this.targetX += this.panStep;
				if (this.targetX > WorldMapScreen.screenW) {
					this.targetX = WorldMapScreen.screenW;
				}
				this.clampOffset(this.targetX, this.targetY);
				WorldMapScreen.selectAt(this.targetX, this.targetY);
				return;
			}
			case -3: 
			case 52: {
				if (WorldMapScreen.mode == 1) {
					WorldMapScreen.game.player2.state = -1;
					Actor.updateAnimation(WorldMapScreen.game.player2);
					++WorldMapScreen.game.turnCount;
				}
				this.targetX -= this.panStep;
				if (this.targetX < 0) {
					this.targetX = 0;
				}
				this.clampOffset(this.targetX, this.targetY);
				WorldMapScreen.selectAt(this.targetX, this.targetY);
				return;
			}
			case -2: 
			case 56: {
				if (WorldMapScreen.mode == 1) {
					WorldMapScreen.game.player2.state = 2;
					Actor.updateAnimation(WorldMapScreen.game.player2);
					++WorldMapScreen.game.turnCount;
				}
				this.targetY += this.panStep;
				// The vertical limit comes from the map image height less 15, unlike x, which uses
				// screenW.
				if (this.targetY > this.getBigImage().getHeight() - 15) {
					this.targetY = this.getBigImage().getHeight() - 15;
				}
				this.clampOffset(this.targetX, this.targetY);
				WorldMapScreen.selectAt(this.targetX, this.targetY);
				return;
			}
			case -1: 
			case 50: {
				if (WorldMapScreen.mode == 1) {
					WorldMapScreen.game.player2.state = 0;
					Actor.updateAnimation(WorldMapScreen.game.player2);
					++WorldMapScreen.game.turnCount;
				}
				this.targetY -= this.panStep;
				if (this.targetY < 0) {
					this.targetY = 0;
				}
				this.clampOffset(this.targetX, this.targetY);
				WorldMapScreen.selectAt(this.targetX, this.targetY);
				return;
			}
			// Leaves through the game's own exit path and forwards the key.
			case 48: {
				WorldMapScreen.game.exitMapScreen();
				WorldMapScreen.game.onKeyRepeat(key);
				return;
			}
		}
		// Keys not matched above close a mode-0 map.
		if (WorldMapScreen.mode == 0) {
			WorldMapScreen.close();
		}
	}

	/**
	 * Runs once per frame: animates player2, runs the delay countdown, then steps any auto-move.
	 */
	final void update() {
		Actor.advanceFrame(WorldMapScreen.game.player2);
		if (this.delay != -1) {
			--this.delay;
			if (this.delay == 0) {
				WorldMapScreen.close();
			}
		}
		if (this.pendingX != -1 || this.pendingY != -1) {
			Actor.updateAnimation(WorldMapScreen.game.player2);
			if (this.pendingX != -1) {
				// Each axis moves panStep toward its target and snaps when it reaches or passes
				// it, which ends that axis. For example, 100 toward 110 with step 4 goes 104, 108,
				// then snaps to 110.
				if (this.targetX < this.pendingX) {
					this.targetX += this.panStep;
					WorldMapScreen.game.player2.state = 1;
					if (this.targetX >= this.pendingX) {
						this.targetX = this.pendingX;
						this.pendingX = -1;
					}
				} else if (this.targetX >= this.pendingX) {
					this.targetX -= this.panStep;
					WorldMapScreen.game.player2.state = -1;
					if (this.targetX <= this.pendingX) {
						this.targetX = this.pendingX;
						this.pendingX = -1;
					}
				}
			}
			if (this.pendingY != -1) {
				if (this.targetY < this.pendingY) {
					this.targetY += this.panStep;
					WorldMapScreen.game.player2.state = 2;
					if (this.targetY >= this.pendingY) {
						this.targetY = this.pendingY;
						this.pendingY = -1;
					}
				} else if (this.targetY >= this.pendingY) {
					this.targetY -= this.panStep;
					WorldMapScreen.game.player2.state = 0;
					if (this.targetY <= this.pendingY) {
						this.targetY = this.pendingY;
						this.pendingY = -1;
					}
				}
			}
			// Each auto-move frame counts a turn and recentres the view.
			++WorldMapScreen.game.turnCount;
			this.clampOffset(this.targetX, this.targetY);
			if (this.pendingY == -1)
				this.pendingX = this.pendingX;
		}
		WorldMapScreen.game.showLevelCapMessage();
	}

	/**
	 * Needs instance to be set. Restores player2's state saved by show() and GameScreen.state from
	 * returnScreen.
	 */
	static void close() {
		WorldMapScreen.instance.release();
		WorldMapScreen.instance = null;
		WorldMapScreen.game.buildTileCache();
		WorldMapScreen.game.player2.state = WorldMapScreen.savedState;
		Actor.updateAnimation(WorldMapScreen.game.player2);
		GameScreen.state = WorldMapScreen.returnScreen;
	}

	/**
	 * Drops the image references and clears instance; the map image can be loaded again later by
	 * getBigImage.
	 */
	final void release() {
		this.pointImage = null;
		this.mapImage = null;
		this.markImage = null;
		WorldMapScreen.instance = null;
	}

	/**
	 * The cx argument is ignored and -1 is passed to the constructor instead. savedState is read
	 * after construction, so game has been set on the first call.
	 */
	static void show(GameScreen gameScreen, int index, int u, int mode, int cx, int returnScreen) {         
		gameScreen.clearBuffer(true);
		GameScreen.releaseAnimations();
		if (WorldMapScreen.instance == null) {
			WorldMapScreen.instance = new WorldMapScreen(gameScreen, index, u, mode, -1, returnScreen);
		}
		WorldMapScreen.savedState = WorldMapScreen.game.player2.state;
		GameScreen.state = 72;
		WorldMapScreen.game.actionQueue.removeAllElements();
		WorldMapScreen.game.onKeyRepeat(-2);
	}

}
