import javax.microedition.lcdui.Canvas;

/**
 * Main game canvas.
 */
public class GameCanvas extends Canvas implements Runnable
{
	/** Reference to the MIDlet manager class */
	private static GameMIDlet midlet= null;	

	private static int tickCount = 0;
	
	private static int stage = 0;
	private int gaugeStep;
	private	int gaugeCount;
	private int listY;
		
	
	/** Player instance */
	public static GameState player;

	/** Direction of the sweeping plasma shot */
	private boolean isLevelComplete;	

	/**
	 * paintScene - spawns the player's shots for the current weapon and burst patterns
	 *
	 */
	private void paintScene(){
		// The position is read once, so every shot spawned in this call, main and burst, starts
		// from the same snapshot.
		int x = player.px;
		int y = player.py;

		// Only phase 0, 1, 4 and 5 fire a main shot. The level comes from patterns[phase], and
		// only levels 0 to 3 spawn anything; any other value fires nothing. Main shots fire on
		// even frames only.
		switch(player.phase){
			case 0:
				switch(player.patterns[player.phase]){
					case 0:
						if(player.frame%2==0)
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x, y - 3840, 270, 0);

						break;
					case 1:
						if(player.frame%2==0){
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x - 2048, y - 3840, 270, 0);
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x + 2048, y - 3840, 270, 0);
						}
						break;
					// Columns stay 4096 apart: 0 and ±4096 at level 2, then ±2048 and ±6144 at
					// level 3.
					case 2:
						if(player.frame%2==0){
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x, y - 3840, 270, 0);
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x - 4096, y - 3840, 270, 0);
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x + 4096, y - 3840, 270, 0);
						}
						break;
					case 3:
						if(player.frame%2==0){
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x - 2048, y - 3840, 270, 0);
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x + 2048, y - 3840, 270, 0);
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x - 6144, y - 3840, 270, 0);
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x + 6144, y - 3840, 270, 0);
						}
						break;
				}
				break;
			case 1:
				// All shots start from one point and fan out. Levels 0, 2 and 3 add pairs mirrored
				// around 270 (265/275, then 255/285, then 245/295). Level 1 uses 260/270/280
				// instead.
				switch(player.patterns[player.phase]){
					case 0:
						if(player.frame%2==0){
							spawnSprite((byte)1, (byte)1, (byte)2, (byte)0, x, y - 2560, 265, 0);
							spawnSprite((byte)1, (byte)2, (byte)2, (byte)0, x, y - 2560, 275, 0);
						}
						break;
					case 1:
						if(player.frame%2==0){
							spawnSprite((byte)1, (byte)0, (byte)2, (byte)0, x, y - 2560, 270, 0);
							spawnSprite((byte)1, (byte)3, (byte)2, (byte)0, x, y - 2560, 260, 0);
							spawnSprite((byte)1, (byte)4, (byte)2, (byte)0, x, y - 2560, 280, 0);
						}
						break;
					case 2:
						if(player.frame%2==0){
							spawnSprite((byte)1, (byte)1, (byte)2, (byte)0, x, y - 2560, 265, 0);
							spawnSprite((byte)1, (byte)2, (byte)2, (byte)0, x, y - 2560, 275, 0);
							spawnSprite((byte)1, (byte)5, (byte)2, (byte)0, x, y - 2560, 255, 0);
							spawnSprite((byte)1, (byte)6, (byte)2, (byte)0, x, y - 2560, 285, 0);
						}
						break;
					case 3:
						if(player.frame%2==0){
							spawnSprite((byte)1, (byte)1, (byte)2, (byte)0, x, y - 2560, 265, 0);
							spawnSprite((byte)1, (byte)2, (byte)2, (byte)0, x, y - 2560, 275, 0);
							spawnSprite((byte)1, (byte)5, (byte)2, (byte)0, x, y - 2560, 255, 0);
							spawnSprite((byte)1, (byte)6, (byte)2, (byte)0, x, y - 2560, 285, 0);
							spawnSprite((byte)1, (byte)7, (byte)2, (byte)0, x, y - 2560, 245, 0);
							spawnSprite((byte)1, (byte)8, (byte)2, (byte)0, x, y - 2560, 295, 0);
						}
						break;
				}
				break;
			case 4:
				// sweeping shot: the direction flips at each end of the arc
				switch(player.patterns[player.phase]){
					case 0:
						if(player.frame%2==0){
							if(isLevelComplete){
								// Shots only spawn on even frames, so frame%40 here is always
								// even, 0 to 38. The rising ramp runs 250, 252 … 288 and the
								// falling one 290 … 252, so 288 and 252 are the last value each
								// ramp reaches. Example: frame 38 gives 288 and switches to
								// falling; frame 40 gives 290-0=290, continuing from the other
								// end; frame 78 gives 252 and switches back. This assumes frame is
								// non-negative, since Java % keeps the sign of frame.
								int angle = 250+player.frame%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 288)
									isLevelComplete=false;
							}		
							else{
								int angle = 290-player.frame%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 252)
									isLevelComplete=true;
							}
						}
						break;
					case 1:
						if(player.frame%2==0){
							if(isLevelComplete){
								// This angle mirrors the tracked one around 270, since the two
								// always sum to 540. Only the tracked angle decides when the
								// direction flips.
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 290-player.frame%40, 0);
								int angle = 250+player.frame%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 288)
									isLevelComplete=false;
							}
							else{
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 250+player.frame%40, 0);	
								int angle = 290-player.frame%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 252)
									isLevelComplete=true;
							}
						}
						break;
					case 2:
						if(player.frame%2==0){
							// Level 2 adds a fixed shot at 270 to the mirrored sweeping pair.
							spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 270, 0);
							if(isLevelComplete){
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 290-player.frame%40, 0);
								int angle = 250+player.frame%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 288)
									isLevelComplete=false;
							}
							else{
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 250+player.frame%40, 0);
								int angle = 290-player.frame%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 252)
									isLevelComplete=true;
							}
						}
						break;
					case 3:
						if(player.frame%2==0){
							if(isLevelComplete){
								// Level 3 adds a second mirrored pair, and each pair sums to 540.
								// The outer pair differs by direction: 310-f and 230+f here, 270+f
								// and 270-f in the falling branch.
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 310-player.frame%40, 0);
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 230+player.frame%40, 0);
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 290-player.frame%40, 0);
								int angle = 250+player.frame%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 288)
									isLevelComplete=false;
							}
							else{
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 270+player.frame%40, 0);	
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, (270-player.frame%40), 0);
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, (250+player.frame%40), 0);
								int angle = 290-player.frame%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 252)
									isLevelComplete=true;
							}
						}
						break;
				}
				break;
			case 5:
				switch(player.patterns[player.phase]){
					case 0:
						if(player.frame%2==0)
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x, y - 2560, 270, 0);
						break;
					case 1:
						if(player.frame%2==0){
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x - 2560, y - 2560, 270, 0);
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x + 2560, y - 2560, 270, 0);
						}
						break;
					case 2:
						if(player.frame%2==0){
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x, y - 3840, 270, 0);
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x - 2560, y - 2560, 270, 0);
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x + 2560, y - 2560, 270, 0);
						}
						break;
					case 3:
						if(player.frame%2==0){
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x, y - 3840, 270, 0);
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x - 2560, y - 2560, 270, 0);
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x + 2560, y - 2560, 270, 0);
							// The outer pair sits twice as wide as the inner one (±5120 against
							// ±2560) and at y-1280 rather than y-2560.
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x - 5120, y - 1280, 270, 0);
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x + 5120, y - 1280, 270, 0);

						}
						break;
				}
				break;
		}
		// The burst weapon is chosen separately from the main weapon, and both can fire on the
		// same frame. Only burst 2, 3, 6 and 7 spawn anything. patterns is indexed by both phase
		// and burst, so it needs an entry at index 7. Rates: level 0 fires every 30 frames, level
		// 1 every 20, levels 2 and 3 every 10, except burst 3, which stays at 20. All these
		// periods are even, so burst spawns always fall on main-shot frames.
		switch(player.burst){
			case 2:
				switch(player.patterns[player.burst]){
					case 0:
						if(player.frame%30==0){
							// Side pairs mirror around 90: 135/45, and at higher levels 145/35,
							// then 155/25. The last argument rises 3, 4, 5 with each added pair.
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 135, 3);
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x + 2560, y - 2560, 45, 3);
						}
						break;
					case 1:
						if(player.frame%20==0){
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 135, 3);
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x + 2560, y - 2560, 45, 3);
						}
						break;
					case 2:
						if(player.frame%10==0){
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 135, 3);
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x + 2560, y - 2560, 45, 3);
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 145, 4);
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x + 2560, y - 2560, 35, 4);
						}
						break;
					case 3:
						if(player.frame%10==0){
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 135, 3);
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x + 2560, y - 2560, 45, 3);
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 145, 4);
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x + 2560, y - 2560, 35, 4);
							spawnSprite((byte)2, (byte)1, (byte)1, (byte)1, x - 2560, y - 2560, 155, 5);
							spawnSprite((byte)2, (byte)1, (byte)1, (byte)1, x + 2560, y - 2560, 25, 5);
						}
						break;
				}
				break;
			case 3:
				switch(player.patterns[player.burst]){
					case 0:
						if(player.frame%30==0){
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 135, 3);
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)1, x + 2560, y - 2560, 45, 3);
						}
						break;
					case 1:
						if(player.frame%20==0){
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 135, 3);
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)1, x + 2560, y - 2560, 45, 3);
						}
						break;
					case 2:
						if(player.frame%20==0){
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 135, 3);
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)1, x + 2560, y - 2560, 45, 3);
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 145, 4);
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)1, x + 2560, y - 2560, 35, 4);
						}
						break;
					case 3:
						if(player.frame%20==0){
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 135, 3);
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)1, x + 2560, y - 2560, 45, 3);
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 145, 4);
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)1, x + 2560, y - 2560, 35, 4);
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 155, 5);
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)1, x + 2560, y - 2560, 25, 5);
						}
						break;
				}
				break;
			case 6:
				switch(player.patterns[player.burst]){
					case 0:
						if(player.frame%30==0){
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)0, x - 1280, y - 1280, 135, 3);
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)1, x + 1280, y - 1280, 45, 3);
						}
						break;
					case 1:
						if(player.frame%20==0){
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)0, x - 1280, y - 1280, 135, 3);
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)1, x + 1280, y - 1280, 45, 3);
						}
						break;
					case 2:
						if(player.frame%10==0){
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)0, x - 1280, y - 1280, 135, 3);
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)1, x + 1280, y - 1280, 45, 3);
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)2, x - 1280, y - 1280, 145, 4);
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)3, x + 1280, y - 1280, 35, 4);
						}
						break;
					case 3:
						if(player.frame%10==0){
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)0, x - 1280, y - 1280, 135, 3);
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)1, x + 1280, y - 1280, 45, 3);
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)2, x - 1280, y - 1280, 145, 4);
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)3, x + 1280, y - 1280, 35, 4);
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)4, x - 1280, y - 1280, 155, 5);
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)5, x + 1280, y - 1280, 25, 5);
						}
						break;
				}
				break;
			case 7:
				switch(player.patterns[player.burst]){
					case 0:
						if(player.frame%30==0){
							// Burst 7 spawns near 270 rather than to the sides, in pairs mirrored
							// around 270: 260/280, 250/290, 240/300.
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)0, x - 1280, y - 3840, 260, 3);
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)1, x + 1280, y - 3840, 280, 3);
						}
						break;
					case 1:
						if(player.frame%20==0){
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)0, x - 1280, y - 3840, 260, 3);
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)1, x + 1280, y - 3840, 280, 3);
						}
						break;
					case 2:
						if(player.frame%10==0){
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)0, x - 1280, y - 3840, 260, 3);
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)1, x + 1280, y - 3840, 280, 3);
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)2, x - 1280, y - 3840, 250, 4);
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)3, x + 1280, y - 3840, 290, 4);
						}
						break;
					case 3:
						if(player.frame%10==0){
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)0, x - 1280, y - 3840, 260, 3);
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)1, x + 1280, y - 3840, 280, 3);
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)2, x - 1280, y - 3840, 250, 4);
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)3, x + 1280, y - 3840, 290, 4);
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)4, x - 1280, y - 3840, 240, 5);
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)5, x + 1280, y - 3840, 300, 5);
						}
						break;
				}
				break;
		}
	}
	
}
