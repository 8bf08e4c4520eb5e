import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements GameConstants, Runnable, PlayerListener {
	public static GameCanvas instance = null;

    private AudioManager audio;
    private static Image backgroundImage;
    public Random random;

	private static long frameTime = 0L;
	private static long eventTime = 0L;
	public static short screenWidth = 176;
	public static short screenHeight = 208;
    public static short offsetX = 0;
	public static short scrollX = 0;

	private int messageIndex;

	public static String defaultLabel = TEXTS[0];
    private boolean movingRight;
	private int audioPlayer;
    public static int	cameraX;

	private int[] angles2;
	private short[] sinTable;
    private int fixedShift = 10;
	private int[][] frameSizes;
	private int hudRow;
	private int[] speeds;
	private int baseSpeed;
	private int buttonHeight;
	private int accelStep;
    private boolean[] cellFilled;
	private boolean[] active4;
	private int[][] objectData;
	private int activeCount;
	private int[][] cells;
	private boolean[] alive;
	private int[] indices;
	private int[][][] cellItems;
	public static int    cameraX2;
	public static int	cameraY2;
	private int[][] deadList;
    private int[] effectSlots;
    public int[][] buttons;
	private int[] spawnZ;
	private int[] freeList;
	private int depth;
	private int combo;
	private int actionPoints;
	private int[][] exitPoints;
	private int phase2;
	private boolean fireReady;
	private int[][] bullets;
	private int[][] bonusTimers;
	private int bonusCount;
	private int progressBarWidth;
	private int[][] blockSlots;
	private int cellMax;
	public int[] counters;
	public boolean[] flags;
	private boolean found = false;
	private int extraCount = 0;
	private int	bestDistance;
	private int	bestScore;
	private static int[][] activeItems;
	private static int	activeCount2;
	public int	activeSlots;
	private int	firstUnit;
	public int[][] groups;
	public int[][] triggers;

	private void updateEntity(int unitCount, int slotIdx, int laneIdx, int mode, int unitType) {
		int iteration;

        if (slotIdx == -1) {
            iteration = 1;
		}
		else if (mode == 0) {
            iteration = indices.length;
		}
		else {
            iteration = cellItems[unitCount][slotIdx].length;
		}

		for (int i = 0; i < iteration; ++i) {
			int entityIndex;

			if (slotIdx == -1) {
                entityIndex = unitCount;
			}
			else if (mode == 0) {
                entityIndex = indices[i];
                // Skips objects with no hits left and objects whose group has its [1] set to 1.
                if (objectData[entityIndex][7] <= 0 || mode == 0 && groups[spawnZ[entityIndex]][1] == 1) {
                    continue;
                }
			}
			else {
                entityIndex = cellItems[unitCount][slotIdx][i];
                // Cell lists store entity index plus one, and a zero marks the end. Reaching it
                // returns from the whole method, not only this loop.
                if (--entityIndex < 0) {
                    return;
				}
                if (objectData[entityIndex][7] <= 0) {
                    continue;
                }

                int seen = 0;

                // freeList[0..depth) holds entities already handled in this pass. depth is never
                // reset here, so an entity listed in several cells is processed once until the
                // caller clears it.
                for (int k = 0; k < depth; ++k) {
                    if (freeList[k] == entityIndex) {
                        seen = 1;
                        break;
                    }
                }

				if (seen != 0) {
                    continue;
                }

                freeList[depth++] = entityIndex;
			}

            // Cell units are tested against the object's bounding box before any per-type work.
            if (slotIdx != -1 && unitType == 0) {
                if (!GameUtil.intersects(cells[laneIdx][1], cells[laneIdx][2], cells[laneIdx][5], cells[laneIdx][6],
						objectData[entityIndex][1], objectData[entityIndex][2], objectData[entityIndex][3],
						objectData[entityIndex][4])) {
					continue;
				}
            }

			if (unitType == 0 || unitType == 2) {
				boolean hitRight = false;
				boolean hitLeft = false;
                boolean useCollisionOffset = false;
                int collisionOffset = 0;
                int autoMoveDir = 0;
                int collisionLane = -1;

				// Type code [6] sets the flags. hitRight only requests a collision test. hitLeft
				// also requests one but blocks the damage and scoring path at 478, so the object
				// is touched without being consumed.
				if (objectData[entityIndex][6] == 0 || objectData[entityIndex][6] == 25) {
					hitLeft = true;
				}
				else if (objectData[entityIndex][6] == 1 || objectData[entityIndex][6] == 5
                    || objectData[entityIndex][6] == 4 || objectData[entityIndex][6] == 2
                    || objectData[entityIndex][6] == 3 || objectData[entityIndex][6] == 30
                    || objectData[entityIndex][6] == 33 || objectData[entityIndex][6] == 34
                    || objectData[entityIndex][6] == 38 || objectData[entityIndex][6] == 39
                    || objectData[entityIndex][6] == 41) {
                    hitRight = true;
                }
                else if (objectData[entityIndex][6] == 19 || objectData[entityIndex][6] == 1019
                    || objectData[entityIndex][6] == 2019 || objectData[entityIndex][6] == 3019) {
                    hitRight = true;
                    // A 19-family object with a live kind-19 active item ([6] > 0) is still tested
                    // but takes no damage until that item runs out.
                    if (activeCount2 > 0) {
                        for (int k = 0; k < activeCount2; ++k) {
                            int[] item;
                            if ((item = activeItems[k]) != null && item[0] == entityIndex
                                && item[1] == 19 && item[6] > 0) {
                                useCollisionOffset = true;
                                hitLeft = true;
                            }
                        }
                    }
                }
                else if (objectData[entityIndex][6] == 35 || objectData[entityIndex][6] == 37
                    || objectData[entityIndex][6] == 36) {
                    hitLeft = true;
                }
                else if (objectData[entityIndex][6] == 6) {
                    hitRight = true;
                    autoMoveDir = 2;
                }
                else if (objectData[entityIndex][6] == 7) {
                    hitRight = true;
                    autoMoveDir = 1;
                }
                else if (objectData[entityIndex][6] == 8) {
                    hitRight = true;
                    autoMoveDir = 3;
                }
                else if (objectData[entityIndex][6] == 9) {
                    hitRight = true;
                    autoMoveDir = 4;
                }
                else if (objectData[entityIndex][6] == 10) {
                    hitLeft = true;
                }
                else if (objectData[entityIndex][6] == 1010) {
                    hitRight = true;
                }
                else if (objectData[entityIndex][6] == 21 || objectData[entityIndex][6] == 20
						|| objectData[entityIndex][6] == 22	|| objectData[entityIndex][6] == 23
						|| objectData[entityIndex][6] == 24) {
					// [8] == -1 marks an entity queued at 779 by an earlier blast. It skips
					// geometry and counts as hit when reprocessed.
					if (objectData[entityIndex][8] != -1) {
						hitRight = true;
					}
					else {
						collisionLane = 1;
						hitLeft = false;
					}
                }
                else if (objectData[entityIndex][6] == 14 || objectData[entityIndex][6] == 1014) {
                    hitRight = true;
                }
                else if (objectData[entityIndex][6] == 17 || objectData[entityIndex][6] == 16
                    || objectData[entityIndex][6] == 26) {
                    hitLeft = true;
                }
                else if (objectData[entityIndex][6] == 13) {
                    useCollisionOffset = true;
                    collisionOffset = 1;
                }

                if (unitType == 0) {
					// Cell states 1 to 3 turn every hit into one that damages. Types 0, 25 and 35
					// to 37 keep their normal no-damage behaviour.
					if (cells[laneIdx][8] > 0 && cells[laneIdx][8] < 4) {
						useCollisionOffset = true;
						hitLeft = false;
						if (objectData[entityIndex][6] == 0 || objectData[entityIndex][6] == 25
							|| objectData[entityIndex][6] == 35
							|| objectData[entityIndex][6] == 37
							|| objectData[entityIndex][6] == 36) {
							useCollisionOffset = false;
							hitLeft = true;
						}
					}
					else if (cells[laneIdx][8] == 4) {
						hitLeft = false;
						hitRight = true;
					}
					else if (cells[laneIdx][8] == 5 && phase2 == 1) {
						useCollisionOffset = true;
						hitLeft = false;
					}
				}

				if (hitRight || hitLeft || useCollisionOffset) {
                    if (unitType == 0) {
						// State 10 is set on blast cell 8 at 773, so everything handed to the
						// blast counts as hit without a geometry test.
						if (cells[laneIdx][8] == 10) {
							collisionLane = 1;
						}
						else if (cells[laneIdx][8] > 0 && cells[laneIdx][8] < 4
							&& !(objectData[entityIndex][6] == 0
							|| objectData[entityIndex][6] == 25
							|| objectData[entityIndex][6] == 35
							|| objectData[entityIndex][6] == 37
							|| objectData[entityIndex][6] == 36)) {
							collisionLane = 1;
						}
						else {
							// Shape [0] is 0 for boxes and 1 for circles. Any other shape leaves
							// collisionLane at -1.
							if (objectData[entityIndex][0] == 0) {
								collisionLane = checkBoxCollision(laneIdx, useCollisionOffset, autoMoveDir, objectData[entityIndex][1],
									objectData[entityIndex][2], objectData[entityIndex][3], objectData[entityIndex][4]);
							}
							else if (objectData[entityIndex][0] == 1) {
								// round obstacle: push the cell out and reflect its angle
								int circleCenterX = objectData[entityIndex][5] >> 1;
								// Positions are fixed point with 10 fraction bits. [5] is the
								// diameter, so circleCenterX is the radius. distX and distY run
								// from the cell centre ([3], [4]) to the circle centre. reach is
								// radius plus the cell's half size: radius 8192 and half size 4096
								// give 12288.
								long distX = cells[laneIdx][3] - objectData[entityIndex][1] - circleCenterX;
								long distY = cells[laneIdx][4] - objectData[entityIndex][2] - circleCenterX;
								int reach = (objectData[entityIndex][5] >> 1) + frameSizes[laneIdx][0];
								int distance = integerSqrt(distX * distX + distY * distY);

								if (distance >= reach) {
									collisionLane = -1;
								}
								else if (collisionOffset != 0) {
									// collisionOffset is set only for type 13, which counts only
									// once the cell centre is inside the circle, not on first
									// touch.
									if (distance <= circleCenterX) {
										collisionLane = 1;
									}
									else {
										collisionLane = -1;
									}
								}
								else if (useCollisionOffset) {
									collisionLane = 1;
								}
								else {
									int cellHalfWidth = reach - distance;
									// The push is the overlap plus a quarter of it plus 256, a
									// quarter pixel at fixedShift 10. An overlap of 1024 (one
									// pixel) pushes 1024 + 256 + 256 = 1536, which leaves a gap so
									// the next frame does not hit again.
									int push = cellHalfWidth + ((cellHalfWidth >> 2) + 256);
									// distX divided by the distance with its fixed-point scale
									// dropped gives the cosine scaled by 1024, and searchTable
									// turns that into an index shared by cosTable and sinTable.
									int sinIndex = searchTable(Math.abs((int) distX / (distance >> fixedShift)));
									int distanceToMoveX1 = push * cosTable[sinIndex] >> fixedShift;
									int distanceToMoveY1 = push * sinTable[sinIndex] >> fixedShift;
									int circleRadius = objectData[entityIndex][5] >> 1;
									int circleQuadrant;
									// The quadrant compares the cell centre with the object's
									// centre ([3]/[4] minus the radius). 1 is left-above, 2
									// left-below, 3 right-above and 4 right-below, and the cell is
									// pushed away on both axes to match.
									if (cells[laneIdx][3] < objectData[entityIndex][3] - circleRadius) {
										circleQuadrant = cells[laneIdx][4] < objectData[entityIndex][4] - circleRadius ? 1 : 2;
									}
									else {
										circleQuadrant = cells[laneIdx][4] < objectData[entityIndex][4] - circleRadius ? 3 : 4;
									}

									if (circleQuadrant == 1) {
										cells[laneIdx][1] -= distanceToMoveX1;
										cells[laneIdx][2] -= distanceToMoveY1;
									} else if (circleQuadrant == 2) {
										cells[laneIdx][1] -= distanceToMoveX1;
										cells[laneIdx][2] += distanceToMoveY1;
									} else if (circleQuadrant == 3) {
										cells[laneIdx][1] += distanceToMoveX1;
										cells[laneIdx][2] -= distanceToMoveY1;
									} else {
										cells[laneIdx][1] += distanceToMoveX1;
										cells[laneIdx][2] += distanceToMoveY1;
									}

									// [1] and [2] moved, so the derived bounds must be recomputed
									// before the angle step reads the cell again.
									updateBounds(laneIdx, true);
									int angleIndex = searchTable(Math.abs((int) distX / (reach >> fixedShift)));
									int currentAngle = angles2[laneIdx];
									int degreeVal = 90 - angleIndex;
									int relAngle;
									if (circleQuadrant != 1 && circleQuadrant != 4) {
										// angles2 holds only a magnitude from 0 to 90. cellFilled
										// and active4 hold the horizontal and vertical sense (517
										// and 524 place the cell on the right and bottom edge when
										// they are set). Equal flags reverse how the contact angle
										// combines with the current one.
										if (!cellFilled[laneIdx] && !active4[laneIdx] || cellFilled[laneIdx] && active4[laneIdx]) {
											relAngle = degreeVal - currentAngle;
										} else {
											relAngle = degreeVal + currentAngle;
										}
									} else if (!cellFilled[laneIdx] && !active4[laneIdx] || cellFilled[laneIdx] && active4[laneIdx]) {
										relAngle = degreeVal + currentAngle;
									} else {
										relAngle = degreeVal - currentAngle;
									}

									// Folds the relative angle into 0..90 so the band tests below
									// need not handle signs.
									int incidence = relAngle > 90 ? 180 - relAngle : Math.abs(relAngle);
									// Depending on which band the incidence falls in, one or both
									// direction flags flip. This is how the bounce reverses the
									// horizontal and/or vertical motion.
									if (degreeVal < 45) {
										if (incidence >= degreeVal && incidence <= 90 - degreeVal) {
											cellFilled[laneIdx] = !cellFilled[laneIdx];
										} else if (incidence > 90 - degreeVal && incidence <= 90) {
											cellFilled[laneIdx] = !cellFilled[laneIdx];
											active4[laneIdx] = !active4[laneIdx];
										}
									} else if (incidence >= 90 - degreeVal && incidence <= degreeVal) {
										active4[laneIdx] = !active4[laneIdx];
									} else if (incidence > degreeVal && incidence <= 90) {
										cellFilled[laneIdx] = !cellFilled[laneIdx];
										active4[laneIdx] = !active4[laneIdx];
									}

									int reflected;
									if (incidence <= 90 - degreeVal) {
										if (currentAngle < incidence) {
											reflected = degreeVal + incidence;
										} else if (currentAngle < degreeVal) {
											reflected = degreeVal + incidence;
										} else {
											reflected = degreeVal - incidence;
										}
									} else if (currentAngle < 90 - incidence || currentAngle < 90 - degreeVal) {
										reflected = 180 - degreeVal - incidence;
									} else {
										reflected = degreeVal - incidence;
									}
									// Folds the result back into 0..90, because direction lives in
									// the flags and not in the angle.
									reflected = reflected > 90 ? reflected - 90 : Math.abs(reflected);

									angles2[laneIdx] = reflected;
									collisionLane = 1;
								}
							}

							if (cells[laneIdx][8] == 5) {
								fireReady = true;
							}
						}
                    }
					else if (unitType == 2) {
						// A kind-1 bullet sets [7] to 1 so the decrement at 484 brings a
						// damageable object straight to zero. hitLeft objects keep their count.
						if (GameUtil.intersects(bullets[laneIdx][1], bullets[laneIdx][2],
							bullets[laneIdx][3], bullets[laneIdx][4],
							objectData[entityIndex][1], objectData[entityIndex][2],
							objectData[entityIndex][3], objectData[entityIndex][4])) {
							if (bullets[laneIdx][0] == 1 && !hitLeft) {
								objectData[entityIndex][7] = 1;
							}

							popStack(laneIdx);
							collisionLane = 1;
							spawnEffect(9, bullets[laneIdx][1] >> fixedShift, bullets[laneIdx][2] >> fixedShift, (int) frameTime, 0, 0, 0);
						}
					}
                }

				if (objectData[entityIndex][6] == 0 || objectData[entityIndex][6] == 25) {
					if (collisionLane >= 0) {
						spawnEffect(10, objectData[entityIndex][1] >> fixedShift, objectData[entityIndex][2] >> fixedShift, (int) frameTime, 3, 0, 0);
					}
				}

				if (collisionLane >= 0 && collisionLane <= 4) {
					// The two speed passes run in this order. With baseSpeed 10 and buttonHeight
					// 3, 8 goes to 11 and back to 8, 6 ends at 9, 10 stays 10 and 12 ends at 9.
					if (objectData[entityIndex][6] == 17 || objectData[entityIndex][6] == 16) {
						if (unitType == 0) {
							actionPoints += 15;
							if (Math.abs(random.nextInt() % 2) == 1) {
								if (collisionLane == 1) {
									cellFilled[laneIdx] = !cellFilled[laneIdx];
								} else if (collisionLane == 2) {
									active4[laneIdx] = !active4[laneIdx];
								} else if (collisionLane == 3) {
									cellFilled[laneIdx] = !cellFilled[laneIdx];
								} else if (collisionLane == 4) {
									active4[laneIdx] = !active4[laneIdx];
								}
							}

							angles2[laneIdx] = Math.abs(random.nextInt() % 90);
							bestScore = 10000;

							for (int j = 0; j < activeCount; ++j) {
								if (speeds[j] <= baseSpeed) {
									speeds[j] += buttonHeight;
								}
							}

							bestDistance = 10000;

							for (int k = 0; k < activeCount; ++k) {
								if (speeds[k] >= baseSpeed) {
									speeds[k] -= buttonHeight;
								}
							}
						}
					}
					else if (objectData[entityIndex][6] == 26) {
						++actionPoints;
						if (cells[laneIdx][3] <= objectData[entityIndex][1] + (objectData[entityIndex][3] - objectData[entityIndex][1] >> 1)) {
							cellFilled[laneIdx] = false;
						}
						else {
							cellFilled[laneIdx] = true;
						}

						angles2[laneIdx] = 90;
					}
					else if (objectData[entityIndex][6] == 35 && objectData[entityIndex][10] != 91
						|| objectData[entityIndex][6] == 36 && objectData[entityIndex][10] != 93
						|| objectData[entityIndex][6] == 37 && objectData[entityIndex][10] != 95) {
						int[] newItem = new int[9];
						if (objectData[entityIndex][6] == 35) {
							newItem[0] = entityIndex;
							newItem[1] = 35;
							newItem[8] = 5;
							objectData[entityIndex][10] = 91;
						}
						else if (objectData[entityIndex][6] == 36) {
							newItem[0] = entityIndex;
							newItem[1] = 36;
							newItem[8] = 7;
							objectData[entityIndex][10] = 93;
						}
						else if (objectData[entityIndex][6] == 37) {
							newItem[0] = entityIndex;
							newItem[1] = 37;
							newItem[8] = 3;
							objectData[entityIndex][10] = 95;
						}

						newItem[6] = 1;
						newItem[7] = 1000;
						newItem[2] = objectData[entityIndex][1];
						newItem[3] = objectData[entityIndex][2];
						newItem[4] = objectData[entityIndex][3];
						newItem[5] = objectData[entityIndex][4];
						activeItems[activeCount2] = newItem;
						++activeCount2;
						drawUnit(entityIndex, true);
						actionPoints += 20;
					}
				}

				// In state 4 every contact is reduced to code 0, so the per-side flag flips at 394
				// do not apply.
				if (cells[laneIdx][8] == 4 && collisionLane >= 0) {
					collisionLane = 0;
				}

				// Lanes 7 and up, including blast cell 8, always take the damage path even for
				// no-damage types.
				if (laneIdx >= 7) {
					hitLeft = false;
				}

				if (collisionLane >= 0 && collisionLane <= 4 && !hitLeft) {
					if (unitType == 0) {
						audio.play(4);
					}

					// Type 13 never loses hit count. 514 also resets it to 1, so it can be used
					// again.
					if (objectData[entityIndex][6] != 13) {
						--objectData[entityIndex][7];
					}

					// In states 1 to 3 a hit destroys the object outright and counts the state
					// down. Reaching 1 returns the cell to state 0 and mode 0.
					if (unitType == 0
						&& cells[laneIdx][8] > 0
						&& cells[laneIdx][8] < 4) {

						if (objectData[entityIndex][6] != 13) {
							objectData[entityIndex][7] = 0;
						}

						if (cells[laneIdx][8] <= 1) {
							hudRow = 0;
							cells[laneIdx][8] = 0;
							cells[laneIdx][9] = 0;
							setMode(0);
							cells[laneIdx][7] = exitPoints[0][frameSizes[laneIdx][1]];
						}
						else {
							--cells[laneIdx][8];
						}
					}
					else if (unitType == 0
						&& cells[laneIdx][8] == 5) {
						if (phase2 == 1 && objectData[entityIndex][6] != 13) {
							objectData[entityIndex][7] = 0;
						}
					}
					else if (unitType == 0
						&& objectData[entityIndex][6] == 13) {
						objectData[entityIndex][7] = 1;
						if (laneIdx < 7) {
							// Type 13 moves the cell to the edge of its paired object [9], picking
							// the edge from the direction flags, and randomises the angle.
							int playerId = objectData[entityIndex][9];
							if (cellFilled[laneIdx]) {
								cells[laneIdx][1] = objectData[playerId][3];
							}
							else {
								cells[laneIdx][1] = objectData[playerId][1] - frameSizes[laneIdx][0];
							}

							if (active4[laneIdx]) {
								cells[laneIdx][2] = objectData[playerId][4];
							}
							else {
								cells[laneIdx][2] = objectData[playerId][2] - frameSizes[laneIdx][0];
							}

							updateBounds(laneIdx, true);
							angles2[laneIdx] = Math.abs(random.nextInt() % 90);
							alive[laneIdx] = false;
							int centerX = objectData[entityIndex][1] + (objectData[entityIndex][3] - objectData[entityIndex][1] >> 1);
							int centerY = objectData[entityIndex][2] + (objectData[entityIndex][4] - objectData[entityIndex][2] >> 1);
							spawnEffect(8, centerX >> fixedShift, centerY >> fixedShift, (int) frameTime, 1, laneIdx, playerId);
						}
					}

					if (objectData[entityIndex][6] == 4) {
						// combo stays within 0..8: type 4 lowers it, type 5 raises it.
						if (combo > 0) {
							--combo;
						}

						updateSelection(laneIdx);
						// flags[15] and flags[9] are cleared before showing their message, so each
						// message appears only once.
						if (flags[15]) {
							flags[15] = false;
							messageIndex = 241;
							showScreen(10);
						}

						showLabel(-3);
					}
					else if (objectData[entityIndex][6] == 5) {
						if (combo < 8) {
							++combo;
						}

						updateSelection(laneIdx);
						actionPoints += 50;

						if (flags[9]) {
							flags[9] = false;
							messageIndex = 235;
							showScreen(10);
						}

						showLabel(-2);
					}
					else if (objectData[entityIndex][6] == 14) {
						// Type 14 becomes 1014 with one hit left, so the first hit changes its
						// look instead of removing it.
						objectData[entityIndex][7] = 1;
						objectData[entityIndex][6] = 1014;
						objectData[entityIndex][10] = 51;
						drawUnit(entityIndex, true);
					}
					else if (objectData[entityIndex][6] == 1010) {
						for (int i1 = 0; i1 < bonusCount; ++i1) {
							if (bonusTimers[i1][0] == entityIndex) {
								actionPoints += 5;

								// Removes the matching bonus timer by shifting later entries down,
								// which keeps their order.
								for (int k = i1; k < bonusCount - 1; ++k) {
									bonusTimers[k][0] = bonusTimers[k + 1][0];
									bonusTimers[k][1] = bonusTimers[k + 1][1];
								}

								--bonusCount;
								break;
							}
						}
					} else if (objectData[entityIndex][6] == 2) {
						actionPoints += 5;
						// [10] counts hits up to a cap of 350.
						if (objectData[entityIndex][10] < 350) {
							++objectData[entityIndex][10];
						}

						if (objectData[entityIndex][7] != 0) {
							if (entityIndex < firstUnit) {
								drawUnit(entityIndex, false);
							} else {
								drawUnit(entityIndex, true);
							}
						}
					}
					else if (objectData[entityIndex][6] == 3) {
						actionPoints += 5;
						if (objectData[entityIndex][10] < 350) {
							++objectData[entityIndex][10];
						}

						if (objectData[entityIndex][7] != 0) {
							if (entityIndex < firstUnit) {
								drawUnit(entityIndex, false);
							} else {
								drawUnit(entityIndex, false);
								drawUnit(entityIndex, true);
							}
						}
					}
					else if (objectData[entityIndex][6] == 30) {
						actionPoints += 200;
						activeSlots = 0;
					} else if (objectData[entityIndex][6] == 33) {
						actionPoints += 20;
					}
					else if (objectData[entityIndex][6] == 34) {
						actionPoints += 30;
					}
					else if (objectData[entityIndex][6] == 38) {
						actionPoints += 50;
					}
					else if (objectData[entityIndex][6] == 39) {
						actionPoints += 100;
					}
					else if (objectData[entityIndex][6] == 1) {
						if (objectData[entityIndex][10] == 1 || objectData[entityIndex][10] == 2) {
							actionPoints += 7;
						}
						else if (objectData[entityIndex][10] == BONUS_FRAMES[0] || objectData[entityIndex][10] == BONUS_FRAMES[1]) {
							actionPoints += 15;
						}
						else if (objectData[entityIndex][10] == BONUS_FRAMES[2]) {
							actionPoints += 10;
						} else {
							actionPoints += 5;
						}
					}
					else if (objectData[entityIndex][6] == 41) {
						actionPoints += 10;
						int slotIndex = allocSlot(cellMax + 1);
						blockSlots[slotIndex][0] = objectData[entityIndex][10];
						getBlockSlots()[getCellMax()][1] = getObjectData()[entityIndex][9];
						getBlockSlots()[getCellMax()][2] = entityIndex;
						drawUnit(entityIndex, false);
						// continue skips the removal block at 783 for type 41.
						continue;
					}
					else if (getObjectData()[entityIndex][6] != 21
						&& getObjectData()[entityIndex][6] != 20
						&& getObjectData()[entityIndex][6] != 22
						&& getObjectData()[entityIndex][6] != 23
						&& getObjectData()[entityIndex][6] != 24) {

						if (getObjectData()[entityIndex][6] != 19
							&& getObjectData()[entityIndex][6] != 1019
							&& getObjectData()[entityIndex][6] != 2019) {

							if (getObjectData()[entityIndex][6] == 0) {
								setActionPoints(getActionPoints() + 10);
							}
							else if (getObjectData()[entityIndex][6] == 7) {
								setActionPoints(getActionPoints() + 15);
							}
							else if (getObjectData()[entityIndex][6] == 6) {
								setActionPoints(getActionPoints() + 15);
							}
							else if (getObjectData()[entityIndex][6] == 8) {
								setActionPoints(getActionPoints() + 15);
							}
							else if (getObjectData()[entityIndex][6] == 9) {
								setActionPoints(getActionPoints() + 15);
							}  else if (getObjectData()[entityIndex][6] == 25
								|| getObjectData()[entityIndex][6] == 35
								|| getObjectData()[entityIndex][6] == 36
								|| getObjectData()[entityIndex][6] == 37) {
								getObjectData()[entityIndex][7] = 1;
							}
						}
						else {
							setActionPoints(getActionPoints() + 10);
							int stage = 0;
							if (getActiveItemCount() > 0) {
								for (int k = 0; k < getActiveItemCount(); ++k) {
									int[] item;
									if ((item = (int[]) getActiveItems()[k]) != null && item[0] == entityIndex
										&& item[1] == 19) {
										stage = item[8];
									}
								}
							}

							// Each hit adds 1000 to the type, so 19 becomes 1019, then 2019, then
							// 3019. 3019 is outside the list at 662 and scores nothing more. stage
							// comes from the last kind-19 item of this entity: stage 0 shows
							// STAGE_FRAMES[0] and stores 1.
							getObjectData()[entityIndex][6] += 1000;
							getObjectData()[entityIndex][10] = STAGE_FRAMES[stage++];
							drawUnit(entityIndex, false);
							int[] newItem = new int[9];
							newItem[0] = entityIndex;
							newItem[1] = 19;
							newItem[6] = 3000;
							newItem[7] = 3000;
							newItem[8] = stage;
							getActiveItems()[getActiveItemCount()] = newItem;
							setActiveItemCount(getActiveItemCount() + 1);
							spawnEffect(EFFECT_TYPES[GameUtil.randomInt(0, EFFECT_TYPES.length)],
								(getObjectData()[entityIndex][1] + (getObjectData()[entityIndex][3] - getObjectData()[entityIndex][1] >> 1)) >> getFixedShift(),
								(getObjectData()[entityIndex][2] + (getObjectData()[entityIndex][4] - getObjectData()[entityIndex][2] >> 1)) >> getFixedShift(),
								(int) getFrameTime(), 0, 0, 0);
						}
					}
					else {
						if (getObjectData()[entityIndex][6] != 21 && getObjectData()[entityIndex][6] != 20) {
							if (getObjectData()[entityIndex][6] == 24) {
								setActionPoints(getActionPoints() + 50);
							}
							else {
								setActionPoints(getActionPoints() + 35);
							}
						}
						else {
							setActionPoints(getActionPoints() + 2);
						}

						// found is a field, so only one blast is built until it is cleared. Later
						// blasts are queued in pending units with [8] = -1.
						if (!found) {
							// blast area around the object, stored in cell slot 8
							int moveDir = 0;
							int laneWidth = 0;
							int slotHeight = 0;
							boolean skipResult = false;
							boolean isSpecialCheck = false;
							// Type 21 reaches 1.5 × progressBarWidth and type 20 twice that. Types
							// 22 and 23 span a full screen width or height (for example 176 <<
							// 10), and type 24 spans both.
							int centerX = getObjectData()[entityIndex][1] + (getObjectData()[entityIndex][3] - getObjectData()[entityIndex][1] >> 1);
							int centerY = getObjectData()[entityIndex][2] + (getObjectData()[entityIndex][4] - getObjectData()[entityIndex][2] >> 1);
							if (getObjectData()[entityIndex][6] == 21) {
								moveDir = 3 * progressBarWidth >> 1;
							} else if (getObjectData()[entityIndex][6] == 20) {
								moveDir = 3 * progressBarWidth;
							} else if (getObjectData()[entityIndex][6] == 22) {
								laneWidth = screenWidth << getFixedShift();
								skipResult = true;
							} else if (getObjectData()[entityIndex][6] == 23) {
								slotHeight = screenHeight << getFixedShift();
								isSpecialCheck = true;
							} else if (getObjectData()[entityIndex][6] == 24) {
								laneWidth = screenWidth << getFixedShift();
								slotHeight = screenHeight << getFixedShift();
								skipResult = true;
								isSpecialCheck = true;
							}

							getCells()[8][1] = centerX - moveDir - laneWidth;
							getCells()[8][2] = centerY - moveDir - slotHeight;
							getCells()[8][3] = centerX;
							getCells()[8][4] = centerY;
							getCells()[8][5] = centerX + moveDir + laneWidth;
							getCells()[8][6] = centerY + moveDir + slotHeight;
							frameSizes[8][0] = moveDir + laneWidth + slotHeight;
							if (skipResult) {
								// A horizontal band is widened by half the object's height, and a
								// vertical band by half its width.
								int skipState = getObjectData()[entityIndex][4] - getObjectData()[entityIndex][2] >> 1;
								getCells()[8][2] -= skipState;
								getCells()[8][6] += skipState;
							} else if (isSpecialCheck) {
								int skipState = getObjectData()[entityIndex][3] - getObjectData()[entityIndex][1] >> 1;
								getCells()[8][1] -= skipState;
								getCells()[8][5] += skipState;
							}

							getCells()[8][8] = 10;
							found = true;
							floodFill(8, 0, 0, 0);
							floodFill(8, 0, 1, 0);
						} else {
							getPendingUnits()[extraCount++] = (short) entityIndex;
							getObjectData()[entityIndex][8] = -1;
						}
					}

					// Only at zero hits: triggers of the entity's spawnZ group count down (only
					// for entities below firstUnit), and activeSlots drops by one for scoring
					// types but never below zero.
					if (getObjectData()[entityIndex][7] == 0) {
						if (entityIndex < getFirstUnit()) {
							for (int k = 0; k < triggers.length; ++k) {
								if (triggers[k][4] == spawnZ[entityIndex]) {
									--triggers[k][0];
								}
							}
						}

						if (getObjectData()[entityIndex][6] != 0
							&& getObjectData()[entityIndex][6] != 25
							&& getObjectData()[entityIndex][6] != 17
							&& getObjectData()[entityIndex][6] != 26
							&& getObjectData()[entityIndex][6] != 16
							&& getObjectData()[entityIndex][6] != 13
							&& getObjectData()[entityIndex][6] != 5
							&& getObjectData()[entityIndex][6] != 4
							&& getObjectData()[entityIndex][6] != 35
							&& getObjectData()[entityIndex][6] != 37
							&& getObjectData()[entityIndex][6] != 36	&& activeSlots > 0) {
							--activeSlots;
						}

						getRefreshFlags()[1] = true;
						centerLabel(1, getActionPoints());
						if (getObjectData()[entityIndex][8] > 0) {
							placeEntry(entityIndex, 0);
						}

						tickUnit(entityIndex);
					}
				}
				else {
					// Plays when the test ran but the result was no contact, or the contact did no
					// damage.
					getAudio().play(5);
				}
			}
        }
    }
}
