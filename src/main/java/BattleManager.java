/*
 * Runs one turn-based battle screen: drawing, the per-tick state machine, key handling and the
 * damage rules. Nearly all battle state lives on the shared GameScreen (party, enemySlots,
 * phaseStep, the active character/rightHero pair and the messages queue); this class reads and
 * writes it in place. Player input (onKey, onTargetKey, onSkillMenuKey) and the enemy logic in
 * runEnemyTurn build SpriteData entries and append them to game.messages. In phaseStep 2, update
 * takes those entries off one at a time and hands each to a BattleUnit.begin* call. drawBattle is
 * called every frame after update and draws whatever that state now holds, including the
 * end-of-battle result animation that pays out or takes silver.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds only screen references and the banner/result animation state; turn order, units and the
 * action queue belong to the GameScreen passed in.
 */
public final class BattleManager {
	private GameScreen game;
	private GameCanvas screen;
	/**
	 * In phaseStep 11 this is the banner's x position. During banner phase 2 it counts hold ticks
	 * from 0 to 10 instead.
	 */
	private int slideX;
	/**
	 * Banner sub-state for phaseStep 11: 0 means no banner, 1 slides in, 2 holds centred, 3 slides
	 * out. The battle background is drawn only while it is 0.
	 */
	private int phase;
	/**
	 * Streak particles for the banner, created on first use. Each row is {x, y, length, colour,
	 * leftward speed}.
	 */
	private int[][] particles;
	/**
	 * Index of the attendAnim sequence to play as the result overlay, or -1 for none. update sets
	 * 0 on victory and 1 on defeat, and the banner's end sets 2. When the sequence finishes,
	 * drawBattle calls loseSilver for 1 and grantRewards for any other value.
	 */
	byte pendingMode = -1;

	/**
	 * Loaded by startMagicAnim, drawn by drawBackground and timed by tickCutscene.
	 */
	Animation magicAnim;
	/**
	 * Frame of magicAnim; tickCutscene advances it on even frameCounter values.
	 */
	private int animFrame = 0;

	/**
	 * One row per unit type 0 and 1. Columns 0 to 2 are the equipment group codes required in
	 * equipment slots 1 to 3. Column 3 is the skill cast once all three match; 23 and 24 are the
	 * ids isRageSkill treats as energy-paid.
	 */
	static int[][] skillCodes = { { 210, 223, 236, 23 }, { 211, 224, 237, 24 } };

	public BattleManager(GameScreen game, GameCanvas canvas) {
		this.game = game;
		this.screen = canvas;
		this.slideX = 0;
	}

	/**
	 * Adds 5 energy to a unit that was hit and clamps it to maxEnergy, so 98 of 100 becomes 100,
	 * not 103. A null unit is ignored because target arrays can hold empty slots.
	 */
	private static void gainRage(BattleUnit character) {
		if (character == null) {
			return;
		}
		character.energy += 5;
		if (character.energy > character.maxEnergy) {
			character.energy = character.maxEnergy;
		}
	}

