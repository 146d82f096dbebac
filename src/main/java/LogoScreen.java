/*
 * Runs the single startup screen. It loads all game data while a loading view repaints, then shows
 * a title and waits for a key that turns sound on or off. After that it plays a timed three-lane
 * logo animation and hands control to screen 1. loadResources must run first: it prepares the
 * intro MIDI player and images and sets GameScreen.state to 92, which paint uses to draw this
 * screen. update advances the state field, paint draws from the same state, and onKey acts only
 * while the sound choice is pending.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class LogoScreen implements Screen
{
	private Image bgImage;
	private Image[] logoImages;
	private Image logo51Image;
	private Image logo52Image;
	private Image buttonImage;
	private Image showImage;
	private Image g8Image;
	private Image g9Image;
	/**
	 * Values: -1 loads data, 0 holds the title, 1 waits for the sound key, 2 animates, 3 hands
	 * over, 4 does nothing further.
	 */
	private int state;
	/**
	 * Horizontal lane centres, measured from the background image's left edge.
	 */
	private int[] laneX;
	/**
	 * Vertical offsets added to the lane baseline of 100 pixels below the background's top.
	 */
	private int[] laneOffsets;
	/**
	 * For image code 5 these values choose the picture drawn instead of a position. 18 draws
	 * logo51, 15 draws logoImages[5], -2 draws logo52, and 0 draws nothing.
	 */
	private int[] stepValues;
	/**
	 * Each row lists three (image code, value) pairs, one per lane, in columns 0 to 5, and a
	 * duration in column 6. Image code -1 hides the lane.
	 */
	private int[][] stageTable;
	/**
	 * Amount the animation tick grows per update in state 2, compared against each row's duration.
	 */
	private static int defaultTime = 40;
	private int stageIndex;
	private GameCanvas game;
	private static LogoScreen instance = null;
	private int tick;
	private Player musicPlayer;

	public static LogoScreen getInstance(GameCanvas gameCanvas)
	{
		if (LogoScreen.instance == null)
		{
			LogoScreen.instance = new LogoScreen(gameCanvas);
		}
		return LogoScreen.instance;
	}

	private LogoScreen(GameCanvas gameCanvas)
	{
		this.laneX = new int[]
		{ 67, 120, 172 };
		this.laneOffsets = new int[]
		{ 16, 14, 5, 1, -3, -2, 2 };
		final int[] spareOffsets =
		{ 16, 12, 2, -8, -12 };
		final int[] stepValues =
		{ 18, 15, -2, 0 };
		this.stepValues = new int[] { 18, 15, -2, 0 };
		final int n = LogoScreen.defaultTime;
		final int[] laneOffsets = this.laneOffsets;
		final int n2 = 6;
		// Row 0 shows image 2 in every lane at offset 2 for 500. Later rows bring in code 5 frames
		// and then codes 3 and 4, which paint pins to the left and right lanes.
		this.stageTable = new int[][]
		{
		{ 2, laneOffsets[n2], 0, laneOffsets[n2], 1, laneOffsets[n2], 500 },
		{ 2, laneOffsets[2], 0, laneOffsets[2], 1, laneOffsets[2], n },
		{ 2, laneOffsets[1], 0, laneOffsets[1], 1, laneOffsets[1], n },
		{ 2, laneOffsets[0], 0, laneOffsets[0], 1, laneOffsets[0], n, 2 },
		{ -1, stepValues[0], -1, stepValues[0], -1, stepValues[0], n },
		{ -1, stepValues[0], 5, stepValues[0], -1, stepValues[0], n },
		{ -1, stepValues[0], 5, stepValues[1], -1, stepValues[0], n },
		{ -1, stepValues[0], 5, stepValues[2], -1, stepValues[0], n },
		{ -1, stepValues[0], 5, stepValues[3], -1, stepValues[0], n },
		{ -1, stepValues[0], 5, stepValues[0], -1, stepValues[0], n },
		{ -1, stepValues[0], 5, stepValues[1], 5, stepValues[0], n, 1 },
		{ -1, stepValues[0], 5, stepValues[2], 5, stepValues[1], n },
		{ 5, stepValues[0], 5, stepValues[3], 5, stepValues[2], n },
		{ 5, stepValues[1], 5, stepValues[0], 5, stepValues[3], n },
		{ 5, stepValues[2], 5, stepValues[1], 5, stepValues[0], n },
		{ 5, stepValues[3], 5, stepValues[2], 5, stepValues[1], n },
		{ 5, stepValues[0], 5, stepValues[3], 5, stepValues[2], n },
		{ 5, stepValues[1], 5, stepValues[0], 5, stepValues[3], n },
		{ 5, stepValues[2], 2, this.laneOffsets[0], 5, stepValues[0], n },
		{ 5, stepValues[3], 2, this.laneOffsets[1], 5, stepValues[1], n },
		{ 5, stepValues[0], 2, this.laneOffsets[2], 5, stepValues[2], n },
		{ 5, stepValues[1], 2, this.laneOffsets[3], 5, stepValues[3], n },
		{ 5, stepValues[2], 2, this.laneOffsets[4], 5, stepValues[0], n },
		{ 5, stepValues[3], 2, this.laneOffsets[5], 5, stepValues[1], n },
		{ 3, this.laneOffsets[0], 2, this.laneOffsets[n2], 5, stepValues[2], n },
		{ 3, this.laneOffsets[1], 2, this.laneOffsets[n2], 5, stepValues[3], n },
		{ 3, this.laneOffsets[2], 2, this.laneOffsets[n2], 5, stepValues[0], n },
		{ 3, this.laneOffsets[3], 2, this.laneOffsets[n2], 5, stepValues[1], n },
		{ 3, this.laneOffsets[4], 2, this.laneOffsets[n2], 5, stepValues[2], n },
		{ 3, this.laneOffsets[5], 2, this.laneOffsets[n2], 5, stepValues[3], n },
		{ 4, this.laneOffsets[0], 2, this.laneOffsets[n2], 3, this.laneOffsets[n2], n },
		{ 4, this.laneOffsets[1], 2, this.laneOffsets[n2], 3, this.laneOffsets[n2], n },
		{ 4, this.laneOffsets[2], 2, this.laneOffsets[n2], 3, this.laneOffsets[n2], n },
		{ 4, this.laneOffsets[n2], 2, this.laneOffsets[n2], 3, this.laneOffsets[n2], 1000 } };
		this.stageIndex = 0;
		this.tick = 0;
		this.game = gameCanvas;
	}

	@Override
	public final void release()
	{
		// Clearing the singleton lets the next getInstance build a fresh screen. The game's
		// current screen reference is dropped as well.
		LogoScreen.instance = null;
		this.game.currentScreen = null;
		this.bgImage = null;
		this.logo51Image = null;
		this.logo52Image = null;
		this.buttonImage = null;
		this.showImage = null;
		this.g8Image = null;
		this.g9Image = null;
		for (byte b = 0; b < 6; b++)
		{
			this.logoImages[b] = null;
		}
		this.logoImages = null;
		// With sound off state 3 leaves the realized intro player open; closing twice is ignored.
		if (this.musicPlayer != null)
		{
			this.musicPlayer.close();
		}
		this.musicPlayer = null;
		// Asks the VM to collect the images whose references were just dropped.
		System.gc();
	}

	@Override
	public final void loadResources()
	{
		final LogoScreen logoScreen = this;
		final InputStream resourceAsStream = this.game.currentScreen.getClass().getResourceAsStream("/logo/sound.mid");
		try
		{
			// Realizing and prefetching the player now lets onKey start the intro music without
			// the load delay. On a media or IO error the exception is ignored and musicPlayer may
			// stay null, which the later null checks allow for.
			logoScreen.musicPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
			if (logoScreen.musicPlayer != null)
			{
				logoScreen.musicPlayer.setLoopCount(1);
				logoScreen.musicPlayer.realize();
				logoScreen.musicPlayer.prefetch();
			}
		}
		catch (MediaException ex)
		{
		}
		catch (IOException ex2)
		{
		}
		finally
		{
			try
			{
				resourceAsStream.close();
			}
			catch (IOException ex3)
			{
			}
		}
		// State -1 makes the first update perform the data load.
		this.state = -1;
		this.bgImage = GfxUtil.loadImage(this.bgImage, "/logo/bg.png");
		this.logoImages = new Image[6];
		for (int i = 0; i < 6; i++)
		{
			this.logoImages[i] = GfxUtil.loadImage(this.logoImages[i], "/logo/logo" + i + ".png");
		}
		this.logo51Image = GfxUtil.loadImage(this.logo51Image, "/logo/logo51.png");
		this.logo52Image = GfxUtil.loadImage(this.logo52Image, "/logo/logo52.png");
		this.buttonImage = GfxUtil.loadImage(this.buttonImage, "/logo/button.png");
		this.showImage = GfxUtil.loadImage(this.showImage, "/logo/show.png");
		this.g9Image = GfxUtil.loadImage(this.g9Image, "/logo/G_9.png");
		this.g8Image = GfxUtil.loadImage(this.g8Image, "/logo/G_8.png");
		GameScreen.loadImages();
		GameScreen.state = 92;
	}

	/**
	 * Forces a synchronous repaint so the loading view updates between the blocking load steps.
	 */
	private static void repaintAll()
	{
		GameScreen.game.repaint();
		GameScreen.game.serviceRepaints();
	}

	/**
	 * Keeps repainting until the canvas's scrollPos reaches screenHeight - 61; with height 320 it
	 * loops while scrollPos is below 259. Nothing in this method changes scrollPos, so the loop
	 * waits on painting elsewhere to advance it.
	 */
	private void waitForScroll()
	{
		for (int n = GameCanvas.screenHeight - 60; this.game.scrollPos < n - 1;)
		{
			repaintAll();
		}
	}

	@Override
	public final void update()
	{
		switch (this.state)
		{
		case -1:
		{
			final LogoScreen logoScreen = this;
			GameScreen.startLoading(false);
			GameScreen.menuState = 0;
			final GameDataLoader gameDataLoader = new GameDataLoader(logoScreen.game);
			repaintAll();
			// The text path parses the readable option files. The other path reads the same kinds
			// of data, in a fixed order, from the single binary stream "/option/all", so that
			// order must match the stream's layout.
			if (logoScreen.game.readTxt)
			{
				gameDataLoader.loadMapMan();
				repaintAll();
				gameDataLoader.loadMan();
				repaintAll();
				GameDataLoader.loadMagicTrees(logoScreen.game);
				repaintAll();
				GameDataLoader.loadTasks(logoScreen.game);
				repaintAll();
				GameDataLoader.loadItemTypes(logoScreen.game);
				repaintAll();
				GameDataLoader.loadMonsters(logoScreen.game);
				repaintAll();
				// Each world entry is a line of "@key=value|" fields ending with "@dir=...\r\n"
				final String text = logoScreen.game.readResourceText("/option/bigWorldMap.txt");
				// The count is the text between "@count=" and the end of its line. For
				// "@count=2\r\n" two locations are allocated.
				int index = text.indexOf("@count=", 0);
				final int index2 = text.indexOf("=", index);
				index = text.indexOf("\r\n", index2);
				WorldMapScreen.locations = new LocationInfo[Integer.parseInt(text.substring(index2 + 1, index))];
				for (int i = 0; i < WorldMapScreen.locations.length; ++i)
				{
					// Each search starts after the previous value, so within an entry the keys
					// must appear in the order id, x, y, imgx, imgy, name, sID, dx, dy, dir.
					index = text.indexOf("@world|", index);
					index = text.indexOf("=", text.indexOf("@id=", index)) + 1;
					final int parseInt = Integer.parseInt(text.substring(index, text.indexOf("|", index)));
					index = text.indexOf("=", text.indexOf("@x=", index)) + 1;
					final int parseInt2 = Integer.parseInt(text.substring(index, text.indexOf("|", index)));
					index = text.indexOf("=", text.indexOf("@y=", index)) + 1;
					final int parseInt3 = Integer.parseInt(text.substring(index, text.indexOf("|", index)));
					index = text.indexOf("=", text.indexOf("@imgx=", index)) + 1;
					final int parseInt4 = Integer.parseInt(text.substring(index, text.indexOf("|", index)));
					index = text.indexOf("=", text.indexOf("@imgy=", index)) + 1;
					final int parseInt5 = Integer.parseInt(text.substring(index, text.indexOf("|", index)));
					index = text.indexOf("=", text.indexOf("@name=", index)) + 1;
					final String substring = text.substring(index, text.indexOf("|", index));
					index = text.indexOf("=", text.indexOf("@sID=", index)) + 1;
					final int parseInt6 = Integer.parseInt(text.substring(index, text.indexOf("|", index)));
					index = text.indexOf("=", text.indexOf("@dx=", index)) + 1;
					final int parseInt7 = Integer.parseInt(text.substring(index, text.indexOf("|", index)));
					index = text.indexOf("=", text.indexOf("@dy=", index)) + 1;
					final int parseInt8 = Integer.parseInt(text.substring(index, text.indexOf("|", index)));
					final int dirStart = text.indexOf("=", text.indexOf("@dir=", index)) + 1;
					index = text.indexOf("\r\n", dirStart);
					final String substring2 = text.substring(dirStart, index);
					// The direction words map to the same facing codes that Actor uses. An unknown
					// word keeps 0, meaning up.
					byte dir = 0;
					if (substring2.equals("up"))
					{
						dir = 0;
					}
					else if (substring2.equals("left"))
					{
						dir = -1;
					}
					else if (substring2.equals("right"))
					{
						dir = 1;
					}
					else if (substring2.equals("down"))
					{
						dir = 2;
					}
					WorldMapScreen.locations[i] = new LocationInfo();
					WorldMapScreen.locations[i].name = substring;
					WorldMapScreen.locations[i].x = (short)parseInt2;
					WorldMapScreen.locations[i].y = (short)parseInt3;
					WorldMapScreen.locations[i].x2 = (short)parseInt4;
					WorldMapScreen.locations[i].y2 = (short)parseInt5;
					WorldMapScreen.locations[i].type = (byte)parseInt6;
					WorldMapScreen.locations[i].entryX = (short)parseInt7;
					WorldMapScreen.locations[i].entryY = (short)parseInt8;
					WorldMapScreen.locations[i].state = dir;
				}
				repaintAll();
				gameDataLoader.loadGame(logoScreen.game);
				repaintAll();
				GameDataLoader.loadMonsterImgs(logoScreen.game);
				repaintAll();
				GameDataLoader.loadMapValues(logoScreen.game);
				repaintAll();
				GameDataLoader.loadExitUrls(logoScreen.game);
				repaintAll();
				gameDataLoader.loadAchievements(logoScreen.game);
				repaintAll();
				GameDataLoader.loadHints(logoScreen.game);
				repaintAll();
				GameDataLoader.loadMagic(logoScreen.game);
			}
			else
			{
				try
				{
					final InputStream resourceAsStream = logoScreen.getClass().getResourceAsStream("/option/all");
					final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
					GameDataLoader.readMapMan(dataInputStream);
					repaintAll();
					GameDataLoader.readMan(dataInputStream);
					repaintAll();
					GameDataLoader.readMagicTrees(dataInputStream);
					repaintAll();
					GameDataLoader.readTasks(dataInputStream);
					repaintAll();
					GameDataLoader.readItemTypes(dataInputStream);
					repaintAll();
					GameDataLoader.readMonsters(dataInputStream);
					repaintAll();
					GameDataLoader.readWorldLocations(dataInputStream);
					repaintAll();
					GameDataLoader.readMonsterImgs(dataInputStream);
					repaintAll();
					GameDataLoader.readMapValues(dataInputStream);
					repaintAll();
					GameDataLoader.loadExitUrls(logoScreen.game);
					repaintAll();
					GameDataLoader.readHints(dataInputStream);
					repaintAll();
					GameDataLoader.readAchievements(dataInputStream);
					repaintAll();
					GameDataLoader.readMagic(dataInputStream);
					repaintAll();
					GameDataLoader.readGame(dataInputStream);
					dataInputStream.close();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			repaintAll();
			logoScreen.waitForScroll();
			GameScreen.state = 92;
			this.state = 0;
			break;
		}
		case 0:
			// Ticks 1 to 20 keep the title. The 21st update resets the tick and moves on to the
			// sound prompt.
			++this.tick;
			if (this.tick > 20)
			{
				this.tick = 0;
				this.state = 1;
				return;
			}
			break;
		case 1:
			// Waits here until onKey picks sound on or off.
			return;
		case 2:
			// A row stays for its duration column, counted in steps of defaultTime per update: one
			// update for defaultTime, 13 for the first row's 500 and 25 for the last row's 1000.
			if ((this.tick += LogoScreen.defaultTime) < this.stageTable[this.stageIndex][6])
			{
				break;
			}
			this.tick = 0;
			++this.stageIndex;
			if (this.stageIndex >= this.stageTable.length)
			{
				// After the last row, the final frame is held for 2.5 seconds before hand-over.
				try
				{
					Thread.sleep(2500L);
				}
				catch (InterruptedException ex2)
				{
				}
				this.state = 3;
				return;
			}
			break;
		case 3:
			// The intro player is stopped and closed only when sound was turned on. Any exception,
			// including a null player, is swallowed.
			if (GameScreen.musicId > 0)
			{
				final LogoScreen logoScreen2 = this;
				try
				{
					if (logoScreen2.musicPlayer != null)
					{
						logoScreen2.musicPlayer.stop();
					}
					logoScreen2.musicPlayer.close();
				}
				catch (Exception ex3)
				{
				}
			}
			// Requests screen 1 with sub-screen 0. State 4 has no case, so later updates do
			// nothing.
			this.game.pendingScreenId = 1;
			this.game.subScreenId = 0;
			this.state = 4;
			break;
		}
	}

	private void drawTitle(final Graphics graphics)
	{
		// The title image is centred horizontally at a third of the free height; for height 320
		// and a 80-pixel image it sits at y 80. Logo image 2 is placed 10 pixels below it.
		final int n = (this.game.getHeight() - this.showImage.getHeight()) / 3;
		graphics.drawImage(this.showImage, (this.game.getWidth() - this.showImage.getWidth()) >> 1, n, 0);
		graphics.drawImage(this.logoImages[2], (this.game.getWidth() - this.logoImages[2].getWidth()) >> 1, n + this.showImage.getHeight() + 10, 0);
		this.logoImages[2].getWidth();
	}

	@Override
	public final void paint(final Graphics graphics)
	{
		switch (GameScreen.state)
		{
		case 15:
		{
			// While loading, each paint draws the progress view through a new GameScreen.
			new GameScreen(this.game).paintLoading(graphics);
			break;
		}
		case 92:
		{
			final Graphics graphics2 = graphics;
			final LogoScreen logoScreen = this;
			if (GameScreen.state != 92)
			{
				return;
			}
			graphics2.setColor(0);
			graphics2.fillRect(0, 0, logoScreen.game.getWidth(), logoScreen.game.getHeight());
			switch (logoScreen.state)
			{
			case 0:
				logoScreen.drawTitle(graphics2);
				break;
			case 1:
				logoScreen.drawTitle(graphics2);
				// The prompt image sits centred 20 pixels above the bottom. Two 40x17 button
				// tiles, frames 0 and 1, mark the bottom corners.
				graphics2.drawImage(logoScreen.g9Image, (logoScreen.game.getWidth() - logoScreen.g9Image.getWidth()) >> 1, logoScreen.game.getHeight() - logoScreen.g9Image.getHeight() - 20, 0);
				GfxUtil.drawTileClip(graphics2, logoScreen.buttonImage, 0, logoScreen.game.getHeight() - 17, 40, 17, 0);
				GfxUtil.drawTileClip(graphics2, logoScreen.buttonImage, logoScreen.game.getWidth() - 40, logoScreen.game.getHeight() - 17, 40, 17, 1);
				break;
			case 2:
			{
				// The background is centred, and every lane position is taken relative to its
				// top-left corner (n, n2).
				final int n = (logoScreen.game.getWidth() - logoScreen.bgImage.getWidth()) >> 1;
				final int n2 = (logoScreen.game.getHeight() - logoScreen.bgImage.getHeight()) >> 1;
				graphics2.drawImage(logoScreen.bgImage, n, n2, 0);
				for (int i = 0; i < 3; ++i)
				{
					// Lane i reads its image code from column 2i and its value from column 2i+1.
					if (logoScreen.stageTable[logoScreen.stageIndex][i << 1] != -1)
					{
						int n3 = logoScreen.laneX[i];
						if (logoScreen.stageTable[logoScreen.stageIndex][i << 1] == 3)
						{
							n3 = logoScreen.laneX[0];
						}
						else if (logoScreen.stageTable[logoScreen.stageIndex][i << 1] == 4)
						{
							n3 = logoScreen.laneX[2];
						}
						if (logoScreen.stageTable[logoScreen.stageIndex][i << 1] == 5)
						{
							final int[] array =
							{ 0, -1, -1 };
							if (logoScreen.stageTable[logoScreen.stageIndex][(i << 1) + 1] == logoScreen.stepValues[0])
							{
								graphics2.drawImage(logoScreen.logo51Image, n3 + array[i] + n, n2 + 73, 17);
							}
							else if (logoScreen.stageTable[logoScreen.stageIndex][(i << 1) + 1] == logoScreen.stepValues[1])
							{
								graphics2.drawImage(logoScreen.logoImages[logoScreen.stageTable[logoScreen.stageIndex][i << 1]], n3 + n, n2 + 100, 3);
							}
							else if (logoScreen.stageTable[logoScreen.stageIndex][(i << 1) + 1] == logoScreen.stepValues[2])
							{
								graphics2.drawImage(logoScreen.logo52Image, n3 + array[i] + n, n2 + 72, 17);
							}
						}
						else
						{
							// Other codes draw that logo image centred on the lane at the baseline
							// plus the row's offset. For example, code 2 with offset 16 lands at
							// n2 + 116.
							graphics2.drawImage(logoScreen.logoImages[logoScreen.stageTable[logoScreen.stageIndex][i << 1]], n3 + n, n2 + 100 + logoScreen.stageTable[logoScreen.stageIndex][(i << 1) + 1], 3);
						}
					}
				}
				break;
			}
			}
			break;
		}
		}
	}

	@Override
	public final void onKey(final int n)
	{
		// Keys count only while the sound prompt is shown. -7 picks silence and -6 sets music id
		// 40 and starts the prefetched intro; other keys are ignored.
		switch (this.state)
		{
		case 1:
			switch (n)
			{
			case -7:
				GameScreen.musicId = 0;
				this.state = 2;
				break;
			case -6:
			{
				GameScreen.musicId = 40;
				this.state = 2;
				final LogoScreen logoScreen = this;
				try
				{
					if (logoScreen.musicPlayer != null)
					{
						logoScreen.musicPlayer.start();
					}
				}
				catch (Exception ex)
				{
				}
				break;
			}
			}
			break;
		}
	}

	@Override
	public final void onKeyRepeat(final int n)
	{
	}
}
