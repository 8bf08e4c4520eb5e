import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Game screen: per-frame update of balls, paddle, falling bonuses and brick hits.
public final class GameCanvas extends Canvas implements GameConstants, Runnable, PlayerListener {

	private AudioManager audio;

	private static long savedTime = 0L;

	private static Image cachedImage;

	private static long frameTime = 0L;

	public static short screenHeight = 208;

	public static short scrollX = 0;

	private int messageId;

	private static SpriteSheet mainSprites = null;

	private static SpriteSheet bonusSprites = null;

	private DeviceInfo deviceInfo;

	private long bonusStartTime = 0L;

	private long powerStartTime = 0L;

	private boolean ballHeld;

	public static int fieldLeft;

	public static int fieldTop;

	public static int fieldRight;

	private static int fieldBottom;

	private int[] ballBounceCount;

	private int fixedShift = 10;

	private int[][] ballRadius;

	private int paddleMode;

	private int paddleOffset;

	private int[] paddleRect = {0, 0, 0, 0, 0, 0};

	private boolean paddleContact;

	private int[] ballSpeeds;

	private int speedThreshold;

	private int speedStep;

	private int paddleSpeed;

	private int basePaddleSpeed;

	private boolean[] movingRight;

	private boolean[] movingDown;

	private long deltaTime;

	private int[][] bricks;

	private int ballSlots;

	private int ballCount;

	private int[][] balls;

	private boolean[] ballActive;

	private boolean[] ballReleased;

	public static int stageIndex;

	private int[][] bonuses;

	private int bonusCount;

	public int[][] levelGrid;

	private int paddleSize;

	private int shieldHits;

	private boolean shieldOff;

	private boolean catchMode;

	private boolean catchEnabled;

	private boolean ballCaught;

	private int caughtBall;

	private boolean powerActive;

	public int[] progress;

	private int score;

	private int coinsTotal;

	private boolean[] hudDirty;

	private int lives;

	private int coins;

	private boolean releasePending;

	private boolean paddleActive;

	private int gameState;

	private int[][] shots;

	private int lastShot;

	private boolean fireMode;

	private int[][] brickEffects;

	private int lastBrickEffect;

	private int[][] hitResults;

	public boolean[] firstPickup;

	private boolean blinkState;

	private boolean extraStepActive = false;

	private int extraStep = 0;

	private int paddleBounce = 0;

	private int bounceTimer = 100;

	private int shieldBreakTime;

	private int effectHeight;

	private boolean lifeLost;

	private boolean multiBallMode;

	private int lifeLostTime;

	private int[] lifeLostPos;

	private int[] shieldEffects;

	private int slowTimer;

	private int fastTimer;

	private int modeTimer;

	private int powerTimer;

	private int blinkTimer;

	private boolean powerOn;

	private boolean bonusFlying;

	private int[] flyingBonus;

	public int[][] brickLayout;

	public int[][] bonusLayout;