	/**
	 * Lays out both sides in rows and draws units, turn markers, the command ring, the banner,
	 * floating numbers, the hit flash, dialog and the result overlay. While doing so it writes
	 * each unit's current size and position, and the active pair's drawn position, back onto the
	 * units and the game.
	 */
	final void drawBattle(Graphics g) {
		int origColor = g.getColor();
		// battleH is the vertical space shared among rows. It is 135 on short screens and 260 on
		// screens taller than 300 px.
		int battleH = 135;
		if (GameCanvas.screenHeight > 300) {
			battleH = 260;
		}
		// Outside the command phase, short screens use their full height. During the slide phases
		// 8 and 9 that height shrinks by slideOffset, so the rows move as the panel slides.
		if (this.game.phaseStep != 1) {
			if (GameCanvas.screenHeight < 300) {
				battleH = GameCanvas.screenHeight;
				if (this.game.phaseStep == 8
						|| this.game.phaseStep == 9) {
					battleH = GameCanvas.screenHeight - this.game.slideOffset;
				}
			} else {
				battleH = 260;
			}
		}
		int playerX = this.game.sideMarginX;
		int startY = 20;
		if (GameCanvas.screenHeight > 300) {
			// On tall screens the first row starts lower, in proportion to battleH. For example,
			// battleH 260 gives startY = 65 + 52 = 117.
			startY = 65 + battleH / 5;
		}
		int rowH;
		// rowH is the per-row spacing. With battleH 260 and teamSize 3 it is 260/3 - 20 = 66,
		// which is over 60 and so becomes 40. Teams of two or fewer are pushed 30 px further down.
		if ((rowH = battleH / GameScreen.teamSize - 20) > 60) {
			rowH = 40;
		}
		if (GameScreen.teamSize <= 2) {
			startY += 30;
		}
		// Enemies anchor at the same margin measured from the right edge, so the two sides mirror
		// each other.
		int enemyX = GameCanvas.screenWidth - this.game.sideMarginX;
		int enemyY = startY;

		if (Cutscene.current == null
				&& phase == 0) {
			// shakeTimer is decremented once before the shake test and again after it, so it drops
			// by two per drawn frame. The background jumps 2 px up and left on frames where the
			// remaining count is a positive multiple of 5.
			if (this.game.shakeTimer > 0) {
				this.game.shakeTimer--;
			}
			int shake = 0;
			if (this.game.shakeTimer % 5 == 0 && this.game.shakeTimer > 0) {
				shake = 2;
			}
			if (this.game.shakeTimer > 0) {
				this.game.shakeTimer--;
			}
			// The background is centred horizontally. If it is taller than the screen it is
			// aligned to the bottom edge, otherwise to the top.
			g.drawImage(this.game.battleBackground,
					(GameCanvas.screenWidth - this.game.battleBackground
							.getWidth())
							/ 2 - shake,
					0 - shake
							+ (GameCanvas.screenHeight - this.game.battleBackground
							.getHeight() >= 0 ? 0 : GameCanvas.screenHeight
							- this.game.battleBackground.getHeight()),
					0);
		}
		// Both branches draw the same units and record the same geometry; only the order differs.
		// While the active character is in state 10, 1 or 6, enemies are drawn first so party
		// sprites paint over them; otherwise the party is drawn first.
		if (this.game.character != null
				&& (this.game.character.state == 10 || this.game.character.state == 1
						|| this.game.character.state == 6)) {
			int i;
			for (i = 0; i < this.game.enemySlots.length; i++) {
				if (this.game.enemySlots[i] != null) {
					BattleUnit.draw(
							this.game.enemySlots[i],
							g,
							BattleUnit
									.getAnimation(
											this.game.enemySlots[i].type,
											this.game),
							enemyX + this.game.enemyRows[i]
									- this.game.enemyCounters[i],
							enemyY
									+ rowH
									* i
									+ 50, 1);

					// width and height are taken from the unit's current animation frame every
					// draw, so they follow whatever action is playing.
					this.game.enemySlots[i].width = Animation
							.getSize(
									BattleUnit
											.getAnimation(
													this.game.enemySlots[i].type,
													this.game),
									this.game.enemySlots[i].action,
									this.game.enemySlots[i].frame)[0];
					this.game.enemySlots[i].height = Animation
							.getSize(
									BattleUnit
											.getAnimation(
													this.game.enemySlots[i].type,
													this.game),
									this.game.enemySlots[i].action,
									this.game.enemySlots[i].frame)[1];

					// posX/posY leave out the per-slot counter offset and sit 5 px above the drawn
					// anchor. The drawn x includes enemyCounters.
					this.game.enemySlots[i].posX = enemyX
							+ this.game.enemyRows[i];
					this.game.enemySlots[i].posY = enemyY
							+ rowH * i + 45;

					// The drawn position of the current enemy of the active pair is copied into
					// rightHeroX/Y so later panels can be placed next to it.
					if (this.game.enemySlots[i] == this.game.rightHero) {
						this.game.rightHeroX = enemyX
								+ this.game.enemyRows[i]
								- this.game.enemyCounters[i];
						this.game.rightHeroY = enemyY
								+ rowH * i + 50;
					}
				}
			}
			for (i = 0; i < this.game.party.length; i++) {
				if (this.game.party[i] != null) {
					BattleUnit.draw(
							this.game.party[i],
							g,
							BattleUnit
									.getAnimation(
											this.game.party[i].type,
											this.game),
							playerX - this.game.playerRows[i]
									+ this.game.playerCounters[i],
							startY + rowH * i + 50,
							-1);
					this.game.party[i].width = Animation
							.getSize(
									BattleUnit
											.getAnimation(
													this.game.party[i].type,
													this.game),
									this.game.party[i].action,
									this.game.party[i].frame)[0];
					this.game.party[i].height = Animation
							.getSize(
									BattleUnit
											.getAnimation(
													this.game.party[i].type,
													this.game),
									this.game.party[i].action,
									this.game.party[i].frame)[1];
					this.game.party[i].posX = playerX
							- this.game.playerRows[i];
					this.game.party[i].posY = startY + rowH
							* i + 45;

					// Same for the party side: leftHeroX/Y record where the active character was
					// actually drawn, counter offset included.
					if (this.game.party[i] == this.game.character) {
						this.game.leftHeroX = playerX - this.game.playerRows[i]
								+ this.game.playerCounters[i];
						this.game.leftHeroY = startY + rowH
								* i + 50;
					}
				}
			}
			// Skill slots of active units in state 6 are drawn after every sprite so they overlay
			// both sides.
			if (this.game.character != null && this.game.character.state == 6) {
				if (this.game.character.currentSkill != null) {
					this.game.character.currentSkill.drawSlots(g);
				}
			}

			if (this.game.rightHero != null && this.game.rightHero.state == 6) {
				if (this.game.rightHero.currentSkill != null) {
					this.game.rightHero.currentSkill.drawSlots(g);
				}
			}
		} else {
			int j;
			for (j = 0; j < this.game.party.length; j++) {
				if (this.game.party[j] != null) {
					BattleUnit.draw(
							this.game.party[j],
							g,
							BattleUnit
									.getAnimation(
											this.game.party[j].type,
											this.game),
							playerX - this.game.playerRows[j]
									+ this.game.playerCounters[j],
							startY + rowH * j + 50,
							-1);
					this.game.party[j].width = Animation
							.getSize(
									BattleUnit
											.getAnimation(
													this.game.party[j].type,
													this.game),
									this.game.party[j].action,
									this.game.party[j].frame)[0];
					this.game.party[j].height = Animation
							.getSize(
									BattleUnit
											.getAnimation(
													this.game.party[j].type,
													this.game),
									this.game.party[j].action,
									this.game.party[j].frame)[1];
					this.game.party[j].posX = playerX
							- this.game.playerRows[j];
					this.game.party[j].posY = startY + rowH
							* j + 45;
					if (this.game.party[j] == this.game.character) {
						this.game.leftHeroX = playerX - this.game.playerRows[j]
								+ this.game.playerCounters[j];
						this.game.leftHeroY = startY + rowH
								* j + 50;
					}
				}
			}
			for (j = 0; j < this.game.enemySlots.length; j++) {
				if (this.game.enemySlots[j] != null) {
					BattleUnit
							.draw(
									this.game.enemySlots[j],
									g,
									BattleUnit
											.getAnimation(
													this.game.enemySlots[j].type,
													this.game),
									enemyX
											+ this.game.enemyRows[j]
											- this.game.enemyCounters[j],
									enemyY
											+ rowH
											* j
											+ 50,
									1);

					this.game.enemySlots[j].width = Animation
							.getSize(
									BattleUnit
											.getAnimation(
													this.game.enemySlots[j].type,
													this.game),
									this.game.enemySlots[j].action,
									this.game.enemySlots[j].frame)[0];
					this.game.enemySlots[j].height = Animation
							.getSize(
									BattleUnit
											.getAnimation(
													this.game.enemySlots[j].type,
													this.game),
									this.game.enemySlots[j].action,
									this.game.enemySlots[j].frame)[1];
					// The added conditional term is 0 in both branches, so enemy posX matches the
					// first branch.
					this.game.enemySlots[j].posX = enemyX
							+ this.game.enemyRows[j]
							+ (((j % 3) == 0) ? 0 : 0);
					this.game.enemySlots[j].posY = enemyY
							+ rowH * j + 45;
					if (this.game.enemySlots[j] == this.game.rightHero) {
						this.game.rightHeroX = enemyX
								+ this.game.enemyRows[j]
								- this.game.enemyCounters[j];
						this.game.rightHeroY = enemyY
								+ rowH * j + 50;
					}
				}
			}
			if (this.game.character != null && this.game.character.state == 6) {
				if (this.game.character.currentSkill != null) {
					this.game.character.currentSkill.drawSlots(g);
				}
			}

			if (this.game.rightHero != null && this.game.rightHero.state == 6) {
				if (this.game.rightHero.currentSkill != null) {
					this.game.rightHero.currentSkill.drawSlots(g);
				}
			}
		}

		// phaseStep 1 is the player's command phase. GameScreen.state 88 is the target picker that
		// beginTargeting enters, with actorIndex pointing at the highlighted unit.
		if (this.game.phaseStep == 1) {
			int ac = this.game.actionIndex;
			if (GameScreen.state == 88) {
				if (!this.game.enemyTarget) {
					// The marker bar is placed half a sprite height above the row anchor, using
					// the highlighted unit's current frame size; the status panel goes a full
					// sprite height above.
					int[] rc = Animation
							.getSize(
									BattleUnit
											.getAnimation(
													this.game.party[this.game.actorIndex].type,
													this.game),
									this.game.party[this.game.actorIndex].action,
									this.game.party[this.game.actorIndex].frame);
					GfxUtil
							.drawFrame(
									g,
									2,
									GameScreen.barImage,
									playerX
											+ 15,
									startY
											+ rowH
											* this.game.actorIndex
											+ 50 - rc[1] / 2
											- 10,
									0,
									0,
									GameScreen.barImage
											.getWidth(),
									GameScreen.barImage
											.getHeight(),
									0);

					this.game
							.drawStatusPanel(
									g,
									this.game.party[this.game.actorIndex],
									this.game.leftHeroX - 15,
									startY
											+ rowH
											* this.game.actorIndex
											+ 50 - rc[1]);

					this.game
							.drawUnitInfo(
									g,
									this.game.party[this.game.actorIndex],
									-1);
					if (this.game.party[this.game.actorIndex] != null) {
						this.game
								.drawUnitInfo(
										g,
										this.game.party[this.game.actorIndex],
										-1);
					}
				} else {
					int[] rc = Animation
							.getSize(
									BattleUnit
											.getAnimation(
													this.game.enemySlots[this.game.actorIndex].type,
													this.game),
									this.game.enemySlots[this.game.actorIndex].action,
									this.game.enemySlots[this.game.actorIndex].frame);
					// The enemy-side marker moves 2 px left on alternate 6-frame blocks, which
					// makes it bob.
					GfxUtil
							.drawFrame(
									g,
									0,
									GameScreen.barImage,
									(enemyX - 15 - 20)
											- (((GameScreen.frameCounter / 6) % 2) << 1),
									enemyY
											+ rowH
											* this.game.actorIndex
											+ 50 - rc[1] / 2
											- 10,
									0,
									0,
									GameScreen.barImage
											.getWidth(),
									GameScreen.barImage
											.getHeight(),
									0);
					this.game
							.drawStatusPanel(
									g,
									this.game.enemySlots[this.game.actorIndex],
									this.game.rightHeroX - 15,
									enemyY
											+ rowH
											* this.game.actorIndex
											+ 50 - rc[1]);

					this.game
							.drawUnitInfo(
									g,
									this.game.enemySlots[this.game.actorIndex],
									1);
					if (this.game.enemySlots[this.game.actorIndex] != null) {
						this.game
								.drawUnitInfo(
										g,
										this.game.enemySlots[this.game.actorIndex],
										1);
					}
				}
				// Returning here skips floating numbers, the hit flash, dialog and the result
				// overlay while a target is being chosen.
				return;
			} else {
				int facing;
				int[] rc;
				int barX;
				int barY;
				int frame;
				BattleUnit unit;
				// actionIndex below teamSize refers to party slot actionIndex. Otherwise it refers
				// to enemy slot actionIndex - teamSize. facing tells drawUnitInfo which side to
				// use.
				if (this.game.actionIndex < GameScreen.teamSize) {
					facing = -1;
					rc = Animation.getSize(
							BattleUnit.getAnimation(this.game.party[this.game.actionIndex].type,
									this.game),
							this.game.party[this.game.actionIndex].action,
							this.game.party[this.game.actionIndex].frame);
					unit = this.game.party[this.game.actionIndex];
				} else {
					facing = 1;
					rc = Animation.getSize(
							BattleUnit.getAnimation(
									this.game.enemySlots[this.game.actionIndex - GameScreen.teamSize].type,
									this.game),
							this.game.enemySlots[this.game.actionIndex - GameScreen.teamSize].action,
							this.game.enemySlots[this.game.actionIndex - GameScreen.teamSize].frame);
					unit = this.game.enemySlots[this.game.actionIndex - GameScreen.teamSize];
				}
				// blink flips between 0 and 1 every 6 frames. Until a unit is confirmed (ready),
				// its marker moves by blink*2 px.
				int blink = (GameScreen.frameCounter / 6) % 2;
				if (ac < GameScreen.teamSize) {
					barX = playerX + 10 + (this.game.ready ? 0 : blink << 1);
					barY = startY + rowH * ac + 50 - rc[1] / 2 - 10;
					frame = 2;
				} else {
					barX = enemyX - 15 - 10 - (this.game.ready ? 0 : blink << 1);
					barY = enemyY + rowH * ac + 50 - rc[1] / 2 - 10;
					frame = 0;
				}
				GfxUtil.drawFrame(g, frame, GameScreen.barImage, barX, barY, 0, 0,
						GameScreen.barImage.getWidth(), GameScreen.barImage.getHeight(), 0);
				// The six-slot command ring appears only after a party member has been confirmed
				// and while no result overlay is playing. Each index of slots matches a value of
				// actionCursor; onKey moves between them.
				if (this.game.actionIndex < GameScreen.teamSize && this.game.ready) {
					int choice = this.game.actionCursor;
					if (pendingMode < 0) {
						int cx = GameCanvas.screenWidth >> 1;
						int cy = GameCanvas.screenHeight >> 1;
						int[][] slots = { { cx - 13, cy - 10 }, { cx - 44, cy - 10 }, { cx + 22, cy - 10 },
								{ cx - 13, cy + 21 }, { cx - 13, cy - 42 }, { cx - 13, cy - 70 } };
						// The ring background is one 54x54 quarter image drawn four times around
						// the centre, with transforms 6, 0, 5 and 3 to mirror it into the four
						// quadrants.
						GfxUtil.drawRegionClipped(g, GameScreen.icons[13], 0, 0, 54, 54, 6, cx - 54, cy - 54, 0);
						GfxUtil.drawRegionClipped(g, GameScreen.icons[13], 0, 0, 54, 54, 0, cx, cy - 54, 0);
						GfxUtil.drawRegionClipped(g, GameScreen.icons[13], 0, 0, 54, 54, 5, cx, cy, 0);
						GfxUtil.drawRegionClipped(g, GameScreen.icons[13], 0, 0, 54, 54, 3, cx - 54, cy, 0);
						// When slot 5 is selected it is not drawn here at all; the animated top
						// icon below replaces it.
						for (byte s = 0; s < slots.length; s++) {
							if (choice != 5 || s != 5) {
								// slot 3 is drawn unhighlighted even when selected; its animation marks it instead
								if (choice == 3 && s == 3) {
									choice = -1;
								}
								// A selected slot uses sheet 12 with 32x26 cells and is shifted 3
								// px left and 2 px up. Unselected slots use sheet 14 with 26x21
								// cells. In both cases the source x is the cell width times the
								// slot index.
								GfxUtil.drawRegionClipped(g, GameScreen.icons[s == choice ? 12 : 14],
										(s == choice ? 32 : 26) * s, 0, s == choice ? 32 : 26,
										s == choice ? 26 : 21, 0, slots[s][0] - (s == choice ? 3 : 0),
										slots[s][1] - (s == choice ? 2 : 0), 0);
								// Restores choice after slot 3 was drawn with the normal icon, so
								// the animation test below still sees 3.
								if (choice == -1) {
									choice = 3;
								}
							}
						}
						// The selected top slot cycles 3 animation frames and the bottom slot 4,
						// each advancing every 3 frameCounter ticks.
						if (choice == 5) {
							int iconFrame = GameScreen.frameCounter / 3 % 3;
							Animation.paint(this.game.topIconAnim, g, cx, cy - 45, 0, iconFrame, false);
						} else if (choice == 3) {
							int iconFrame = GameScreen.frameCounter / 3 % 4;
							Animation.paint(this.game.bottomIconAnim, g, cx, cy + 34, 0, iconFrame, false);
						}
					}
				}
				this.game.drawUnitInfo(g, unit, facing);
			}

			g.setColor(origColor);

		} else if (this.game.phaseStep == 8
				|| this.game.phaseStep == 9) {
		} else if (this.game.phaseStep == 11) {
			// phaseStep 11 is the battle-start banner. cy is the top of a 70 px strip centred
			// vertically, and the banner image sits 50 px above that line.
			int cy = (GameCanvas.screenHeight - 70) >> 1;
			if (phase > 0) {
				int i;
				// Particles are created once, with random x across the screen plus 70 px, random
				// y, length 70 plus a random extra, one of four colours and a speed of 5 plus a
				// random extra.
				if (particles == null) {
					particles = new int[120 + GfxUtil
							.randomInt(GameScreen.random, 20)][5];
					int[] colors = { 0xD70000, 0xFF9600, 0xFFF500, 0xFF7300 };
					for (int k = 0; k < particles.length; k++) {
						particles[k][0] = GfxUtil
								.randomInt(GameScreen.random,
										GameCanvas.screenWidth + 70);
						particles[k][1] = GfxUtil.randomInt(GameScreen.random,
								GameCanvas.screenHeight);
						particles[k][2] = 70 + GfxUtil
								.randomInt(GameScreen.random, 20);
						particles[k][3] = colors[GfxUtil
								.randomInt(GameScreen.random, 4)];
						particles[k][4] = 5 + GfxUtil.randomInt(
								GameScreen.random, 15);
					}
				}
				for (i = 0; i < particles.length; i++) {
					g.setColor(particles[i][3]);
					g.drawLine(particles[i][0],
							particles[i][1],
							particles[i][0]
									+ particles[i][2],
							particles[i][1]);
					// Each particle moves left by its speed every frame. Once its right end passes
					// x = 0 it reappears just beyond the right edge at a new random height.
					particles[i][0] -= particles[i][4];
					if (particles[i][0] + particles[i][2] < 0) {
						particles[i][0] = GameCanvas.screenWidth + GfxUtil
								.randomInt(GameScreen.random, 70);
						particles[i][1] = GfxUtil.randomInt(GameScreen.random,
								GameCanvas.screenHeight);
					}
				}
			}
			// The clip and black fill confine the banner to the strip.
			g.setClip(0, (GameCanvas.screenHeight - 70) >> 1, GameCanvas.screenWidth,
					70);
			g.setColor(0);
			g.fillRect(0, (GameCanvas.screenHeight - 70) >> 1,
					GameCanvas.screenWidth, 70);
			// In phases 1 and 3 the banner is drawn 90 px left of slideX, so slideX marks its
			// centre. In phase 2 it is pinned to the screen centre during the hold.
			if (phase != 2 && phase > 0) {
				g.drawImage(this.game.bannerImage, slideX - 90,
						cy - 50, 0);
			} else if (phase == 2) {
				g.drawImage(this.game.bannerImage,
						(GameCanvas.screenWidth >> 1) - 90,
						cy - 50, 0);
			}
		}
		// Floating numbers are drawn for every occupied slot, living or not, using the same row
		// anchors as the sprites above.
		for (byte ac = 0; ac < this.game.party.length; ac++) {
			if (this.game.party[ac] != null) {
				drawFloatingNumbers(g,
						this.game.party[ac],
						startY + rowH * ac + 50,
						BattleUnit
								.getAnimation(this.game.party[ac].type,
										this.game),
						-1);
			}
		}
		for (byte i = 0; i < this.game.enemySlots.length; i++) {
			if (this.game.enemySlots[i] != null) {
				drawFloatingNumbers(g,
						this.game.enemySlots[i],
						enemyY + rowH * i + 50,
						BattleUnit
								.getAnimation(this.game.enemySlots[i].type,
										this.game),
						1);
			}
		}
		// BattleUnit.hitMarker requests a one-frame flash. [0] == 1 arms it and [1], [2] give the
		// centre. Twenty white triangles fan out from there, and the marker is zeroed afterwards
		// so each request draws exactly once.
		if (BattleUnit.hitMarker[0] == 1) {
			int flashX = BattleUnit.hitMarker[1];
			int flashY = BattleUnit.hitMarker[2];
			int cx = flashX;
			int cy = flashY;
			int savedColor = g.getColor();
			g.setColor(0xFFFFFF);
			g.fillTriangle(cx - 56, cy - 320, cx - 45, cy - 320, cx - 12,
					cy - 71);
			g.fillTriangle(cx + 56, cy - 320, cx + 45, cy - 320, cx + 12,
					cy - 71);
			g.fillTriangle(cx - 56, cy + 320, cx - 45, cy + 320, cx - 12,
					cy + 71);
			g.fillTriangle(cx + 56, cy + 320, cx + 45, cy + 320, cx + 12,
					cy + 71);
			g.fillTriangle(cx - 196, cy - 320, cx - 130, cy - 320, cx - 24,
					cy - 49);
			g.fillTriangle(cx + 196, cy - 320, cx + 130, cy - 320, cx + 24,
					cy - 49);
			g.fillTriangle(cx - 196, cy + 320, cx - 130, cy + 320, cx - 24,
					cy + 49);
			g.fillTriangle(cx + 196, cy + 320, cx + 130, cy + 320, cx + 24,
					cy + 49);
			g.fillTriangle(cx - 240, cy - 235, cx - 240, cy - 249, cx - 61,
					cy - 61);
			g.fillTriangle(cx + 240, cy - 235, cx + 240, cy - 249, cx + 61,
					cy - 61);
			g.fillTriangle(cx - 240, cy + 235, cx - 240, cy + 249, cx - 61,
					cy + 61);
			g.fillTriangle(cx + 240, cy + 235, cx + 240, cy + 249, cx + 61,
					cy + 61);
			g.fillTriangle(cx - 240, cy - 108, cx - 240, cy - 150, cx - 48,
					cy - 24);
			g.fillTriangle(cx + 240, cy - 108, cx + 240, cy - 150, cx + 48,
					cy - 24);
			g.fillTriangle(cx - 240, cy + 108, cx - 240, cy + 150, cx - 48,
					cy + 24);
			g.fillTriangle(cx + 240, cy + 108, cx + 240, cy + 150, cx + 48,
					cy + 24);
			g.fillTriangle(cx - 240, cy - 34, cx - 240, cy - 41, cx - 76,
					cy - 12);
			g.fillTriangle(cx + 240, cy - 34, cx + 240, cy - 41, cx + 76,
					cy - 12);
			g.fillTriangle(cx - 240, cy + 34, cx - 240, cy + 41, cx - 76,
					cy + 12);
			g.fillTriangle(cx + 240, cy + 34, cx + 240, cy + 41, cx + 76,
					cy + 12);
			g.setColor(savedColor);
			BattleUnit.hitMarker[0] = 0;
			BattleUnit.hitMarker[1] = 0;
			BattleUnit.hitMarker[2] = 0;
		}
		if (GameScreen.dialogLines != null) {
			this.game.drawDialog(g);
		}
		// Result overlay: plays sequence pendingMode of attendAnim at the screen centre, advancing
		// one frame every second tick. After its last frame it applies the outcome once and resets
		// pendingMode, animPhase and resultFrame, so the payout cannot repeat.
		if (pendingMode >= 0) {
			int cx = GameCanvas.screenWidth;
			int cy = GameCanvas.screenHeight;
			Animation.paint(this.game.attendAnim, g, cx >> 1, cy >> 1,
					pendingMode, GameScreen.resultFrame, false);
			if (GameScreen.frameCounter % 2 == 0) {
				GameScreen.resultFrame++;
			}
			if (GameScreen.resultFrame >= Animation.getFrameCount(
					this.game.attendAnim, pendingMode)) {
				if (pendingMode == 1) {
					GameScreen.loseSilver();
				} else {
					this.game.grantRewards();
				}
				pendingMode = -1;
				this.game.animPhase = 0;
				GameScreen.resultFrame = 0;
			}
		}
	}

	/**
	 * Draws and ages a unit's floating numbers. Enemy numbers are right-aligned at the screen
	 * edge, party numbers start at x=5. Entries expire once their age reaches 10.
	 */
	private void drawFloatingNumbers(Graphics g, BattleUnit unit, int y, Animation anim, int side) {
		// Enemy numbers are right-aligned, so the width of each number is estimated from its text
		// length.
		int forceW = GameCanvas.screenWidth;
		// The initial instance is overwritten by the first elementAt call.
		CooldownCounter rg = new CooldownCounter();
		if (side == 1) {
			for (byte i = 0; i < unit.effects.size(); i++) {
				rg = (CooldownCounter) unit.effects.elementAt(i);
				// Only one number per unit is visible at a time. While the second entry is fewer
				// than 10 ages behind the first, the method returns before drawing or ageing it or
				// anything after it.
				if (i == 1 && ((CooldownCounter) unit.effects.elementAt(0)).age - rg.age < 10) {
					return;
				}
				if (rg.age < 10) {
					// A "1" is appended to non-negative values so a positive number takes as many
					// character slots as a negative one with its minus sign. For 25 the text is
					// "251", length 3, so x = width - 30 - 5; -25 also gives length 3.
					String label = "" + rg.value;
					if (rg.value >= 0) {
						label = label + 1;
					}
					// The entry's age is passed as the size level, so a number switches to the
					// larger digit sheet once its age reaches 3.
					this.drawNumber(
							g,
							rg.value,
							forceW
									- (15 * (label.length() - 1))
									- 5,
							y - Animation.getSize(anim, unit.action,
									unit.frame)[1],
							rg.age,
							rg.crit,
							rg.mana);
				} else {
					// Removal shifts later entries down one index. The loop still advances the
					// removed entry and then moves on, so the entry that slid into this index
					// waits until the next call.
					unit.effects.removeElementAt(i);
				}
				rg.advance();
			}
		} else {
			for (byte i = 0; i < unit.effects.size(); i++) {
				rg = (CooldownCounter) unit.effects.elementAt(i);
				if (i == 1 && ((CooldownCounter) unit.effects.elementAt(0)).age - rg.age < 10) {
					return;
				}
				if (rg.age < 10) {
					this.drawNumber(
							g,
							rg.value,
							5,
							y - Animation.getSize(anim, unit.action,
									unit.frame)[1],
							rg.age,
							rg.crit,
							rg.mana);
				} else {
					unit.effects.removeElementAt(i);
				}
				rg.advance();
			}
		}
	}

