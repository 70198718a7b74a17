import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas
  extends Canvas
  implements Runnable
{
  private static GameMIDlet midlet;
  private boolean paused = false;

  private static boolean soundOn = true;

  private static boolean musicEnabled = true;

  private static boolean active = true;

  private static int screenWidth;

  private static int screenHeight;

  private static int centerX;

  private static int centerY;

  /**
   * This is the target length of one frame in milliseconds.
   */
  private static long frameTime = 60L;

  private int frameCounter2 = 0;

  private static int score = 0;

  private static int tickCount = 0;

  private static int drawCounter = 0;

  private static int stage = 0;

  private static int lives = 0;

  private static int actionKeyMask = 0;

  private static boolean hasTarget = true;

  private int selectedSlot;

  private boolean started = false;

  private boolean isUpHeld = false;

  private boolean hasEnded = false;

  private boolean isFireHeld = false;

  private boolean isSoftLeftHeld = false;

  private boolean isSoftRightHeld = false;

  private static final int[] buttonOffsets = { 40, 0 };

  private static final int[] buttonSizes = { 40, 80 };

  private static byte mode = 0;

  private Image[] menuImages;

  private static byte gameMode = 2;

  private byte dead;

  private Image[] planeImages;

  private byte subState;

  private int fireX;

  private int ammo;

  private int gaugeStep;

  private int gaugeCount;

  private static byte difficulty = 1;

  private Image[] actorImages;

  private Effect[] actorHeads;

  private byte animState;

  private int actorCount;

  private int bottomY;

  private int[] headPosY = { 0, 0 };

  private int[] headPosX = { 0, 0 };

  private int[] headLimitPosX = { 0, 0 };

  private int[] headTargetPosX = { 0, 0 };

  private int[] dyingTimers = { 0, 0 };

  private int[] cooldowns = { 0, 0 };

  private int headSpeedY;

  private int headSpeedX;

  private int dialogFlag;

  private int stateTimer;

  private byte selectedIndex;

  private byte inputMode;

  private byte[] actionCodes;

  private static final byte[] sequence = { 1, 2, 3, 4, 5, 6, 7 };

  private static final int[] textColors = { 10631680, 16777215 };

  private byte flightState;

  private int cellSize;

  /**
   * Layout rectangles hold x, y, rows and columns, with sizes in cells: the width is [3] *
   * cellSize and the height is [2] * cellSize.
   */
  private int[] buttonRect = new int[4];

  private int cursorStartX;

  private boolean isMuted;

  private boolean bossActive;

  private boolean isGameOver;

  private int[] gridSize = new int[4];

  private int listX;

  private int listY;

  private int comboCount;

  private int enemyHeight;

  private byte drawStep;

  private int[] leftPanelLayout = new int[4];

  private int[] rectTwo = new int[4];

  private int[] bottomPanelLayout = new int[4];

  private byte menuChoice;

  private String[] labels;

  private int helpScroll;

  private int fillCount;

  private int focusIndex;

  private String[] hints;

  private int aboutScroll;

  private int aboutVisibleLines;

  private int creditScroll;

  private int cameraY;

  private int fireDelay;

  private Image[] hudImages;

  private byte bonusState;

  private int shakeX;

  private int cursor;

  private int cellSize2;

  private int[] rectOne = new int[4];

  private int[] anchorRect = new int[4];

  private int[] clipRect = new int[4];

  private int bossHealth;

  private Backdrop backdrop;

  private int dotOffset = 0;

  /**
   * These are cumulative upgrade thresholds indexed by level, from 0 up to the maximum of 3.
   */
  private static final int[] columnOffsets = { 0, 50, 100, 150 };

  private int[] laneTimers = new int[4];

  private int[][] gridOffsets = new int[8][2];

  private static final int[][] directionTable = { { 4, 1, 2, 1 }, { 5, 0, 3, 0 }, { 0, 3, 4, 3 },
      { 1, 2, 5, 2 }, { 2, 5, 0, 5 }, { 3, 4, 1, 4 } };

  private int iconWidth;

  private int iconHeight;

  private byte flowState;

  private byte missionResult;

  private int barCounter;

  private int barHeight;

  private Image[] barImages;

  private int hitScore;

  private int comboTimer;

  private int flashTimer;

  private int killCount;

  private int missCount;

  private int combo;

  private int pointsSum;

  private int bonusTimer;

  public static int[] scores = new int[6];

  public static boolean scoresSaved = false;

  private static boolean hasRecord = false;

  private static final byte[][] animationFrames = { { 24, 3 }, { 31, 3 }, { 24, 3 }, { 17, 3 } };

  private Level currentScene;

  public static int coins;

  public static int bestDistance = 0;

  private static int[] scrollPosX;

  private static int[] scrollPosY;

  private byte scrollSpeedX;

  private byte scrollSpeedY;

  public static int activeUnit;

  private GameState[] planeModels;

  public static GameState player;

  private Enemy[] enemies3;

  private Enemy2[] bullets;

  private Bullet[] actorPool;

  private BannerStrip[] actors;

  private Bullet[] bullets2;

  private BannerStrip[] checkpoints;

  private Effect[] blastEffects;

  private Effect[] effectUnits;

  private Backdrop[] bulletPool;

  private SpriteSheet[] imageSets;

  private Level2 effects;

  private Collider collider;

  private boolean isRunning = true;

  private int sceneTicks;

  private boolean cancelled;

  private boolean bossMode;

  private boolean dialogOpen = false;

  private byte bossPhase;

  private byte bossSubPhase;

  private boolean inGame;

  public static boolean gameOver = false;

  /**
   * This is the frame loop. Each pass samples input, advances the state machine for the current
   * mode by one step, repaints, and sleeps out the rest of frameTime. The thread ends only when
   * soundOn becomes false.
   */
  public final void run()
  {
    long nextTick = 0L;
    long beginTime = 0L;
    while (soundOn) {
      nextTick = System.currentTimeMillis();
      // When musicEnabled is false the state update is skipped, but repainting and frame pacing
      // still run.
      if (musicEnabled) {
        // The per-frame counters are copied out before they are zeroed, so this frame reads what
        // was gathered since the previous one. Reversing the order would lose those counts.
        if (hasTarget) {
          lives = tickCount;
          actionKeyMask = drawCounter;
          stage = score;
          tickCount = 0;
          drawCounter = 0;
          isFireHeld = started;
          isSoftLeftHeld = isUpHeld;
          isSoftRightHeld = hasEnded;
          clearPointerFlags();
        } else {
          clearKeyState();
          clearPointerFlags();
        }
        // While paused, only a key or a tap resumes. Music restarts for the current mode: track 1
        // in modes 3 and 4, and the track in coins in mode 8.
        if (paused) {
          if (isNavKeyDown(-1) || isScreenTapped()) {
            paused = false;
            musicEnabled = true;
            if (mode == 3 || mode == 4) {
              playTrack((byte) 1);
            } else if (mode == 8) {
              playTrack((byte) coins);
            }
          }
        } else {
          switch (mode) {
            case 0:
              // Each of the three splash pages advances after 50 frames (about 3 s at 60 ms) or on
              // any key or tap. 50 fits within the byte range of dead.
              dead = (byte) (dead + 1);
              switch (gameMode) {
                case 0:
                  if (isNavKeyDown(-1) || dead >= 50 || isScreenTapped()) {
                    dead = 0;
                    gameMode = 1;
                  }
                  break;
                case 1:
                  if (isNavKeyDown(-1) || dead >= 50 || isScreenTapped()) {
                    dead = 0;
                    gameMode = 2;
                  }
                  break;
                case 2:
                  if (isNavKeyDown(-1) || dead >= 50 || isScreenTapped()) {
                    dead = 0;
                    mode = 1;
                  }
                  break;
              }
              break;
            case 1:
              if ((isNavKeyDown(65536)) || (isNavKeyDown(262144)) || (isNavKeyDown(32)) ||
                  (isBackButtonTapped())) {
                stateTimer = 0;
                difficulty = 0;
                mode = 2;
              }
              if ((isNavKeyDown(131072)) || (isRightButtonTapped())) {
                stateTimer = 0;
                difficulty = 1;
                mode = 2;
              }
              break;
            case 2:
              // The loading modes 2, 5, 7 and 9 spread their work across frames. subState goes up
              // by one each frame and only the listed values do any work; the frames in between
              // still repaint. At 60 ms per frame, reaching step 25 takes at least 1.5 s. subState
              // is a byte and must be set back to 0 by whoever enters the mode, otherwise the
              // steps are skipped.
              subState = (byte) (subState + 1);
              switch (subState) {
                case 1:
                  resetScene();
                  GameSaver.load();
                  if (!scoresSaved) {
                    // Without a saved table, the six scores default to 100000, 80000, 60000,
                    // 40000, 20000 and 0.
                    for (int index = 0; index < scores.length; index++) {
                      scores[index] = (100000 - index * 20000);
                    }
                  }
                  releaseImages(true);
                  break;
                case 2:
                  loadTileImages();
                  break;
                case 5:
                  animState = 0;
                  // This reads actorImages, so it must run after those images are loaded. Each
                  // speed is a distance divided by a frame count, so the slides take about 10, 10
                  // and 5 frames. The remainder left by integer division is absorbed by the clamps
                  // in mode 3.
                  bottomY = (0 + screenHeight - actorImages[1].getHeight());
                  headPosY[0] = centerX;
                  headPosY[1] = (0 - actorImages[2].getHeight());
                  headTargetPosX[0] = centerX;
                  headTargetPosX[1] = 10;
                  headSpeedY = ((headTargetPosX[1] - headPosY[1]) / 10);
                  headPosX[0] = (screenWidth + (actorImages[3].getWidth() >> 1));
                  headPosX[1] = (0 + headTargetPosX[1] + actorImages[2].getHeight());
                  dyingTimers[0] = centerX;
                  dyingTimers[1] = headPosX[1];
                  headSpeedX = ((headPosX[0] - dyingTimers[0]) / 10);
                  headLimitPosX[0] = (headPosY[0] - (actorImages[2].getWidth() >> 1) + (
                      actorImages[4].getWidth() >> 1));
                  headLimitPosX[1] = headTargetPosX[1];
                  cooldowns[0] = (headPosY[0] + (actorImages[2].getWidth() >> 1) - (actorImages[4].getWidth() >>
                      1));
                  cooldowns[1] = headLimitPosX[1];
                  dialogFlag = ((cooldowns[0] - headLimitPosX[0]) / 5);
                  break;
                case 10:
                  loadMenuImages();
                  break;
                case 15:
                  activeUnit = 0;
                  allocateSprites();
                  planeModels = new GameState[2];
                  actorHeads = new Effect[2];
                  for (int index = 0; index < planeModels.length; index++) {
                    planeModels[index] = new GameState();
                  }
                  for (int index = 0; index < actorHeads.length; index++) {
                    actorHeads[index] = new Effect();
                  }
                  actorHeads[0].loadModel("/ActorHead0.l330");
                  imageSets[0] = new SpriteSheet("/ActorHead0.g330", "/ActorHead0.png");
                  actorHeads[1].loadModel("/ActorHead1.l330");
                  imageSets[1] = new SpriteSheet("/ActorHead1.g330", "/ActorHead1.png");
                  planeModels[0].loadModel("/MyPlane0.l330");
                  imageSets[2] = new SpriteSheet("/MyPlane0.g330", "/MyPlane0.png");
                  planeModels[1].loadModel("/MyPlane1.l330");
                  imageSets[3] = new SpriteSheet("/MyPlane1.g330", "/MyPlane1.png");
                  break;
                case 25:
                  playTrack((byte) 1);
                  mode = 3;
                  break;
              }
              break;
            case 3:
              actorCount++;
              // The slides run in order 0, 1, 2. Each clamps to its target so any overshoot lands
              // exactly on it. Only state 3 accepts input.
              switch (animState) {
                case 0:
                  headPosY[1] += headSpeedY;
                  if (headPosY[1] >= headTargetPosX[1]) {
                    headPosY[1] = headTargetPosX[1];
                    animState = 1;
                  }
                  break;
                case 1:
                  headPosX[0] -= headSpeedX;
                  if (headPosX[0] <= dyingTimers[0]) {
                    headPosX[0] = dyingTimers[0];
                    animState = 2;
                  }
                  break;
                case 2:
                  headLimitPosX[0] += dialogFlag;
                  if (headLimitPosX[0] >= cooldowns[0]) {
                    headLimitPosX[0] = cooldowns[0];
                    animState = 3;
                  }
                  break;
                case 3:
                  if ((isNavKeyDown(-1)) || (isScreenTapped())) {
                    initMenuLayout(sequence, false);
                    mode = 4;
                  }
                  break;
              }
              break;
            case 4:
              stateTimer += 1;
              switch (inputMode) {
                case 0:
                  switch (flightState) {
                    case 0:
                      if ((isNavKeyDown(32768)) || (isNavKeyDown(64)) ||
                          (isTapNear(buttonRect[0] + buttonRect[3] * cellSize + 20,
                              buttonRect[1] + (buttonRect[2] * cellSize >> 1), 10))) {
                        isMuted = true;
                        flightState = 1;
                      }
                      if ((isNavKeyDown(16384)) || (isNavKeyDown(16)) ||
                          (isTapNear(buttonRect[0] - 20,
                              buttonRect[1] + (buttonRect[2] * cellSize >> 1), 10))) {
                        bossActive = true;
                        flightState = 1;
                      }
                      if ((isNavKeyDown(262144)) || (isNavKeyDown(32)) ||
                          (isNavKeyDown(65536)) ||
                          (isTapInRect(buttonRect[0], buttonRect[1], buttonRect[3] * cellSize,
                              buttonRect[2] * cellSize))) {
                        switch (actionCodes[selectedIndex]) {
                          case 2:
                            setState((byte) 1);
                            break;
                          case 5:
                            scrollText();
                            break;
                          case 6:
                            initAboutText();
                            break;
                          case 1:
                            stateTimer = 0;
                            enterModeSelection();
                            break;
                          case 4:
                            menuChoice = difficulty;
                            break;
                        }
                        // inputMode takes the selected action code after the setup above has run,
                        // including codes with no setup, such as 3 and 7.
                        inputMode = actionCodes[selectedIndex];
                      }
                      break;
                    case 1:
                      // The cursor slides 10 px per frame. When it crosses the box's left edge the
                      // selection moves to the next entry, wrapping from the last back to 0, and
                      // the cursor reappears at the right edge. isGameOver records that this wrap
                      // has happened, so the stop at centerX only applies on the way in.
                      if (isMuted) {
                        cursorStartX -= 10;
                        if (cursorStartX <= buttonRect[0]) {
                          selectedIndex = (byte) (
                              selectedIndex < actionCodes.length - 1 ? selectedIndex + 1 : 0);
                          cursorStartX = (buttonRect[0] + buttonRect[3] * cellSize);
                          isGameOver = true;
                        }
                        if ((isGameOver) && (cursorStartX <= centerX)) {
                          cursorStartX = centerX;
                          isGameOver = false;
                          isMuted = false;
                          flightState = 0;
                        }
                      }
                      if (bossActive) {
                        cursorStartX += 10;
                        if (cursorStartX >= buttonRect[0] + buttonRect[3] * cellSize) {
                          // This is the mirror of the slide above: the selection wraps from 0 to
                          // the last entry, and the cursor re-enters from the left edge.
                          selectedIndex = (byte) (
                              selectedIndex > 0 ? selectedIndex - 1 : actionCodes.length - 1);
                          cursorStartX = buttonRect[0];
                          isGameOver = true;
                        }
                        if ((isGameOver) && (cursorStartX >= centerX)) {
                          cursorStartX = centerX;
                          isGameOver = false;
                          bossActive = false;
                          flightState = 0;
                        }
                      }
                      break;
                  }
                  break;
                case 1:
                  actorHeads[0].update();
                  actorHeads[1].update();
                  planeModels[0].update();
                  planeModels[1].update();
                  switch (drawStep) {
                    case 0:
                      bottomY += 5;
                      if (bottomY >= 0 + screenHeight) {
                        bottomY = (0 + screenHeight);
                        drawStep = 1;
                      }
                      break;
                    case 1:
                      leftPanelLayout[0] += 5;
                      rectTwo[0] -= 5;
                      bottomPanelLayout[1] -= 6;
                      if (leftPanelLayout[0] >= 0) {
                        leftPanelLayout[0] = 0;
                        rectTwo[0] = (0 + screenWidth - rectTwo[3] * cellSize);
                        bottomPanelLayout[1] = (0 + screenHeight -
                            bottomPanelLayout[2] * cellSize - cellSize);
                        drawStep = 2;
                        refreshUnitSelection();
                        actorHeads[0].setPosition(
                            leftPanelLayout[0] + (leftPanelLayout[3] * cellSize >> 1),
                            leftPanelLayout[1] + leftPanelLayout[2] * cellSize - 5, 0);
                        actorHeads[1].setPosition(
                            rectTwo[0] + (rectTwo[3] * cellSize >> 1),
                            rectTwo[1] + rectTwo[2] * cellSize - 5, 0);
                      }
                      break;
                    case 2:
                      updateModeSelection();
                      if ((isNavKeyDown(32768)) || (isNavKeyDown(64)) || (isNavKeyDown(16384))
                          ||
                          (isNavKeyDown(16))) {
                        // Any of these four keys toggles the unit between 0 and 1.
                        activeUnit = ((byte) (activeUnit > 0 ? activeUnit - 1 : 1));
                        refreshUnitSelection();
                      }
                      if (isTapInRect(leftPanelLayout[0], leftPanelLayout[1],
                          leftPanelLayout[3] *
                              cellSize,
                          leftPanelLayout[2] *
                              cellSize)) {
                        activeUnit = 0;
                        refreshUnitSelection();
                      }
                      if (isTapInRect(rectTwo[0], rectTwo[1], rectTwo[3] * cellSize,
                          rectTwo[2] *
                              cellSize)) {
                        activeUnit = 1;
                        refreshUnitSelection();
                      }
                      if ((isNavKeyDown(262144)) || (isNavKeyDown(32)) ||
                          (isNavKeyDown(65536)) ||
                          (isBackButtonTapped())) {
                        // Unit 1 can be confirmed only once gameOver is set. Unit 0 can always be
                        // confirmed.
                        if (gameOver) {
                          drawStep = 3;
                          if (activeUnit == 0) {
                            actorHeads[0].setAnim(1);
                          } else {
                            actorHeads[1].setAnim(1);
                          }
                        } else if (activeUnit == 0) {
                          actorHeads[0].setAnim(1);
                          drawStep = 3;
                        }
                      }
                      if ((isNavKeyDown(131072)) || (isRightButtonTapped())) {
                        initMenuLayout(sequence, false);
                        inputMode = 0;
                      }
                      break;
                    case 3:
                      // The dialog opens only after the chosen head's animation reaches its last
                      // frame.
                      if (activeUnit == 0) {
                        if (actorHeads[0].frame == actorHeads[0].frameCount() - 1) {
                          openDialog(true, 0, null);
                          stateTimer = 0;
                          drawStep = 4;
                        }
                      } else if (actorHeads[1].frame == actorHeads[1].frameCount() - 1) {
                        openDialog(true, 0, null);
                        stateTimer = 0;
                        drawStep = 4;
                      }
                      break;
                    case 4:
                      bossPhase = 1;
                      // stateTimer rises every frame in mode 4 (line 477), so the dialog ignores
                      // input for 20 frames, about 1.2 s.
                      if (stateTimer >= 20) {
                        drawStep = 5;
                      }
                      break;
                    case 5:
                      if ((isNavKeyDown(65536)) ||
                          (isInputInRect(16384, 0, 0, 0, 0)) || (isBackButtonTapped())) {
                        setState((byte) 0);
                      }
                      break;
                  }
                  break;
                case 3:
                  if ((isNavKeyDown(131072)) || (isRightButtonTapped())) {
                    inputMode = 0;
                  }
                  break;
                case 4:
                  if ((isNavKeyDown(8192)) || (isNavKeyDown(32768)) ||
                      (isNavKeyDown(4)) || (isNavKeyDown(16)) ||
                      (isNavKeyDown(4096)) ||
                      (isNavKeyDown(16384)) || (isNavKeyDown(64)) || (isNavKeyDown(256))) {
                    // Any direction toggles between 0 and 1. The choice is written to difficulty
                    // only on confirm, so backing out leaves difficulty unchanged.
                    menuChoice = ((byte) (menuChoice > 0 ? 0 : 1));
                  }
                  if (isTapNear(centerX - cellSize, gridSize[1] + cellSize * 5, 10)) {
                    menuChoice = 0;
                  }
                  if (isTapNear(centerX + cellSize, gridSize[1] + cellSize * 5, 10)) {
                    menuChoice = 1;
                  }
                  if ((isNavKeyDown(262144)) ||
                      (isNavKeyDown(65536)) || (isNavKeyDown(32)) ||
                      (isBackButtonTapped())) {
                    difficulty = menuChoice;
                    playTrack((byte) 1);
                    inputMode = 0;
                  }
                  if ((isNavKeyDown(131072)) || (isRightButtonTapped())) {
                    inputMode = 0;
                  }
                  break;
                case 5:
                  updateHelpScroll();
                  if ((isNavKeyDown(131072)) || (isRightButtonTapped())) {
                    inputMode = 0;
                  }
                  break;
                case 6:
                  updateAboutScroll();
                  if ((isNavKeyDown(131072)) || (isRightButtonTapped())) {
                    inputMode = 0;
                  }
                  break;
                case 7:
                  midlet.exitApp();
                  break;
                case 9:
                  inGame = false;
                  isRunning = true;
                  break;
                case 10:
                  inGame = false;
                  isRunning = true;
                  subState = 0;
                  mode = 2;
                  break;
              }
              break;
            case 5:
              subState = (byte) (subState + 1);
              switch (subState) {
                case 1:
                  resetScene();
                  // flowState 2 keeps the loaded images and skips sprite allocation and player
                  // creation. States 0 and 1 rebuild everything.
                  switch (flowState) {
                    case 0:
                    case 1:
                      releaseImages(true);
                      break;
                    case 2:
                      releaseImages(false);
                  }
                  break;
                case 2:
                  switch (flowState) {
                    case 0:
                    case 1:
                      allocateSprites();
                      break;
                  }
                  break;
                case 5:
                  switch (flowState) {
                    case 0:
                      releaseMemory();
                      createPlayer(true);
                      break;
                    case 1:
                      // A finished run clears the save; otherwise the unit resets to 0. Either way
                      // the result is committed after the player is rebuilt.
                      if (gameOver) {
                        GameSaver.clearSave();
                      } else {
                        activeUnit = 0;
                      }
                      releaseMemory();
                      createPlayer(true);
                      GameSaver.commit();
                      break;
                  }
                  break;
                case 8:
                  loadItems();
                  break;
                case 10:
                  backdrop = new Backdrop();
                  backdrop.load("/Item.l330");
                  backdrop.imageIndex = 68;
                  backdrop.setFrame(0);
                  // The item sheet is loaded only once and reused on later visits.
                  if (imageSets[68] == null) {
                    imageSets[68] = new SpriteSheet("/Item.g330", "/Item.png");
                  }
                  break;
                case 12:
                  loadShopImages();
                  break;
                case 14:
                  shakeX = 0;
                  cursor = 0;
                  bonusState = 0;
                  // This lays out the shop. cellSize2 is a third of hudImages[1]'s width. Two
                  // panels of half the screen width each sit side by side, and three rows are left
                  // below for the text box. For example, a 240x320 screen with cellSize2 = 16
                  // gives 17 rows and 7 columns per panel. The left panel starts at x = (240 -
                  // 224) >> 1 = 8, the right at 8 + 112 = 120, and the text box at y = 272.
                  cellSize2 = (hudImages[1].getWidth() / 3);
                  anchorRect[2] = (screenHeight / cellSize2 - 3);
                  anchorRect[3] = (screenWidth / cellSize2 >> 1);
                  rectOne[2] = anchorRect[2];
                  rectOne[3] = anchorRect[3];
                  anchorRect[0] = (
                      0 + (screenWidth - (anchorRect[3] + rectOne[3]) * cellSize2 >> 1));
                  anchorRect[1] = 0;
                  rectOne[0] = (0 + anchorRect[0] + anchorRect[3] * cellSize2);
                  rectOne[1] = 0;
                  clipRect[2] = 3;
                  clipRect[3] = (rectOne[3] + anchorRect[3]);
                  clipRect[0] = anchorRect[0];
                  clipRect[1] = (0 + anchorRect[1] + anchorRect[2] * cellSize2);
                  iconWidth = hudImages[11].getWidth();
                  iconHeight = hudImages[12].getHeight();
                  // Grid steps are a quarter of the left panel's width across and 1.5 icon heights
                  // down. Entries 0 to 5 form two columns of three shop items. Entries 6 and 7, in
                  // the third column, are the equip and upgrade buttons used at lines 883 and 895.
                  // For example, a 112 px panel and 20 px icons give a step of (28, 30), so entry
                  // 3 sits at (56, 60).
                  laneTimers[0] = (anchorRect[3] * cellSize2 / 4);
                  laneTimers[1] = (iconHeight + (iconHeight >> 1));
                  gridOffsets[0][0] = laneTimers[0];
                  gridOffsets[0][1] = laneTimers[1];
                  gridOffsets[1][0] = (laneTimers[0] << 1);
                  gridOffsets[1][1] = laneTimers[1];
                  gridOffsets[2][0] = laneTimers[0];
                  gridOffsets[2][1] = (laneTimers[1] << 1);
                  gridOffsets[3][0] = (laneTimers[0] << 1);
                  gridOffsets[3][1] = (laneTimers[1] << 1);
                  gridOffsets[4][0] = laneTimers[0];
                  gridOffsets[4][1] = (laneTimers[1] * 3);
                  gridOffsets[5][0] = (laneTimers[0] << 1);
                  gridOffsets[5][1] = (laneTimers[1] * 3);
                  gridOffsets[6][0] = (laneTimers[0] * 3);
                  gridOffsets[6][1] = laneTimers[1];
                  gridOffsets[7][0] = (laneTimers[0] * 3);
                  gridOffsets[7][1] = (laneTimers[1] << 1);
                  dotOffset = (laneTimers[1] << 2);
                  bossHealth = 0;
                  player.setPosition(rectOne[0] + (rectOne[3] * cellSize2 >> 1),
                      rectOne[1] + (rectOne[2] - 1) * cellSize2);
                  cursor = 0;
                  drawText(Strings.menuItems[cursor], textColors, clipRect[0] + 10,
                      clipRect[1] + 7, clipRect[3] * cellSize2 - 20,
                      clipRect[2] * cellSize2 -
                          16);
                  break;
                case 25:
                  playTrack((byte) 1);
                  dialogOpen = false;
                  mode = 6;
                  break;
              }
              break;
            case 6:
              shakeX++;
              player.move();
              player.update();
              paintScene();
              // This walks the pool backwards. An active actor is kept only while its box overlaps
              // the screen widened by its height on every side. Otherwise, and for inactive slots,
              // it is cleared and hidden. x and y are fixed point with 8 fractional bits, so x =
              // 2560 is 10 px.
              for (int index = actorPool.length - 1; index >= 0; index--) {
                if (actorPool[index].active != 0) {
                  int x_pos = actorPool[index].x >> 8;
                  int y_pos = actorPool[index].y >> 8;
                  int width = actorPool[index].width;
                  int height = actorPool[index].height;
                  int offset = actorPool[index].height;
                  int h = height;
                  int w = width;
                  int y = y_pos;
                  boolean inWorld =
                      (x_pos + w > 0 - offset) && (x_pos < 0 + screenWidth + offset) &&
                          (y + h > 0 - offset) && (y < 0 + screenHeight + offset);
                  boolean visible = inWorld;
                  if (visible) {
                    actorPool[index].move();
                    actorPool[index].deactivate();
                    actorPool[index].update();
                    updateSprite(false, index);
                    // The continue skips the clearing below, which must run only for actors that
                    // are off screen or inactive.
                    continue;
                  }
                }
                actorPool[index].active = 0;
                actorPool[index].visible = false;
              }
              backdrop.update();
              updateModeSelection();
              // bossHealth cycles 0, 1, 2, 0 and so on.
              bossHealth++;
              if (bossHealth > 2) {
                bossHealth = 0;
              }
              switch (bonusState) {
                case 0:
                  if ((isNavKeyDown(4096)) || (isNavKeyDown(4))) {
                    // directionTable[cursor][d] gives the next cursor for each of the four
                    // directions, one row per shop item 0 to 5. For example, from item 0 the first
                    // direction goes to item 4.
                    cursor = directionTable[cursor][0];
                    updateShopCursor();
                  }
                  if ((isNavKeyDown(32768)) || (isNavKeyDown(64))) {
                    cursor = directionTable[cursor][1];
                    updateShopCursor();
                  }
                  if ((isNavKeyDown(8192)) || (isNavKeyDown(256))) {
                    cursor = directionTable[cursor][2];
                    updateShopCursor();
                  }
                  if ((isNavKeyDown(16384)) || (isNavKeyDown(16))) {
                    cursor = directionTable[cursor][3];
                    updateShopCursor();
                  }
                  // The length - 2 bound keeps taps on the item icons 0 to 5 only. Entries 6 and 7
                  // are handled as buttons below.
                  for (int index = 0; index < gridOffsets.length - 2; index++) {
                    if (isTapInRect(anchorRect[0] + gridOffsets[index][0] - (iconWidth >> 1),
                        anchorRect[1] + gridOffsets[index][1] -
                            (iconHeight >> 1),
                        iconWidth, iconHeight)) {
                      cursor = index;
                      updateShopCursor();
                    }
                  }
                  if ((isNavKeyDown(262144)) || (isNavKeyDown(32)) ||
                      (isTapInRect(anchorRect[0] + gridOffsets[6][0] -
                              (iconWidth >> 1),
                          anchorRect[1] + gridOffsets[6][1] -
                              (iconHeight >> 1),
                          iconWidth, iconHeight))) {
                    // The slot is activeUnit * 4 + cursor, so unit 0 uses slots 0 to 3 and unit 1
                    // uses slots 4 to 7. Items 0 and 1 set tier and items 2 and 3 set tier2. Items
                    // 4 and 5 cannot be equipped.
                    if (cursor <= 1) {
                      player.tier = (activeUnit << 2) + cursor;
                    } else if ((cursor >= 2) && (cursor <= 3)) {
                      player.tier2 = (activeUnit << 2) + cursor;
                    }
                  }
                  if ((isNavKeyDown(1)) ||
                      (isTapInRect(anchorRect[0] + gridOffsets[7][0] -
                              (iconWidth >> 1),
                          anchorRect[1] + gridOffsets[7][1] -
                              (iconHeight >> 1),
                          iconWidth, iconHeight))) {
                    // An upgrade starts only below level 3. Items 4 and 5 use levelA and levelB
                    // instead of per-slot levels.
                    if (cursor <= 3) {
                      if (player.levels[((activeUnit << 2) + cursor)] < 3) {
                        bonusState = 1;
                      }
                    } else if (cursor == 4) {
                      if (player.levelA < 3) {
                        bonusState = 1;
                      }
                    } else if ((cursor == 5) && (player.levelB < 3)) {
                      bonusState = 1;
                    }
                  }
                  if ((isNavKeyDown(65536)) ||
                      (isBackButtonTapped())) {
                    subState = 0;
                    mode = 7;
                  }
                  if ((isNavKeyDown(131072)) || (isRightButtonTapped())) {
                    subState = 0;
                    mode = 2;
                  }
                  break;
                case 1:
                  // one point is spent per frame until the next level is reached or points run out
                  if (player.shots > 0) {
                    player.shots -= 1;
                    if (cursor <= 3) {
                      int slot = (activeUnit << 2) + cursor;
                      player.counts[slot] += 1;
                      // The index level + 1 stays within the four-entry columnOffsets only because
                      // an upgrade can start only when the level is below 3 (lines 902, 906, 909).
                      // Keep that guard if the table or the maximum level changes.
                      if (player.counts[slot] == columnOffsets[(player.levels[slot] + 1)]) {
                        player.levels[slot] += 1;
                        if (player.levels[slot] == 3) {
                          player.counts[slot] = columnOffsets[player.levels[slot]];
                        } else {
                          player.counts[slot] = 0;
                        }
                        cycleWeapon();
                        bonusState = 0;
                      }
                      // Without a level-up this break leaves bonusState at 1, so spending
                      // continues next frame. A level-up ends the spend after exactly one level.
                      break;
                    }
                    if (cursor == 4) {
                      player.progressA += 1;
                      if (player.progressA != columnOffsets[(player.levelA + 1)]) {
                        break;
                      }
                      player.levelA += 1;
                      if (player.levelA == 3) {
                        player.progressA = columnOffsets[player.levelA];
                      } else {
                        player.progressA = 0;
                      }
                      player.setLevel(player.levelA);
                    } else {
                      if (cursor != 5) {
                        break;
                      }
                      player.progressB += 1;
                      if (player.progressB != columnOffsets[(player.levelB + 1)]) {
                        break;
                      }
                      player.levelB += 1;
                      if (player.levelB == 3) {
                        player.progressB = columnOffsets[player.levelB];
                      } else {
                        player.progressB = 0;
                      }
                      player.setSide(player.levelB);
                    }
                  }
                  cycleWeapon();
                  bonusState = 0;
                  break;
              }
              break;
            case 7:
              subState = (byte) (subState + 1);
              switch (subState) {
                case 1:
                  resetScene();
                  saveProgress();
                  break;
                case 3:
                  // bestDistance picks the scenery set: 0 to 1 gives 0, 2 to 3 gives 1, 4 to 5
                  // gives 2, and 6 or more gives 3. That value, stored in coins, selects the
                  // animationFrames row, the background prefix and the music track at line 1090.
                  // The map files are named by bestDistance itself; for example, 3 loads
                  // "/ctt_map3_map.dat".
                  if (bestDistance <= 1) {
                    coins = 0;
                  } else if ((bestDistance > 1) && (bestDistance <= 3)) {
                    coins = 1;
                  } else if ((bestDistance > 3) && (bestDistance <= 5)) {
                    coins = 2;
                  } else {
                    coins = 3;
                  }
                  currentScene =
                      new Level(animationFrames[coins][1], 100, 150);
                  int tmpMapId = bestDistance;
                  scrollPosX = new int[2];
                  for (int index = 0; index < scrollPosX.length; index++) {
                    scrollPosX[index] = 0;
                  }
                  scrollPosY = new int[2];
                  for (int index = 0; index < scrollPosY.length; index++) {
                    scrollPosY[index] = 0;
                  }
                  scrollSpeedX = 1;
                  scrollSpeedY = -1;
                  currentScene.loadMapData("/ctt_map" + tmpMapId + "_map.dat");
                  currentScene.loadEnemyData("/ctt_map" + tmpMapId + "_enemy.dat");
                  switch (coins) {
                    case 0:
                      currentScene.loadBackground("/x", animationFrames[coins][0]);
                      break;
                    case 1:
                      currentScene.loadBackground("/c", animationFrames[coins][0]);
                      break;
                    case 2:
                      currentScene.loadBackground("/g", animationFrames[coins][0]);
                      break;
                    case 3:
                      currentScene.loadBackground("/t", animationFrames[coins][0]);
                      break;
                  }
                  break;
                case 4:
                  effects =
                      new Level2(0, 0, screenWidth, screenHeight, (byte) 1);
                  // Shifting binds looser than minus, so the x offset is (mapWidth - screenWidth)
                  // >> 1, which centres the view. For example, 480 and 240 give 120. The y offset
                  // starts the view at the map's bottom.
                  effects.setOffset(currentScene.mapWidth - screenWidth >> 1,
                      currentScene.mapHeight - screenHeight);
                  break;
                case 8:
                  releaseMemory();
                  break;
                case 9:
                  player.init((byte) 2, 2);
                  player.setPosition(screenWidth >> 1,
                      screenHeight - 10);
                  player.setAngle(270);
                  player.setLevel(player.levelA);
                  player.setSide(player.levelB);
                  player.hidden = 0;
                  player.fireType = 0;
                  actors[0].active = false;
                  player.visible = true;
                  effects.active = false;
                  cancelled = false;
                  break;
                case 10:
                  loadItems();
                  break;
                case 11:
                  updateScreenState();
                  break;
                case 15:
                  updateGame();
                  break;
                case 17:
                  updateEffectHits();
                  break;
                case 19:
                  updateTowers();
                  break;
                case 20:
                  updateBullets();
                  break;
                case 22:
                  hitScore = 0;
                  comboTimer = 0;
                  flashTimer = currentScene.timeLimit;
                  killCount = 0;
                  missCount = 0;
                  combo = 0;
                  pointsSum = 0;
                  bonusTimer = 0;
                  // The collider is created once and then rewired on every level load, so it
                  // always refers to the current level's arrays.
                  if (collider == null) {
                    collider = new Collider();
                  }
                  collider.level = currentScene;
                  collider.player = player;
                  collider.bullets = actorPool;
                  collider.bannerActors = actors;
                  collider.enemies = enemies3;
                  collider.enemyShots = bullets;
                  collider.bulletsB = bullets2;
                  collider.checkpoints = checkpoints;
                  collider.effectUnits = effectUnits;
                  collider.bulletPool = bulletPool;
                  collider.imageSets = imageSets;
                  collider.effects = effects;
                  break;
                case 25:
                  playTrack((byte) coins);
                  sceneTicks = 0;
                  isRunning = true;
                  mode = 8;
                  break;
              }
              break;
            case 8:
              sceneTicks++;
              // There are three exclusive sub-states: normal play, the boss cutscene, and
              // otherwise the inGame screen.
              if (isRunning) {
                if (!cancelled) {
                  // When the effect timer runs out, the effect stops and the player is
                  // re-initialised facing 270 with fireType 2.
                  if (effects.active) {
                    if (effects.timer > 0) {
                      effects.tick();
                    } else {
                      effects.active = false;
                      player.setAngle(270);
                      player.init((byte) 2, 2);
                      player.fireType = 2;
                      player.fired = true;
                    }
                  }
                } else if (effects.active) {
                  if (effects.timer > 0) {
                    effects.tick();
                  } else {
                    effects.setOffset(
                        currentScene.mapWidth - screenWidth >> 1, screenHeight);
                  }
                }
                // Only index 0 scrolls. Passing mapWidth in the direction of travel jumps to the
                // opposite end, keeping the position within plus or minus mapWidth.
                scrollPosX[0] += scrollSpeedX;
                scrollPosY[0] += scrollSpeedY;
                if ((scrollSpeedX > 0) && (scrollPosX[0] > currentScene.mapWidth)) {
                  scrollPosX[0] = (-currentScene.mapWidth);
                } else if ((scrollSpeedX < 0) &&
                    (scrollPosX[0] < -currentScene.mapWidth)) {
                  scrollPosX[0] = currentScene.mapWidth;
                }
                if ((scrollSpeedY > 0) && (scrollPosY[0] > currentScene.mapWidth)) {
                  scrollPosY[0] = (-currentScene.mapWidth);
                } else if ((scrollSpeedY < 0) &&
                    (scrollPosY[0] < -currentScene.mapWidth)) {
                  scrollPosY[0] = currentScene.mapWidth;
                }
                updateSpritesA();
                updateBulletsA();
                updateShotsA();
                updateEffectsA();
                updatePickupsA();
                updateShotsB();
                updateShotsC();
                updateShotsD();
                updateShotsE();
                updateShotsF();
              } else if (bossMode) {
                // In this cutscene, unit 0 waits for effect 2 to reach centerX and unit 1 waits
                // for effect 3 to reach centerY. Each then plays its animation to the last frame,
                // calls updatePickups and resumes play. Unit 0 resumes one frame later, in
                // sub-phase 2.
                switch (activeUnit) {
                  case 0:
                    blastEffects[2].updateEffect();
                    blastEffects[2].update();
                    blastEffects[4].update();
                    switch (bossSubPhase) {
                      case 0:
                        if (blastEffects[2].posX <= centerX) {
                          blastEffects[2].posX = centerX;
                          blastEffects[2].setAnim(1);
                          blastEffects[2].resetAnim();
                          bossSubPhase = 1;
                        }
                        break;
                      case 1:
                        if (blastEffects[2].frame == blastEffects[2].frameCount() - 1) {
                          updatePickups();
                          bossSubPhase = 2;
                        }
                        break;
                      case 2:
                        isRunning = true;
                        bossMode = false;
                        break;
                    }
                    break;
                  case 1:
                    blastEffects[3].updateEffect();
                    blastEffects[3].update();
                    blastEffects[4].update();
                    switch (bossSubPhase) {
                      case 0:
                        if (blastEffects[3].posY >= centerY) {
                          blastEffects[3].posY = centerY;
                          blastEffects[3].setAnim(1);
                          blastEffects[3].resetAnim();
                          bossSubPhase = 1;
                        }
                        break;
                      case 1:
                        if (blastEffects[3].frame == blastEffects[3].frameCount() - 1) {
                          updatePickups();
                          bossSubPhase = 2;
                          isRunning = true;
                          bossMode = false;
                        }
                        break;
                    }
                    break;
                }
              } else if (inGame) {
                updateScreenStateB();
              }
              break;
            case 9:
              subState = (byte) (subState + 1);
              switch (subState) {
                case 1:
                  resetScene();
                  releaseImages(false);
                  break;
                case 12:
                  releaseShopImages();
                  break;
                case 14:
                  barCounter = 0;
                  missionResult = 0;
                  barHeight = barImages[6].getHeight() / 3;
                  // This is a percentage of killCount over the time limit copied into flashTimer
                  // at line 1067. Multiplying by 100 before dividing keeps integer division from
                  // giving 0. For example, 27 of 30 gives 90, which is grade 1. The grades are 95
                  // or more for 0, 90 to 94 for 1, 80 to 89 for 2, 60 to 79 for 3, and anything
                  // lower for 4.
                  missCount = killCount * 100 / flashTimer;
                  // For example, hitScore 500, comboTimer 200 and combo 3 give 500 + 200 + 30 =
                  // 730.
                  pointsSum = (hitScore + comboTimer + combo * 10);
                  if (missCount >= 95) {
                    bonusTimer = 0;
                  } else if ((missCount < 95) && (missCount >= 90)) {
                    bonusTimer = 1;
                  } else if ((missCount < 90) && (missCount >= 80)) {
                    bonusTimer = 2;
                  } else if ((missCount < 80) && (missCount >= 60)) {
                    bonusTimer = 3;
                  } else {
                    bonusTimer = 4;
                  }
                  break;
                case 25:
                  playTrack((byte) 1);
                  mode = 10;
                  break;
              }
              break;
            case 10:
              // Each tally counts up one per frame until it reaches its total, and a confirm key
              // skips ahead. Steps 0 and 6 are 5-frame pauses. The order is hitScore, comboTimer,
              // missCount, combo, then pointsSum.
              barCounter++;
              switch (missionResult) {
                case 0:
                  if (barCounter >= 5) {
                    barCounter = 0;
                    missionResult = 1;
                  }
                  break;
                case 1:
                  if ((barCounter >= hitScore) || (isNavKeyDown(65536)) ||
                      (isNavKeyDown(262144)) ||
                      (isNavKeyDown(32)) || (isBackButtonTapped())) {
                    barCounter = 0;
                    missionResult = 2;
                  }
                  break;
                case 2:
                  if ((barCounter >= comboTimer) || (isNavKeyDown(65536)) ||
                      (isNavKeyDown(262144)) ||
                      (isNavKeyDown(32)) || (isBackButtonTapped())) {
                    barCounter = 0;
                    missionResult = 3;
                  }
                  break;
                case 3:
                  if ((barCounter >= missCount) || (isNavKeyDown(65536)) ||
                      (isNavKeyDown(262144)) ||
                      (isNavKeyDown(32)) || (isBackButtonTapped())) {
                    barCounter = 0;
                    missionResult = 4;
                  }
                  break;
                case 4:
                  if ((barCounter >= combo) || (isNavKeyDown(65536)) ||
                      (isNavKeyDown(262144)) ||
                      (isNavKeyDown(32)) || (isBackButtonTapped())) {
                    barCounter = 0;
                    missionResult = 5;
                  }
                  break;
                case 5:
                  if ((barCounter >= pointsSum) || (isNavKeyDown(65536)) ||
                      (isNavKeyDown(262144)) ||
                      (isNavKeyDown(32)) || (isBackButtonTapped())) {
                    barCounter = 0;
                    missionResult = 6;
                  }
                  break;
                case 6:
                  if ((barCounter >= 5) || (isNavKeyDown(65536)) ||
                      (isNavKeyDown(262144)) ||
                      (isNavKeyDown(32)) || (isBackButtonTapped())) {
                    barCounter = 0;
                    missionResult = 7;
                  }
                  break;
                case 7:
                  if ((isNavKeyDown(65536)) ||
                      (isNavKeyDown(262144)) || (isNavKeyDown(32)) ||
                      (isBackButtonTapped())) {
                    // bestDistance counts completed levels up to 7. Before that, rewards are added
                    // and the next level loads. After level 7 the run ends: the final score goes
                    // into scores[5], progress is cleared and the results screen moves to step 8.
                    if (bestDistance < 7) {
                      bestDistance += 1;
                      player.posY += pointsSum;
                      player.shots += combo;
                      cycleWeapon();
                      subState = 0;
                      setState((byte) 2);
                    } else {
                      player.posY += pointsSum;
                      player.shots += combo;
                      gameOver = true;
                      scores[5] = player.posY;
                      hasRecord = Geometry.computeChecksum(scores, -1);
                      scoresSaved = true;
                      GameSaver.saveScores();
                      bestDistance = 0;
                      player.clearState();
                      cycleWeapon();
                      barCounter = 0;
                      missionResult = 8;
                    }
                  }
                  break;
                case 8:
                  if ((isNavKeyDown(65536)) ||
                      (isNavKeyDown(262144)) || (isNavKeyDown(32)) ||
                      (isBackButtonTapped())) {
                    subState = 0;
                    mode = 2;
                  }
                  break;
              }
              break;
          }
        }
      }
      // serviceRepaints waits for the paint to finish, so drawing time counts toward the frame
      // budget measured below.
      repaint();
      serviceRepaints();
      beginTime = System.currentTimeMillis();
      // Only the rest of the 60 ms budget is slept, so the rate is about 16 frames per second. For
      // example, 25 ms of work leaves 35 ms of sleep. A frame that runs over gets no sleep and is
      // not made up later.
      if (beginTime - nextTick < frameTime) {
        try {
          Thread.sleep(frameTime - (beginTime - nextTick));
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

}
