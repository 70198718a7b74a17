import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable
{

	private static GameMIDlet midlet;
	private static boolean soundOn = true;
	private static boolean musicEnabled = true;
	private static int mapIndex;
	private static int level = 0;
	private static final int[] buttonOffsets = { 40, 0 };
	private static byte screenState = 0;
	private int mode;
	private int dialogFlag;
	private Enemy[] enemies3;
	private Bullet[] actorData;
	private Bullet[] actorPool;
	private Level2 effects;
	private Collider collider;

	// Takes the first free slot of the pool, searching from the end, and starts a sprite from the given template.
	private void spawnSprite(byte type, byte animation, byte state, byte direction, int x, int y, int angle, int timer) {
		// If no slot has state 0, nothing is spawned and no error is raised.
		for (int i = actorPool.length - 1; i >= 0; i--) {
			if (actorPool[i].state == 0) {
				actorPool[i].init(actorData[type]);
				actorPool[i].setAnimation(animation);
				actorPool[i].state = state;
				actorPool[i].direction = direction;
				actorPool[i].setPosition(x, y);
				// The initial velocity comes from the template's speed along the angle, not from
				// the slot's previous value.
				actorPool[i].setVelocity(actorData[type].speed * Geometry.cos(angle), actorData[type].speed * Geometry.sin(angle));
				actorPool[i].timer = timer;
				((Sprite) actorPool[i]).alive = true;
				return;
			}
		}
	}

	/**
	 * Per-kind state machine. State 0 marks a free slot, 1 counts the timer down, 2 resolves hits,
	 * and 3 frees the slot once the last animation frame shows. With checkTargets false, hit
	 * checks and target picks are skipped.
	 */
	private void updateSprite(boolean checkTargets, int index) {
		switch (actorPool[index].kind) {
			case 0:
			case 1:
			case 4:
			case 5:
				switch (actorPool[index].state) {
					case 2:
						if (checkTargets) {
							resolveBulletHits(index);
						}
						return;
					case 3:
						if (((Sprite) actorPool[index]).frame == actorPool[index].getFrameCount() - 1) {
							actorPool[index].state = 0;
							((Sprite) actorPool[index]).alive = false;
						}
						return;
					default:
						return;
				}
			case 2:
				switch (actorPool[index].state) {
					case 1:
						actorPool[index].timer--;
						// When the timer runs out, the sprite launches at a fixed angle. A
						// direction without a case leaves it in state 1, and the timer keeps
						// falling, so the same check repeats each tick.
						if (actorPool[index].timer <= 0) {
							switch (actorPool[index].direction) {
								case 0:
									actorPool[index].setAngle(270);
									actorPool[index].state = 2;
									break;
								case 1:
									actorPool[index].setAngle(90);
									actorPool[index].state = 2;
									break;
								default:
									break;
							}
						}
						return;
					case 2:
						if (checkTargets) {
							resolveBulletHits(index);
						}
						return;
					default:
						return;
				}
			case 3:
				switch (actorPool[index].state) {
					case 1:
						actorPool[index].timer--;
						if (actorPool[index].timer <= 0) {
							switch (actorPool[index].direction) {
								case 0:
									actorPool[index].setAngle(270);
									actorPool[index].setAnimation(0);
									actorPool[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies3.length; i++) {
											// Aims at the first live enemy in the left half of the
											// field, with x shifted to pixels. If none is found,
											// the angle stays 270.
											if (enemies3[i].health != 0 && enemies3[i].x >> 8 <= effects.width >> 1) {
												steerTowardTarget(index, i);
												break;
											}
										}
									}
									break;
								case 1:
									actorPool[index].setAngle(270);
									actorPool[index].setAnimation(0);
									actorPool[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies3.length; i++) {
											// Direction 1 takes the first live enemy in the right
											// half instead.
											if (enemies3[i].health != 0 && enemies3[i].x >> 8 > effects.width >> 1) {
												steerTowardTarget(index, i);
												break;
											}
										}
									}
									break;
								default:
									break;
							}
						}
						return;
					case 2:
						if (checkTargets) {
							resolveBulletHits(index);
						}
						return;
					default:
						return;
				}
			case 6:
				switch (actorPool[index].state) {
					case 1:
						actorPool[index].timer--;
						if (actorPool[index].timer <= 0) {
							switch (actorPool[index].direction) {
								case 0:
									actorPool[index].setAngle(260);
									actorPool[index].state = 2;
									break;
								case 1:
									actorPool[index].setAngle(280);
									actorPool[index].state = 2;
									break;
								case 2:
									actorPool[index].setAngle(250);
									actorPool[index].state = 2;
									break;
								case 3:
									actorPool[index].setAngle(290);
									actorPool[index].state = 2;
									break;
								case 4:
									actorPool[index].setAngle(240);
									actorPool[index].state = 2;
									break;
								case 5:
									actorPool[index].setAngle(300);
									actorPool[index].state = 2;
									break;
								default:
									break;
							}
						}
						return;
					case 2:
						if (checkTargets) {
							resolveBulletHits(index);
						}
						return;
					case 3:
						if (((Sprite) actorPool[index]).frame == actorPool[index].getFrameCount() - 1) {
							actorPool[index].state = 0;
							((Sprite) actorPool[index]).alive = false;
						}
						return;
					default:
						return;
				}
			case 7:
				switch (actorPool[index].state) {
					case 1:
						actorPool[index].timer--;
						if (actorPool[index].timer <= 0) {
							// Even directions fly right of 270 and aim at the right half. Odd ones
							// mirror them to the left, spreading 10, 20 or 30 degrees.
							switch (actorPool[index].direction) {
								case 0:
									actorPool[index].setAngle(280);
									actorPool[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies3.length; i++) {
											if (enemies3[i].health != 0 && enemies3[i].x >> 8 > effects.width >> 1) {
												setSpriteTarget(index, i);
												break;
											}
										}
									}
									break;
								case 1:
									actorPool[index].setAngle(260);
									actorPool[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies3.length; i++) {
											if (enemies3[i].health != 0 && enemies3[i].x >> 8 <= effects.width >> 1) {
												setSpriteTarget(index, i);
												break;
											}
										}
									}
									break;
								case 2:
									actorPool[index].setAngle(290);
									actorPool[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies3.length; i++) {
											if (enemies3[i].health != 0 && enemies3[i].x >> 8 > effects.width >> 1) {
												setSpriteTarget(index, i);
												break;
											}
										}
									}
									break;
								case 3:
									actorPool[index].setAngle(250);
									actorPool[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies3.length; i++) {
											if (enemies3[i].health != 0 && enemies3[i].x >> 8 <= effects.width >> 1) {
												setSpriteTarget(index, i);
												break;
											}
										}
									}
									break;
								case 4:
									actorPool[index].setAngle(300);
									actorPool[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies3.length; i++) {
											if (enemies3[i].health != 0 && enemies3[i].x >> 8 > effects.width >> 1) {
												setSpriteTarget(index, i);
												break;
											}
										}
									}
									break;
								case 5:
									actorPool[index].setAngle(240);
									actorPool[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies3.length; i++) {
											if (enemies3[i].health != 0 && enemies3[i].x >> 8 <= effects.width >> 1) {
												setSpriteTarget(index, i);
												break;
											}
										}
									}
									break;
								default:
									break;
							}
						}
						return;
					case 2:
						if (checkTargets) {
							resolveBulletHits(index);
						}
						return;
					case 3:
						if (((Sprite) actorPool[index]).frame == actorPool[index].getFrameCount() - 1) {
							actorPool[index].state = 0;
							((Sprite) actorPool[index]).alive = false;
						}
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	private void advanceSprites() {
		for (int i = actorPool.length - 1; i >= 0; i--) {
			// Tests the position before this tick's move, converting the coordinates, which carry
			// 8 fractional bits, to pixels. A sprite is freed as soon as collides returns false
			// for it.
			if (actorPool[i].state != 0 && collider.collides(actorPool[i].x >> 8, actorPool[i].y >> 8,
					actorPool[i].height, actorPool[i].radius, actorPool[i].radius)) {
				actorPool[i].move();
				actorPool[i].checkBounds();
				actorPool[i].onHit();
				// Runs after move, checkBounds and onHit, so the state logic sees this tick's
				// movement.
				updateSprite(true, i);
			}
			else {
				actorPool[i].state = 0;
				((Sprite) actorPool[i]).alive = false;
			}
		}
	}

	private void steerTowardTarget(int index, int enemyIndex) {
		actorPool[index].target = enemyIndex;
		// The sprite's velocity is replaced by a heading toward the chosen enemy, and its index is
		// stored as target.
		int[] direction = Geometry.angleBetween(actorPool[index].x, actorPool[index].y, enemies3[enemyIndex].x, enemies3[enemyIndex].y);
		actorPool[index].setVelocity(actorPool[index].speed * direction[0], actorPool[index].speed * direction[1]);
		// Forces maxDist to at least 1 so the ratio below never divides by zero.
		if (actorPool[index].maxDist == 0) {
			actorPool[index].maxDist = 1;
		}
		// Division by maxDist, kept nonzero just above. The result is scaled by 256 and truncated
		// toward zero: dist 3 over maxDist 4 gives 192, which falls in 54..394.
		int ratio = 256 * actorPool[index].dist / actorPool[index].maxDist;
		int animation = 0;
		// Pick one of eight facing frames from the slope ratio and whether the target lies above or below.
		if (actorPool[index].y > enemies3[actorPool[index].target].y) {
			if (ratio < -1207 || ratio > 394) {
				animation = 0;
			}
			else if (ratio >= -1207 && ratio <= -166) {
				animation = 1;
			}
			else if (ratio >= 54 && ratio <= 394) {
				animation = 7;
			}
			else if (ratio > 0 && ratio < 54) {
				animation = 6;
			}
			else if (ratio < 0 && ratio > -166) {
				animation = 2;
			}
		}
		else if (actorPool[index].y <= enemies3[actorPool[index].target].y) {
			if (ratio >= 0 && ratio < 54) {
				animation = 2;
			}
			else if (ratio >= 54 && ratio <= 394) {
				animation = 3;
			}
			else if (ratio > 394 || ratio < -1207) {
				animation = 4;
			}
			else if (ratio >= -1207 && ratio <= -166) {
				animation = 5;
			}
			else if (ratio > -166 && ratio <= 0) {
				animation = 6;
			}
		}
		actorPool[index].setAnimation(animation);
	}

	/**
	 * Same retargeting as steerTowardTarget, but the facing frame is always 0.
	 */
	private void setSpriteTarget(int index, int enemyIndex) {
		actorPool[index].target = enemyIndex;
		int[] direction = Geometry.angleBetween(actorPool[index].x, actorPool[index].y, enemies3[enemyIndex].x, enemies3[enemyIndex].y);
		actorPool[index].setVelocity(actorPool[index].speed * direction[0], actorPool[index].speed * direction[1]);
		if (actorPool[index].maxDist == 0) {
			actorPool[index].maxDist = 1;
		}
		actorPool[index].setAnimation(0);
	}

}