	/**
	 * Draws abs(value) from a digit sheet. Rows: 2 crit, 3/4 mana (positive/non-positive), 0
	 * non-positive, 1 positive. Level 3 and up uses the larger 15x20 sheet.
	 */
	private void drawNumber(Graphics g, long value, int x, int y, int level, boolean crit, boolean mana) {
		int digitW = 12;
		int digitH = 17;
		int dy = -17;
		// Level 3 and above uses 15x20 digits raised 20 px; lower levels use 12x17 digits raised
		// 17 px.
		if (level >= 3) {
			dy = -20;
			digitW = 15;
			digitH = 20;
		}
		byte row;
		if (crit) {
			row = 2;
		} else if (mana) {
			row = (byte) (value <= 0 ? 4 : 3);
		} else if (value <= 0) {
			row = 0;
		} else {
			row = 1;
		}
		// The sign is shown only through the colour row chosen above; only the absolute value's
		// digits are drawn. For example, -120 at level 1 draws row 0, cells 0, 1 and 9, one cell
		// every 12 px.
		long absVal = Math.abs(value);
		String text = absVal + "";
		for (int ci = 0; ci < text.length(); ci++) {
			String ch = text.substring(ci, ci + 1);
			int digit = Integer.parseInt(ch);
			// the digit strip starts at 1, with 0 in the last cell
			if (digit == 0) {
				digit = 9;
			} else {
				digit -= 1;
			}
			GfxUtil.drawRegionClipped(g, this.game.digitImages[level >= 3 ? 1
					: 0], digit * digitW, row * digitH, digitW,
					digitH, 0, x, y + dy, 0);
			x += digitW;
		}
	}

	/**
	 * A unit with any of buffs 3, 32, 4 or 26 cannot act. A null buff list means no buffs, so the
	 * unit can act.
	 */
	private static boolean canAct(BattleUnit unit) {
		if (unit.buffs == null) {
			return true;
		}
		if (BattleUnit.hasBuff(unit, 3)
				|| BattleUnit.hasBuff(unit, 32)
				|| BattleUnit.hasBuff(unit, 4)
				|| BattleUnit.hasBuff(unit, 26)) {
			return false;
		}
		return true;
	}

	/**
	 * Drawing entry point; all work is in drawBattle.
	 */
	final void render(Graphics g) {
		this.drawBattle(g);
	}

	/**
	 * Starts the panel slide-in. update grows slideOffset by 6 per tick up to cursorX, then opens
	 * the next command phase.
	 */
	private void beginSlideIn() {
		this.game.phaseStep = 8;
		this.game.slideOffset = 0;
	}

	/**
	 * Finishes an action so the queue is processed. From the command phase it first slides the
	 * panel out (phase 9) and returns to phase 2; from any other phase it goes straight to 2. The
	 * argument is not read.
	 */
	private void endAction(int returnPhase) {
		if (this.game.phaseStep == 1) {
			this.game.phaseStep = 9;
			this.game.slideOffset = this.game.cursorX;
			this.game.returnPhase = 2;
		} else {
			this.game.phaseStep = 2;
		}
	}

	/**
	 * Advances the battle one tick according to phaseStep. 0 starts the slide-in, 10 animates the
	 * party after a victory, 11 runs the banner, 8 and 9 slide the panel, and 2 resolves queued
	 * actions and the enemy turn. Every step then ends by cycling idle frames for units in state
	 * 0.
	 */
	final void update() {
		if (this.game.phaseStep == 0) {
			beginSlideIn();
		} else if (this.game.phaseStep == 10) {
			byte i = 0;
			while (i < this.game.party.length) {
				if (this.game.party[i] != null
						&& this.game.party[i].alive) {
					BattleUnit.updateState(
							this.game.party[i]);
				}
				i++;
			}
		} else if (this.game.phaseStep == 11) {
			int midX = GameCanvas.screenWidth >> 1;
			// The banner slides in by 40 px per tick from -50. The step that passes the screen
			// centre switches to the hold. On a 240 px screen: -50, -10, 30, 70, 110, 150, and 150
			// is past 120.
			if (phase == 1) {
				if (slideX < midX) {
					slideX += 40;
					if (slideX > midX) {
						slideX = 0;
						phase = 2;
					}
				}
			} else if (phase == 2) {
				// The hold lasts until slideX reaches 10, that is 10 ticks. Then the banner
				// restarts from the centre for the slide-out.
				slideX++;
				if (slideX == 10) {
					phase = 3;
					slideX = GameCanvas.screenWidth >> 1;
				}
			} else if (phase == 3) {
				slideX += 40;
				// After the banner has left the screen, the result overlay is armed with sequence
				// 2 and startMagicAnim marks the living enemies.
				if (slideX > GameCanvas.screenWidth + 50) {
					phase = 0;
					slideX = 0;
					pendingMode = 2;

					this.startMagicAnim();
				}
			}
		} else if (this.game.phaseStep == 8) {
			this.game.slideOffset += 6;
			// When the slide-in completes, every living unit has its side re-set and its state
			// reset. The party side is -1 and enemies are 1; the queue logic and markers rely on
			// these values.
			if (this.game.slideOffset >= this.game.cursorX) {
				this.game.slideOffset = this.game.cursorX;
				byte i = 0;
				while (i < this.game.party.length) {
					if (this.game.party[i] != null && this.game.party[i].alive) {
						this.game.party[i].side = -1;
						BattleUnit.resetState(this.game.party[i]);
					}
					i++;
				}
				i = 0;
				while (i < this.game.enemySlots.length) {
					if (this.game.enemySlots[i] != null && this.game.enemySlots[i].alive) {
						this.game.enemySlots[i].side = 1;
						BattleUnit.resetState(this.game.enemySlots[i]);
					}
					i++;
				}
				// A fresh battle that has not been confirmed plays the banner first. Otherwise the
				// command phase opens with actionIndex on the first party member that can still
				// act, or -1 if none can.
				if (this.game.freshBattle && !this.game.confirmed) {
					this.game.phaseStep = 11;
					slideX = -50;
					phase = 1;
				} else {
					this.game.phaseStep = 1;
					this.game.actionIndex = -1;
					BattleUnit[] party = this.game.party;
					int idx = 0;
					for (idx = 0; idx < party.length; idx++) {
						if (party[idx] != null && party[idx].alive && !party[idx].actionDone && canAct(party[idx])) {
							this.game.actionIndex = idx;
							break;
						}
					}
					clearSelection();
				}
			}
		} else if (this.game.phaseStep == 9) {
			// Slide-out mirrors the slide-in, 6 px per tick, then moves to the phase stored in
			// returnPhase.
			this.game.slideOffset -= 6;
			if (this.game.slideOffset <= 0) {
				this.game.slideOffset = 0;
				this.game.phaseStep = this.game.returnPhase;
			}
		} else if (this.game.phaseStep == 2) {
			// Phase 2 resolves the queue only once the active pair is idle (state 0) and every
			// unit in heroes is in state 0 or 8. This keeps one action's animation from
			// overlapping the next.
			int qLen = this.game.messages.size();
			if ((this.game.character == null || this.game.character.state == 0)
					&& (this.game.rightHero == null || this.game.rightHero.state == 0)) {
				boolean allDone = true;
				if (this.game.heroes != null) {
					for (int i = 0; i < this.game.heroes.length; i++) {
						if (this.game.heroes[i] != null && this.game.heroes[i].state != 0
								&& this.game.heroes[i].state != 8) {
							allDone = false;
							break;
						}
					}
				}
				if (allDone) {
					// menuIndex works as a countdown. It is decremented each idle tick, and when
					// it reaches 0 one entry is taken and it is reset to 4, spacing queued actions
					// several ticks apart.
					if (qLen > 0) {
						this.game.menuIndex--;
						if (this.game.menuIndex <= 0) {
							this.game.menuIndex = 4;
							SpriteData entry = (SpriteData) this.game.messages.elementAt(0);
							this.game.messages.removeElementAt(0);
							BattleUnit actor = entry.head;
							// entry.width holds the action kind and entry.height the acting side
							// (-1 party actor, 1 enemy actor). The head is the actor and children
							// are the targets. The entry is already removed before these checks,
							// so an early return drops it.
							switch (entry.width) {
							case 1:
								if (entry.children[0] == null) {
									return;
								}
								// For a single attack, a target that has died since queuing is
								// replaced by the first living unit on the opposing side. If none
								// is left, the attack is dropped.
								if (entry.height == -1) {
									this.game.character = entry.head;
									this.game.rightHero = entry.children[0];
									if (!this.game.rightHero.alive) {
										this.game.rightHero = pickFirstAlive(this.game.enemySlots);
									}
									if (this.game.rightHero == null || !this.game.rightHero.alive) {
										return;
									}
								} else if (entry.height == 1) {
									this.game.rightHero = entry.head;
									this.game.character = entry.children[0];
									if (!this.game.character.alive) {
										this.game.character = pickFirstAlive(this.game.party);
									}
									if (this.game.character == null || !this.game.character.alive) {
										return;
									}
								}
								if (!actor.alive) {
									return;
								}
								if (!canAct(actor)) {
									return;
								}
								BattleUnit.beginAttack(actor, entry.count, entry.looping, entry.height, entry.flipped);
								break;
							case 6:
								if (entry.children[0] == null) {
									return;
								}
								if (entry.height == -1) {
									this.game.character = entry.head;
									if (entry.children != null) {
										this.game.heroes = entry.children;
										this.game.rightHero = entry.children[0];
										// Group actions follow the same retargeting, except when
										// the first effect has phase 36; those entries keep a dead
										// target.
										if (!this.game.rightHero.alive
												&& entry.frames != null
												&& entry.frames[0].phase != 36) {
											this.game.rightHero = pickFirstAlive(this.game.enemySlots);
											this.game.heroes[0] = this.game.rightHero;
										}
									}
									if (entry.frames != null
											&& entry.frames[0].phase != 36
											&& (this.game.rightHero == null || !this.game.rightHero.alive)) {
										return;
									}
								} else if (entry.height == 1) {
									this.game.rightHero = entry.head;
									if (entry.children != null) {
										this.game.heroes = entry.children;
										if (entry.children[0].side == -1) {
											this.game.character = entry.children[0];
											if (!this.game.character.alive) {
												this.game.character = pickFirstAlive(this.game.party);
												this.game.heroes[0] = this.game.character;
											}
										}
									}
									if (this.game.character == null || !this.game.character.alive) {
										return;
									}
								}
								// Dead targets are taken out of heroes by copying the array
								// without them, again unless the effect phase is 36. An empty
								// result drops the action.
								for (byte ri = 0; ri < this.game.heroes.length; ri++) {
									if (!this.game.heroes[ri].alive && entry.frames != null
											&& entry.frames[0].phase != 36) {
										BattleUnit[] orig = this.game.heroes;
										BattleUnit[] reduced = new BattleUnit[orig.length - 1];
										byte ti = 0;
										for (byte si = 0; si < orig.length; si++) {
											if (si != ri) {
												reduced[ti++] = orig[si];
											}
										}
										this.game.heroes = reduced;
									}
								}
								if (this.game.heroes.length == 0) {
									return;
								}
								if (!actor.alive) {
									return;
								}
								if (!canAct(actor)) {
									return;
								}
								BattleUnit.beginGroupAttack(actor, entry.duration, entry.frames, entry.index, this.game.heroes, entry.height,
										entry.looping, entry.flipped);
								break;
							case 7:
								// The defeat kind runs without any alive or canAct checks.
								BattleUnit.beginDefeat(actor, entry.height);
								break;
							case 10:
								if (entry.height == -1) {
									this.game.character = entry.head;
									this.game.rightHero = entry.children[0];
								} else if (entry.height == 1) {
									this.game.rightHero = entry.head;
									this.game.character = entry.children[0];
								}
								if (!actor.alive) {
									return;
								}
								if (!canAct(actor)) {
									return;
								}
								BattleUnit.beginSpecial(actor, entry.height);
								break;
							case 11:
								if (entry.height == -1) {
									this.game.character = entry.head;
									this.game.rightHero = entry.children[0];
								} else if (entry.height == 1) {
									this.game.rightHero = entry.head;
									this.game.character = entry.children[0];
								}
								if (!actor.alive) {
									return;
								}
								if (!canAct(actor)) {
									return;
								}
								// heroes is set to the entry's targets so the tick loop below also
								// animates them.
								this.game.heroes = entry.children;
								BattleUnit.beginRestore(actor, entry.indices, entry.looping, entry.height, entry.flipped);
								break;
							case 13:
								if (!actor.alive) {
									return;
								}
								if (!canAct(actor)) {
									return;
								}
								this.game.heroes = entry.children;
								BattleUnit.beginRetreat(actor);
								break;
							default:
								break;
							}
						}
					} else if (qLen == 0) {
						// battleOutcome 0 means battle continues, 1 victory, -1 defeat; set at the end
						// of this step from anyStanding.
						if (this.game.battleOutcome == 0) {
							// The queue is empty and the battle goes on. runEnemyTurn returns true
							// when it queued an enemy action or switched sides, and phase 2 then
							// continues. false means a new player round, so the panel slides back
							// in.
							this.game.heroes = null;
							if (this.runEnemyTurn()) {
								return;
							}
							beginSlideIn();
							return;
						} else if (this.game.battleOutcome == 1) {
							// Victory resets the party's battle state, switches to the victory
							// idle phase and arms result sequence 0. Defeat returns to phase 1
							// with sequence 1.
							BattleUnit.resetBattleState(this.game.party);
							this.game.phaseStep = 10;
							pendingMode = 0;
						} else if (this.game.battleOutcome == -1) {
							this.game.phaseStep = 1;
							pendingMode = 1;
						}
					}
				}
			}
			// The active pair and any extra targets each get exactly one state update per tick.
			// The identity checks stop a unit that appears in two roles from being advanced twice.
			if (this.game.character != null) {
				BattleUnit.updateState(this.game.character);
			}
			if (this.game.rightHero != null && this.game.character != this.game.rightHero) {
				BattleUnit.updateState(this.game.rightHero);
			}
			if (this.game.heroes != null) {
				for (byte ti = 0; ti < this.game.heroes.length; ti++) {
					if (this.game.heroes[ti] != null
							&& this.game.heroes[ti] != this.game.character
							&& this.game.heroes[ti] != this.game.rightHero) {
						BattleUnit.updateState(this.game.heroes[ti]);
					}
				}
			}
			// The outcome is set after this tick's updates and read the next time the queue is
			// empty. If both sides are down, the victory value is assigned last and wins.
			if (!this.game.anyStanding(true)) {
				this.game.battleOutcome = -1;
			}
			if (!this.game.anyStanding(false)) {
				this.game.battleOutcome = 1;
			}
		}
		// Idle animation for units in state 0 that can act. Living party members without buff 32
		// loop their current action at half the frame rate. Others play muAnim sequence 0 once and
		// stay on its last frame.
		byte ti = 0;
		while (ti < this.game.party.length) {
			if (this.game.party[ti] != null
					&& this.game.party[ti].state == 0
					&& this.game.party[ti].state == 0
					&& canAct(this.game.party[ti])) {
				if (this.game.party[ti].alive
						&& !BattleUnit.hasBuff(this.game.party[ti], 32)) {
					// The bound check guards against an action index beyond the animation's
					// sequence list.
					if (this.game.party[ti].action < BattleUnit
							.getAnimation(this.game.party[ti].type,
									this.game).sequences.length) {
						this.game.party[ti].frame = (GameScreen.frameCounter / 2)
								% BattleUnit
								.getAnimation(
										this.game.party[ti].type,
										this.game).sequences[this.game.party[ti].action].length;
					}
				} else {
					if ((GameScreen.frameCounter / 2) % 2 == 0) {
						this.game.party[ti].frame++;
					}
					if (this.game.party[ti].frame >= this.game.muAnim.sequences[0].length) {
						this.game.party[ti].frame = this.game.muAnim.sequences[0].length - 1;
					}
				}
			}
			ti++;
		}
		ti = 0;
		while (ti < this.game.enemySlots.length) {
			if (this.game.enemySlots[ti] != null
					&& this.game.enemySlots[ti].state == 0
					&& this.game.enemySlots[ti].state == 0
					&& canAct(this.game.enemySlots[ti])) {
				if (this.game.enemySlots[ti].action < BattleUnit
						.getAnimation(this.game.enemySlots[ti].type,
								this.game).sequences.length) {
					this.game.enemySlots[ti].frame = (GameScreen.frameCounter / 2)
							% BattleUnit
							.getAnimation(
									this.game.enemySlots[ti].type,
									this.game).sequences[this.game.enemySlots[ti].action].length;
				}
			}
			ti++;
		}
	}