	public final void update() {
		// A fresh table each frame, with one row per ball slot, so a hit from the last frame is
		// never applied again.
		hitResults = new int[10][3];
		for (int ball = 0; ball < ballSlots; ball++) {
			if (!ballActive[ball] || !ballReleased[ball])
				continue;
			extraStepActive = false;
			// lowest position a ball may reach before it counts as fallen
			int bottomLine = fieldBottom - (ballRadius[ball][0] << 1)
					- (Utils.getFrameSize(mainSprites, 109, 1) >> 1);
			// Balls whose [7] is 6 skip the wall and floor checks.
			if (balls[ball][7] != 6) {
				if (balls[ball][2] <= fieldTop) {
					ballBounceCount[ball] += 3;
					movingDown[ball] = true;
					clampAngle(ball);
					// Positions use 10 fraction bits, so 1024 is one pixel. The ball is moved back
					// by its overshoot plus one pixel: a top of fieldTop - 3000 becomes fieldTop +
					// 1024. Only one wall is handled per frame, and the top wall goes first.
					balls[ball][2] += Math.abs(fieldTop - balls[ball][2]) + 1024;
					updateBounds(ball, true);
				} else if (balls[ball][1] <= fieldLeft) {
					movingRight[ball] = true;
					clampAngle(ball);
					balls[ball][1] += Math.abs(fieldLeft - balls[ball][1]) + 1024;
					updateBounds(ball, true);
				} else if (balls[ball][5] >= fieldRight) {
					movingRight[ball] = false;
					clampAngle(ball);
					balls[ball][1] -= Math.abs(fieldRight - balls[ball][5]) + 1024;
					updateBounds(ball, true);
				} else if (balls[ball][2] >= bottomLine) {
					// In multi-ball mode a fallen ball is removed even while a shield is up.
					// Otherwise a life is lost only with no shield left, and only once until
					// lifeLost is cleared.
					if (multiBallMode) {
						loseBall(ball, true);
					} else if (shieldHits == 0 && !lifeLost) {
						lifeLost = true;
						Utils.playAnimation("3", "/exterier.anm2", frameTime);
						lifeLostTime = (int) frameTime;
						lifeLostPos[0] = balls[ball][3] >> fixedShift;
						lifeLostPos[1] = balls[ball][4] >> fixedShift;
					}
				}
			}

			// the shield bounces the ball back up and records a hit effect
			if (shieldHits != 0 && balls[ball][2] >= bottomLine) {
				balls[ball][2] = bottomLine - 1;
				movingDown[ball] = false;
				clampAngle(ball);
				shieldHits--;
				if (shieldHits == 0) {
					shieldOff = true;
					Utils.playAnimation("6", "/exterier.anm2", frameTime);
					Utils.playAnimation("2", "/exterier.anm2", frameTime);
					shieldBreakTime = (int) frameTime;
				}
				// shieldEffects[0] is the count of used entries. Each hit appends an x,y pair
				// after it, and [0] >> 1 is the effect's index into EFFECT_FRAMES.
				shieldEffects[shieldEffects[0] + 1] = (balls[ball][3] >> fixedShift)
						- (Utils.getFrameSize(mainSprites, GameConstants.EFFECT_FRAMES[shieldEffects[0] >> 1], 0) >> 1);
				// This centres the frame in a strip effectHeight tall at the screen bottom. With
				// screenHeight 208, effectHeight 20 and a frame 10 high, y is 208 - 10 - 5 = 193.
				shieldEffects[shieldEffects[0] + 2] = screenHeight
						- Utils.getFrameSize(mainSprites, GameConstants.EFFECT_FRAMES[shieldEffects[0] >> 1], 1)
						- ((effectHeight - Utils.getFrameSize(mainSprites, GameConstants.EFFECT_FRAMES[shieldEffects[0] >> 1], 1)) >> 1);
				shieldEffects[0] += 2;
			}

			if (gameState != 1 && paddleActive) {
				boolean hit = false;
				// paddle springs back after a bounce
				if (paddleBounce != 0) {
					// The dip lasts 100 units of deltaTime. Then the paddle rises 2048 (two
					// pixels) and a caught ball rises with it, so it stays seated on the paddle.
					if (bounceTimer - deltaTime > 0L) {
						bounceTimer = (int) (bounceTimer - deltaTime);
					} else {
						bounceTimer = 100;
						paddleRect[1] -= 2048;
						paddleBounce = 0;
						if (catchEnabled && ballCaught) {
							balls[caughtBall][2] -= 2048;
							updateBounds(caughtBall, false);
						}
						paddleContact = true;
					}
				}
				if (balls[ball][6] >= paddleRect[5] + paddleOffset) {
					if (movingDown[ball]
							&& balls[ball][2] <= paddleRect[1] + paddleOffset
							&& balls[ball][6] >= paddleRect[1] + paddleOffset) {
						if (balls[ball][3] >= paddleRect[0] && balls[ball][3] <= paddleRect[2]) {
							if (canBounce(ball)) {
								bounceTop(ball);
							}
							// hit is set even when canBounce refuses, so the sound and the paddle
							// dip still happen.
							hit = true;
						} else if (balls[ball][5] >= paddleRect[0] && balls[ball][3] <= paddleRect[0]) {
							if (canBounce(ball)) {
								bounceCorner(ball, 3);
							}
							hit = true;
						} else if (balls[ball][3] >= paddleRect[2] && balls[ball][1] <= paddleRect[2]) {
							if (canBounce(ball)) {
								bounceCorner(ball, 0);
							}
							hit = true;
						}
					}

					if (movingRight[ball]) {
						if (balls[ball][1] <= paddleRect[0] && balls[ball][5] >= paddleRect[0]) {
							if (balls[ball][4] >= paddleRect[1] + paddleOffset && balls[ball][4] <= paddleRect[3]) {
								movingRight[ball] = false;
								hit = true;
							} else if (balls[ball][4] >= paddleRect[3] && balls[ball][2] <= paddleRect[3]) {
								bounceCorner(ball, 2);
								hit = true;
							}
						}
					} else {
						if (balls[ball][1] <= paddleRect[2] && balls[ball][5] >= paddleRect[2]) {
							if (balls[ball][4] >= paddleRect[1] + paddleOffset && balls[ball][4] <= paddleRect[3]) {
								movingRight[ball] = true;
								hit = true;
							} else if (balls[ball][4] >= paddleRect[3] && balls[ball][2] <= paddleRect[3]) {
								bounceCorner(ball, 1);
								hit = true;
							}
						}
					}

					if (!paddleContact) {
						if (balls[ball][6] >= paddleRect[1] + paddleOffset) {
							if (balls[ball][5] >= paddleRect[0] && balls[ball][5] <= paddleRect[2]) {
								paddleContact = true;
							} else if (balls[ball][1] < paddleRect[0]) {
								paddleContact = false;
							} else if (balls[ball][1] > paddleRect[2]) {
								paddleContact = false;
							} else {
								paddleContact = true;
							}
						} else {
							paddleContact = false;
						}
					}

					if (hit) {
						// The paddle dips only while no dip is pending, which keeps the 2048 down
						// and up moves paired.
						if (paddleBounce == 0) {
							audio.playSound(2);
							paddleBounce = 1;
							paddleRect[1] += 2048;
							if (catchEnabled && ballCaught) {
								balls[caughtBall][2] += 2048;
								updateBounds(caughtBall, false);
							}
							paddleContact = true;
						}
						clampAngle(ball);
						if (balls[ball][8] == 5 && balls[ball][9] == 3) {
							triggerSpecial(ball);
						}
					}
				}
			}

			if (!deviceInfo.isRunning()) {
				if (extraStep > 0) {
					checkCollision(ball, 0, 1, extraStep);
					extraStepActive = false;
				}
				// -1 means no brick was hit. Both passes record into this row, and the hit is
				// applied once after them.
				hitResults[ball][0] = -1;
				checkCollision(ball, 0, 0, 0);
				checkCollision(ball, 0, 1, 0);
				if (hitResults[ball][0] > -1) {
					applyHit(hitResults[ball][1], hitResults[ball][2], ball, hitResults[ball][0]);
				}
			}
		}

		if (bonusFlying) {
			int lastBall = 0;
			// Only slots 0 to 6 hold balls, because slot 7 is scratch space for brick effects. If
			// none is active, lastBall stays 0.
			for (int n = 0; n < 7; n++) {
				if (ballActive[n]) {
					lastBall = n;
				}
			}
			int width = Utils.getFrameSize(bonusSprites, 79, 0) << fixedShift;
			// The width is in fixed point, but the height covers only half the frame.
			int height = Utils.getFrameSize(bonusSprites, 79, 1) << (fixedShift - 1);
			if (balls[lastBall][2] < flyingBonus[2]) {
				bonusFlying = false;
				score += 100;
				hudDirty[1] = true;
				centerLabel(1, score);
			}
			if (Utils.intersects(balls[lastBall][1], balls[lastBall][2], balls[lastBall][5], balls[lastBall][6],
					flyingBonus[1], flyingBonus[2], flyingBonus[1] + width, flyingBonus[2] + height)) {
				movingDown[lastBall] = true;
			}
		}
		if (frameTime - bonusStartTime > 10000L) {
			bonusFlying = false;
		}

		for (int bonus = 0; bonus < bonusCount; bonus++) {
			if (!paddleActive || bonuses[bonus][4] < paddleRect[1] + paddleOffset)
				continue;
			boolean overPaddle = (bonuses[bonus][3] >= paddleRect[0] && bonuses[bonus][3] <= paddleRect[2])
					|| (bonuses[bonus][1] >= paddleRect[0] && bonuses[bonus][1] <= paddleRect[2]);
			if (!overPaddle)
				continue;
			audio.playSound(1);
			// the first pickup of a bonus type only shows its explanation
			if (firstPickup[bonuses[bonus][0] - 1]) {
				firstPickup[bonuses[bonus][0] - 1] = false;
				messageId = 226 + bonuses[bonus][0] - 1;
				showMessage(10);
				// The bonus is neither collected nor removed, and the rest of the list waits. With
				// the flag now cleared, a later frame that still finds it over the paddle collects
				// it.
				break;
			}
			collectBonus(bonus);
			int type = bonuses[bonus][0];
			if (type == 1) {
				fireMode = true;
				catchMode = false;
				ballReleased[caughtBall] = true;
				if (!catchMode) {
					catchEnabled = false;
				}
				shieldOff = catchMode;
				ballCaught = false;
				ballHeld = false;
				releasePending = false;
			} else if (type == 2) {
				setMode(1);
			} else if (type == 3) {
				setMode(3);
			} else if (type == 4) {
				setMode(2);
				modeTimer = 30000;
			} else if (type == 5) {
				shieldHits = 3;
			} else if (type == 6) {
				if (!bonusFlying) {
					setPaddleState(3, false, false);
					setMode(paddleMode);
					if (releasePending) {
						ballReleased[caughtBall] = true;
						if (!catchMode) {
							catchEnabled = false;
						}
						shieldOff = catchMode;
						ballCaught = false;
						ballHeld = false;
						releasePending = false;
					}
				}
			} else if (type == 7) {
				catchEnabled = true;
				catchMode = true;
				fireMode = false;
			} else if (type == 8) {
				slowTimer = 10000;
				// Multiplying before dividing keeps whole results: a basePaddleSpeed of 7 gives 3
				// here and 14 for type 12.
				paddleSpeed = 50 * basePaddleSpeed / 100;
				for (int n = 0; n < ballSlots; n++) {
					if (ballSpeeds[n] >= speedThreshold) {
						ballSpeeds[n] -= speedStep;
					}
				}
			} else if (type == 9) {
				// Lives never exceed 9, for every bonus that grants one.
				if (lives < 9) {
					lives++;
				}
				centerLabel(0, lives);
				hudDirty[0] = true;
			} else if (type == 10) {
				if (paddleSize < 8) {
					paddleSize++;
				}
				resizePaddle(bonus);
			} else if (type == 11) {
				flyingBonus[0] = 1;
				// The bonus is centred on ball 0's x. Its top sits three quarters of the way from
				// fieldTop to the paddle top, less one frame height: with fieldTop 0 and paddle
				// top 204800, that is 153600 minus the height.
				flyingBonus[1] = balls[0][3] - (Utils.getFrameSize(bonusSprites, 79, 0) << (fixedShift - 1));
				flyingBonus[2] = fieldTop + 3 * (paddleRect[1] - fieldTop) / 4
						- (Utils.getFrameSize(bonusSprites, 79, 1) << fixedShift);
				// Every active ball is turned into a life. Only when it is the sole ball is it
				// lost with true.
				for (int n = 0; n < 7; n++) {
					if (ballActive[n]) {
						if (ballCount > 1) {
							if (lives < 9) {
								lives++;
							}
							loseBall(n, false);
						} else {
							if (lives < 9) {
								lives++;
							}
							loseBall(n, true);
						}
					}
				}
				bonusFlying = true;
				bonusStartTime = frameTime;
			} else if (type == 12) {
				fastTimer = 10000;
				paddleSpeed = 100 * basePaddleSpeed / 50;
				for (int n = 0; n < ballSlots; n++) {
					if (ballSpeeds[n] <= speedThreshold) {
						ballSpeeds[n] += speedStep;
					}
				}
			} else if (type == 13) {
				powerTimer = 10000;
				powerOn = true;
			} else if (type == 14) {
				blinkTimer = 2500;
				blinkState = false;
			} else if (type == 15) {
				powerActive = true;
				powerStartTime = frameTime;
			} else if (type == 16) {
				if (paddleSize > 0) {
					paddleSize--;
				}
				resizePaddle(bonus);
			} else if (type == 17) {
				coins++;
				// Every 15th coin grants a life and resets the counter, while coinsTotal keeps
				// counting.
				if (coins == 15) {
					coins = 0;
					if (lives < 9) {
						lives++;
					}
					centerLabel(0, lives);
					hudDirty[0] = true;
				}
				hudDirty[2] = true;
				centerLabel(2, coins);
				coinsTotal++;
			}
			removeBonus(bonus);
		}

		if (!deviceInfo.isRunning()) {
			// lastShot is inclusive, and freed slots hold -1.
			for (int shot = 0; shot < lastShot + 1; shot++) {
				if (shots[shot][0] != -1) {
					checkCollision(shot, 2, 1, 0);
					checkCollision(shot, 2, 0, 0);
				}
			}
		}

		if (!deviceInfo.isRunning()) {
			// slot 7 takes the bounds of an affected brick to test it against the others
			for (int effect = 0; effect < lastBrickEffect + 1; effect++) {
				if (brickEffects[effect][2] != -1) {
					int brick = brickEffects[effect][2];
					// Row 7 of balls and of ballRadius is overwritten here, so both need at least
					// eight rows. The radius is half the brick height, and [8] = 11 marks the
					// entry as a brick.
					balls[7][1] = bricks[brick][1];
					balls[7][2] = bricks[brick][2];
					balls[7][3] = bricks[brick][1] + ((bricks[brick][3] - bricks[brick][1]) >> 1);
					balls[7][4] = bricks[brick][2] + ((bricks[brick][4] - bricks[brick][2]) >> 1);
					balls[7][5] = bricks[brick][3];
					balls[7][6] = bricks[brick][4];
					balls[7][8] = 11;
					ballRadius[7][0] = (bricks[brick][4] - bricks[brick][2]) >> 1;
					checkCollision(7, 0, 0, 0);
					checkCollision(7, 0, 1, 0);
				}
			}
		}

		if (deviceInfo.isRunning()) {
			hitResults[0][0] = -1;
			deviceInfo.step();
			// This result is always applied to slot 0.
			if (hitResults[0][0] > -1) {
				applyHit(hitResults[0][1], hitResults[0][2], 0, hitResults[0][0]);
			}
		}
	}

}