	/**
	 * Advances the turn and, during the enemy turn, queues one enemy action per call. It returns
	 * true when the caller should keep resolving the queue, and false when a new player round has
	 * just begun.
	 */
	private boolean runEnemyTurn() {
		if (this.game.playerTurn) {
			// Once every party member has acted, the turn passes to the enemies. Both sides' acted
			// flags are cleared and party buffs tick once.
			if (this.allActed(this.game.party)) {
				this.game.playerTurn = false;
				BattleManager.clearActed(this.game.party);
				BattleManager.clearActed(this.game.enemySlots);
				for (int i = 0; i < this.game.party.length; i++) {
					if (this.game.party[i] != null
							&& this.game.party[i].buffs != null) {
						IconPainter fr;
						for (byte bi = 0; bi < this.game.party[i].buffs
								.size(); bi++) {
							fr = (IconPainter) this.game.party[i].buffs
									.elementAt(bi);
							// Buff durations are kept in cellW. Phases 32 and 33, and a cellW of
							// 500, do not count down. A buff starting at 1 applies at 0 and is
							// removed when it drops to -1.
							if (fr.phase != 33 && fr.phase != 32
									&& fr.cellW != 500) {
								fr.cellW--;
							}
							if (fr.cellW < 0) {
								// The index is stepped back after removal so the element that slid
								// into this slot is not skipped.
								this.game.party[i].buffs.removeElementAt(bi--);
							} else {
								if (this.game.party[i].alive) {
									applyEffect(this.game.party[i], fr);
								}
							}
							BattleUnit
									.refreshStats(this.game.party[i]);
						}
					}
				}
				return true;
			}
			return false;
		}
		// When every enemy has acted, both flags reset and enemy buffs tick, here without the 500
		// exception. The player round starts only if some party member can still act; otherwise
		// the enemies keep the turn.
		if (this.allActed(this.game.enemySlots)) {
			BattleManager.clearActed(this.game.party);
			BattleManager.clearActed(this.game.enemySlots);
			for (int i = 0; i < this.game.enemySlots.length; i++) {
				if (this.game.enemySlots[i] != null
						&& this.game.enemySlots[i].buffs != null) {
					IconPainter fr;
					for (byte bi = 0; bi < this.game.enemySlots[i].buffs
							.size(); bi++) {
						fr = (IconPainter) this.game.enemySlots[i].buffs
								.elementAt(bi);
						if (fr.phase != 33 && fr.phase != 32) {
							fr.cellW--;
						}
						if (fr.cellW < 0) {
							this.game.enemySlots[i].buffs
									.removeElementAt(bi--);
						} else {
							if (this.game.enemySlots[i].alive) {
								applyEffect(
										this.game.enemySlots[i], fr);
							}
						}
						BattleUnit
								.refreshStats(this.game.enemySlots[i]);
					}
				}
			}
			if (!this.allActed(this.game.party)) {
				this.game.playerTurn = true;
				for (byte i = 0; i < this.game.party.length; i++) {
					BattleUnit ab = this.game.party[i];
					if (ab != null && ab.alive) {
						// a complete matching equipment set restores some hp and mana each round
						boolean applyElf = false;
						if (ab.type == 0
								&& ab.equipment[0] != null
								&& ab.equipment[1] != null
								&& ab.equipment[2] != null
								&& ab.equipment[3] != null
								&& ab.equipment[0].group == 130
								&& ab.equipment[1].group == 215
								&& ab.equipment[2].group == 218
								&& ab.equipment[3].group == 221) {
							applyElf = true;
						} else if (ab.type == 1
								&& ab.equipment[0] != null
								&& ab.equipment[1] != null
								&& ab.equipment[2] != null
								&& ab.equipment[3] != null
								&& ab.equipment[0].group == 132
								&& ab.equipment[1].group == 217
								&& ab.equipment[2].group == 220
								&& ab.equipment[3].group == 223) {
							applyElf = true;
						} else if (ab.type == 2
								&& ab.equipment[0] != null
								&& ab.equipment[1] != null
								&& ab.equipment[2] != null
								&& ab.equipment[3] != null
								&& ab.equipment[0].group == 131
								&& ab.equipment[1].group == 216
								&& ab.equipment[2].group == 219
								&& ab.equipment[3].group == 222) {
							applyElf = true;
						}
						if (applyElf) {
							// Set bonus: 3% of maxHp is healed and shown as a floating number, and
							// mp rises by a twentieth of maxMp, capped. For maxHp 1000 the bonus
							// is +30 hp.
							CooldownCounter elfRg = new CooldownCounter();
							elfRg.value = ab.maxHp * 3 / 100;
							ab.effects.addElement(elfRg);
							BattleUnit.changeHp(ab, elfRg.value);
							ab.mp += (ab.maxMp / 20);
							if (ab.mp > ab.maxMp) {
								ab.mp = ab.maxMp;
							}
						}
					}
				}
				// false tells update to slide the command panel in for the new round.
				return false;
			}
			this.game.playerTurn = false;
			return true;
		}

		// Chooses a random party slot until it holds a living unit without buff 32, so at least
		// one such member must exist or this loop does not end.
		BattleUnit target;
		for (target = null; target == null || !target.alive || BattleUnit.hasBuff(target, 32); target = this.game.party[GfxUtil
				.randomInt(GameScreen.random, this.game.party.length)]) {
		}
		// A party member that can act and has buff 30 overrides the random choice; the first such
		// slot wins.
		for (byte i = 0; i < this.game.party.length; i++) {
			if (this.game.party[i] != null
					&& this.game.party[i].alive
					&& canAct(this.game.party[i])
					&& BattleUnit
							.hasBuff(this.game.party[i], 30)) {
				target = this.game.party[i];
				break;
			}
		}
		this.game.character = target;
		BattleUnit[] enemies = this.game.enemySlots;
		int idx = -1;
		// The first loop always finds a unit here, because allActed just returned false and that
		// requires a living, unacted enemy that can act. The second loop is a fallback that
		// ignores canAct.
		for (int ri = 0; ri < enemies.length; ri++) {
			if (enemies[ri] != null && !enemies[ri].actionDone
					&& enemies[ri].alive
					&& canAct(enemies[ri])) {
				idx = ri;
				break;
			}
		}
		if (idx == -1) {
			for (int ri = 0; ri < enemies.length; ri++) {
				if (enemies[ri] != null && enemies[ri].alive
						&& !enemies[ri].actionDone) {
					idx = ri;
					break;
				}
			}
		}
		this.game.rightHero = enemies[idx];
		// readStats returns {hp, attack, agility, magic, defense, luck, accuracy}. So cDef is
		// agility, cQual is magic, and for the enemy eAtk is attack, eCnt defense and eHits luck.
		int[] cs = readStats(this.game.character);
		int cDef = cs[2], cQual = cs[3];
		BattleUnit.getTemplateType(this.game.character.type);
		int[] es = readStats(this.game.rightHero);
		int eAtk = es[1], eQual = es[3], eCnt = es[4], eHits = es[5];
		SpriteData ad = new SpriteData();
		int[] ints = { 1, 0 };
		enemyAction: {
			// An enemy in an unconfirmed battle retreats with a chance of spawnRates[2] percent
			// once its hp falls below spawnRates[1] percent of max. With 30 and maxHp 500 that
			// means hp under 150. It queues kind 13.
			if (!this.game.confirmed && GfxUtil.randomInt(GameScreen.random, 100) < this.game.spawnRates[2]
					&& this.game.rightHero.hp < this.game.spawnRates[1] * this.game.rightHero.maxHp / 100) {
				ad.looping = false;
				ad.width = 13;
				ad.height = 1;
				ad.count = 0;
				ad.duration = -1;
				ad.index = -1;
				ad.head = this.game.rightHero;
				this.game.rightHero.actionDone = true;
				this.game.messages.addElement(ad);
			} else {
				// rage is a threshold from 50 upwards. A d100 roll above it picks a plain attack,
				// otherwise a random known skill. Enemies with no skills always attack.
				int rage = GfxUtil.randomInt(GameScreen.random, 10) + 50;
				boolean act = GfxUtil.randomInt(GameScreen.random, 100) + 1 > rage;
				if (this.game.rightHero.skillCount <= 0) {
					act = true;
				}
				int idx2 = 0;
				if (!act) {
					if (this.game.rightHero.skillCount > 0) {
						idx2 = GfxUtil.randomInt(GameScreen.random, this.game.rightHero.skillCount);
					} else {
						act = true;
					}
				}
				ad.children = new BattleUnit[1];
				ad.children[0] = this.game.character;
				this.game.rightHero.actionDone = true;
				if (act) {
					BattleUnit.getTemplateType(this.game.rightHero.type);
					BattleUnit.getTemplateType(this.game.character.type);
					// Plain attack: counter-damage at power 100 against the chosen party member. A
					// critical (result flag 0) sets looping, and count stores the damage as a
					// negative hp change.
					int[] ms = this.calcCounterDamage(eAtk, cQual, eHits, cDef, 100, 1, this.game.character);
					ints[1] = ms[1];
					ad.looping = ms[0] == 0;
					ad.width = 1;
					ad.height = 1;
					ad.count = -1 * ints[1];
					ad.duration = -1;
					ad.index = -1;
					ad.head = this.game.rightHero;
					this.game.rightHero.actionDone = true;
					this.game.messages.addElement(ad);
				} else {
					int defSkill = this.game.rightHero.skills[idx2][0];
					// The skill's target type (0 single, 1 all) and effect type choose which entry
					// is built below. Effect types not listed queue nothing but still mark the
					// enemy as acted.
					int tType = ItemPanel.getTargetType(defSkill, this.game);
					int vType = ItemPanel.getEffectType(defSkill, this.game);
					switch (vType) {
					case 0:
						switch (tType) {
						case 0: {
							BattleUnit.getTemplateType(this.game.rightHero.type);
							// Damage type 0 uses the enemy's defense stat as attack power and luck
							// as crit rate against the target's agility. Since side is 1, no
							// critical can occur.
							int[] md = this.calcSimpleDamage(eCnt, eHits, cDef, this.game.rightHero.skills[idx2][0],
									this.game.rightHero.skills[idx2][1], 1);
							this.game.heroes = new BattleUnit[1];
							this.game.heroes[0] = this.game.character;
							ad = new SpriteData();
							ad.children = new BattleUnit[1];
							ad.children[0] = this.game.character;
							ad.width = 6;
							ad.height = 1;
							ad.count = md[1];
							int[] dmgs = new int[1];
							dmgs[0] = -1 * md[1];
							ad.indices = dmgs;
							IconPainter[] frs = new IconPainter[1];
							IconPainter fr = new IconPainter();
							fr.cellX = -1 * md[1];
							fr.cellY = -1 * md[1];
							fr.phase = vType;
							frs[0] = fr;
							ad.frames = frs;
							ad.duration = this.game.rightHero.skills[idx2][0];
							ad.index = this.game.rightHero.skills[idx2][1];
							ad.head = this.game.rightHero;
							this.game.messages.addElement(ad);
							break enemyAction;
						}
						case 1: {
							// For the all-party form, one IconPainter and one negative amount are
							// built per living party member. The looping flag reflects only the
							// last target's roll.
							this.game.heroes = this.pickTargets(false);
							int[] dmgs = new int[this.game.heroes.length];
							IconPainter[] fds = new IconPainter[this.game.heroes.length];
							for (int i = 0; i < this.game.heroes.length; i++) {
								int[] ts = readStats(this.game.heroes[i]);
								BattleUnit.getTemplateType(this.game.rightHero.type);
								int tDef = ts[2];
								BattleUnit.getTemplateType(this.game.heroes[i].type);
								ints = this.calcSimpleDamage(eCnt, eHits, tDef, this.game.rightHero.skills[idx2][0],
										this.game.rightHero.skills[idx2][1], 1);
								dmgs[i] = -1 * ints[1];
								IconPainter ft = new IconPainter();
								ft.phase = vType;
								ft.cellX = -1 * ints[1];
								ft.cellY = -1 * ints[1];
								fds[i] = ft;
							}
							ad = new SpriteData();
							ad.looping = ints[0] == 0;
							ad.children = new BattleUnit[1];
							ad.children[0] = this.game.character;
							ad.width = 6;
							ad.height = 1;
							ad.indices = dmgs;
							ad.frames = fds;
							ad.duration = this.game.rightHero.skills[idx2][0];
							ad.index = this.game.rightHero.skills[idx2][1];
							ad.head = this.game.rightHero;
							this.game.messages.addElement(ad);
							break;
						}
						default:
							break;
						}
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 7:
					case 8:
					case 18:
					case 19:
					case 22:
					case 26:
					case 27:
					case 29:
					case 42:
						switch (tType) {
						case 0: {
							this.game.heroes = new BattleUnit[1];
							this.game.heroes[0] = this.game.character;
							ad = new SpriteData();
							ad.children = new BattleUnit[1];
							ad.children[0] = this.game.character;
							ad.width = 6;
							ad.height = 1;
							// Status skills deal damage only when the skill's stacked price is
							// positive. Type 42 instead drains that percent of maxMp, for example
							// 15% of 200 is 30, and leaves at least 1 mp. Type 5 takes that
							// percent of maxHp.
							if (ItemPanel.getStackedPrice(this.game.rightHero.skills[idx2][0], this.game, 1) > 0) {
								BattleUnit.getTemplateType(this.game.rightHero.type);
								ints = this.calcSimpleDamage(eCnt, eHits, cDef, this.game.rightHero.skills[idx2][0],
										this.game.rightHero.skills[idx2][1], 1);
								if (vType == 42) {
									ints[0] = 1;
									ints[1] = this.game.heroes[0].maxMp
											* ItemPanel.getStackedPrice(this.game.rightHero.skills[idx2][0], this.game, 1) / 100;
									this.game.heroes[0].mp -= ints[1];
									if (this.game.heroes[0].mp < 0) {
										this.game.heroes[0].mp = 1;
									}
								} else if (vType == 5) {
									ints[0] = 1;
									ints[1] = this.game.heroes[0].maxHp
											* ItemPanel.getStackedPrice(this.game.rightHero.skills[idx2][0], this.game, 1) / 100;
								}
							}
							ad.looping = ints[0] == 0;
							ad.count = -1 * ints[1];
							int[] dmgs = new int[1];
							dmgs[0] = -1 * ints[1];
							ad.indices = dmgs;
							IconPainter[] frs = new IconPainter[1];
							IconPainter fr = new IconPainter();
							fr.cellX = ad.count;
							if (vType == 42) {
								fr.hitsMana = true;
							}
							// For status effects cellY holds the per-tick strength and cellW the
							// duration. dirty is set when a d100 roll is at or under the stacked
							// mana odds.
							fr.cellY = ItemPanel.getStackedHealth(this.game.rightHero.skills[idx2][0], this.game, 1);
							fr.phase = vType;
							fr.cellW = ItemPanel.getStackedSpeed(this.game.rightHero.skills[idx2][0], this.game, 1);
							int odds = ItemPanel.getStackedMana(this.game.rightHero.skills[idx2][0], this.game, 1);
							if (GfxUtil.randomInt(GameScreen.random, 100) <= odds) {
								fr.dirty = true;
							} else {
								fr.dirty = false;
							}
							if (fr.dirty) {
								BattleUnit.isAvailable();
							}
							frs[0] = fr;
							ad.frames = frs;
							ad.duration = this.game.rightHero.skills[idx2][0];
							ad.index = this.game.rightHero.skills[idx2][1];
							ad.head = this.game.rightHero;
							this.game.messages.addElement(ad);
							break enemyAction;
						}
						case 1: {
							this.game.heroes = this.pickTargets(false);
							int[] dmgs = new int[this.game.heroes.length];
							IconPainter[] fds = new IconPainter[this.game.heroes.length];
							for (int i = 0; i < this.game.heroes.length; i++) {
								if (ItemPanel.getStackedPrice(this.game.rightHero.skills[idx2][0], this.game, 1) > 0) {
									int[] ts = readStats(this.game.heroes[i]);
									BattleUnit.getTemplateType(this.game.rightHero.type);
									int tDef = ts[2];
									BattleUnit.getTemplateType(this.game.heroes[i].type);
									ints = this.calcSimpleDamage(eCnt, eHits, tDef, this.game.rightHero.skills[idx2][0],
											this.game.rightHero.skills[idx2][1], 1);
									if (vType == 42) {
										ints[0] = 1;
										ints[1] = this.game.heroes[i].maxMp
												* ItemPanel.getStackedPrice(this.game.rightHero.skills[idx2][0], this.game, 1) / 100;
										this.game.heroes[i].mp -= ints[1];
										if (this.game.heroes[i].mp < 0) {
											this.game.heroes[i].mp = 1;
										}
									} else if (vType == 5) {
										ints[0] = 1;
										ints[1] = this.game.heroes[i].maxHp
												* ItemPanel.getStackedPrice(this.game.rightHero.skills[idx2][0], this.game, 1) / 100;
									}
								}
								dmgs[i] = -1 * ints[1];
								IconPainter ft = new IconPainter();
								if (vType == 42) {
									ft.hitsMana = true;
								}
								ft.cellX = -1 * ints[1];
								ft.cellY = ItemPanel.getStackedHealth(this.game.rightHero.skills[idx2][0], this.game, 1);
								ft.phase = vType;
								ft.cellW = ItemPanel.getStackedSpeed(this.game.rightHero.skills[idx2][0], this.game, 1);
								int odds = ItemPanel.getStackedMana(this.game.rightHero.skills[idx2][0], this.game, 1);
								if (GfxUtil.randomInt(GameScreen.random, 100) <= odds) {
									ft.dirty = true;
								} else {
									ft.dirty = false;
								}
								if (ft.dirty) {
									BattleUnit.isAvailable();
								}
								fds[i] = ft;
							}
							ad = new SpriteData();
							ad.looping = ints[0] == 0;
							ad.children = new BattleUnit[1];
							ad.children = this.game.heroes;
							ad.width = 6;
							ad.height = 1;
							ad.indices = dmgs;
							ad.frames = fds;
							ad.duration = this.game.rightHero.skills[idx2][0];
							ad.index = this.game.rightHero.skills[idx2][1];
							ad.head = this.game.rightHero;
							this.game.messages.addElement(ad);
							break;
						}
						default:
							break;
						}
						break;
					case 6:
						switch (tType) {
						case 2: {
							// Heal on one ally: the lowest-hp living enemy. The amount is maxHp/10
							// * health/10 * level with integer steps, so maxHp 800, health 5,
							// level 2 gives 80*5/10*2 = 80.
							this.game.heroes = new BattleUnit[1];
							this.game.heroes[0] = BattleManager.pickWeakest(this.game.enemySlots);
							IconPainter fd = new IconPainter();
							fd.cellY = this.game.heroes[0].maxHp / 10
									* ItemPanel.getStackedHealth(this.game.rightHero.skills[idx2][0], this.game, 1) / 10
									* this.game.rightHero.skills[idx2][1];
							fd.cellX = fd.cellY;
							fd.phase = vType;
							IconPainter[] fds = new IconPainter[1];
							fds[0] = fd;
							int[] dmgs = new int[1];
							dmgs[0] = fd.cellY;
							ad = new SpriteData();
							ad.children = new BattleUnit[1];
							ad.children[0] = this.game.heroes[0];
							ad.indices = dmgs;
							ad.frames = fds;
							ad.width = 6;
							ad.height = 1;
							ad.duration = this.game.rightHero.skills[idx2][0];
							ad.index = this.game.rightHero.skills[idx2][1];
							ad.head = this.game.rightHero;
							this.game.messages.addElement(ad);
							break;
						}
						case 3: {
							this.game.heroes = this.pickTargets(true);
							int[] dmgs = new int[this.game.heroes.length];
							IconPainter[] fds = new IconPainter[this.game.heroes.length];
							for (int i = 0; i < this.game.heroes.length; i++) {
								// Here every indices value is ints[1], which is still 0 from the
								// initialiser; the heal amount travels only in the IconPainter.
								dmgs[i] = ints[1];
								IconPainter fd = new IconPainter();
								fd.phase = vType;
								fd.cellY = this.game.heroes[i].maxHp / 10
										* ItemPanel.getStackedHealth(this.game.rightHero.skills[idx2][0], this.game, 1) / 10
										* this.game.rightHero.skills[idx2][1];
								fd.cellX = fd.cellY;
								fds[i] = fd;
								fds[i].cellY = fd.cellY;
							}
							ad = new SpriteData();
							ad.children = this.game.heroes;
							ad.width = 6;
							ad.height = 1;
							ad.indices = dmgs;
							ad.frames = fds;
							ad.duration = this.game.rightHero.skills[idx2][0];
							ad.index = this.game.rightHero.skills[idx2][1];
							ad.head = this.game.rightHero;
							this.game.messages.addElement(ad);
							break;
						}
						default:
							break;
						}
						break;
					case 9: {
						// Sacrifice: every other living enemy is restored to full hp and mp, and
						// the caster's hp is set to 0. The deductions are computed after the
						// restore, so they are 0 for the others and maxHp - hp for the caster.
						int[] deductions = new int[this.game.enemySlots.length];
						for (byte i = 0; i < this.game.enemySlots.length; i++) {
							if (this.game.enemySlots[i] != null && this.game.enemySlots[i].alive && this.game.enemySlots[i] != this.game.rightHero) {
								this.game.enemySlots[i].hp = this.game.enemySlots[i].maxHp;
								this.game.enemySlots[i].mp = this.game.enemySlots[i].maxMp;
								deductions[i] = this.game.enemySlots[i].maxHp - this.game.enemySlots[i].hp;
							} else if (this.game.enemySlots[i] == this.game.rightHero) {
								deductions[i] = this.game.enemySlots[i].maxHp - this.game.enemySlots[i].hp;
							}
						}
						IconPainter[] frs = new IconPainter[1];
						IconPainter ft = new IconPainter();
						ft.cellX = -1 * ints[1];
						ft.cellY = -1 * ints[1];
						ft.phase = vType;
						frs[0] = ft;
						this.game.rightHero.hp = 0;
						ad = new SpriteData();
						ad.children = new BattleUnit[1];
						ad.children[0] = this.game.rightHero;
						this.game.heroes = ad.children;
						ad.indices = deductions;
						ad.frames = frs;
						ad.width = 6;
						ad.height = 1;
						ad.duration = this.game.rightHero.skills[idx2][0];
						ad.index = this.game.rightHero.skills[idx2][1];
						ad.head = this.game.rightHero;
						this.game.messages.addElement(ad);
						break enemyAction;
					}
					case 10:
						switch (tType) {
						case 0: {
							this.game.heroes = new BattleUnit[1];
							this.game.heroes[0] = this.game.character;
							ad = new SpriteData();
							ad.children = new BattleUnit[1];
							ad.children[0] = this.game.character;
							ad.width = 6;
							ad.height = 1;
							if (ItemPanel.getStackedPrice(this.game.rightHero.skills[idx2][0], this.game, 1) > 0) {
								int maxAtk = ItemPanel.getStackedPrice(this.game.rightHero.skills[idx2][0], this.game, 1);
								BattleUnit.getTemplateType(this.game.rightHero.type);
								BattleUnit.getTemplateType(this.game.character.type);
								// Type 10 uses counter-damage with the stacked price as power
								// instead of 100.
								ints = this.calcCounterDamage(eAtk, cQual, eHits, cDef, maxAtk, 1, this.game.character);
							}
							if (ints[0] == 0) {
								ad.looping = true;
							}
							ad.count = -1 * ints[1];
							int[] dmgs = new int[1];
							dmgs[0] = -1 * ints[1];
							ad.indices = dmgs;
							ad.looping = ints[0] == 0;
							ad.duration = defSkill;
							IconPainter[] frs = new IconPainter[1];
							IconPainter fr = new IconPainter();
							fr.cellX = ad.count;
							fr.cellY = ItemPanel.getStackedHealth(this.game.rightHero.skills[idx2][0], this.game, 1);
							fr.phase = vType;
							fr.skillId = defSkill;
							fr.cellW = ItemPanel.getStackedSpeed(this.game.rightHero.skills[idx2][0], this.game, 1);
							int odds = ItemPanel.getStackedMana(this.game.rightHero.skills[idx2][0], this.game, 1);
							if (GfxUtil.randomInt(GameScreen.random, 100) <= odds) {
								fr.dirty = true;
							} else {
								fr.dirty = false;
							}
							if (fr.dirty) {
								BattleUnit.isAvailable();
							}
							frs[0] = fr;
							ad.frames = frs;
							ad.duration = this.game.rightHero.skills[idx2][0];
							ad.index = this.game.rightHero.skills[idx2][1];
							ad.head = this.game.rightHero;
							break;
						}
						case 1: {
							this.game.heroes = this.pickTargets(false);
							ad = new SpriteData();
							ad.children = this.game.heroes;
							ad.width = 6;
							ad.height = 1;
							ad.duration = this.game.rightHero.skills[idx2][0];
							ad.index = this.game.rightHero.skills[idx2][1];
							int[] res = new int[2];
							int[] dmgs = new int[this.game.heroes.length];
							IconPainter[] frs = new IconPainter[this.game.heroes.length];
							for (int i = 0; i < this.game.heroes.length; i++) {
								if (ItemPanel.getStackedPrice(this.game.rightHero.skills[idx2][0], this.game, 1) > 0) {
									int maxAtk = ItemPanel.getStackedPrice(this.game.rightHero.skills[idx2][0], this.game, 1);
									// In the all-party form each target's own magic is used as the
									// dodge value and its agility as defense.
									int attackerBonus = this.game.heroes[i].magic;
									BattleUnit.getTemplateType(this.game.rightHero.type);
									int cMisc = this.game.heroes[i].agility;
									BattleUnit.getTemplateType(this.game.character.type);
									res = this.calcCounterDamage(eAtk, attackerBonus, eHits, cMisc, maxAtk, 1, this.game.heroes[i]);
								}
								dmgs[i] = -1 * res[1];
								IconPainter fd = new IconPainter();
								fd.cellX = -1 * res[1];
								fd.cellY = ItemPanel.getStackedHealth(this.game.rightHero.skills[idx2][0], this.game, 1);
								fd.phase = vType;
								fd.cellW = ItemPanel.getStackedSpeed(this.game.rightHero.skills[idx2][0], this.game, 1);
								int odds = ItemPanel.getStackedMana(this.game.rightHero.skills[idx2][0], this.game, 1);
								if (GfxUtil.randomInt(GameScreen.random, 100) <= odds) {
									fd.dirty = true;
								} else {
									fd.dirty = false;
								}
								if (fd.dirty) {
									BattleUnit.isAvailable();
								}
								fd.skillId = ad.duration;
								frs[i] = fd;
							}
							ad.looping = res[0] == 0;
							ad.indices = dmgs;
							ad.frames = frs;
							ad.head = this.game.rightHero;
							break;
						}
						default:
							break;
						}
						// Both target forms of type 10 reach this single enqueue.
						this.game.messages.addElement(ad);
						break enemyAction;
					default:
						break;
					}
					this.game.rightHero.actionDone = true;
				}
			}
		}
		// Rage goes to whoever was hit: every target of a group entry (kind 6), otherwise the
		// chosen party member. For a retreat this is the unit picked at the top even though it
		// takes no hit.
		if (ad.width == 6) {
			for (byte i = 0; i < this.game.heroes.length; i++) {
				gainRage(this.game.heroes[i]);
			}
		} else {
			gainRage(this.game.character);
		}
		// endAction normally sees phase 2 here and keeps it, so update resolves the queued entry
		// next.
		this.endAction(2);
		return true;
	}

	/**
	 * Drops the active pair, the ready flag and the command labels, returning the command phase to
	 * choosing which party member acts.
	 */
	private void clearSelection() {
		this.game.character = null;
		this.game.rightHero = null;
		this.game.ready = false;
		this.game.actionMenuLabels = null;
	}

	/**
	 * Clears the enemy slot at actorIndex and fills it from enemyPool. If the pool is empty,
	 * rewards are granted once no enemy is standing. Otherwise the new foe starts 30 px beyond its
	 * own width, begins its strike and phase 2 resumes.
	 */
	final void replaceFallenEnemy() {
		this.game.rightHero = null;
		this.game.enemySlots[this.game.actorIndex] = null;
		this.game.rightHero = GameScreen.takeNextFoe(this.game.enemyPool, this.game.enemySlots, this.game.messages);
		if (this.game.rightHero == null) {
			if (!this.game.anyStanding(false)) {
				this.game.grantRewards();
			} else {
				GameScreen.state = 16;
			}
		} else {
			this.game.rightHero.actionDone = false;
			this.game.phaseStep = 2;
			this.game.enemySlots[this.game.actorIndex] = this.game.rightHero;
			this.game.enemyRows[this.game.actorIndex] = Animation.getSize(BattleUnit.getAnimation(this.game.rightHero.type,
					this.game),
					this.game.rightHero.action,
					this.game.rightHero.frame)[0] + 30;
			BattleUnit.beginStrike(this.game.rightHero, 1);
			GameScreen.state = 16;
		}
	}

	/**
	 * Command-phase input; other phases ignore keys. Positive codes are the digit keys '1', '2',
	 * '4', '5', '6', '8' and '9' as characters, and the negative codes are soft and navigation
	 * keys.
	 */
	final void onKey(int key) {
		if (this.game.phaseStep != 1) {
			return;
		}
		int offset = 0;
		BattleUnit[] items = null;
		if (!this.game.ready) {
			switch (key) {
			case 53:
			case -5:
			case -6:
				// Confirming is refused for enemy indices and for members that are dead, already
				// acted or blocked by a buff. Otherwise the ring opens with the cursor on that
				// unit type's last choice.
				if (this.game.actionIndex >= GameScreen.teamSize || !this.game.party[this.game.actionIndex].alive
						|| this.game.party[this.game.actionIndex].actionDone
						|| !canAct(this.game.party[this.game.actionIndex])) {
					return;
				}
				BattleUnit unit = this.game.party[this.game.actionIndex];
				this.game.ready = true;
				this.game.actionMenuLabels = new String[] { "\u653B\u51FB", "\u6280\u80FD",
					"\u7269\u54C1", "\u7834", "\u5546\u57CE", "\u5FC5\u6740" };
				this.game.actionCursor = this.game.lastChoices[unit.type][0];
				this.game.character = unit;
				return;
			case 50:
			case -1:
				// Moves the highlight to the previous occupied slot with wrap-around, staying on
				// the side it started on. With teamSize 3, index 0 goes to 2, or to 1 if slot 2 is
				// empty.
				if (this.game.actionIndex >= GameScreen.teamSize) {
					offset = GameScreen.teamSize;
				}
				this.game.actionIndex -= offset;
				this.game.actionIndex--;
				if (this.game.actionIndex < 0) {
					this.game.actionIndex = GameScreen.teamSize - 1;
				}
				if (offset > 0) {
					items = this.game.enemySlots;
				} else {
					items = this.game.party;
				}
				// This search needs at least one occupied slot on that side, otherwise it does not
				// stop.
				while (items[this.game.actionIndex] == null) {
					this.game.actionIndex--;
					if (this.game.actionIndex < 0) {
						this.game.actionIndex = GameScreen.teamSize - 1;
					}
				}
				this.game.actionIndex += offset;
				return;
			case 56:
			case -2:
				if (this.game.actionIndex >= GameScreen.teamSize) {
					offset = GameScreen.teamSize;
				}
				this.game.actionIndex -= offset;
				this.game.actionIndex++;
				if (this.game.actionIndex >= GameScreen.teamSize) {
					this.game.actionIndex = 0;
				}
				if (offset > 0) {
					items = this.game.enemySlots;
				} else {
					items = this.game.party;
				}
				while (items[this.game.actionIndex] == null) {
					this.game.actionIndex++;
					if (this.game.actionIndex >= GameScreen.teamSize) {
						this.game.actionIndex = 0;
					}
				}
				this.game.actionIndex += offset;
				return;
			case 49:
				// These keys act only when GameCanvas.debugKeys is set.
				if (GameCanvas.debugKeys) {
					GameScreen.loseSilver();
				}
				return;
			case 57:
				if (GameCanvas.debugKeys) {
					this.game.grantRewards();
				}
				return;
			default:
				return;
			}
		}
		BattleUnit ac;
		switch (key) {
		case -7:
			clearSelection();
			break;
		case 53:
		case -5:
		case -6:
			// The cursor position is saved per unit type so reopening the ring starts on the same
			// action.
			this.game.lastChoices[this.game.character.type][0] =
					(byte) this.game.actionCursor;
			String btn = this.game.actionMenuLabels[this.game.actionCursor];
			ac = this.game.character;
			if (!ac.alive) {
				return;
			}
			// The action is matched by label text rather than by cursor index. This is the label
			// at index 5, which startMagicAnim blanks once used so it no longer matches.
			if (btn.equals("\u5FC5\u6740")) {
				// When paying with silver the choice needs 2000 gold. The first press asks for
				// confirmation; once GameScreen.busy2 is set, the next press spends the gold and
				// starts the magic animation.
				if (GameCanvas.payWithSilver) {
					if (GameScreen.gold < 2000L) {
						GameScreen.queueMessage("需要2000银两才能使用必杀特技！", null);
					} else {
						if (!GameScreen.busy2) {
							GameScreen.startMessage("必杀特技，直接秒杀全部敌人,需要消耗2000银两，是否确定？");
						} else {
							GameScreen.busy2 = false;
							GameScreen.gold -= 2000L;
							this.startMagicAnim();
						}
					}
				} else if (this.screen.unlocked) {
					if (GameScreen.running) {
						if (GameScreen.pay("必杀")) {
							Shop.grantTimeBonus(this.game);
						}
					} else {
						GameScreen.queueMessage("暂时无法使用", null);
					}
				} else {
					// Without payWithSilver or an unlocked screen, the choice is allowed only when
					// questIndex is positive or the record stored under the game name plus a quest
					// key reads "true".
					int idx = Shop.questIndex;
					String mapId = GfxUtil
							.readRecord(
									new StringBuffer().append(GameCanvas.gameName)
											.append("jqid")
											.append(idx)
											.toString());
					if (idx <= 0
							&& (mapId == null || !mapId.equals("true"))) {
						GameScreen.queueMessage("暂时无法使用", null);
					} else {
						if (GameScreen.running) {
							if (GameScreen.pay("必杀")) {
								Shop.grantTimeBonus(this.game);
							}
						} else {
							GameScreen.queueMessage("暂时无法使用", null);
						}
					}
				}
			} else if (btn.equals("\u9003\u8DD1")) {
				ac = this.game.character;
				if (!ac.alive) {
					return;
				}
				// Same two-press confirmation pattern as above, then tryEscape.
				if (!GameScreen.busy2) {
					GameScreen.startMessage("是否确定逃跑？");
				} else {
					GameScreen.busy2 = false;
					this.tryEscape(false);
				}
			} else if (btn.equals("\u653B\u51FB")) {
				this.beginTargeting(0, true);
			} else {
				// The skill menu opens on the unit type's last skill. The current state is logged
				// as "state@0" before switching to state 19 so popState can come back.
				if (btn.equals("\u6280\u80FD")) {
					int n = GameScreen.countSkills(this.game.character);
					if (n != 0) {
						this.game.charges = this.game.lastChoices[this.game.character.type][1];
						String mapId = new StringBuffer()
								.append(GameScreen.state)
								.append("@")
								.append(0)
								.toString();
						GameScreen.logEntries.addElement(mapId);
						MenuScreen.helpLines = null;
						GameScreen.state = 19;
					} else {
						GameScreen.queueMessage("\u76EE\u524D\u6682\u65E0\u6280\u80FD", null);
					}
				} else if (btn.equals("\u7834")) {
					BattleUnit cdVar = this.game.character;
					if (cdVar.type == 2) {
						GameScreen.queueMessage("\u9B54\u5251\u65E0'\u9B44'\u529F\u80FD", null);
						return;
					}
					int hits = 0;
					for (byte i = 0; i < 3; i++) {
						if (cdVar.equipment[i + 1] != null && cdVar.equipment[i + 1].group == skillCodes[cdVar.type][i]) {
							hits++;
						}
					}
					if (hits != 3) {
						GameScreen.queueMessage("\u2018\u9B44\u2019\u529F\u80FD\u5C06\u4E8E\u6536\u96C6\u9F50\u4E09\u4EF6\u5957\u88C5\u540E\u5F00\u542F", null);
					} else {
						applySkillTargets(true, skillCodes[cdVar.type][3]);
					}
				} else if (btn.equals("\u5546\u57CE")) {
					ac = this.game.character;
					if (ac.alive) {
						this.game.enterShop();
					}
				} else {
					if (btn.equals("\u7269\u54C1")) {
						ac = this.game.character;
						if (ac.alive) {
							this.game.openItemMenu();
						}
					}
				}
			}
			break;
		case 54:
		case -4:
			// Left/right cycle the row of slots 0, 1 and 2 (right: 0→2→1→0, left: 0→1→2→0). From
			// slots 3 to 5 they jump back into that row.
			if (this.game.actionCursor == 0 || this.game.actionCursor == 3
					|| this.game.actionCursor == 4 || this.game.actionCursor == 5) {
				this.game.actionCursor = 2;
			} else if (this.game.actionCursor == 1) {
				this.game.actionCursor = 0;
			} else if (this.game.actionCursor == 2) {
				this.game.actionCursor = 1;
			}
			break;
		case 52:
		case -3:
			if (this.game.actionCursor == 0 || this.game.actionCursor == 3
					|| this.game.actionCursor == 4 || this.game.actionCursor == 5) {
				this.game.actionCursor = 1;
			} else if (this.game.actionCursor == 1) {
				this.game.actionCursor = 2;
			} else if (this.game.actionCursor == 2) {
				this.game.actionCursor = 0;
			}
			break;
		case 56:
		case -2:
			// Down runs 0–2 → 3 → 5 → 4 → 0, and up runs the reverse, 0–2 → 4 → 5 → 3 → 0,
			// matching the slot positions drawn in drawBattle.
			if (this.game.actionCursor <= 2) {
				this.game.actionCursor = 3;
			} else if (this.game.actionCursor == 3) {
				this.game.actionCursor = 5;
			} else if (this.game.actionCursor == 4) {
				this.game.actionCursor = 0;
			} else if (this.game.actionCursor == 5) {
				this.game.actionCursor = 4;
			}
			break;
		case 50:
		case -1:
			if (this.game.actionCursor <= 2) {
				this.game.actionCursor = 4;
			} else if (this.game.actionCursor == 3) {
				this.game.actionCursor = 0;
			} else if (this.game.actionCursor == 4) {
				this.game.actionCursor = 5;
			} else if (this.game.actionCursor == 5) {
				this.game.actionCursor = 3;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the target picker. game.energy is reused as the mode: 0 attack, 1 skill, 3 item. The
	 * highlight starts on the first living unit of the chosen side, so at least one must be alive.
	 */
	final void beginTargeting(int ind, boolean target) {
		this.game.enemyTarget = target;
		this.game.energy = ind;
		String mapId = new StringBuffer()
				.append(GameScreen.state)
				.append("@")
				.append(0)
				.toString();
		GameScreen.logEntries.addElement(mapId);
		GameScreen.state = 88;
		this.game.actorIndex = 0;
		if (this.game.enemyTarget) {
			for (; this.game.enemySlots[this.game.actorIndex] == null
					|| !this.game.enemySlots[this.game.actorIndex].alive;) {
				this.game.actorIndex++;
			}
			this.game.rightHero = this.game.enemySlots[this.game.actorIndex];
		} else {
			for (; this.game.party[this.game.actorIndex] == null
					|| !this.game.party[this.game.actorIndex].alive;) {
				this.game.actorIndex++;
			}
			this.game.rightHero = this.game.party[this.game.actorIndex];
		}
	}

	final void tickCutscene() {
		if (GameScreen.frameCounter % 2 == 0) {
			this.animFrame++;
		}
		if (this.animFrame < Animation.getFrameCount(this.magicAnim, 0)) {
		} else {
			Animation.clear(this.magicAnim);
			GameScreen.popState();
			this.game.grantRewards();
		}
	}

	final void drawBackground(Graphics g) {
		int savedColor = g.getColor();
		int mode;
		switch (mode = GfxUtil.randomInt(GameScreen.random, 2)) {
		case 0:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			Animation.paint(this.magicAnim, g, GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight - 20, 0,
					this.animFrame, false);
			break;
		case 1:
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			Animation.paint(this.magicAnim, g, GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight - 20, 0,
					this.animFrame, false);
			break;
		default:
			break;
		}
		g.setColor(savedColor);
	}

	final void startMagicAnim() {
		if (this.game.actionMenuLabels != null) {
			this.game.actionMenuLabels[this.game.actionCursor] = "";
		}
		this.magicAnim = new Animation("/magic/mie.ani");
		for (byte i = 0; i < this.game.enemySlots.length; i++) {
			if (this.game.enemySlots[i] != null && this.game.enemySlots[i].alive) {
				this.game.enemySlots[i].reviving = true;
			}
		}
	}

	/**
	 * Target-picker input. Confirm applies the action stored in game.energy to the highlighted
	 * unit and queues the result; up/down move the highlight.
	 */
	final void onTargetKey(int key) {
		if (this.game.phaseStep != 1) {
			return;
		}
		BattleUnit[] items = null;
		if (this.game.enemyTarget) {
			items = this.game.enemySlots;
		} else {
			items = this.game.party;
		}
		switch (key) {
		case -7:
			GameScreen.popState();
			break;
		case -5:
		case -6:
		case 53:
			this.game.rightHero = items[this.game.actorIndex];
			if (this.game.enemyTarget) {
				this.game.rightHero.side = 1;
			} else {
				this.game.rightHero.side = -1;
			}
			switch (this.game.energy) {
			case 0: {
				GameScreen.popState();
				// For a basic attack the target's agility is used as defense. The attacker's
				// attack, magic (dodge) and luck (crit rate) feed counter-damage at power 100.
				// With side -1 criticals are possible.
				BattleManager.readStats(this.game.character);
				int[] ms = BattleManager.readStats(this.game.rightHero);
				int eQual = ms[2];
				this.game.character.actionDone = true;
				BattleUnit.getTemplateType(this.game.rightHero.type);
				ms = BattleManager.readStats(this.game.character);
				int cqual = ms[1], cCnt = ms[3], cRate = ms[5];
				this.game.character.actionDone = true;
				BattleUnit.getTemplateType(this.game.character.type);
				BattleUnit.getTemplateType(this.game.rightHero.type);
				int[] ms2 = this.calcCounterDamage(cqual, cCnt, cRate, eQual, 100, -1, this.game.rightHero);
				// Buff 35 scales the damage by the stacked price of item 11 at the buff's level,
				// so 120 with a price of 150 becomes 180.
				if (BattleUnit.hasBuff(this.game.character, 35)) {
					ms2[1] = ms2[1] * ItemPanel.getStackedPrice(11, this.game,
							BattleUnit.getBuffValue(this.game.character, 35)) / 100;
				}
				SpriteData ad;
				(ad = new SpriteData()).width = 1;
				ad.looping = ms2[0] != 1;
				ad.height = -1;
				ad.count = -1 * ms2[1];
				ad.duration = -1;
				ad.index = -1;
				ad.head = this.game.character;
				ad.children = new BattleUnit[1];
				ad.children[0] = this.game.rightHero;
				this.game.messages.addElement(ad);
				this.endAction(2);
				break;
			}
			case 1: {
				// Skill id 100 may only target dead units and every other skill only living ones.
				// The cost is paid from energy for rage skills and from mp otherwise.
				int s = this.game.character.skills[this.game.charges][0];
				if (s == 100 && this.game.rightHero.alive) {
					this.game.showText("\u53ea\u53ef\u5bf9\u6b7b\u4ea1\u89d2\u8272\u4f7f\u7528");
					break;
				}
				if (s != 100 && !this.game.rightHero.alive) {
					this.game.showText("\u4e0d\u80fd\u5bf9\u6b7b\u4ea1\u89d2\u8272\u4f7f\u7528");
					break;
				}
				int cost = ItemPanel.getMagicCost(s, this.game);
				int resource = BattleManager.isRageSkill(s)
						? this.game.character.energy : this.game.character.mp;
				if (cost > resource) {
					GameScreen.popState();
					GameScreen.queueMessage("内力不足", null);
				} else {
					this.game.heroes = new BattleUnit[1];
					this.game.heroes[0] = this.game.rightHero;
					this.game.character.actionDone = true;
					BattleManager.spendSkillCost(this.game.character, cost, BattleManager.isRageSkill(s));
					this.applySkill(this.game.character.skills[this.game.charges][0],
							this.game.character.skills[this.game.charges][1],
							this.game.character, this.game.heroes);
					// Two pops close both the target picker and the skill menu underneath it.
					GameScreen.popState();
					GameScreen.popState();
					this.endAction(2);
				}
				break;
			}
			case 3: {
				// Items of group 11 may be used on dead units, no other group may. Group 10 builds
				// no target list, and the result of getStatsForItems is queued as the amounts.
				if (!this.game.rightHero.alive && this.game.battleView.importantItem.group != 11) {
					this.game.showText("\u4e0d\u80fd\u5bf9\u6b7b\u4ea1\u89d2\u8272\u4f7f\u7528");
					return;
				}
				GameScreen.popState();
				BattleUnit[] targets = null;
				int kind = this.game.battleView.importantItem.group;
				System.out.println(kind);
				if (kind != 10) {
					targets = new BattleUnit[1];
					targets[0] = this.game.party[this.game.actorIndex];
				}
				int[] effects = Equipment.getStatsForItems(
						this.game.battleView.importantItem,
						this.game, targets);
				this.game.useUpItem(this.game.battleView.importantItem);
				this.game.character.actionDone = true;
				SpriteData ad;
				(ad = new SpriteData()).width = 11;
				ad.indices = effects;
				// Item groups 4 to 7 queue with flipped false, every other group with true.
				if (kind >= 4 && kind <= 7) {
					ad.flipped = false;
				} else {
					ad.flipped = true;
				}
				ad.looping = false;
				ad.height = -1;
				ad.duration = -1;
				ad.index = -1;
				ad.children = targets;
				this.game.character.side = 1;
				ad.head = this.game.character;
				this.game.messages.addElement(ad);
				this.game.itemListView = null;
				this.game.itemTargetView = null;
				this.game.charges = 0;
				this.endAction(2);
				break;
			}
			default:
				break;
			}
			break;
		case 56:
		case -2:
			this.game.actorIndex++;
			if (this.game.actorIndex >= items.length) {
				this.game.actorIndex = 0;
			}
			// By operator precedence an empty slot is always skipped, but a dead unit is skipped
			// only when targeting enemies, so dead party members stay selectable for revives.
			while (items[this.game.actorIndex] == null
					|| !items[this.game.actorIndex].alive
					&& this.game.enemyTarget) {
				this.game.actorIndex++;
				if (this.game.actorIndex >= items.length) {
					this.game.actorIndex = 0;
				}
			}
			break;
		case 50:
		case -1:
			this.game.actorIndex--;
			if (this.game.actorIndex < 0) {
				this.game.actorIndex = items.length - 1;
			}
			while (items[this.game.actorIndex] == null
					|| !items[this.game.actorIndex].alive
					&& this.game.enemyTarget) {
				this.game.actorIndex--;
				if (this.game.actorIndex < 0) {
					this.game.actorIndex = items.length - 1;
				}
			}
			break;
		default:
			break;
		}
		// rightHero follows the highlight after every key, which the marker and status panel in
		// drawBattle use.
		this.game.rightHero = items[this.game.actorIndex];
	}

	/**
	 * Returns {flag, amount}, where flag 0 marks a critical and amount is positive damage. weight
	 * is the skill's stacked price as a percent of attack; 0 means no damage at all. Attack 200,
	 * weight 150, defense 100 gives 200, or 400 on a critical.
	 */
	private int[] calcSimpleDamage(int attack, int critRate, int defense, int skillId, int level, int side) {
		int[] is = new int[2];
		int weight = ItemPanel.getStackedPrice(skillId, this.game, level);
		if (weight == 0) {
			is[0] = 1;
			is[1] = 0;
			return is;
		}
		int i = rollCrit(critRate);
		// Criticals are only possible for party actors (side -1). Enemy attacks (side 1) instead
		// scale attack by (r + 9)/10 for a random r.
		if (i > 0 && side == -1) {
			is[0] = 0;
			is[1] = i * (attack * weight / 100 - defense);
			if (is[1] <= 0) {
				is[1] = GfxUtil.randomInt(GameScreen.random, 10);
			}
		} else {
			if (side == 1) {
				attack = attack * (GfxUtil.randomInt(GameScreen.random, 3) + 9) / 10;
			}
			is[0] = 1;
			is[1] = attack * weight / 100 - defense;
			// Damage at or below zero is replaced by a small random positive amount, so a hit that
			// lands is rarely shown as zero.
			if (is[1] <= 0) {
				is[1] = GfxUtil.randomInt(GameScreen.random, 29) + 1;
			}
		}
		return is;
	}

	/**
	 * Like calcSimpleDamage but without subtracting any defense. The rollHit result is not used,
	 * so a critical at 2x is the only random factor.
	 */
	private int[] calcDamage(int attack, int critRate, int dodge, int skillId, int level, int side, BattleUnit target) {
		int[] is = new int[2];
		int weight = ItemPanel.getStackedPrice(skillId, this.game, level);
		if (weight == 0) {
			is[0] = 1;
			is[1] = 0;
			return is;
		}
		int i = rollCrit(critRate);
		if (i > 0) {
			is[0] = 0;
			is[1] = i * (attack * weight / 100);
			if (is[1] <= 0) {
				is[1] = GfxUtil.randomInt(GameScreen.random, 10);
			}
		} else {
			BattleManager.rollHit(dodge);
			is[0] = 1;
			is[1] = attack * weight / 100;
			if (is[1] <= 0) {
				is[1] = GfxUtil.randomInt(GameScreen.random, 10);
			}
		}
		return is;
	}

	/**
	 * Main physical formula: attack * power / 100 - defense. Criticals are party-only and doubled.
	 * For enemy attacks a successful dodge roll cuts damage to a fifth, at least 1, and sets the
	 * target's markTimer to 10. Attack 150, power 100, defense 50 gives 100, or 20 when dodged.
	 */
	private int[] calcCounterDamage(int attack, int dodge, int critRate, int defense, int power, int side, BattleUnit target) {
		int[] is = new int[2];
		int i = rollCrit(critRate);
		if (i > 0 && side == -1) {
			is[0] = 0;
			is[1] = i * (attack * power / 100 - defense);
			if (is[1] <= 0) {
				is[1] = GfxUtil.randomInt(GameScreen.random, 9) + 1;
			}
		} else if (BattleManager.rollHit(dodge) && side == 1) {
			// a dodged hit only deals a fifth of the damage
			is[0] = 1;
			is[1] = attack * power / 100 - defense;
			is[1] /= 5;
			if (is[1] <= 0) {
				is[1] = 1;
			}
			target.markTimer = 10;
		} else {
			if (side == 1) {
				attack = attack * (GfxUtil.randomInt(GameScreen.random, 3) + 9) / 10;
			}
			is[0] = 1;
			is[1] = attack * power / 100 - defense;
			if (is[1] <= 0) {
				// When the formula gives zero or less, the floor value depends on the same quest
				// record check as the special action: a small random amount when it fails, a
				// larger one when it passes.
				int n = Shop.questIndex;
				String mapId = "";
				if (n <= 0) {
					mapId = GfxUtil
							.readRecord(
									new StringBuffer().append(GameCanvas.gameName)
											.append("jqid")
											.append(n)
											.toString());
				}
				if (n <= 0
						&& (mapId == null || !mapId.equals("true"))) {
					is[1] = GfxUtil.randomInt(GameScreen.random, 29) + 1;
				} else {
					is[1] = GfxUtil.randomInt(GameScreen.random, 60) + 40;
				}
			}
		}
		return is;
	}

	static void ignore(int value) {
	}

	/**
	 * Collects living units into a new array in slot order: enemies (with side set to 1) when
	 * facing is true, party members (side -1) otherwise. Empty slots are left out.
	 */
	private BattleUnit[] pickTargets(boolean facing) {
		if (facing) {
			Vector eb = new Vector();
			for (int i = 0; i < this.game.enemySlots.length; i++) {
				if (this.game.enemySlots[i] != null && this.game.enemySlots[i].alive) {
					this.game.enemySlots[i].side = 1;
					eb.addElement(this.game.enemySlots[i]);
				}
			}
			BattleUnit[] enemies = new BattleUnit[eb.size()];
			for (int i = 0; i < enemies.length; i++) {
				enemies[i] = (BattleUnit) eb.elementAt(i);
			}
			eb.removeAllElements();
			return enemies;
		}
		Vector ai = new Vector();
		for (int i = 0; i < this.game.party.length; i++) {
			if (this.game.party[i] != null && this.game.party[i].alive) {
				this.game.party[i].side = -1;
				ai.addElement(this.game.party[i]);
			}
		}
		BattleUnit[] targets = new BattleUnit[ai.size()];
		for (int i = 0; i < targets.length; i++) {
			targets[i] = (BattleUnit) ai.elementAt(i);
		}
		ai.removeAllElements();
		return targets;
	}

	/**
	 * Per-mille roll: succeeds when chance is at least the random value, so 50 means about 5%.
	 */
	private static boolean rollHit(int chance) {
		int i = GfxUtil.randomInt(GameScreen.random, 1000);
		if (chance >= i) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the damage multiplier: 2 when a per-mille roll falls under threshold, otherwise 0,
	 * which callers read as no critical.
	 */
	private static int rollCrit(int threshold) {
		int i = GfxUtil.randomInt(GameScreen.random, 1000);
		if (i < threshold) {
			return 2;
		}
		return 0;
	}

	/**
	 * Only living units are flagged; dead slots keep their old flag, which allActed skips anyway.
	 */
	private static void markActed(BattleUnit[] ac) {
		for (int i = 0; i < ac.length; i++) {
			if (ac[i] != null && ac[i].alive) {
				ac[i].actionDone = true;
			}
		}
	}

	static void clearActed(BattleUnit[] ac) {
		for (int i = 0; i < ac.length; i++) {
			if (ac[i] != null && ac[i].alive) {
				ac[i].actionDone = false;
			}
		}
	}

	/**
	 * Escape. In a confirmed battle it is refused, and the party loses its turn as the enemies
	 * act. Otherwise a d100 roll of 33 or less succeeds. The teaching flag is not read.
	 */
	private void tryEscape(boolean teaching) {
		if (this.game.confirmed) {
			this.game.showText("\u56fa\u5b9a\u6218\u6597\u4e2d\u4e0d\u80fd\u9003\u8131\uff01");
			this.endAction(2);
			BattleManager.markActed(this.game.party);
			this.runEnemyTurn();
			return;
		}
		if (GfxUtil.randomInt(GameScreen.random, 100) <= 33) {
			// Before fleeing, every party member is left usable: mp 0 becomes 1, and a dead member
			// is revived with 1 hp.
			for (byte j = 0; j < this.game.partyMembers.size(); j++) {
				BattleUnit ac = (BattleUnit) this.game.partyMembers
						.elementAt(j);
				if (ac.mp == 0) {
					ac.mp = 1;
				}
				if (!ac.alive) {
					ac.alive = true;
					ac.hp = 1;
				}
			}
			this.game.fleeBattle();
			GameScreen.drops = null;
			GameScreen.cachedItems = null;
			GameScreen.labels = null;
			this.game.showText("\u9003\u8dd1\u6210\u529f");
		} else {
			this.game.showText("\u9003\u8dd1\u5931\u8d25!");
			// A failed escape spends the whole party's turn, then endAction and runEnemyTurn hand
			// the round to the enemies.
			BattleManager.markActed(this.game.party);
			this.endAction(2);
			this.runEnemyTurn();
		}
	}

	/**
	 * Packs a unit's stats in a fixed order: {hp, attack, agility, magic, defense, luck,
	 * accuracy}. Every caller reads by index, so this order must not change.
	 */
	private static int[] readStats(BattleUnit ca) {
		int hp = ca.hp;
		int atk = ca.attack;
		int def = ca.agility;
		int qual = ca.magic;
		int cnt = ca.defense;
		int hits = ca.luck;
		int rate = ca.accuracy;
		int[] stats = new int[7];
		stats[0] = hp;
		stats[1] = atk;
		stats[2] = def;
		stats[3] = qual;
		stats[4] = cnt;
		stats[5] = hits;
		stats[6] = rate;
		return stats;
	}

	/**
	 * Builds one kind-6 queue entry for a party caster (height -1) against the given targets. For
	 * each target it stores the hp change in indices and an IconPainter describing the effect;
	 * looping is set if any roll was critical. Damage types here use the caster's defense stat as
	 * power and the target's accuracy as defense.
	 */
	private void applySkill(int skillId, int level, BattleUnit character, BattleUnit[] targets) {
		int[] stats = BattleManager.readStats(character);
		int b_atk = stats[1];
		int b_qual = stats[3];
		int b_cnt = stats[4];
		int b_hits = stats[5];
		character.actionDone = true;
		character.side = -1;

		int[] deficits = new int[targets.length];
		IconPainter[] infos = new IconPainter[targets.length];
		SpriteData ad = new SpriteData();
		ad.width = 6;
		ad.height = -1;
		ad.looping = false;
		ad.indices = deficits;
		ad.duration = skillId;
		ad.index = level;
		ad.head = character;
		ad.children = targets;
		for (int i = 0; i < targets.length; i++) {
			BattleUnit target = targets[i];
			stats = BattleManager.readStats(target);
			int defDef = stats[2];
			int natQuality = stats[6];

			int[] ms = { 1, 0 };
			int n = ItemPanel.getEffectType(skillId, this.game);

			IconPainter ft = new IconPainter();
			switch (n) {
			case 0:
			case 39:
				BattleUnit.getTemplateType(character.type);
				BattleUnit.getTemplateType(target.type);
				ms = this.calcSimpleDamage(b_cnt, b_hits, natQuality, skillId, level, -1);
				// Unit type 1 with buff 33 deals 6/5 damage, so 100 becomes 120. Buff 35 then
				// applies the same item-11 multiplier as basic attacks.
				if (character.type == 1
						&& BattleUnit.hasBuff(character, 33)) {
					ms[1] = ms[1] * 6 / 5;
				}
				if (BattleUnit.hasBuff(character, 35)) {
					ms[1] = ms[1] * ItemPanel.getStackedPrice(11, this.game, BattleUnit.getBuffValue(character, 35)) / 100;
				}
				ft.phase = n;
				ft.level = level;
				ft.skillId = skillId;
				ft.cellY = -1 * ms[1];
				ft.cellX = -1 * ms[1];
				if (ms[0] == 0) {
					ad.looping = true;
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
			case 8:
			case 13:
			case 14:
			case 18:
			case 19:
			case 22:
			case 26:
			case 27:
			case 29:
			case 30:
			case 31:
			case 32:
			case 34:
			case 35:
			case 38:
			case 41:
				// Status effects store a duration in cellW and strength in cellY. dirty comes from
				// the stacked mana odds, and only a dirty roll with a positive price also deals
				// damage.
				if (n == 34) {
					ft.hitsMana = true;
				}
				ft.phase = n;
				ft.skillId = skillId;
				ft.level = level;
				ft.cellW = ItemPanel.getStackedSpeed(skillId, this.game, level);
				ft.cellY = ItemPanel.getStackedHealth(skillId, this.game, level);

				int odds = ItemPanel.getStackedMana(skillId, this.game, level);
				if (GfxUtil.randomInt(GameScreen.random, 100) <= odds) {
					ft.dirty = true;
				} else {
					ft.dirty = false;
				}
				if (ft.dirty) {
					BattleUnit.isAvailable();
				}
				if (ms[0] == 0) {
					ad.looping = true;
				}
				if (ft.dirty && ItemPanel.getStackedPrice(skillId, this.game, level) > 0) {
					BattleUnit.getTemplateType(character.type);
					BattleUnit.getTemplateType(target.type);
					ms = this.calcSimpleDamage(b_cnt, b_hits, defDef, skillId, level, -1);
					// Types 41 and 34 replace the damage with a share of the target's maxMp, with
					// opposite signs. After the final negation 34 is stored as a positive change
					// and 41 as a negative one.
					if (n == 41) {
						ms[1] = target.maxMp * ItemPanel.getStackedPrice(skillId, this.game, level) / 100;
						ms[0] = 1;
					} else if (n == 34) {
						ms[1] = -1 * target.maxMp * ItemPanel.getStackedPrice(skillId, this.game, level) / 100;
						ms[0] = 1;
					}
					if (ms[0] == 0) {
						ad.looping = true;
					}
					// In this branch buff 33 gives 3/2 instead of the 6/5 used for direct damage.
					if (character.type == 1
							&& BattleUnit.hasBuff(character, 33)) {
						ms[1] = ms[1] * 3 / 2;
					}
					if (BattleUnit.hasBuff(character, 35)) {
						ms[1] = ms[1] * ItemPanel.getStackedPrice(11, this.game, BattleUnit.getBuffValue(character, 35)) / 100;
					}
					ms[1] = -ms[1];
					ft.cellX = ms[1];
				}
				break;
			case 6:
			case 36:
				// Heals by a percent of the target's max hp: maxHp 600 at price 25 gives 150. The
				// same amount goes in indices and cellX/cellY.
				ms[1] = target.maxHp * ItemPanel.getStackedPrice(skillId, this.game, level)
						/ 100;
				ft.cellW = ItemPanel.getStackedSpeed(skillId, this.game, level);
				ft.level = level;
				ft.skillId = skillId;
				ft.phase = n;
				ad.height = -1;
				ft.cellY = ms[1];
				ft.cellX = ms[1];
				break;
			case 9:
				// Cast on the caster itself, it stores -2 * maxHp so the caster falls. On another
				// unit it heals to full plus 1, fills mp immediately and is shown with phase 6,
				// the heal phase.
				if (target == character) {
					ms[1] = character.maxHp * -2;
					ft.phase = n;
				} else {
					ms[1] = target.maxHp - target.hp + 1;
					targets[i].mp = targets[i].maxMp;
					ft.phase = 6;
				}
				ad.height = -1;
				ft.cellY = ms[1];
				ft.cellX = ms[1];
				break;
			case 10: {
				int accuracy = ItemPanel.getStackedPrice(skillId, this.game, level);
				BattleUnit.getTemplateType(this.game.character.type);
				BattleUnit.getTemplateType(target.type);
				// The stacked price is passed as counter-damage power, and the caster's magic
				// serves as the target's dodge input.
				ms = this.calcCounterDamage(b_atk, b_qual, b_hits, defDef, accuracy, -1, target);
				if (character.type == 1
						&& BattleUnit.hasBuff(character, 33)) {
					ms[1] = ms[1] * 3 / 2;
				}
				if (BattleUnit.hasBuff(character, 35)) {
					ms[1] = ms[1] * ItemPanel.getStackedPrice(11, this.game, BattleUnit.getBuffValue(character, 35)) / 100;
				}
				if (ms[0] == 0) {
					ad.looping = true;
				}
				if (ms[0] == 0) {
					ad.looping = true;
				}
				ms[1] = -ms[1];
				ft.skillId = skillId;
				ft.phase = n;
				ft.cellY = ms[1];
				ft.cellX = ms[1];
				break;
			}
			case 11:
				ft.phase = n;
				ft.cellW = ItemPanel.getStackedSpeed(skillId, this.game, level);
				ft.cellY = ItemPanel.getStackedHealth(skillId, this.game, level);
				ft.skillId = skillId;
				// Types 11 and 12 deal half the caster's attack or defense, but only when dirty is
				// set, and dirty is not set anywhere in this branch.
				if (ft.dirty && ItemPanel.getStackedPrice(skillId, this.game, level) > 0) {
					ms[0] = 1;
					ms[1] = b_atk / 2;
					if (ms[0] == 0) {
						ad.looping = true;
					}
					ms[1] = -ms[1];
					ft.cellX = ms[1];
				}
				break;
			case 12:
				ft.phase = n;
				ft.cellW = ItemPanel.getStackedSpeed(skillId, this.game, level);
				ft.cellY = ItemPanel.getStackedHealth(skillId, this.game, level);
				if (ft.dirty && ItemPanel.getStackedPrice(skillId, this.game, level) > 0) {
					ms[0] = 1;
					ms[1] = b_cnt / 2;
					if (ms[0] == 0) {
						ad.looping = true;
					}
					ms[1] = -ms[1];
					ft.cellX = ms[1];
				}
				break;
			case 24:
				// Removes a fifth of the target's max hp.
				ms[1] = target.maxHp / 5;
				ft.phase = n;
				ft.skillId = skillId;
				ad.height = -1;
				ft.cellY = -ms[1];
				ft.cellX = -ms[1];
				break;
			case 25:
				ft.cellW = ItemPanel.getStackedSpeed(skillId, this.game, level);
				ft.phase = n;
				ad.height = -1;
				ft.cellY = 0;
				ft.cellX = 0;
				break;
			case 28:
				ft.cellW = ItemPanel.getStackedSpeed(skillId, this.game, level);
				ft.phase = n;
				ad.height = -1;
				ft.cellY = 0;
				ft.skillId = skillId;
				// The stacked price is stored directly as the effect amount.
				ft.cellX = ItemPanel.getStackedPrice(skillId, this.game, level);
				ft.cellY = ft.cellX;
				break;
			case 37:
				// Types 37 and 40 use calcDamage, which skips defense: 37 scales attack, 40 scales
				// the defense stat, both with luck as crit rate.
				ms = this.calcDamage(b_atk, b_hits, b_qual, skillId, level, -1, target);
				if (character.type == 1
						&& BattleUnit.hasBuff(character, 33)) {
					ms[1] = ms[1] * 6 / 5;
				}
				if (BattleUnit.hasBuff(character, 35)) {
					ms[1] = ms[1] * ItemPanel.getStackedPrice(11, this.game, BattleUnit.getBuffValue(character, 35)) / 100;
				}
				ft.phase = n;
				ft.skillId = skillId;
				ft.cellY = -1 * ms[1];
				ft.cellX = -1 * ms[1];
				if (ms[0] == 0) {
					ad.looping = true;
				}
				break;
			case 40:
				ms = this.calcDamage(b_cnt, b_hits, b_qual, skillId, level, -1, target);
				if (character.type == 1
						&& BattleUnit.hasBuff(character, 33)) {
					ms[1] = ms[1] * 6 / 5;
				}
				if (BattleUnit.hasBuff(character, 35)) {
					ms[1] = ms[1] * ItemPanel.getStackedPrice(11, this.game, BattleUnit.getBuffValue(character, 35)) / 100;
				}
				ft.phase = n;
				ft.skillId = skillId;
				ft.cellY = -1 * ms[1];
				ft.cellX = -1 * ms[1];
				if (ms[0] == 0) {
					ad.looping = true;
				}
				break;
			default:
				break;
			}
			deficits[i] = ms[1];
			infos[i] = ft;
		}
		ad.frames = infos;
		ad.indices = deficits;
		this.game.messages.addElement(ad);
	}

	/**
	 * Spends energy or mp but leaves at least 1, so spending 10 from 10 mp leaves 1.
	 */
	private static void spendSkillCost(BattleUnit target, int amount, boolean rage) {
		if (rage) {
			target.energy -= amount;
			if (target.energy <= 0) {
				target.energy = 1;
			}
		} else {
			target.mp -= amount;
			if (target.mp <= 0) {
				target.mp = 1;
			}
		}
	}

	/**
	 * Casts a skill on every living unit of one side. Rage skills come from the command ring,
	 * which has no skill-menu state to pop, and always cast at level 1. Mp skills pop the skill
	 * menu and use the selected skill's level.
	 */
	private void applySkillTargets(boolean facing, int skill) {
		int weight = ItemPanel.getMagicCost(skill, this.game);
		int resource = BattleManager.isRageSkill(skill)
				? this.game.character.energy : this.game.character.mp;
		if (weight > resource) {
			if (!BattleManager.isRageSkill(skill)) {
				GameScreen.popState();
			}
			GameScreen.queueMessage(BattleManager.isRageSkill(skill) ? "\u6012\u6c14\u4e0d\u8db3" : "\u5185\u529b\u4e0d\u8db3", null);
		} else {
			this.game.heroes = this.pickTargets(facing);
			BattleManager.spendSkillCost(this.game.character, weight, BattleManager.isRageSkill(skill));
			this.applySkill(skill, BattleManager.isRageSkill(skill) ? 1 : this.game.character.skills[this.game.charges][1], this.game.character, this.game.heroes);
			if (!BattleManager.isRageSkill(skill)) {
				GameScreen.popState();
			}
			this.endAction(2);
		}
	}

	/**
	 * Skill-menu input. Confirm saves the choice per unit type and dispatches on target type: 0
	 * single enemy, 1 all enemies, 2 single ally, 3 all allies, 4 self. Up/down change the skill
	 * with wrap-around, and left/right scroll help lines.
	 */
	final void onSkillMenuKey(int key) {
		int numItems = GameScreen.countSkills(this.game.character);
		if (numItems <= 0) {
			return;
		}
		switch (key) {
		case -7:
			MenuScreen.helpLines = null;
			GameScreen.popState();
			return;
		case -5:
		case -6:
		case 53:
			this.game.lastChoices[this.game.character.type][1] =
					(byte) this.game.charges;
			int skill;
			int weight = ItemPanel.getTargetType(skill = this.game.character.skills[this.game.charges][0], this.game);
			GameScreen.skillMenuActive = false;
			switch (weight) {
			case 0:
				this.beginTargeting(1, true);
				return;
			case 1:
				this.applySkillTargets(true, this.game.character.skills[this.game.charges][0]);
				return;
			case 2:
				this.beginTargeting(1, false);
				return;
			case 3:
				this.applySkillTargets(false, this.game.character.skills[this.game.charges][0]);
				return;
			case 4: {
				BattleUnit[] us = { this.game.character };
				int weight1 = ItemPanel.getMagicCost(skill, this.game);
				// The self-target case does its own cost check, since it bypasses both the picker
				// and applySkillTargets.
				if (weight1 > (BattleManager.isRageSkill(skill)
						? this.game.character.energy : this.game.character.mp)) {
					GameScreen.popState();
					GameScreen.queueMessage(BattleManager.isRageSkill(skill) ? "\u6012\u6c14\u4e0d\u8db3" : "\u5185\u529b\u4e0d\u8db3", null);
					return;
				}
				BattleManager.spendSkillCost(this.game.character, weight1, BattleManager.isRageSkill(skill));
				this.applySkill(skill, this.game.character.skills[this.game.charges][1],
						this.game.character, us);
				GameScreen.popState();
				this.endAction(2);
				return;
			}
			default:
				return;
			}
		case 54:
		case -4:
			// Help scrolling wraps around MenuScreen.helpLines, which must be loaded; the other
			// keys set it to null.
			if (++MenuScreen.helpScroll >= MenuScreen.helpLines.length) {
				MenuScreen.helpScroll = 0;
			}
			break;
		case 52:
		case -3:
			if (--MenuScreen.helpScroll < 0) {
				MenuScreen.helpScroll = MenuScreen.helpLines.length - 1;
			}
			break;
		case 56:
		case -2:
			this.game.comboCount = 0;
			this.game.charges++;
			MenuScreen.helpLines = null;
			if (this.game.charges >= numItems) {
				this.game.charges = 0;
			}
			break;
		case 50:
		case -1:
			this.game.comboCount = 0;
			this.game.charges--;
			MenuScreen.helpLines = null;
			if (this.game.charges < 0) {
				this.game.charges = numItems - 1;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only ids 23 and 24, the set skills in skillCodes, are paid from energy.
	 */
	private static boolean isRageSkill(int id) {
		if (id >= 23) {
			return id <= 24;
		}
		return false;
	}

	/**
	 * True when no living, unacted unit can act. If some living, unacted unit is blocked only by
	 * buff 32, that buff is removed from the last such slot, so the unit can act in a later round.
	 */
	private boolean allActed(BattleUnit[] slots) {
		byte assistIdx = -1;
		for (byte i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				if (slots[i].alive && !slots[i].actionDone
						&& canAct(slots[i])) {
					return false;
				}
				if (slots[i].alive && !slots[i].actionDone
						&& BattleUnit.hasBuff(slots[i], 32)) {
					assistIdx = i;
				}
			}
		}
		if (assistIdx != -1) {
			BattleUnit.removeBuff(slots[assistIdx], 32);
		}
		return true;
	}

	/**
	 * Returns the first living unit, or slot 0 when none is alive. That slot may be null or dead,
	 * so callers check alive again.
	 */
	private static BattleUnit pickFirstAlive(BattleUnit[] victims) {
		int i = 0;
		for (int j = 0; j < victims.length; j++) {
			if (victims[j] != null && victims[j].alive) {
				i = j;
				break;
			}
		}
		BattleUnit actor = victims[i];
		return actor;
	}

	/**
	 * Lowest hp among the living slots; ties keep the earlier slot.
	 */
	private static BattleUnit pickWeakest(BattleUnit[] slots) {
		// Returns null when no slot holds a living unit.
		BattleUnit damaged = null;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i].alive) {
				if (damaged == null) {
					damaged = slots[i];
				} else {
					BattleUnit cc2 = slots[i];
					damaged = damaged.hp <= cc2.hp ? damaged : cc2;
				}
			}
		}
		return damaged;
	}

	/**
	 * Per-round tick of one buff on a unit. It adds a floating number and changes hp or mp
	 * according to the buff's phase, then grants rewards if that tick left no enemy standing.
	 */
	private void applyEffect(BattleUnit vitim, IconPainter effect) {
		CooldownCounter rg;
		int i = 0;
		int value;
		switch (effect.phase) {
		case 27:
		case 29:
			// Types 27 and 29 deal cellY percent of max hp. Above level 1, skill 11 adds level*50
			// and skill 3 adds 20 + level*80. For maxHp 1000 and cellY 5 that is -50, and skill 3
			// at level 2 makes it -230.
			value = vitim.maxHp * effect.cellY / 100;
			i = -1 * value;
			if (effect.level > 1) {
				switch (effect.skillId) {
				case 11:
					i -= effect.level * 50;
					break;
				case 3:
					i -= 20 + effect.level * 80;
					break;
				default:
					break;
				}
			}
			rg = new CooldownCounter();
			rg.value = i;
			vitim.effects.addElement(rg);
			BattleUnit.changeHp(vitim, i);
			break;
		case 6:
			i = effect.cellY;
			rg = new CooldownCounter();
			rg.value = i;
			vitim.effects.addElement(rg);
			BattleUnit.changeHp(vitim, i);
			break;
		case 34:
			// Mana regen adds cellY to mp, capped, but the floating number shows a tenth of maxMp
			// in the mana colour.
			vitim.mp += effect.cellY;
			if (vitim.mp > vitim.maxMp) {
				vitim.mp = vitim.maxMp;
			}
			rg = new CooldownCounter();
			value = vitim.maxMp / 10;
			rg.value = value;
			rg.mana = true;
			vitim.effects.addElement(rg);
			break;
		case 5:
			value = vitim.maxHp * effect.cellY / 100;
			i = -1 * value;
			rg = new CooldownCounter();
			rg.value = i;
			vitim.effects.addElement(rg);
			BattleUnit.changeHp(vitim, i);
			break;
		case 41:
			i = effect.cellX;
			rg = new CooldownCounter();
			rg.value = i;
			vitim.effects.addElement(rg);
			BattleUnit.changeHp(vitim, i);
			break;
		case 11:
		case 12:
			i = effect.cellX;
			rg = new CooldownCounter();
			rg.value = i;
			vitim.effects.addElement(rg);
			BattleUnit.changeHp(vitim, i);
			break;
		default:
			break;
		}
		if (!this.game.anyStanding(false)) {
			this.game.grantRewards();
		}
	}
}
