import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable
{
    /**
     * This is static, like the screen size fields below. Each new canvas overwrites it, and the
     * values outlive the instance.
     */
    private static GameMIDlet midlet;
    private boolean paused = false;
    private static boolean loopRunning = true;
    private static boolean updatesEnabled = true;
    private static boolean paintEnabled = true;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static long frameTime = 60L;
    private int frameCounter2 = 0;
    private static int keysDown = 0;
    private static int keyPressLatch = 0;
    private static int keyReleaseLatch = 0;
    private static int keysHeld = 0;
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    private static boolean inputEnabled = true;
    private int cursorX;
    private int cursorY;
    private boolean pointerMoved = false;
    private boolean pointerPressLatch = false;
    private boolean pointerLifted = false;
    private boolean pointerDown = false;
    private boolean tapPressed = false;
    private boolean tapReleased = false;
    private boolean tapHeld = false;

    // on-screen direction pad offsets {x, y}
    private static final int[] upOffset = { 40, 0 };
    private static final int[] downOffset = { 40, 80 };
    private static final int[] leftOffset = { 0, 40 };
    private static final int[] rightOffset = { 80, 40 };
    private static final int[] specialButtonOffset = { 0, -20 };

    private static byte mode = 0;
    private Image[] softKeyImages;
    private static byte logoIndex = 2;
    private byte logoFrame;
    private Image[] logoImages;
    private byte subState;
    private int gaugeX;
    private int gaugeY;
    private int gaugeStep;
    private int gaugeCount;
    private Image[] gaugeImages;
    private static byte soundSetting = 1;
    private Image[] introImages;
    private Effect[] actorHeads;
    private byte animState;
    private int blinkCounter;
    private int bottomY;
    private int[] intro2Pos = { 0, 0 };
    private int[] intro3Pos = { 0, 0 };
    private int[] intro4Pos = { 0, 0 };
    private int[] intro2Target = { 0, 0 };
    private int[] intro3Target = { 0, 0 };
    private int[] intro4Target = { 0, 0 };
    private int intro2Speed;
    private int intro3Speed;
    private int intro4Speed;
    private Image[] menuImages;
    private int stateTimer;
    private byte selectedIndex;
    private byte inputMode;
    private byte[] actionCodes;
    private static final byte[] mainMenuCodes = { 1, 2, 3, 4, 5, 6, 7 };
    /**
     * Both colour tables share 0xA23A00 at index 0. Index 1 is white for text and red for the highlighted choice.
     */
    private static final int[] TEXT_COLORS = { 0xA23A00, 0xFFFFFF };
    private static final int[] HIGHLIGHT_COLORS = { 0xA23A00, 0xFF0000 };
    private byte menuSlideState;
    private int cellSize;
    private int[] buttonRect = new int[4];
    private int menuItemX;
    private boolean rightArrowActive;
    private boolean leftArrowActive;
    private boolean menuWrapped;
    private int[] screenPanelLayout = new int[4];
    private int listX;
    private int listY;
    private int textAreaWidth;
    private int scrollHeight;
    private byte pilotSelectStep;
    private int[] leftPanelLayout = new int[4];
    private int[] rightPanelLayout = new int[4];
    private int[] bottomPanelLayout = new int[4];
    private byte menuChoice;
    private String[] helpLines;
    private int helpScroll;
    private int helpLineCount;
    private int helpVisibleLines;
    private String[] aboutLines;
    private int aboutScroll;
    private int aboutLineCount;
    private int aboutVisibleLines;
    private String[] captions;
    private int captionX;
    private int captionY;
    private int captionWidth;
    private int captionHeight;
    private int scrollY;
    private int[] captionColors;
    private Image[] shopImages;
    private byte shopImageCount = 21;
    private byte shopState;
    private int shopTicks;
    private int cursor;
    private int shopCellSize;
    private int[] previewPanelLayout = new int[4];
    private int[] itemPanelLayout = new int[4];
    private int[] infoPanelLayout = new int[4];
    private int shopArrowFrame;
    private Bonus coinIcon;
    private int statsOffsetY = 0;
    private static final int[] upgradeThresholds = { 0, 50, 100, 150 };
    private int[] shopGridStep = new int[4];
    private int[][] gridOffsets = new int[8][2];
    /**
     * Six rows of four. Every entry is itself a row index from 0 to 5, so following a link never
     * leaves the table. Columns 1 and 3 always match and pair rows off both ways: 0 with 1, 2 with
     * 3, 4 with 5.
     */
    private static final int[][] directionTable =
    {
        { 4, 1, 2, 1 },
        { 5, 0, 3, 0 },
        { 0, 3, 4, 3 },
        { 1, 2, 5, 2 },
        { 2, 5, 0, 5 },
        { 3, 4, 1, 4 }
    };
    private int iconWidth;
    private int iconHeight;
    private byte flowState;
    private byte resultStep;
    private int tallyCount;
    private int resultLineHeight;
    private Image[] resultImages;
    private int hitScore;
    private int killScore;
    private int enemyTotal;
    private int killCount;
    private int killPercent;
    private int coinBonus;
    private int pointsSum;
    private int medalIndex;
    public static int[] scores = new int[6];
    public static boolean scoresSaved = false;
    private static boolean newRank = false;
    public static int rankIndex = 0;
    /**
     * Four pairs. The first values run 24, 31, 24, 17, which is 7 either side of 24, while the
     * second value is always 3.
     */
    private static final byte[][] sceneryTileCounts = { { 24, 3 }, { 31, 3 }, { 24, 3 }, { 17, 3 } };
    private Level currentScene;
    public static int sceneryIndex;
    public static int mapIndex = 0;
    private static int[] scrollPosX;
    private static int[] scrollPosY;
    private byte scrollSpeedX;
    private byte scrollSpeedY;
    public static int activeUnit;
    private Ship[] planeModels;
    public static Ship player;
    private Enemy[] enemyTemplates;
    private Enemy[] enemies;
    private Enemy2[] turretTemplates;
    private Enemy2[] turrets;
    private Bullet[] actorShotTemplates;
    private Bullet[] actorShots;
    private boolean sweepRising;
    private BannerStrip[] actorLasers;
    private Bullet[] enemyShotTemplates;
    private Bullet[] enemyShots;
    private BannerStrip[] beamTemplates;
    private BannerStrip[] beams;
    private Effect[] blastEffects;
    private Effect[] effectUnits;
    private Bonus[] itemTemplates;
    private Bonus[] itemPool;
    private int shieldHealth;
    private SpriteSheet[] imageSets;
    private static Image[] hudImages;
    private byte hudImageCount = 7;
    private Viewport camera;
    private Collider collider;
    private boolean isRunning = true;
    private int sceneTicks;
    private boolean bossSpawned;
    private boolean specialAttackActive;
    private boolean dialogVisible = false;
    private byte dialogID;
    private byte dialogState;
    private int dialogSizeY;
    private int dialogSizeX;
    private String[] dialogLines;
    private byte specialAttackPhase;
    private boolean pauseMenuVisible;
    private static final byte[] pauseMenuCodes = { 9, 3, 4, 5, 6, 10 };
    private int pauseMenuY;
    private String[] confirmLines;
    private boolean soundLoaded = false;
    private Player musicPlayer;
    private VolumeControl musicVolume;
    /**
     * 100 still fits in a byte, whose limit is 127. VolumeControl levels run from 0 to 100.
     */
    private static byte defaultVolume = 100;
    private boolean isMusicEnabled = true;
    public static boolean gameOver = false;

    public GameCanvas(GameMIDlet owner)
    {
        midlet = owner;
        // Full-screen mode is set before the size is read, because a MIDP canvas reports a larger
        // drawable area once the title and soft-key bars are hidden.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Halving by shift rounds down. A 240x320 screen gives a centre of 120,160, and an odd
        // width of 175 gives 87.
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        // only the logo is needed before the loading thread starts
        logoImages = new Image[3];
        // Only slot 2 is filled here, and slots 0 and 1 stay null. A missing file is just printed,
        // so construction goes on with slot 2 null as well.
        try
        {
            logoImages[2] = Image.createImage("/logo2.png");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        loadSoftImages();
        loadGaugeImages();
        // The game thread starts last, so run only begins after loadResources and initGame have
        // returned.
        new Thread(this).start();
    }

  /**
   * This is the frame loop. Each pass samples input, advances the state machine for the current
   * mode by one step, repaints, and sleeps out the rest of frameTime. The thread ends only when
   * loopRunning becomes false.
   */
  public final void run()
  {
    long frameStart = 0L;
    long frameEnd = 0L;
    while (loopRunning) {
      frameStart = System.currentTimeMillis();
      // When updatesEnabled is false the state update is skipped, but repainting and frame pacing
      // still run.
      if (updatesEnabled) {
        // The per-frame counters are copied out before they are zeroed, so this frame reads what
        // was gathered since the previous one. Reversing the order would lose those counts.
        if (inputEnabled) {
          keysPressed = keyPressLatch;
          keysReleased = keyReleaseLatch;
          keysHeld = keysDown;
          keyPressLatch = 0;
          keyReleaseLatch = 0;
          tapPressed = pointerPressLatch;
          tapReleased = pointerLifted;
          tapHeld = pointerDown;
          clearPointerFlags();
        } else {
          clearKeyState();
          clearPointerFlags();
        }
        // While paused, only a key or a tap resumes. Music restarts for the current mode: track 1
        // in modes 3 and 4, and the track in coins in mode 8.
        if (paused) {
          if (isKeyPressed(-1) || isScreenTapped()) {
            paused = false;
            updatesEnabled = true;
            if (mode == 3 || mode == 4) {
              playTrack((byte) 1);
            } else if (mode == 8) {
              playTrack((byte) sceneryIndex);
            }
          }
        } else {
          switch (mode) {
            case 0:
              // Each of the three splash pages advances after 50 frames (about 3 s at 60 ms) or on
              // any key or tap. 50 fits within the byte range of dead.
              logoFrame = (byte) (logoFrame + 1);
              switch (logoIndex) {
                case 0:
                  if (isKeyPressed(-1) || logoFrame >= 50 || isScreenTapped()) {
                    logoFrame = 0;
                    logoIndex = 1;
                  }
                  break;
                case 1:
                  if (isKeyPressed(-1) || logoFrame >= 50 || isScreenTapped()) {
                    logoFrame = 0;
                    logoIndex = 2;
                  }
                  break;
                case 2:
                  if (isKeyPressed(-1) || logoFrame >= 50 || isScreenTapped()) {
                    logoFrame = 0;
                    mode = 1;
                  }
                  break;
              }
              break;
            case 1:
              if ((isKeyPressed(65536)) || (isKeyPressed(262144)) || (isKeyPressed(32)) ||
                  (isLeftButtonTapped())) {
                stateTimer = 0;
                soundSetting = 0;
                mode = 2;
              }
              if ((isKeyPressed(131072)) || (isRightButtonTapped())) {
                stateTimer = 0;
                soundSetting = 1;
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
                  releaseMusic();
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
                  loadIntroImages();
                  break;
                case 5:
                  animState = 0;
                  // This reads actorImages, so it must run after those images are loaded. Each
                  // speed is a distance divided by a frame count, so the slides take about 10, 10
                  // and 5 frames. The remainder left by integer division is absorbed by the clamps
                  // in mode 3.
                  bottomY = (0 + screenHeight - introImages[1].getHeight());
                  intro2Pos[0] = centerX;
                  intro2Pos[1] = (0 - introImages[2].getHeight());
                  intro2Target[0] = centerX;
                  intro2Target[1] = 10;
                  intro2Speed = ((intro2Target[1] - intro2Pos[1]) / 10);
                  intro3Pos[0] = (screenWidth + (introImages[3].getWidth() >> 1));
                  intro3Pos[1] = (0 + intro2Target[1] + introImages[2].getHeight());
                  intro3Target[0] = centerX;
                  intro3Target[1] = intro3Pos[1];
                  intro3Speed = ((intro3Pos[0] - intro3Target[0]) / 10);
                  intro4Pos[0] = (intro2Pos[0] - (introImages[2].getWidth() >> 1) + (
                      introImages[4].getWidth() >> 1));
                  intro4Pos[1] = intro2Target[1];
                  intro4Target[0] = (intro2Pos[0] + (introImages[2].getWidth() >> 1) - (introImages[4].getWidth() >>
                      1));
                  intro4Target[1] = intro4Pos[1];
                  intro4Speed = ((intro4Target[0] - intro4Pos[0]) / 5);
                  break;
                case 10:
                  loadMenuImages();
                  break;
                case 15:
                  activeUnit = 0;
                  allocateSpriteSheets();
                  planeModels = new Ship[2];
                  actorHeads = new Effect[2];
                  for (int index = 0; index < planeModels.length; index++) {
                    planeModels[index] = new Ship();
                  }
                  for (int index = 0; index < actorHeads.length; index++) {
                    actorHeads[index] = new Effect();
                  }
                  actorHeads[0].loadLayout("/ActorHead0.l330");
                  imageSets[0] = new SpriteSheet("/ActorHead0.g330", "/ActorHead0.png");
                  actorHeads[1].loadLayout("/ActorHead1.l330");
                  imageSets[1] = new SpriteSheet("/ActorHead1.g330", "/ActorHead1.png");
                  planeModels[0].loadLayout("/MyPlane0.l330");
                  imageSets[2] = new SpriteSheet("/MyPlane0.g330", "/MyPlane0.png");
                  planeModels[1].loadLayout("/MyPlane1.l330");
                  imageSets[3] = new SpriteSheet("/MyPlane1.g330", "/MyPlane1.png");
                  break;
                case 25:
                  playTrack((byte) 1);
                  mode = 3;
                  break;
              }
              break;
            case 3:
              blinkCounter++;
              // The slides run in order 0, 1, 2. Each clamps to its target so any overshoot lands
              // exactly on it. Only state 3 accepts input.
              switch (animState) {
                case 0:
                  intro2Pos[1] += intro2Speed;
                  if (intro2Pos[1] >= intro2Target[1]) {
                    intro2Pos[1] = intro2Target[1];
                    animState = 1;
                  }
                  break;
                case 1:
                  intro3Pos[0] -= intro3Speed;
                  if (intro3Pos[0] <= intro3Target[0]) {
                    intro3Pos[0] = intro3Target[0];
                    animState = 2;
                  }
                  break;
                case 2:
                  intro4Pos[0] += intro4Speed;
                  if (intro4Pos[0] >= intro4Target[0]) {
                    intro4Pos[0] = intro4Target[0];
                    animState = 3;
                  }
                  break;
                case 3:
                  if ((isKeyPressed(-1)) || (isScreenTapped())) {
                    initMenuLayout(mainMenuCodes, false);
                    mode = 4;
                  }
                  break;
              }
              break;
            case 4:
              stateTimer += 1;
              switch (inputMode) {
                case 0:
                  switch (menuSlideState) {
                    case 0:
                      if ((isKeyPressed(32768)) || (isKeyPressed(64)) ||
                          (isTapNear(buttonRect[0] + buttonRect[3] * cellSize + 20,
                              buttonRect[1] + (buttonRect[2] * cellSize >> 1), 10))) {
                        rightArrowActive = true;
                        menuSlideState = 1;
                      }
                      if ((isKeyPressed(16384)) || (isKeyPressed(16)) ||
                          (isTapNear(buttonRect[0] - 20,
                              buttonRect[1] + (buttonRect[2] * cellSize >> 1), 10))) {
                        leftArrowActive = true;
                        menuSlideState = 1;
                      }
                      if ((isKeyPressed(262144)) || (isKeyPressed(32)) ||
                          (isKeyPressed(65536)) ||
                          (isTapInRect(buttonRect[0], buttonRect[1], buttonRect[3] * cellSize,
                              buttonRect[2] * cellSize))) {
                        switch (actionCodes[selectedIndex]) {
                          case 2:
                            setState((byte) 1);
                            break;
                          case 5:
                            initHelpText();
                            break;
                          case 6:
                            initAboutText();
                            break;
                          case 1:
                            stateTimer = 0;
                            initPanels();
                            break;
                          case 4:
                            menuChoice = soundSetting;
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
                      if (rightArrowActive) {
                        menuItemX -= 10;
                        if (menuItemX <= buttonRect[0]) {
                          selectedIndex = (byte) (
                              selectedIndex < actionCodes.length - 1 ? selectedIndex + 1 : 0);
                          menuItemX = (buttonRect[0] + buttonRect[3] * cellSize);
                          menuWrapped = true;
                        }
                        if ((menuWrapped) && (menuItemX <= centerX)) {
                          menuItemX = centerX;
                          menuWrapped = false;
                          rightArrowActive = false;
                          menuSlideState = 0;
                        }
                      }
                      if (leftArrowActive) {
                        menuItemX += 10;
                        if (menuItemX >= buttonRect[0] + buttonRect[3] * cellSize) {
                          // This is the mirror of the slide above: the selection wraps from 0 to
                          // the last entry, and the cursor re-enters from the left edge.
                          selectedIndex = (byte) (
                              selectedIndex > 0 ? selectedIndex - 1 : actionCodes.length - 1);
                          menuItemX = buttonRect[0];
                          menuWrapped = true;
                        }
                        if ((menuWrapped) && (menuItemX >= centerX)) {
                          menuItemX = centerX;
                          menuWrapped = false;
                          leftArrowActive = false;
                          menuSlideState = 0;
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
                  switch (pilotSelectStep) {
                    case 0:
                      bottomY += 5;
                      if (bottomY >= 0 + screenHeight) {
                        bottomY = (0 + screenHeight);
                        pilotSelectStep = 1;
                      }
                      break;
                    case 1:
                      leftPanelLayout[0] += 5;
                      rightPanelLayout[0] -= 5;
                      bottomPanelLayout[1] -= 6;
                      if (leftPanelLayout[0] >= 0) {
                        leftPanelLayout[0] = 0;
                        rightPanelLayout[0] = (0 + screenWidth - rightPanelLayout[3] * cellSize);
                        bottomPanelLayout[1] = (0 + screenHeight -
                            bottomPanelLayout[2] * cellSize - cellSize);
                        pilotSelectStep = 2;
                        refreshUnitSelection();
                        actorHeads[0].setPosition(
                            leftPanelLayout[0] + (leftPanelLayout[3] * cellSize >> 1),
                            leftPanelLayout[1] + leftPanelLayout[2] * cellSize - 5, 0);
                        actorHeads[1].setPosition(
                            rightPanelLayout[0] + (rightPanelLayout[3] * cellSize >> 1),
                            rightPanelLayout[1] + rightPanelLayout[2] * cellSize - 5, 0);
                      }
                      break;
                    case 2:
                      scrollText();
                      if ((isKeyPressed(32768)) || (isKeyPressed(64)) || (isKeyPressed(16384))
                          ||
                          (isKeyPressed(16))) {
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
                      if (isTapInRect(rightPanelLayout[0], rightPanelLayout[1], rightPanelLayout[3] * cellSize,
                          rightPanelLayout[2] *
                              cellSize)) {
                        activeUnit = 1;
                        refreshUnitSelection();
                      }
                      if ((isKeyPressed(262144)) || (isKeyPressed(32)) ||
                          (isKeyPressed(65536)) ||
                          (isLeftButtonTapped())) {
                        // Unit 1 can be confirmed only once gameOver is set. Unit 0 can always be
                        // confirmed.
                        if (gameOver) {
                          pilotSelectStep = 3;
                          if (activeUnit == 0) {
                            actorHeads[0].setAnimation(1);
                          } else {
                            actorHeads[1].setAnimation(1);
                          }
                        } else if (activeUnit == 0) {
                          actorHeads[0].setAnimation(1);
                          pilotSelectStep = 3;
                        }
                      }
                      if ((isKeyPressed(131072)) || (isRightButtonTapped())) {
                        initMenuLayout(mainMenuCodes, false);
                        inputMode = 0;
                      }
                      break;
                    case 3:
                      // The dialog opens only after the chosen head's animation reaches its last
                      // frame.
                      if (activeUnit == 0) {
                        if (actorHeads[0].animFrame == actorHeads[0].frameCount() - 1) {
                          openDialog(true, 0, null);
                          stateTimer = 0;
                          pilotSelectStep = 4;
                        }
                      } else if (actorHeads[1].animFrame == actorHeads[1].frameCount() - 1) {
                        openDialog(true, 0, null);
                        stateTimer = 0;
                        pilotSelectStep = 4;
                      }
                      break;
                    case 4:
                      dialogState = 1;
                      // stateTimer rises every frame in mode 4 (line 477), so the dialog ignores
                      // input for 20 frames, about 1.2 s.
                      if (stateTimer >= 20) {
                        pilotSelectStep = 5;
                      }
                      break;
                    case 5:
                      if ((isKeyPressed(65536)) ||
                          (updateDialog(16384, 0, 0, 0, 0)) || (isLeftButtonTapped())) {
                        setState((byte) 0);
                      }
                      break;
                  }
                  break;
                case 3:
                  if ((isKeyPressed(131072)) || (isRightButtonTapped())) {
                    inputMode = 0;
                  }
                  break;
                case 4:
                  if ((isKeyPressed(8192)) || (isKeyPressed(32768)) ||
                      (isKeyPressed(4)) || (isKeyPressed(16)) ||
                      (isKeyPressed(4096)) ||
                      (isKeyPressed(16384)) || (isKeyPressed(64)) || (isKeyPressed(256))) {
                    // Any direction toggles between 0 and 1. The choice is written to soundSetting
                    // only on confirm, so backing out leaves soundSetting unchanged.
                    menuChoice = ((byte) (menuChoice > 0 ? 0 : 1));
                  }
                  if (isTapNear(centerX - cellSize, screenPanelLayout[1] + cellSize * 5, 10)) {
                    menuChoice = 0;
                  }
                  if (isTapNear(centerX + cellSize, screenPanelLayout[1] + cellSize * 5, 10)) {
                    menuChoice = 1;
                  }
                  if ((isKeyPressed(262144)) ||
                      (isKeyPressed(65536)) || (isKeyPressed(32)) ||
                      (isLeftButtonTapped())) {
                    soundSetting = menuChoice;
                    playTrack((byte) 1);
                    inputMode = 0;
                  }
                  if ((isKeyPressed(131072)) || (isRightButtonTapped())) {
                    inputMode = 0;
                  }
                  break;
                case 5:
                  updateHelpScroll();
                  if ((isKeyPressed(131072)) || (isRightButtonTapped())) {
                    inputMode = 0;
                  }
                  break;
                case 6:
                  updateAboutScroll();
                  if ((isKeyPressed(131072)) || (isRightButtonTapped())) {
                    inputMode = 0;
                  }
                  break;
                case 7:
                  midlet.exitApp();
                  break;
                case 9:
                  pauseMenuVisible = false;
                  isRunning = true;
                  break;
                case 10:
                  pauseMenuVisible = false;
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
                  releaseMusic();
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
                      allocateSpriteSheets();
                      break;
                  }
                  break;
                case 5:
                  switch (flowState) {
                    case 0:
                      loadPlaneModels();
                      createPlayer(true);
                      break;
                    case 1:
                      // A finished run clears the save; otherwise the unit resets to 0. Either way
                      // the result is committed after the player is rebuilt.
                      if (gameOver) {
                        GameSaver.loadUnit();
                      } else {
                        activeUnit = 0;
                      }
                      loadPlaneModels();
                      createPlayer(true);
                      GameSaver.loadPlayer();
                      break;
                  }
                  break;
                case 8:
                  loadActorShots();
                  break;
                case 10:
                  coinIcon = new Bonus();
                  coinIcon.loadLayout("/Item.l330");
                  coinIcon.imageId = 68;
                  coinIcon.setFrame(0);
                  // The item sheet is loaded only once and reused on later visits.
                  if (imageSets[68] == null) {
                    imageSets[68] = new SpriteSheet("/Item.g330", "/Item.png");
                  }
                  break;
                case 12:
                  loadShopImages();
                  break;
                case 14:
                  shopTicks = 0;
                  cursor = 0;
                  shopState = 0;
                  // This lays out the shop. shopCellSize is a third of shopImages[1]'s width. Two
                  // panels of half the screen width each sit side by side, and three rows are left
                  // below for the text box. For example, a 240x320 screen with shopCellSize = 16
                  // gives 17 rows and 7 columns per panel. The left panel starts at x = (240 -
                  // 224) >> 1 = 8, the right at 8 + 112 = 120, and the text box at y = 272.
                  shopCellSize = (shopImages[1].getWidth() / 3);
                  itemPanelLayout[2] = (screenHeight / shopCellSize - 3);
                  itemPanelLayout[3] = (screenWidth / shopCellSize >> 1);
                  previewPanelLayout[2] = itemPanelLayout[2];
                  previewPanelLayout[3] = itemPanelLayout[3];
                  itemPanelLayout[0] = (
                      0 + (screenWidth - (itemPanelLayout[3] + previewPanelLayout[3]) * shopCellSize >> 1));
                  itemPanelLayout[1] = 0;
                  previewPanelLayout[0] = (0 + itemPanelLayout[0] + itemPanelLayout[3] * shopCellSize);
                  previewPanelLayout[1] = 0;
                  infoPanelLayout[2] = 3;
                  infoPanelLayout[3] = (previewPanelLayout[3] + itemPanelLayout[3]);
                  infoPanelLayout[0] = itemPanelLayout[0];
                  infoPanelLayout[1] = (0 + itemPanelLayout[1] + itemPanelLayout[2] * shopCellSize);
                  iconWidth = shopImages[11].getWidth();
                  iconHeight = shopImages[12].getHeight();
                  // Grid steps are a quarter of the left panel's width across and 1.5 icon heights
                  // down. Entries 0 to 5 form two columns of three shop items. Entries 6 and 7, in
                  // the third column, are the equip and upgrade buttons used at lines 883 and 895.
                  // For example, a 112 px panel and 20 px icons give a step of (28, 30), so entry
                  // 3 sits at (56, 60).
                  shopGridStep[0] = (itemPanelLayout[3] * shopCellSize / 4);
                  shopGridStep[1] = (iconHeight + (iconHeight >> 1));
                  gridOffsets[0][0] = shopGridStep[0];
                  gridOffsets[0][1] = shopGridStep[1];
                  gridOffsets[1][0] = (shopGridStep[0] << 1);
                  gridOffsets[1][1] = shopGridStep[1];
                  gridOffsets[2][0] = shopGridStep[0];
                  gridOffsets[2][1] = (shopGridStep[1] << 1);
                  gridOffsets[3][0] = (shopGridStep[0] << 1);
                  gridOffsets[3][1] = (shopGridStep[1] << 1);
                  gridOffsets[4][0] = shopGridStep[0];
                  gridOffsets[4][1] = (shopGridStep[1] * 3);
                  gridOffsets[5][0] = (shopGridStep[0] << 1);
                  gridOffsets[5][1] = (shopGridStep[1] * 3);
                  gridOffsets[6][0] = (shopGridStep[0] * 3);
                  gridOffsets[6][1] = shopGridStep[1];
                  gridOffsets[7][0] = (shopGridStep[0] * 3);
                  gridOffsets[7][1] = (shopGridStep[1] << 1);
                  statsOffsetY = (shopGridStep[1] << 2);
                  shopArrowFrame = 0;
                  player.setPosition(previewPanelLayout[0] + (previewPanelLayout[3] * shopCellSize >> 1),
                      previewPanelLayout[1] + (previewPanelLayout[2] - 1) * shopCellSize);
                  player.stop();
                  cursor = 0;
                  setText(GameStrings.weaponDescriptions[cursor], TEXT_COLORS, infoPanelLayout[0] + 10,
                      infoPanelLayout[1] + 7, infoPanelLayout[3] * shopCellSize - 20,
                      infoPanelLayout[2] * shopCellSize -
                          16);
                  break;
                case 25:
                  playTrack((byte) 1);
                  dialogVisible = false;
                  mode = 6;
                  break;
              }
              break;
            case 6:
              shopTicks++;
              player.move();
              player.update();
              firePlayerShots();
              // This walks the pool backwards. An active actor is kept only while its box overlaps
              // the screen widened by its height on every side. Otherwise, and for inactive slots,
              // it is cleared and hidden. x and y are fixed point with 8 fractional bits, so x =
              // 2560 is 10 px.
              for (int index = actorShots.length - 1; index >= 0; index--) {
                if (actorShots[index].state != 0) {
                  int x = actorShots[index].x >> 8;
                  int y = actorShots[index].y >> 8;
                  int width = actorShots[index].width;
                  int height = actorShots[index].height;
                  int offset = actorShots[index].height;
                  boolean onScreen =
                      (x + width > 0 - offset) && (x < 0 + screenWidth + offset) &&
                          (y + height > 0 - offset) && (y < 0 + screenHeight + offset);
                  if (onScreen) {
                    actorShots[index].move();
                    actorShots[index].checkBounds();
                    actorShots[index].update();
                    updateSprite(false, index);
                    // The continue skips the clearing below, which must run only for actors that
                    // are off screen or inactive.
                    continue;
                  }
                }
                actorShots[index].state = 0;
                actorShots[index].visible = false;
              }
              coinIcon.update();
              scrollText();
              // bossHealth cycles 0, 1, 2, 0 and so on.
              shopArrowFrame++;
              if (shopArrowFrame > 2) {
                shopArrowFrame = 0;
              }
              switch (shopState) {
                case 0:
                  if ((isKeyPressed(4096)) || (isKeyPressed(4))) {
                    // directionTable[cursor][d] gives the next cursor for each of the four
                    // directions, one row per shop item 0 to 5. For example, from item 0 the first
                    // direction goes to item 4.
                    cursor = directionTable[cursor][0];
                    showItemDescription();
                  }
                  if ((isKeyPressed(32768)) || (isKeyPressed(64))) {
                    cursor = directionTable[cursor][1];
                    showItemDescription();
                  }
                  if ((isKeyPressed(8192)) || (isKeyPressed(256))) {
                    cursor = directionTable[cursor][2];
                    showItemDescription();
                  }
                  if ((isKeyPressed(16384)) || (isKeyPressed(16))) {
                    cursor = directionTable[cursor][3];
                    showItemDescription();
                  }
                  // The length - 2 bound keeps taps on the item icons 0 to 5 only. Entries 6 and 7
                  // are handled as buttons below.
                  for (int index = 0; index < gridOffsets.length - 2; index++) {
                    if (isTapInRect(itemPanelLayout[0] + gridOffsets[index][0] - (iconWidth >> 1),
                        itemPanelLayout[1] + gridOffsets[index][1] -
                            (iconHeight >> 1),
                        iconWidth, iconHeight)) {
                      cursor = index;
                      showItemDescription();
                    }
                  }
                  if ((isKeyPressed(262144)) || (isKeyPressed(32)) ||
                      (isTapInRect(itemPanelLayout[0] + gridOffsets[6][0] -
                              (iconWidth >> 1),
                          itemPanelLayout[1] + gridOffsets[6][1] -
                              (iconHeight >> 1),
                          iconWidth, iconHeight))) {
                    // The slot is activeUnit * 4 + cursor, so unit 0 uses slots 0 to 3 and unit 1
                    // uses slots 4 to 7. Items 0 and 1 set tier and items 2 and 3 set tier2. Items
                    // 4 and 5 cannot be equipped.
                    if (cursor <= 1) {
                      player.primaryWeapon = (activeUnit << 2) + cursor;
                    } else if ((cursor >= 2) && (cursor <= 3)) {
                      player.burst = (activeUnit << 2) + cursor;
                    }
                  }
                  if ((isKeyPressed(1)) ||
                      (isTapInRect(itemPanelLayout[0] + gridOffsets[7][0] -
                              (iconWidth >> 1),
                          itemPanelLayout[1] + gridOffsets[7][1] -
                              (iconHeight >> 1),
                          iconWidth, iconHeight))) {
                    // An upgrade starts only below level 3. Items 4 and 5 use armorLevel and specialLevel
                    // instead of per-slot levels.
                    if (cursor <= 3) {
                      if (player.weaponLevels[((activeUnit << 2) + cursor)] < 3) {
                        shopState = 1;
                      }
                    } else if (cursor == 4) {
                      if (player.armorLevel < 3) {
                        shopState = 1;
                      }
                    } else if ((cursor == 5) && (player.specialLevel < 3)) {
                      shopState = 1;
                    }
                  }
                  if ((isKeyPressed(65536)) ||
                      (isLeftButtonTapped())) {
                    subState = 0;
                    mode = 7;
                  }
                  if ((isKeyPressed(131072)) || (isRightButtonTapped())) {
                    subState = 0;
                    mode = 2;
                  }
                  break;
                case 1:
                  // one point is spent per frame until the next level is reached or points run out
                  if (player.money > 0) {
                    player.money -= 1;
                    if (cursor <= 3) {
                      int slot = (activeUnit << 2) + cursor;
                      player.counts[slot] += 1;
                      // The index level + 1 stays within the four-entry columnOffsets only because
                      // an upgrade can start only when the level is below 3 (lines 902, 906, 909).
                      // Keep that guard if the table or the maximum level changes.
                      if (player.counts[slot] == upgradeThresholds[(player.weaponLevels[slot] + 1)]) {
                        player.weaponLevels[slot] += 1;
                        if (player.weaponLevels[slot] == 3) {
                          player.counts[slot] = upgradeThresholds[player.weaponLevels[slot]];
                        } else {
                          player.counts[slot] = 0;
                        }
                        saveGameData();
                        shopState = 0;
                      }
                      // Without a level-up this break leaves bonusState at 1, so spending
                      // continues next frame. A level-up ends the spend after exactly one level.
                      break;
                    }
                    if (cursor == 4) {
                      player.armorProgress += 1;
                      if (player.armorProgress != upgradeThresholds[(player.armorLevel + 1)]) {
                        break;
                      }
                      player.armorLevel += 1;
                      if (player.armorLevel == 3) {
                        player.armorProgress = upgradeThresholds[player.armorLevel];
                      } else {
                        player.armorProgress = 0;
                      }
                      player.setArmorLevel(player.armorLevel);
                    } else {
                      if (cursor != 5) {
                        break;
                      }
                      player.specialProgress += 1;
                      if (player.specialProgress != upgradeThresholds[(player.specialLevel + 1)]) {
                        break;
                      }
                      player.specialLevel += 1;
                      if (player.specialLevel == 3) {
                        player.specialProgress = upgradeThresholds[player.specialLevel];
                      } else {
                        player.specialProgress = 0;
                      }
                      player.setSpecialLevel(player.specialLevel);
                    }
                  }
                  saveGameData();
                  shopState = 0;
                  break;
              }
              break;
            case 7:
              subState = (byte) (subState + 1);
              switch (subState) {
                case 1:
                  releaseMusic();
                  releaseShopImages();
                  break;
                case 3:
                  // bestDistance picks the scenery set: 0 to 1 gives 0, 2 to 3 gives 1, 4 to 5
                  // gives 2, and 6 or more gives 3. That value, stored in coins, selects the
                  // animationFrames row, the background prefix and the music track at line 1090.
                  // The map files are named by bestDistance itself; for example, 3 loads
                  // "/ctt_map3_map.dat".
                  if (mapIndex <= 1) {
                    sceneryIndex = 0;
                  } else if ((mapIndex > 1) && (mapIndex <= 3)) {
                    sceneryIndex = 1;
                  } else if ((mapIndex > 3) && (mapIndex <= 5)) {
                    sceneryIndex = 2;
                  } else {
                    sceneryIndex = 3;
                  }
                  currentScene =
                      new Level(sceneryTileCounts[sceneryIndex][1], 100, 150);
                  int tmpMapId = mapIndex;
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
                  switch (sceneryIndex) {
                    case 0:
                      currentScene.loadBackground("/x", sceneryTileCounts[sceneryIndex][0]);
                      break;
                    case 1:
                      currentScene.loadBackground("/c", sceneryTileCounts[sceneryIndex][0]);
                      break;
                    case 2:
                      currentScene.loadBackground("/g", sceneryTileCounts[sceneryIndex][0]);
                      break;
                    case 3:
                      currentScene.loadBackground("/t", sceneryTileCounts[sceneryIndex][0]);
                      break;
                  }
                  break;
                case 4:
                  camera =
                      new Viewport(0, 0, screenWidth, screenHeight, (byte) 1);
                  // Shifting binds looser than minus, so the x offset is (mapWidth - screenWidth)
                  // >> 1, which centres the view. For example, 480 and 240 give 120. The y offset
                  // starts the view at the map's bottom.
                  camera.setOffset(currentScene.mapWidth - screenWidth >> 1,
                      currentScene.mapHeight - screenHeight);
                  break;
                case 8:
                  loadPlaneModels();
                  break;
                case 9:
                  player.setFacing((byte) 2, 2);
                  player.setPosition(screenWidth >> 1,
                      screenHeight - 10);
                  player.setAngle(270);
                  player.setArmorLevel(player.armorLevel);
                  player.setSpecialLevel(player.specialLevel);
                  player.ticks = 0;
                  player.state = 0;
                  player.blocked = false;
                  actorLasers[0].active = false;
                  player.visible = true;
                  camera.scrolling = false;
                  bossSpawned = false;
                  break;
                case 10:
                  loadActorShots();
                  break;
                case 11:
                  loadHudImages();
                  break;
                case 15:
                  loadEnemyShots();
                  break;
                case 17:
                  loadBlastEffects();
                  break;
                case 19:
                  loadItems();
                  break;
                case 20:
                  loadEnemy();
                  break;
                case 22:
                  hitScore = 0;
                  killScore = 0;
                  enemyTotal = currentScene.enemyTotal;
                  killCount = 0;
                  killPercent = 0;
                  coinBonus = 0;
                  pointsSum = 0;
                  medalIndex = 0;
                  // The collider is created once and then rewired on every level load, so it
                  // always refers to the current level's arrays.
                  if (collider == null) {
                    collider = new Collider();
                  }
                  collider.map = currentScene;
                  collider.target = player;
                  collider.bullets = actorShots;
                  collider.lasers = actorLasers;
                  collider.enemies = enemies;
                  collider.turrets = turrets;
                  collider.enemyBullets = enemyShots;
                  collider.beams = beams;
                  collider.effects = effectUnits;
                  collider.bonuses = itemPool;
                  collider.imageSets = imageSets;
                  collider.camera = camera;
                  break;
                case 25:
                  playTrack((byte) sceneryIndex);
                  sceneTicks = 0;
                  isRunning = true;
                  mode = 8;
                  break;
              }
              break;
            case 8:
              sceneTicks++;
              // There are three exclusive sub-states: normal play, the special attack, and
              // otherwise the pause menu.
              if (isRunning) {
                if (!bossSpawned) {
                  // When the camera reaches viewY 0, it stops scrolling and the player is
                  // re-initialised at angle 270, facing 2.
                  if (camera.scrolling) {
                    if (camera.viewY > 0) {
                      camera.tick();
                    } else {
                      camera.scrolling = false;
                      player.setAngle(270);
                      player.setFacing((byte) 2, 2);
                      player.state = 2;
                      player.blocked = true;
                    }
                  }
                } else if (camera.scrolling) {
                  if (camera.viewY > 0) {
                    camera.tick();
                  } else {
                    camera.setOffset(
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
                spawnEnemies();
                updatePlayer();
                advanceSprites();
                updateLaserHits();
                updateEnemies();
                updateTurrets();
                updateBullets();
                updateEnemyBeams();
                updateEffects();
                updateItems();
              } else if (specialAttackActive) {
                // In this cutscene, unit 0 waits for effect 2 to reach centerX and unit 1 waits
                // for effect 3 to reach centerY. Each then plays its animation to the last frame,
                // calls updatePickups and resumes play. Unit 0 resumes one frame later, in
                // sub-phase 2.
                switch (activeUnit) {
                  case 0:
                    blastEffects[2].updateEffect();
                    blastEffects[2].update();
                    blastEffects[4].update();
                    switch (specialAttackPhase) {
                      case 0:
                        if (blastEffects[2].screenX <= centerX) {
                          blastEffects[2].screenX = centerX;
                          blastEffects[2].setAnimation(1);
                          blastEffects[2].resetFrame();
                          specialAttackPhase = 1;
                        }
                        break;
                      case 1:
                        if (blastEffects[2].animFrame == blastEffects[2].frameCount() - 1) {
                          convertBulletsToItems();
                          specialAttackPhase = 2;
                        }
                        break;
                      case 2:
                        isRunning = true;
                        specialAttackActive = false;
                        break;
                    }
                    break;
                  case 1:
                    blastEffects[3].updateEffect();
                    blastEffects[3].update();
                    blastEffects[4].update();
                    switch (specialAttackPhase) {
                      case 0:
                        if (blastEffects[3].screenY >= centerY) {
                          blastEffects[3].screenY = centerY;
                          blastEffects[3].setAnimation(1);
                          blastEffects[3].resetFrame();
                          specialAttackPhase = 1;
                        }
                        break;
                      case 1:
                        if (blastEffects[3].animFrame == blastEffects[3].frameCount() - 1) {
                          convertBulletsToItems();
                          specialAttackPhase = 2;
                          isRunning = true;
                          specialAttackActive = false;
                        }
                        break;
                    }
                    break;
                }
              } else if (pauseMenuVisible) {
                updatePauseMenu();
              }
              break;
            case 9:
              subState = (byte) (subState + 1);
              switch (subState) {
                case 1:
                  releaseMusic();
                  releaseImages(false);
                  break;
                case 12:
                  loadResultImages();
                  break;
                case 14:
                  tallyCount = 0;
                  resultStep = 0;
                  resultLineHeight = resultImages[6].getHeight() / 3;
                  // This is killCount as a percentage of enemyTotal.
                  // Multiplying by 100 before dividing keeps integer division from
                  // giving 0. For example, 27 of 30 gives 90, which is grade 1. The grades are 95
                  // or more for 0, 90 to 94 for 1, 80 to 89 for 2, 60 to 79 for 3, and anything
                  // lower for 4.
                  killPercent = killCount * 100 / enemyTotal;
                  // For example, hitScore 500, killScore 200 and coinBonus 3 give 500 + 200 + 30 =
                  // 730.
                  pointsSum = (hitScore + killScore + coinBonus * 10);
                  if (killPercent >= 95) {
                    medalIndex = 0;
                  } else if ((killPercent < 95) && (killPercent >= 90)) {
                    medalIndex = 1;
                  } else if ((killPercent < 90) && (killPercent >= 80)) {
                    medalIndex = 2;
                  } else if ((killPercent < 80) && (killPercent >= 60)) {
                    medalIndex = 3;
                  } else {
                    medalIndex = 4;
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
              // skips ahead. Steps 0 and 6 are 5-frame pauses. The order is hitScore, killScore,
              // killPercent, coinBonus, then pointsSum.
              tallyCount++;
              switch (resultStep) {
                case 0:
                  if (tallyCount >= 5) {
                    tallyCount = 0;
                    resultStep = 1;
                  }
                  break;
                case 1:
                  if ((tallyCount >= hitScore) || (isKeyPressed(65536)) ||
                      (isKeyPressed(262144)) ||
                      (isKeyPressed(32)) || (isLeftButtonTapped())) {
                    tallyCount = 0;
                    resultStep = 2;
                  }
                  break;
                case 2:
                  if ((tallyCount >= killScore) || (isKeyPressed(65536)) ||
                      (isKeyPressed(262144)) ||
                      (isKeyPressed(32)) || (isLeftButtonTapped())) {
                    tallyCount = 0;
                    resultStep = 3;
                  }
                  break;
                case 3:
                  if ((tallyCount >= killPercent) || (isKeyPressed(65536)) ||
                      (isKeyPressed(262144)) ||
                      (isKeyPressed(32)) || (isLeftButtonTapped())) {
                    tallyCount = 0;
                    resultStep = 4;
                  }
                  break;
                case 4:
                  if ((tallyCount >= coinBonus) || (isKeyPressed(65536)) ||
                      (isKeyPressed(262144)) ||
                      (isKeyPressed(32)) || (isLeftButtonTapped())) {
                    tallyCount = 0;
                    resultStep = 5;
                  }
                  break;
                case 5:
                  if ((tallyCount >= pointsSum) || (isKeyPressed(65536)) ||
                      (isKeyPressed(262144)) ||
                      (isKeyPressed(32)) || (isLeftButtonTapped())) {
                    tallyCount = 0;
                    resultStep = 6;
                  }
                  break;
                case 6:
                  if ((tallyCount >= 5) || (isKeyPressed(65536)) ||
                      (isKeyPressed(262144)) ||
                      (isKeyPressed(32)) || (isLeftButtonTapped())) {
                    tallyCount = 0;
                    resultStep = 7;
                  }
                  break;
                case 7:
                  if ((isKeyPressed(65536)) ||
                      (isKeyPressed(262144)) || (isKeyPressed(32)) ||
                      (isLeftButtonTapped())) {
                    // bestDistance counts completed levels up to 7. Before that, rewards are added
                    // and the next level loads. After level 7 the run ends: the final score goes
                    // into scores[5], progress is cleared and the results screen moves to step 8.
                    if (mapIndex < 7) {
                      mapIndex += 1;
                      player.score += pointsSum;
                      player.money += coinBonus;
                      saveGameData();
                      subState = 0;
                      setState((byte) 2);
                    } else {
                      player.score += pointsSum;
                      player.money += coinBonus;
                      gameOver = true;
                      scores[5] = player.score;
                      newRank = Geometry.rankScores(scores, -1);
                      scoresSaved = true;
                      GameSaver.saveScores();
                      mapIndex = 0;
                      player.clearState();
                      saveGameData();
                      tallyCount = 0;
                      resultStep = 8;
                    }
                  }
                  break;
                case 8:
                  if ((isKeyPressed(65536)) ||
                      (isKeyPressed(262144)) || (isKeyPressed(32)) ||
                      (isLeftButtonTapped())) {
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
      frameEnd = System.currentTimeMillis();
      // Only the rest of the 60 ms budget is slept, so the rate is about 16 frames per second. For
      // example, 25 ms of work leaves 35 ms of sleep. A frame that runs over gets no sleep and is
      // not made up later.
      if (frameEnd - frameStart < frameTime) {
        try {
          Thread.sleep(frameTime - (frameEnd - frameStart));
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }


    /**
     * All screens are painted here by state. The level branch also changes player.damageTrail, so
     * repaint frequency affects gameplay display.
     */
    protected final void paint(Graphics g)
    {
        // The paused screen is checked before paintEnabled, so it is drawn even while painting is
        // disabled, in any game state.
        if (paused) {
            fillBackground(g, TEXT_COLORS[0]);
            // Anchor 17 is HCENTER|TOP. The prompt is centred 40 px above the bottom edge.
            TextUtil.drawString(g, TEXT_COLORS[1], "Нажмите любую клавишу для продолжения!", centerX, 0 + screenHeight - 40, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // With painting disabled nothing is drawn for this frame at all.
        if (!paintEnabled) {
            return;
        }
        Graphics g2 = g;

        g2.setFont(TextUtil.font);
        // States 2, 5, 7, 9 and 11 all show the loading gauge. Unknown states draw nothing.
        switch(mode)
        {
        default:
            break;

        case 0: // '\0'
            fillBackground(g2, 16777215);
            // A logoIndex outside 0 to 2 leaves a plain white screen.
            switch(logoIndex)
            {
            case 0: // '\0'
                g2.drawImage(logoImages[0], 0 + centerX, 0 + centerY, Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 1: // '\001'
                g2.drawImage(logoImages[1], 0 + centerX, 0 + centerY, Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 2: // '\002'
                g2.drawImage(logoImages[2], 0 + centerX, 0 + centerY, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            break;

        case 1: // '\001'
            fillBackground(g2, 16750848);
            // Shift binds looser than minus, so this is (stage_width - textWidth) / 2. A width of
            // 240 and text of 100 give x = 70.
            TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.dialogTexts[0], screenWidth - TextUtil.font.stringWidth(GameStrings.dialogTexts[0]) >> 1, (screenHeight >> 3) * 5, Graphics.BOTTOM | Graphics.LEFT);
            TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.dialogTexts[1], 2, screenHeight - TextUtil.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
            // The right-hand label sits 3 px from the right edge and 2 px above the bottom.
            TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.dialogTexts[2], screenWidth - TextUtil.font.stringWidth(GameStrings.dialogTexts[2]) - 3, screenHeight - TextUtil.font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
            break;

        case 2: // '\002'
            drawGauge(g2);
            break;

        case 3: // '\003'
            drawBackdrop(g2);
            drawDecor(g2);
            switch(animState)
            {
            case 0: // '\0'
            case 1: // '\001'
                break;

            case 2: // '\002'
                g2.drawImage(introImages[4], intro4Pos[0], intro4Pos[1], Graphics.TOP | Graphics.HCENTER);
                break;

            // The prompt shows when blinkCounter % 4 is 0 or 1, half of every four ticks.
            case 3: // '\003'
                // blinking prompt
                if(blinkCounter % 4 < 2)
                    TextUtil.drawString(g2, TEXT_COLORS[1], "Нажмите любую клавишу для продолжения!", 0 + (screenWidth - TextUtil.font.stringWidth("Нажмите любую клавишу для продолжения!") >> 1), 0 + screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }
            break;

        case 4: // '\004'
            drawBackdrop(g2);
            switch(inputMode)
            {
            case 0: // '\0'
                drawDecor(g2);
                drawTiledFrame(g2, menuImages[0], buttonRect);
                // Frame arrays are {x, y, rows, columns}, with rows and columns in lineHeight
                // units. The clip keeps the sliding item image 5 px inside each side of the frame.
                g2.setClip(buttonRect[0] + 5, buttonRect[1], buttonRect[3] * cellSize - 10, buttonRect[2] * cellSize);
                // menuItems values are 1-based, so item 1 maps to menuImages[3]. The same offset
                // shows in menuLabels[item - 1].
                g2.drawImage(menuImages[3 + actionCodes[selectedIndex] - 1], menuItemX, buttonRect[1] + (buttonRect[2] * cellSize >> 1), Graphics.VCENTER | Graphics.HCENTER);
                // The clip must be reset to the full screen, or the side arrows and every later
                // draw would be cut to the menu box.
                g2.setClip(0, 0, screenWidth, screenHeight);
                g2.drawImage(menuImages[1], buttonRect[0] - 20, buttonRect[1] + (buttonRect[2] * cellSize >> 1), Graphics.VCENTER | Graphics.HCENTER);
                // The right arrow reuses the left arrow image with transform code 2, mirrored
                // about the frame centre at ±20 px.
                drawImageRegion(g2, menuImages[1], 2, buttonRect[0] + buttonRect[3] * cellSize + 20, buttonRect[1] + (buttonRect[2] * cellSize >> 1), Graphics.VCENTER | Graphics.HCENTER);
                // Highlighted arrows show only on even menuBlink values, so a pressed arrow
                // flashes.
                if(leftArrowActive && stateTimer % 2 == 0)
                    g2.drawImage(menuImages[2], buttonRect[0] - 20, buttonRect[1] + (buttonRect[2] * cellSize >> 1), Graphics.VCENTER | Graphics.HCENTER);
                if(rightArrowActive && stateTimer % 2 == 0)
                    drawImageRegion(g2, menuImages[2], 2, buttonRect[0] + buttonRect[3] * cellSize + 20, buttonRect[1] + (buttonRect[2] * cellSize >> 1), Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 1: // '\001'
                switch(pilotSelectStep)
                {
                case 1: // '\001'
                    drawPanels(g2);
                    drawActorHeads(g2);
                    break;

                case 2: // '\002'
                    drawSelectedSprite(g2);
                    drawPanels(g2);
                    drawActorHeads(g2);
                    // The selection marker goes under the left panel for player 0 and under the
                    // right one for any other index.
                    if(activeUnit == 0)
                        g2.drawImage(menuImages[16], leftPanelLayout[0] + (leftPanelLayout[3] * cellSize >> 1), leftPanelLayout[1] + leftPanelLayout[2] * cellSize, Graphics.TOP | Graphics.HCENTER);
                    else
                        g2.drawImage(menuImages[16], rightPanelLayout[0] + (rightPanelLayout[3] * cellSize >> 1), rightPanelLayout[1] + rightPanelLayout[2] * cellSize, Graphics.TOP | Graphics.HCENTER);
                    // In sub-state 2 the text is drawn before the soft keys; sub-state 3 shows the
                    // same scene without soft keys.
                    drawText(g2);
                    drawLeftCorner(g2, softKeyImages[0]);
                    drawRightCorner(g2, softKeyImages[1]);
                    break;

                case 3: // '\003'
                    drawSelectedSprite(g2);
                    drawPanels(g2);
                    drawActorHeads(g2);
                    drawText(g2);
                    if(activeUnit == 0)
                        g2.drawImage(menuImages[16], leftPanelLayout[0] + (leftPanelLayout[3] * cellSize >> 1), leftPanelLayout[1] + leftPanelLayout[2] * cellSize, Graphics.TOP | Graphics.HCENTER);
                    else
                        g2.drawImage(menuImages[16], rightPanelLayout[0] + (rightPanelLayout[3] * cellSize >> 1), rightPanelLayout[1] + rightPanelLayout[2] * cellSize, Graphics.TOP | Graphics.HCENTER);
                    break;

                case 4: // '\004'
                    paintDialog(g2, menuImages[0]);
                    break;

                case 5: // '\005'
                    paintDialog(g2, menuImages[0]);
                    drawLeftCorner(g2, softKeyImages[0]);
                    break;

                case 0: // '\0'
                default:
                    break;
                }
                break;

            case 2: // '\002'
                break;

            case 3: // '\003'
                // Here the title icon is picked by menuIndex directly, not through menuItems.
                drawPanelWithIcon(g2, menuImages[0], menuImages[3 + selectedIndex]);
                for(int i = 0; i < GameStrings.scoreLabels.length; i++)
                {
                    TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.scoreLabels[i], listX, listY + i * cellSize, Graphics.TOP | Graphics.LEFT);
                    // Numbers sit 4 px lower than their label and half a panel width to the right.
                    // recordScores must have at least as many entries as scoreLabels.
                    drawNumber(g2, menuImages[17], listX + (screenPanelLayout[3] * cellSize >> 1), listY + i * cellSize + 4, scores[i]);
                }
                drawRightCorner(g2, softKeyImages[1]);
                break;

            case 4: // '\004'
                drawPanelWithIcon(g2, menuImages[0], menuImages[3 + selectedIndex]);
                g2.drawImage(menuImages[11], centerX, screenPanelLayout[1] + cellSize * 3, Graphics.VCENTER | Graphics.HCENTER);
                g2.drawImage(menuImages[12], centerX - cellSize, screenPanelLayout[1] + cellSize * 5, Graphics.VCENTER | Graphics.HCENTER);
                g2.drawImage(menuImages[14], centerX + cellSize, screenPanelLayout[1] + cellSize * 5, Graphics.VCENTER | Graphics.HCENTER);
                // Choice 0 overlays the left button's highlight (13 over 12); any other value
                // overlays the right one (15 over 14).
                if(menuChoice == 0)
                    g2.drawImage(menuImages[13], centerX - cellSize, screenPanelLayout[1] + cellSize * 5, Graphics.VCENTER | Graphics.HCENTER);
                else
                    g2.drawImage(menuImages[15], centerX + cellSize, screenPanelLayout[1] + cellSize * 5, Graphics.VCENTER | Graphics.HCENTER);
                drawLeftCorner(g2, softKeyImages[0]);
                drawRightCorner(g2, softKeyImages[1]);
                break;

            case 5: // '\005'
                drawPanelWithIcon(g2, menuImages[0], menuImages[3 + selectedIndex]);
                drawHelpText(g2);
                drawRightCorner(g2, softKeyImages[1]);
                break;

            case 6: // '\006'
                drawPanelWithIcon(g2, menuImages[0], menuImages[3 + selectedIndex]);
                drawAboutText(g2);
                drawRightCorner(g2, softKeyImages[1]);
                break;

            case 7: // '\007'
                fillBackground(g2, 0);
                // The exit prompt puts "Да" at bottom-left (anchor 36) and "Нет" at bottom-right
                // (anchor 40, x = stage_width).
                TextUtil.drawString(g2, TEXT_COLORS[1], "Выйти ?", 0 + (screenWidth - TextUtil.font.stringWidth("Выйти ?") >> 1), 0 + (screenHeight >> 1), Graphics.TOP | Graphics.LEFT);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Да", 5, 0 + screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Нет", 0 + screenWidth, 0 + screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            break;

        case 5: // '\005'
            drawGauge(g2);
            break;

        case 6: // '\006'
            g2.drawImage(shopImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            drawTiledFrame(g2, shopImages[1], itemPanelLayout);
            drawTiledFrame(g2, shopImages[1], infoPanelLayout);
            // Only the first six slots get an icon (shopImages 11 to 16). The two spare rows of
            // shopSlotPositions are not drawn here.
            for(int i = 0; i < gridOffsets.length - 2; i++)
                g2.drawImage(shopImages[i + 11], itemPanelLayout[0] + gridOffsets[i][0], itemPanelLayout[1] + gridOffsets[i][1], Graphics.VCENTER | Graphics.HCENTER);

            // weaponLevels holds 4 entries per player, so playerIndex << 2 is the player's base.
            // Player 1's third weapon is index 6. Level images start at shopImages[17].
            g2.drawImage(shopImages[17 + player.weaponLevels[activeUnit << 2]], itemPanelLayout[0] + gridOffsets[0][0] - 10, itemPanelLayout[1] + gridOffsets[0][1] + 9, Graphics.BOTTOM | Graphics.LEFT);
            g2.drawImage(shopImages[17 + player.weaponLevels[(activeUnit << 2) + 1]], itemPanelLayout[0] + gridOffsets[1][0] - 10, itemPanelLayout[1] + gridOffsets[1][1] + 9, Graphics.BOTTOM | Graphics.LEFT);
            g2.drawImage(shopImages[17 + player.weaponLevels[(activeUnit << 2) + 2]], itemPanelLayout[0] + gridOffsets[2][0] - 10, itemPanelLayout[1] + gridOffsets[2][1] + 9, Graphics.BOTTOM | Graphics.LEFT);
            g2.drawImage(shopImages[17 + player.weaponLevels[(activeUnit << 2) + 3]], itemPanelLayout[0] + gridOffsets[3][0] - 10, itemPanelLayout[1] + gridOffsets[3][1] + 9, Graphics.BOTTOM | Graphics.LEFT);
            g2.drawImage(shopImages[17 + player.armorLevel], itemPanelLayout[0] + gridOffsets[4][0] - 10, itemPanelLayout[1] + gridOffsets[4][1] + 9, Graphics.BOTTOM | Graphics.LEFT);
            g2.drawImage(shopImages[17 + player.specialLevel], itemPanelLayout[0] + gridOffsets[5][0] - 10, itemPanelLayout[1] + gridOffsets[5][1] + 9, Graphics.BOTTOM | Graphics.LEFT);
            // Primary weapon 0 or 4 marks slot 0, and 1 or 5 marks slot 1. Any other value draws
            // no equipped marker.
            switch(player.primaryWeapon)
            {
            case 0: // '\0'
            case 4: // '\004'
                g2.drawImage(shopImages[10], itemPanelLayout[0] + gridOffsets[0][0], itemPanelLayout[1] + gridOffsets[0][1], Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 1: // '\001'
            case 5: // '\005'
                g2.drawImage(shopImages[10], itemPanelLayout[0] + gridOffsets[1][0], itemPanelLayout[1] + gridOffsets[1][1], Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            // Secondary weapon 2 or 6 marks slot 2, and 3 or 7 marks slot 3. Any other value draws
            // no marker.
            switch(player.burst)
            {
            case 2: // '\002'
            case 6: // '\006'
                g2.drawImage(shopImages[10], itemPanelLayout[0] + gridOffsets[2][0], itemPanelLayout[1] + gridOffsets[2][1], Graphics.VCENTER | Graphics.HCENTER);
                break;

            case 3: // '\003'
            case 7: // '\007'
                g2.drawImage(shopImages[10], itemPanelLayout[0] + gridOffsets[3][0], itemPanelLayout[1] + gridOffsets[3][1], Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            // The cursor is drawn after the slot icons and markers so it is never hidden.
            // shopArrowFrame picks the animation frame from image 4 on.
            g2.drawImage(shopImages[4 + shopArrowFrame], itemPanelLayout[0] + gridOffsets[cursor][0], itemPanelLayout[1] + gridOffsets[cursor][1], Graphics.VCENTER | Graphics.HCENTER);
            // Slot 68 of animations holds the coin icon. It is drawn with the coinIcon bonus's
            // frame and direction.
            imageSets[68].draw(g2, itemPanelLayout[0] + 15, itemPanelLayout[1] + statsOffsetY + 20, coinIcon.getFrame(), coinIcon.getTransform());
            drawGlyph(
            		g2,
            		shopImages[2],
            		itemPanelLayout[0] + 15 + 10,
            		itemPanelLayout[1] + statsOffsetY + 20,
            		70,
            		0,
            		7,
            		10
		    );
            drawNumber(
            		g2,
            		shopImages[2],
            		itemPanelLayout[0] + 15 + 10 + 28,
            		itemPanelLayout[1] + statsOffsetY + 20,
            		player.money
		    );
            // Cursor 0 to 3 shows a weapon, 4 armor and 5 special. Cursor 6 or 7 shows no item
            // details.
            if(cursor <= 3)
                drawShopItem(
                		g2,
                		player.weaponLevels[(activeUnit << 2) + cursor],
                		player.counts[(activeUnit << 2) + cursor]
                );
            else
            if(cursor == 4)
                drawShopItem(
                		g2,
                		player.armorLevel,
                		player.armorProgress
                );
            else
            if(cursor == 5)
                drawShopItem(
                		g2,
                		player.specialLevel,
                		player.specialProgress
                );
            // preview area: only the clipped view shows the player and enemies
            g2.setClip(0 + previewPanelLayout[0], 0 + previewPanelLayout[1], previewPanelLayout[3] * shopCellSize, previewPanelLayout[2] * shopCellSize);
            // Positions are fixed point with 8 fractional bits, so x 2560 draws at 10. The
            // player is drawn after its shots and laser so it stays on top inside the preview
            // clip.
            for(int j = 0; j < actorShots.length; j++)
                if(actorShots[j].visible)
                    imageSets[actorShots[j].imageId].draw(g2, actorShots[j].x >> 8, actorShots[j].y >> 8, actorShots[j].getFrame(), actorShots[j].getTransform());

            for(int k = 0; k < actorLasers.length; k++)
                if(actorLasers[k].active)
                    actorLasers[k].draw(g2);

            imageSets[player.imageId].draw(g2, player.x >> 8, player.y >> 8, player.getFrame(), player.getTransform());
            // The clip is restored before the text and soft keys, which lie outside the preview
            // view.
            g2.setClip(0, 0, screenWidth, screenHeight);
            drawText(g2);
            switch(shopState)
            {
            case 1: // '\001'
                // In shop state 1, arrows flank the price row 8 px outside a span 80 px wide.
                g2.drawImage(shopImages[7 + shopArrowFrame], itemPanelLayout[0] + 15 - 8, itemPanelLayout[1] + statsOffsetY + 20 + 38, Graphics.VCENTER | Graphics.HCENTER);
                g2.drawImage(shopImages[7 + shopArrowFrame], itemPanelLayout[0] + 15 + 80 + 8, itemPanelLayout[1] + statsOffsetY + 20 + 38, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            drawLeftCorner(g2, softKeyImages[0]);
            drawRightCorner(g2, softKeyImages[1]);
            break;

        case 7: // '\007'
            drawGauge(g2);
            break;

        case 8: // '\b'
            Collider world = collider;
            // Each level has its own sky colour. Any other levelIndex leaves the background
            // unpainted before tiles are drawn.
            switch(sceneryIndex)
            {
            case 0: // '\0'
                fillBackground(g2, 1854594);
                break;

            case 1: // '\001'
                fillBackground(g2, 8760223);
                break;

            case 2: // '\002'
                fillBackground(g2, 11094827);
                break;

            case 3: // '\003'
                fillBackground(g2, 1419007);
                break;
            }
            // draw only the map tiles that overlap the camera view
            for(int i = 0; i < world.map.tiles.length; i++)
            {
                // This culls tiles that are wholly above or left of the view, with one tile size
                // of slack, or that start beyond its bottom or right edge. A tile row holds image
                // index, world x, world y and a flip code.
                if(world.map.tiles[i][2] < world.camera.viewY - world.map.tileHeight || world.map.tiles[i][2] > world.camera.viewY + world.camera.height || world.map.tiles[i][1] < world.camera.viewX - world.map.tileWidth || world.map.tiles[i][1] > world.camera.viewX + world.camera.width)
                    continue;
                // Flip code 0 draws the tile as is. Codes 1, 2 and 3 pass transform 2, 1 and 3 to
                // drawImageRegion. Any other code skips the tile.
                switch(world.map.tiles[i][3])
                {
                case 0: // '\0'
                    g2.drawImage(world.map.images[world.map.tiles[i][0]], world.map.tiles[i][1] - world.camera.viewX, world.map.tiles[i][2] - world.camera.viewY, 0);
                    break;

                case 1: // '\001'
                    drawImageRegion(g2, world.map.images[world.map.tiles[i][0]], 2, world.map.tiles[i][1] - world.camera.viewX, world.map.tiles[i][2] - world.camera.viewY, 0);
                    break;

                case 2: // '\002'
                    drawImageRegion(g2, world.map.images[world.map.tiles[i][0]], 1, world.map.tiles[i][1] - world.camera.viewX, world.map.tiles[i][2] - world.camera.viewY, 0);
                    break;

                case 3: // '\003'
                    drawImageRegion(g2, world.map.images[world.map.tiles[i][0]], 3, world.map.tiles[i][1] - world.camera.viewX, world.map.tiles[i][2] - world.camera.viewY, 0);
                    break;
                }
            }

            // World objects are drawn only once the map's loadState is above 1; before that only
            // the background and tiles appear.
            if(world.map.loadState > 1)
            {
                // vehicles of layer 1 first, then layer 0, each with its turrets
                for(int i = 0; i < world.enemies.length; i++)
                    if(world.enemies[i].visible && world.enemies[i].layer == 1)
                    {
                        world.imageSets[world.enemies[i].imageId].draw(g2, world.enemies[i].x >> 8, world.enemies[i].y >> 8, world.enemies[i].getFrame(), world.enemies[i].getTransform());
                        if(world.enemies[i].hasTurrets)
                        {
                            // turretIndexes are indexes into world.turrets. An inactive turret is
                            // skipped while its vehicle is still drawn.
                            for(int j = 0; j < world.enemies[i].actorSlots.length; j++)
                                if(world.turrets[world.enemies[i].actorSlots[j]].visible)
                                    world.imageSets[world.turrets[world.enemies[i].actorSlots[j]].imageId].draw(g2, world.turrets[world.enemies[i].actorSlots[j]].x >> 8, world.turrets[world.enemies[i].actorSlots[j]].y >> 8, world.turrets[world.enemies[i].actorSlots[j]].getFrame(), world.turrets[world.enemies[i].actorSlots[j]].getTransform());

                        }
                    }

                for(int i = 0; i < world.enemies.length; i++)
                    if(world.enemies[i].visible && world.enemies[i].layer == 0)
                    {
                        world.imageSets[world.enemies[i].imageId].draw(g2, world.enemies[i].x >> 8, world.enemies[i].y >> 8, world.enemies[i].getFrame(), world.enemies[i].getTransform());
                        if(world.enemies[i].hasTurrets)
                        {
                            for(int j = 0; j < world.enemies[i].actorSlots.length; j++)
                                if(world.turrets[world.enemies[i].actorSlots[j]].visible)
                                    world.imageSets[world.turrets[world.enemies[i].actorSlots[j]].imageId].draw(g2, world.turrets[world.enemies[i].actorSlots[j]].x >> 8, world.turrets[world.enemies[i].actorSlots[j]].y >> 8, world.turrets[world.enemies[i].actorSlots[j]].getFrame(), world.turrets[world.enemies[i].actorSlots[j]].getTransform());

                        }
                    }

                // Draw order from here sets the overlap: player laser, player shots, enemy beams,
                // enemy shots, player, items, then effects. Reordering these loops changes what
                // covers what.
                for(int i = 0; i < world.lasers.length; i++)
                    if(world.lasers[i].active)
                        world.lasers[i].draw(g2);

                for(int i = 0; i < world.bullets.length; i++)
                    if(world.bullets[i].visible)
                        world.imageSets[world.bullets[i].imageId].draw(g2, world.bullets[i].x >> 8, world.bullets[i].y >> 8, world.bullets[i].getFrame(), world.bullets[i].getTransform());

                for(int i = 0; i < world.beams.length; i++)
                    if(world.beams[i].active)
                        world.beams[i].draw(g2);

                for(int i = 0; i < world.enemyBullets.length; i++)
                    if(world.enemyBullets[i].visible)
                        world.imageSets[world.enemyBullets[i].imageId].draw(g2, world.enemyBullets[i].x >> 8, world.enemyBullets[i].y >> 8, world.enemyBullets[i].getFrame(), world.enemyBullets[i].getTransform());

                if(world.target.visible)
                    world.imageSets[world.target.imageId].draw(g2, world.target.x >> 8, world.target.y >> 8, world.target.getFrame(), world.target.getTransform());
                for(int i = 0; i < world.bonuses.length; i++)
                    if(world.bonuses[i].visible)
                        world.imageSets[world.bonuses[i].imageId].draw(g2, world.bonuses[i].x >> 8, world.bonuses[i].y >> 8, world.bonuses[i].getFrame(), world.bonuses[i].getTransform());

                for(int i = 0; i < world.effects.length; i++)
                    if(world.effects[i].visible)
                        world.imageSets[world.effects[i].imageId].draw(g2, world.effects[i].screenX, world.effects[i].screenY, world.effects[i].getFrame(), world.effects[i].getTransform());

            }
            // A cutscene replaces both the pause menu and the HUD. Player 0 gets a 130 px black
            // band across the middle, and player 1 a 130 px vertical band.
            if(specialAttackActive)
            {
                switch(activeUnit)
                {
                case 0: // '\0'
                    g2.setColor(0);
                    g2.fillRect(0, centerY - 65, screenWidth, 130);
                    // Overlay sprites are always drawn facing direction 0.
                    imageSets[blastEffects[4].imageId].draw(g2, blastEffects[4].screenX, blastEffects[4].screenY, blastEffects[4].getFrame(), 0);
                    imageSets[blastEffects[2].imageId].draw(g2, blastEffects[2].screenX, blastEffects[2].screenY, blastEffects[2].getFrame(), 0);
                    break;

                case 1: // '\001'
                    g2.setColor(0);
                    g2.fillRect(centerX - 65, 0, 130, screenHeight);
                    imageSets[blastEffects[4].imageId].draw(g2, blastEffects[4].screenX, blastEffects[4].screenY, blastEffects[4].getFrame(), 0);
                    imageSets[blastEffects[3].imageId].draw(g2, blastEffects[3].screenX, blastEffects[3].screenY, blastEffects[3].getFrame(), 0);
                    break;
                }
            } else
            if(pauseMenuVisible && !dialogVisible)
            {
                drawTiledFrame(g2, hudImages[5], screenPanelLayout);
                switch(inputMode)
                {
                default:
                    break;

                case 0: // '\0'
                    // Every item is drawn in white first, then the selected one is drawn again in
                    // TEXT_COLORS[0] on top.
                    for(int i = 0; i < actionCodes.length; i++)
                        TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.menuLabels[actionCodes[i] - 1], centerX, pauseMenuY + i * cellSize, Graphics.TOP | Graphics.HCENTER);

                    TextUtil.drawString(g2, TEXT_COLORS[0], GameStrings.menuLabels[actionCodes[selectedIndex] - 1], centerX, pauseMenuY + selectedIndex * cellSize, Graphics.TOP | Graphics.HCENTER);
                    drawLeftCorner(g2, softKeyImages[0]);
                    break;

                case 3: // '\003'
                    drawPanelWithLabel(g2, hudImages[5]);
                    for(int i = 0; i < GameStrings.scoreLabels.length; i++)
                    {
                        // Score rows start one line below textY.
                        TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.scoreLabels[i], listX, listY + (i + 1) * cellSize, Graphics.TOP | Graphics.LEFT);
                        drawNumber(g2, hudImages[6], listX + (screenPanelLayout[3] * cellSize >> 1), listY + (i + 1) * cellSize, scores[i]);
                    }

                    drawRightCorner(g2, softKeyImages[1]);
                    break;

                case 4: // '\004'
                    // The title label is menuLabels[menuState - 1], which is index 3 for this
                    // state.
                    TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.menuLabels[inputMode - 1], centerX, screenPanelLayout[1] + 10, Graphics.TOP | Graphics.HCENTER);
                    TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.dialogTexts[0], centerX, centerY - 30, Graphics.TOP | Graphics.HCENTER);
                    TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.dialogTexts[1], centerX - (TextUtil.font.stringWidth(GameStrings.dialogTexts[1]) >> 1) - 50, centerY + 30, Graphics.TOP | Graphics.HCENTER);
                    TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.dialogTexts[2], centerX - (TextUtil.font.stringWidth(GameStrings.dialogTexts[2]) >> 1) + 50, centerY + 30, Graphics.TOP | Graphics.HCENTER);
                    // The chosen option is drawn again in red over its white copy.
                    if(menuChoice == 0)
                        TextUtil.drawString(g2, HIGHLIGHT_COLORS[1], GameStrings.dialogTexts[1], centerX - (TextUtil.font.stringWidth(GameStrings.dialogTexts[1]) >> 1) - 50, centerY + 30, Graphics.TOP | Graphics.HCENTER);
                    else
                        TextUtil.drawString(g2, HIGHLIGHT_COLORS[1], GameStrings.dialogTexts[2], centerX - (TextUtil.font.stringWidth(GameStrings.dialogTexts[2]) >> 1) + 50, centerY + 30, Graphics.TOP | Graphics.HCENTER);
                    drawLeftCorner(g2, softKeyImages[0]);
                    drawRightCorner(g2, softKeyImages[1]);
                    break;

                case 5: // '\005'
                    drawPanelWithLabel(g2, hudImages[5]);
                    drawHelpText(g2);
                    drawRightCorner(g2, softKeyImages[1]);
                    break;

                case 6: // '\006'
                    drawPanelWithLabel(g2, hudImages[5]);
                    drawAboutText(g2);
                    drawRightCorner(g2, softKeyImages[1]);
                    break;

                case 10: // '\n'
                    for(int i = 0; i < confirmLines.length; i++)
                        TextUtil.drawString(g2, TEXT_COLORS[1], confirmLines[i], centerX, centerY - 20 + i * cellSize, Graphics.TOP | Graphics.HCENTER);

                    drawLeftCorner(g2, softKeyImages[0]);
                    drawRightCorner(g2, softKeyImages[1]);
                    break;
                }
            } else
            if(!dialogVisible)
            {
                g2.drawImage(hudImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                // This runs on every paint, so the red damage trail shrinks by one unit per
                // repaint, and only while it is not below health. The trail's speed therefore
                // follows the repaint rate, not game time.
                if(player.damageTrail >= player.health)
                    player.damageTrail = player.damageTrail - 1;
                // health bar: red trail behind the current health
                int barY = 0 + hudImages[2].getHeight();
                // The bar is half of maxHealth in pixels wide, so a larger maxHealth gives a
                // longer bar.
                int barWidth = player.maxHealth >> 1;
                // Health is scaled in 8.8 fixed point so the ratio survives integer division, e.g.
                // maxHealth 100 gives barWidth 50, and health 60 gives (60<<8)/100 = 153, then
                // 153*50>>8 = 29 px. maxHealth must be nonzero or this division throws
                // ArithmeticException.
                int healthWidth = (player.health << 8) / player.maxHealth * barWidth >> 8;
                int trailWidth = (player.damageTrail << 8) / player.maxHealth * barWidth >> 8;
                g2.setColor(1443636);
                // Layers from back to front: border, black well, red trail, health fill, then a 2
                // px highlight over the fill.
                g2.fillRect(2, barY, barWidth + 1, 5);
                g2.setColor(0);
                g2.fillRect(3, barY + 1, barWidth + 1, 3);
                g2.setColor(16711680);
                g2.fillRect(3, barY + 1, trailWidth, 3);
                g2.setColor(41193);
                g2.fillRect(3, barY + 1, healthWidth, 3);
                g2.setColor(65535);
                g2.fillRect(3, barY + 1, healthWidth, 2);
                drawImageRegion(g2, hudImages[4], 3, 0, 0 + screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                // Life icons stack upward from the bottom-right corner, one icon height plus 2 px
                // apart.
                for(int i = 0; i < player.specialCount; i++)
                    g2.drawImage(hudImages[3], 0 + screenWidth, 0 + screenHeight - (hudImages[3].getHeight() + 2) * i, Graphics.BOTTOM | Graphics.RIGHT);

            }
            // The dialog is drawn after the world, menu and HUD so it covers all of them.
            if(dialogVisible)
                paintDialog(g2, hudImages[5]);
            break;

        case 9: // '\t'
            drawGauge(g2);
            break;

        case 10: // '\n'
            fillBackground(g2, 16750848);
            // Each step reveals one more line. Earlier lines show their final values, and the line
            // being revealed shows tallyCount as it counts.
            switch(resultStep)
            {
            case 0: // '\0'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, Graphics.TOP | Graphics.HCENTER);
                break;

            case 1: // '\001'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, Graphics.TOP | Graphics.HCENTER);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка выстрелов:", resultLineHeight >> 1, 0 + resultLineHeight, Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight + 2, tallyCount);
                break;

            case 2: // '\002'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, Graphics.TOP | Graphics.HCENTER);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка выстрелов:", resultLineHeight >> 1, 0 + resultLineHeight, Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight + 2, hitScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка убийства:", resultLineHeight >> 1, 0 + (resultLineHeight << 1), Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 1) + 2, tallyCount);
                break;

            case 3: // '\003'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, Graphics.TOP | Graphics.HCENTER);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка выстрелов:", resultLineHeight >> 1, 0 + resultLineHeight, Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight + 2, hitScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка убийства:", resultLineHeight >> 1, 0 + (resultLineHeight << 1), Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 1) + 2, killScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Убито % :", resultLineHeight >> 1, 0 + resultLineHeight * 3, Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 3 + 2, tallyCount);
                break;

            case 4: // '\004'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, Graphics.TOP | Graphics.HCENTER);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка выстрелов:", resultLineHeight >> 1, 0 + resultLineHeight, Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight + 2, hitScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка убийства:", resultLineHeight >> 1, 0 + (resultLineHeight << 1), Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 1) + 2, killScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Убито % :", resultLineHeight >> 1, 0 + resultLineHeight * 3, Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 3 + 2, killPercent);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Получена медаль :", resultLineHeight >> 1, 0 + (resultLineHeight << 2), Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 2) + 2, tallyCount);
                break;

            case 5: // '\005'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, Graphics.TOP | Graphics.HCENTER);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка выстрелов:", resultLineHeight >> 1, 0 + resultLineHeight, Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight + 2, hitScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка убийства:", resultLineHeight >> 1, 0 + (resultLineHeight << 1), Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 1) + 2, killScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Убито % :", resultLineHeight >> 1, 0 + resultLineHeight * 3, Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 3 + 2, killPercent);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Получена медаль :", resultLineHeight >> 1, 0 + (resultLineHeight << 2), Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 2) + 2, coinBonus);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Всего баллов:", resultLineHeight >> 1, 0 + resultLineHeight * 5, Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 5 + 2, tallyCount);
                break;

            case 6: // '\006'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, Graphics.TOP | Graphics.HCENTER);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка выстрелов:", resultLineHeight >> 1, 0 + resultLineHeight, Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight + 2, hitScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка убийства:", resultLineHeight >> 1, 0 + (resultLineHeight << 1), Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 1) + 2, killScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Убито % :", resultLineHeight >> 1, 0 + resultLineHeight * 3, Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 3 + 2, killPercent);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Получена медаль :", resultLineHeight >> 1, 0 + (resultLineHeight << 2), Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 2) + 2, coinBonus);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Всего баллов:", resultLineHeight >> 1, 0 + resultLineHeight * 5, Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 5 + 2, pointsSum);
                // At step 6 the medal appears only once tallyCount reaches 5; before that
                // resultImages[5] stands in its place. This case draws its own soft key and
                // returns, skipping the shared one after the switch.
                if(tallyCount >= 5)
                    g2.drawImage(resultImages[0 + medalIndex], 0 + screenWidth - 20, 0 + screenHeight - 20, Graphics.BOTTOM | Graphics.RIGHT);
                else
                    g2.drawImage(resultImages[5], 0 + screenWidth - 20, 0 + screenHeight - 20, Graphics.BOTTOM | Graphics.RIGHT);
                drawLeftCorner(g2, softKeyImages[0]);
                return;

            case 7: // '\007'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Миссия завершена!", centerX, 0, Graphics.TOP | Graphics.HCENTER);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка выстрелов:", resultLineHeight >> 1, 0 + resultLineHeight, Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight + 2, hitScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Оценка убийства:", resultLineHeight >> 1, 0 + (resultLineHeight << 1), Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 1) + 2, killScore);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Убито % :", resultLineHeight >> 1, 0 + resultLineHeight * 3, Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 3 + 2, killPercent);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Получена медаль :", resultLineHeight >> 1, 0 + (resultLineHeight << 2), Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + (resultLineHeight << 2) + 2, coinBonus);
                TextUtil.drawString(g2, TEXT_COLORS[1], "Всего баллов:", resultLineHeight >> 1, 0 + resultLineHeight * 5, Graphics.TOP | Graphics.LEFT);
                drawNumber(g2, resultImages[7], centerX, 0 + resultLineHeight * 5 + 2, pointsSum);
                g2.drawImage(resultImages[0 + medalIndex], 0 + screenWidth - 20, 0 + screenHeight - 20, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 8: // '\b'
                TextUtil.drawString(g2, TEXT_COLORS[1], "Поздравляем !", centerX, 0, Graphics.TOP | Graphics.HCENTER);
                for(int i = 0; i < GameStrings.scoreLabels.length; i++)
                {
                    TextUtil.drawString(g2, TEXT_COLORS[1], GameStrings.scoreLabels[i], 0, 0 + (i + 1) * resultLineHeight, Graphics.TOP | Graphics.LEFT);
                    // the newly reached rank blinks
                    if(!newRank || rankIndex != i || tallyCount % 8 <= 4)
                        drawNumber(g2, resultImages[7], centerX, 0 + (i + 1) * resultLineHeight, scores[i]);
                }

                if(newRank)
                    TextUtil.drawString(g2, TEXT_COLORS[1], "Вы получили новое звание !", centerX, 0 + screenHeight - resultLineHeight, Graphics.TOP | Graphics.HCENTER);
                break;

            // An unknown result step draws only the background and no soft key.
            default:
                return;
            }
            drawLeftCorner(g2, softKeyImages[0]);
            break;

        case 11: // '\013'
            drawGauge(g2);
            break;
        }
    }

	/**
	 * A press sets the key's bit in keyPressLatch, which keeps it until cleared elsewhere, and in
	 * keysDown, which tracks keys currently down. While input is disabled, every key mask is wiped
	 * and the event is dropped.
	 */
	protected final void keyPressed(int keyCode) {
		if (!inputEnabled) {
			clearKeyState();
			return;
		}
		int mask = keyCodeToMask(keyCode);
		keyPressLatch |= mask;
		keysDown |= mask;
	}

	/**
	 * A release latches the bit in keyReleaseLatch and clears it from keysDown.
	 */
	protected final void keyReleased(int keyCode) {
		if (!inputEnabled) {
			clearKeyState();
			return;
		}
		int mask = keyCodeToMask(keyCode);
		keyReleaseLatch |= mask;
		keysDown &= ~mask;
	}

	private static final boolean isKeyPressed(int mask) {
		return (keysPressed & mask) != 0;
	}

	private static final boolean isKeyReleased(int mask) {
		return (keysReleased & mask) != 0;
	}

	private static final boolean isHeldKey(int mask) {
		return (keysHeld & mask) != 0;
	}

	private static final void clearKeyState() {
		keyPressLatch = 0;
		keyReleaseLatch = 0;
		keysDown = 0;
	}

	// Maps a key code to its bit in the key state masks.
	private static final int keyCodeToMask(int keyCode) {
		// Digit keys 0-9 (codes 48-57) take bits 0-9, '#' takes bit 10 and '*' takes bit 11. The
		// negative codes -1 to -7 take bits 12-18, but not in order: -6 and -7 get bits 16 and 17,
		// and -5 gets bit 18. Unknown codes give 0 and so change no state.
		switch (keyCode) {
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		case 42:
			return 2048;
		case 48:
			return 1;
		case 35:
			return 1024;
		case -1:
			return 4096;
		case -2:
			return 8192;
		case -3:
			return 16384;
		case -4:
			return 32768;
		case -5:
			return 262144;
		case -6:
			return 65536;
		case -7:
			return 131072;
		default:
			return 0;
		}
	}

	/**
	 * Pointer handlers only record the position and phase flags. None of them sets tapPressed,
	 * tapReleased or tapHeld, which gate the hit tests below.
	 */
	protected final void pointerPressed(int x, int y) {
		this.pointerPressLatch = true;
		this.pointerDown = true;
		this.pointerMoved = false;
		this.cursorX = x;
		this.cursorY = y;
	}

	protected final void pointerReleased(int x, int y) {
		this.pointerLifted = true;
		this.pointerDown = false;
		this.pointerMoved = false;
		this.cursorX = x;
		this.cursorY = y;
	}

	protected final void pointerDragged(int x, int y) {
		this.pointerMoved = true;
		this.cursorX = x;
		this.cursorY = y;
	}

	/**
	 * Only these three flags are cleared; pointerDown and the stored position are kept.
	 */
	private void clearPointerFlags() {
		this.pointerPressLatch = false;
		this.pointerLifted = false;
		this.pointerMoved = false;
	}

	/**
	 * The hit area is 40x20 at the bottom-left corner; isRightButtonTapped mirrors it at the
	 * bottom-right.
	 */
	private boolean isLeftButtonTapped() {
		return isTapInRect(0, screenHeight - 20, 40, 20);
	}

	private boolean isRightButtonTapped() {
		return isTapInRect(screenWidth - 40, screenHeight - 20, 40, 20);
	}

	private boolean isScreenTapped() {
		return isTapInRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Bounds are exclusive, so a point exactly on an edge misses. The test is false whenever
	 * tapPressed is not set.
	 */
	private boolean isTapInRect(int x, int y, int w,
			int h) {
		if (this.tapPressed) {
			return (this.cursorX > x)
					&& (this.cursorX < x + w)
					&& (this.cursorY > y)
					&& (this.cursorY < y + h);
		}
		return false;
	}

	// Checks a 40x40 area centred on the given point.
	private boolean isTapNear(int x, int y, int size) {
		// The size argument is not used; the half-extent is fixed at 20.
		if (this.tapPressed) {
			return (this.cursorX > x - 20)
					&& (this.cursorX < x + 20)
					&& (this.cursorY > y - 20)
					&& (this.cursorY < y + 20);
		}
		return false;
	}

	/**
	 * w and h are not used: the area is always 30x30 from (x, y) and depends on tapReleased.
	 * isTapHeldInSquare is the same with tapHeld.
	 */
	private boolean isTapReleasedInSquare(int x, int y,
			int w, int h) {
		if (this.tapReleased) {
			return (this.cursorX > x) && (this.cursorX < x + 30)
					&& (this.cursorY > y)
					&& (this.cursorY < y + 30);
		}
		return false;
	}

	private boolean isTapHeldInSquare(int x, int y,
			int w, int h) {
		if (this.tapHeld) {
			return (this.cursorX > x) && (this.cursorX < x + 30)
					&& (this.cursorY > y)
					&& (this.cursorY < y + 30);
		}
		return false;
	}

	private void loadSoftImages() {
		this.softKeyImages = new Image[2];
		// An IOException stops the loop, leaving this slot and later ones null.
		try {
			for (int i = 0; i < this.softKeyImages.length; i++) {
				this.softKeyImages[i] = Image.createImage("/soft" + i + ".png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadGaugeImages() {
		this.gaugeImages = new Image[4];
		try {
			for (int i = 0; i < this.gaugeImages.length; i++) {
				this.gaugeImages[i] = Image.createImage("/l" + i + ".png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// One gauge unit is both images plus a 10 px gap after each. With widths 30 and 20 on a
		// 240 px screen: step 70, 3 units, and fireX = (240 - 210) >> 1 = 15, which centres the
		// row. Images 0 and 1 must have loaded, or this throws NullPointerException.
		this.gaugeStep = (this.gaugeImages[0].getWidth() + this.gaugeImages[1]
				.getWidth() + 20);
		this.gaugeCount = (screenWidth / this.gaugeStep);
		this.gaugeX = (screenWidth - this.gaugeStep * this.gaugeCount >> 1);
		// The top of the gauge row sits 40 px plus the image height above the bottom.
		this.gaugeY = (0 + screenHeight - 40 - this.gaugeImages[0].getHeight());
	}

	private void drawGauge(Graphics graphics) {
		fillBackground(graphics, 16750848);
		for (int i = 0; i < this.gaugeCount; i++) {
			// Anchor 20 is TOP|LEFT; 17, used below, is TOP|HCENTER.
			graphics.drawImage(this.gaugeImages[0], this.gaugeX + i
					* this.gaugeStep, this.gaugeY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(this.gaugeImages[1], this.gaugeX + 10
					+ this.gaugeImages[0].getWidth() + i * this.gaugeStep,
					this.gaugeY, Graphics.TOP | Graphics.LEFT);
		}
		// Clip the filled gauge to the current progress (subState * 4 percent).
		graphics.setClip(this.gaugeX, this.gaugeY, this.gaugeStep
				* this.gaugeCount * (this.subState << 2) / 100, screenHeight);
		// The filled images cover the empty ones only inside the clip. With a 210 px row, subState
		// 10 gives 40% and an 84 px clip, and 25 fills the row. Multiplying before dividing keeps
		// small percentages from rounding to zero.
		for (int i = 0; i < this.gaugeCount; i++) {
			graphics.drawImage(this.gaugeImages[2], this.gaugeX + i
					* this.gaugeStep, this.gaugeY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(this.gaugeImages[3], this.gaugeX + 10
					+ this.gaugeImages[0].getWidth() + i * this.gaugeStep,
					this.gaugeY, Graphics.TOP | Graphics.LEFT);
		}
		// Restore the full clip so the percentage text and later drawing are not cut off.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		TextUtil.drawString(graphics, TEXT_COLORS[1], new StringBuffer().append(
				this.subState << 2).append("%").toString(), centerX, 0 + screenHeight
				- 20, Graphics.TOP | Graphics.HCENTER);
	}

	private static void saveGameData() {
		// Record layout is a boolean then two ints, 9 bytes; any reader must use the same order.
		// DataOutputStream writes straight into the byte stream, so toByteArray before close
		// already holds every byte.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(
				byteStream);
		try {
			dataStream.writeBoolean(gameOver);
			dataStream.writeInt(activeUnit);
			dataStream.writeInt(mapIndex);
			byte[] bytes = byteStream.toByteArray();
			byteStream.close();
			dataStream.close();
			RecordStore store = RecordStore.openRecordStore(
					"HPGameActorIndexDate", true);
			// The first record in a new store gets ID 1, so later saves overwrite that one record.
			// A failure here is only logged and the store is still closed. savePlayer runs whether
			// or not the save succeeded.
			try {
				if (store.getNumRecords() == 0)
					store.addRecord(bytes, 0,
							bytes.length);
				else
					store.setRecord(1, bytes, 0,
							bytes.length);
			} catch (Exception e) {
				System.out.println("saveGameData fail");
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		GameSaver.savePlayer();
	}

	private void loadIntroImages() {
		this.introImages = new Image[5];
		try {
			for (int i = 0; i < this.introImages.length; i++) {
				this.introImages[i] = Image.createImage("/t" + i + ".png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With anchor TOP|HCENTER, headPosY and headPosX each hold an {x, y} pair for an image's top
	 * centre.
	 */
	private void drawDecor(Graphics graphics) {
		graphics.drawImage(this.introImages[2], this.intro2Pos[0],
				this.intro2Pos[1], Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(this.introImages[3], this.intro3Pos[0],
				this.intro3Pos[1], Graphics.TOP | Graphics.HCENTER);
	}

	private void loadMenuImages() {
		// Slots: 0-2 are m0-m2, 3-10 are menuFont0-7, 11-15 are menuSet0-4, 16 is menuChoose and
		// 17 is shopNum0. A failed load leaves the remaining slots null.
		this.menuImages = new Image[18];
		try {
			this.menuImages[0] = Image.createImage("/m0.png");
			this.menuImages[1] = Image.createImage("/m1.png");
			this.menuImages[2] = Image.createImage("/m2.png");
			for (int i = 3; i <= 10; i++) {
				this.menuImages[i] = Image.createImage(new StringBuffer()
						.append("/menuFont").append(i - 3).append(".png")
						.toString());
			}
			for (int i = 11; i <= 15; i++) {
				this.menuImages[i] = Image.createImage(new StringBuffer()
						.append("/menuSet").append(i - 11).append(".png")
						.toString());
			}
			this.menuImages[16] = Image.createImage("/menuChoose.png");
			this.menuImages[17] = Image.createImage("/shopNum0.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each layout array is {x, y, rows, columns}, counted in cells of cellSize pixels. A cell is a
	 * third of the m0 width, so m0 and t1 must be loaded first, and an m0 under 3 px wide makes
	 * the divisions below throw. For example, with 16 px cells on 240x320 the grid is 20 rows by
	 * 15 columns at (0, 0), and the text area is 208x272 at (10, 32).
	 */
	private void initMenuLayout(byte[] codes, boolean flag) {
		this.actionCodes = codes;
		this.stateTimer = 0;
		this.inputMode = 0;
		this.menuSlideState = 0;
		this.menuItemX = centerX;
		this.selectedIndex = 0;
		this.cellSize = (this.menuImages[0].getWidth() / 3);
		this.buttonRect[2] = 2;
		this.buttonRect[3] = (120 / this.cellSize);
		this.buttonRect[0] = ((0 + (screenWidth - this.buttonRect[3] * this.cellSize)) >> 1);
		this.buttonRect[1] = (0 + screenHeight - 3 * this.cellSize);
		this.screenPanelLayout[2] = (screenHeight / this.cellSize);
		this.screenPanelLayout[3] = (screenWidth / this.cellSize);
		this.screenPanelLayout[0] = ((0 + (screenWidth - this.screenPanelLayout[3] * this.cellSize)) >> 1);
		this.screenPanelLayout[1] = ((0 + (screenHeight - this.screenPanelLayout[2] * this.cellSize)) >> 1);
		this.listX = (this.screenPanelLayout[0] + 10);
		this.listY = (this.screenPanelLayout[1] + (this.cellSize << 1));
		this.textAreaWidth = ((this.screenPanelLayout[3] - 2) * this.cellSize);
		this.scrollHeight = ((this.screenPanelLayout[2] - 3) * this.cellSize);
		this.bottomY = (0 + screenHeight - this.introImages[1].getHeight());
	}

	/**
	 * Panels start just off screen: the bottom one below the bottom edge, the left one at x = -3
	 * cells, the right one at x = width. Both side panels sit 8 cells above the bottom, e.g. y =
	 * 192 with 16 px cells and a 320 px height. Needs cellSize from initMenuLayout and a filled
	 * actorHeads.
	 */
	private void initPanels() {
		activeUnit = 0;
		this.pilotSelectStep = 0;
		this.bottomPanelLayout[2] = 3;
		this.bottomPanelLayout[3] = (screenWidth / this.cellSize);
		this.bottomPanelLayout[0] = ((0 + (screenWidth - this.bottomPanelLayout[3]
				* this.cellSize)) >> 1);
		this.bottomPanelLayout[1] = (0 + screenHeight);
		this.leftPanelLayout[2] = 3;
		this.leftPanelLayout[3] = 3;
		this.leftPanelLayout[0] = (0 - this.leftPanelLayout[3] * this.cellSize);
		this.leftPanelLayout[1] = (0 + screenHeight - (this.bottomPanelLayout[2]
				+ this.leftPanelLayout[2] + 2)
				* this.cellSize);
		this.rightPanelLayout[2] = 3;
		this.rightPanelLayout[3] = 3;
		this.rightPanelLayout[0] = (0 + screenWidth);
		this.rightPanelLayout[1] = this.leftPanelLayout[1];
		this.actorHeads[0].setAnimation(2);
		if (gameOver)
			this.actorHeads[1].setAnimation(0);
		else
			this.actorHeads[1].setAnimation(3);
		// Each head is centred on its panel, 5 px above the panel's bottom edge; with 16 px cells
		// the left one lands at (-24, 235).
		this.actorHeads[0].setPosition(this.leftPanelLayout[0]
				+ (this.leftPanelLayout[3] * this.cellSize >> 1),
				this.leftPanelLayout[1] + this.leftPanelLayout[2]
						* this.cellSize - 5, 0);
		this.actorHeads[1].setPosition(this.rightPanelLayout[0] + (this.rightPanelLayout[3]
				* this.cellSize >> 1), this.rightPanelLayout[1] + this.rightPanelLayout[2]
				* this.cellSize - 5, 0);
	}

	private void initAboutText() {
		this.aboutScroll = 0;
		this.aboutLines = TextUtil
				.wrapText("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0438\u0433\u0440\u044b: @\u0427\u0436\u0443\u0430\u043d-\u0422\u043e\u043d\u0433 \u041a\u0440\u043e\u043b\u0438\u043a ( 3D \u041f\u043e\u0434\u043b\u0438\u043d\u043d\u0430\u044f )@ \u0412\u0435\u0440\u0441\u0438\u044f : 1.0.0@ \u0422\u0438\u043f \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f : \u0421\u0442\u0440\u0435\u043b\u044f\u043b\u043a\u0430 @ \u041f\u043e\u0441\u0442\u0430\u0432\u0449\u0438\u043a : Sample Studio \u0422\u0435\u043b\u0435\u0444\u043e\u043d : 000 -00000000 @ \u0421\u0435\u0440\u0432\u0438\u0441\u043d\u0430\u044f \u0441\u043b\u0443\u0436\u0431\u0430 \u044d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u043e\u0439 \u043f\u043e\u0447\u0442\u044b : support(a)studio.example@ \u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u043d\u0430 \u0440\u0443\u0441\u0441\u043a\u0438\u0439:@Lang01",
						null, this.textAreaWidth);
		this.aboutLineCount = TextUtil.getLineCount();
		// One line is one cell tall, and the text area is (rows - 3) cells high.
		this.aboutVisibleLines = (this.screenPanelLayout[2] - 3);
	}

	/**
	 * Down ('8', 8192, or a tap in the lower half of the grid) advances one line and wraps to 0
	 * past the last full page. Up ('2', 4096, or the upper half) steps back and wraps to the last
	 * page. With 30 lines and 17 visible, the first line ranges over 0-13. Both checks run, so
	 * down and up in the same frame cancel out. With fewer lines than fit, the scroll stays 0.
	 */
	private void updateAboutScroll() {
		if ((isKeyPressed(8192)) || (isKeyPressed(256))
				|| (isTapInRect(this.screenPanelLayout[0], this.screenPanelLayout[1]
						+ (this.screenPanelLayout[2] * this.cellSize >> 1),
						this.screenPanelLayout[3] * this.cellSize, this.screenPanelLayout[2]
								* this.cellSize >> 1))) {
			this.aboutScroll = (byte) (this.aboutScroll < this.aboutLineCount
					- this.aboutVisibleLines ? this.aboutScroll + 1 : 0);
		}
		if ((isKeyPressed(4096)) || (isKeyPressed(4))
				|| (isTapInRect(this.screenPanelLayout[0], this.screenPanelLayout[1],
						this.screenPanelLayout[3] * this.cellSize, this.screenPanelLayout[2]
								* this.cellSize >> 1))) {
			if (this.aboutLineCount - this.aboutVisibleLines < 0)
				this.aboutScroll = 0;
			else
				this.aboutScroll = (byte) (this.aboutScroll > 0 ? this.aboutScroll - 1
						: this.aboutLineCount - this.aboutVisibleLines);
		}
	}

	private void drawAboutText(Graphics graphics) {
		// The scroll bar sits 10 px right of the text area.
		drawScrollBar(graphics, TEXT_COLORS[0], TEXT_COLORS[1], this.listX
				+ this.textAreaWidth + 10, this.listY, 6, this.scrollHeight,
				this.aboutLineCount, this.aboutScroll, this.aboutVisibleLines);
		// Lines past the area are still drawn but clipped away.
		graphics.setClip(this.listX, this.listY, this.textAreaWidth,
				this.scrollHeight);
		for (int i = this.aboutScroll; i < this.aboutLineCount; i++)
			TextUtil.drawString(graphics, TEXT_COLORS[1], this.aboutLines[i],
					this.listX, this.listY
							+ (i - this.aboutScroll) * this.cellSize, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void initHelpText() {
		this.helpScroll = 0;
		this.helpLines = TextUtil
				.wrapText("\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0438\u0433\u0440\u044b: @ \u041a\u0440\u0430\u0441\u0438\u0432\u044b\u0439 \u0438 \u0434\u0440\u0435\u0432\u043d\u0438\u0439 \u0433\u043e\u0440\u043e\u0434\u0441\u043a\u043e\u0439 \u0437\u0430\u043b, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u0438\u0432\u0435\u0442\u0441\u0442\u0432\u043e\u0432\u0430\u0442\u044c \u0441\u0430\u043c\u044b\u0445 \u0432\u0430\u0436\u043d\u044b\u0445 \u043f\u0435\u0440\u0441\u043e\u043d \u0434\u043b\u044f \u0446\u0435\u0440\u0435\u043c\u043e\u043d\u0438\u0438, \u0432\u043d\u0443\u043a \u043c\u044d\u0440\u0430 \u043a\u0440\u043e\u043b\u0438\u043a \u0441\u043b\u0443\u0447\u0430\u0439\u043d\u043e \u0443\u0437\u043d\u0430\u043b \u0437\u0430\u0433\u043e\u0432\u043e\u0440 \u041a\u043e\u0442\u0430-\u0434\u0435\u043c\u043e\u043d\u0430, \u0432 \u0446\u0435\u043b\u044f\u0445 \u043f\u0440\u0435\u0434\u043e\u0442\u0432\u0440\u0430\u0449\u0435\u043d\u0438\u044f \u0437\u0430\u0433\u043e\u0432\u043e\u0440\u0430 \u041a\u043e\u0442\u0430-\u0434\u0435\u043c\u043e\u043d\u0430, \u0432 \u0426\u0435\u0440\u043a\u0432\u0438 \u043a\u0440\u043e\u043b\u0438\u043a \u0438 \u0435\u0433\u043e \u043f\u0430\u0440\u0442\u043d\u0435\u0440\u044b \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043b\u0438 \u0432\u043e\u043b\u0448\u0435\u0431\u043d\u044b\u0439 \u0440\u0435\u043a\u0432\u0438\u0437\u0438\u0442.\u041f\u043e\u0434\u043d\u044f\u0432\u0448\u0438\u0441\u044c \u0432 \u043d\u0435\u0431\u043e, \u043e\u043d\u0438 \u043d\u0430\u0447\u0430\u043b\u0438 \u0434\u0432\u0438\u0433\u0430\u0442\u044c\u0441\u044f \u043b\u043e\u0433\u043e\u0432\u043e \u041a\u043e\u0442\u0430-\u0434\u0435\u043c\u043e\u043d\u0430. @ @ \u041e\u0441\u043d\u043e\u0432\u043d\u044b\u0435 \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438: @ 2468 \u043f\u043e \u0432\u0435\u0440\u0445\u043d\u0435\u0439 \u0438 \u043d\u0438\u0436\u043d\u0435\u0439 \u0438\u043b\u0438 \u043f\u0440\u0430\u0432\u043e\u0439 \u0438 \u043b\u0435\u0432\u043e\u0439 \u043a\u043b\u0430\u0432\u0438\u0448 \u0434\u043b\u044f \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f \u0441\u0430\u043c\u043e\u043b\u0435\u0442\u0430\u043c\u0438. \u041a\u043b\u0430\u0432\u0438\u0448\u0430 0 \u0441\u0443\u043f\u0435\u0440 \u0443\u0434\u0430\u0440, \u043b\u0435\u0432\u0430\u044f \u0441\u043e\u0444\u0442-\u043a\u043b\u0430\u0432\u0438\u0448\u0430 \u0432\u044b\u0445\u043e\u0434 \u0432 \u043c\u0435\u043d\u044e \u0438\u0433\u0440\u044b.",
						null, this.textAreaWidth);
		this.helpLineCount = TextUtil.getLineCount();
		this.helpVisibleLines = (this.screenPanelLayout[2] - 3);
	}

	/**
	 * Same scrolling rules as updateAboutScroll, over fillCount lines with focusIndex visible.
	 */
	private void updateHelpScroll() {
		if ((isKeyPressed(8192)) || (isKeyPressed(256))
				|| (isTapInRect(this.screenPanelLayout[0], this.screenPanelLayout[1]
						+ (this.screenPanelLayout[2] * this.cellSize >> 1),
						this.screenPanelLayout[3] * this.cellSize, this.screenPanelLayout[2]
								* this.cellSize >> 1))) {
			this.helpScroll = (byte) (this.helpScroll < this.helpLineCount
					- this.helpVisibleLines ? this.helpScroll + 1 : 0);
		}
		if ((isKeyPressed(4096)) || (isKeyPressed(4))
				|| (isTapInRect(this.screenPanelLayout[0], this.screenPanelLayout[1],
						this.screenPanelLayout[3] * this.cellSize, this.screenPanelLayout[2]
								* this.cellSize >> 1))) {
			if (this.helpLineCount - this.helpVisibleLines < 0)
				this.helpScroll = 0;
			else
				this.helpScroll = (byte) (this.helpScroll > 0 ? this.helpScroll - 1
						: this.helpLineCount - this.helpVisibleLines);
		}
	}

	private void drawHelpText(Graphics graphics) {
		drawScrollBar(graphics, TEXT_COLORS[0], TEXT_COLORS[1], this.listX
				+ this.textAreaWidth + 10, this.listY, 6, this.scrollHeight,
				this.helpLineCount, this.helpScroll, this.helpVisibleLines);
		graphics.setClip(this.listX, this.listY, this.textAreaWidth,
				this.scrollHeight);
		for (int i = this.helpScroll; i < this.helpLineCount; i++)
			TextUtil.drawString(graphics, TEXT_COLORS[1], this.helpLines[i],
					this.listX, this.listY
							+ (i - this.helpScroll) * this.cellSize, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * With gameOver, the selected head takes action 2 and the other takes 0. Without it, the
	 * second head stays at 3, and unit 1 shows storyTexts[2] instead of storyTexts[1]. The text
	 * box is the bottom panel less 20 px in width and 16 px in height, starting 10 px in and 7 px
	 * down.
	 */
	private void refreshUnitSelection() {
		if (gameOver) {
			if (activeUnit == 0) {
				this.actorHeads[0].setAnimation(2);
				this.actorHeads[1].setAnimation(0);
			} else {
				this.actorHeads[0].setAnimation(0);
				this.actorHeads[1].setAnimation(2);
			}
		} else if (activeUnit == 0) {
			this.actorHeads[0].setAnimation(2);
			this.actorHeads[1].setAnimation(3);
		} else {
			this.actorHeads[0].setAnimation(0);
			this.actorHeads[1].setAnimation(3);
		}
		if ((!gameOver) && (activeUnit == 1))
			setText(GameStrings.storyTexts[2], TEXT_COLORS,
					this.bottomPanelLayout[0] + 10,
					this.bottomPanelLayout[1] + 7, this.bottomPanelLayout[3]
							* this.cellSize - 20, this.bottomPanelLayout[2]
							* this.cellSize - 16);
		else
			setText(GameStrings.storyTexts[activeUnit], TEXT_COLORS,
					this.bottomPanelLayout[0] + 10,
					this.bottomPanelLayout[1] + 7, this.bottomPanelLayout[3]
							* this.cellSize - 20, this.bottomPanelLayout[2]
							* this.cellSize - 16);
	}

	private void drawPanelWithIcon(Graphics graphics,
			Image frame, Image icon) {
		drawTiledFrame(graphics, frame, this.screenPanelLayout);
		graphics.drawImage(icon, centerX, this.screenPanelLayout[1]
				+ (this.cellSize >> 1) + 10, Graphics.VCENTER | Graphics.HCENTER);
	}

	private void drawPanelWithLabel(Graphics graphics,
			Image frame) {
		drawTiledFrame(graphics, frame, this.screenPanelLayout);
		// actionCodes entries are 1-based indices into menuItems.
		TextUtil.drawString(graphics, TEXT_COLORS[1],
				GameStrings.menuLabels[this.actionCodes[this.selectedIndex] - 1],
				centerX, this.screenPanelLayout[1] + (this.cellSize >> 1) + 5, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawPanels(Graphics graphics) {
		drawTiledFrame(graphics, this.menuImages[0], this.leftPanelLayout);
		drawTiledFrame(graphics, this.menuImages[0], this.rightPanelLayout);
		drawTiledFrame(graphics, this.menuImages[0], this.bottomPanelLayout);
	}

	private void drawActorHeads(Graphics graphics) {
		this.imageSets[0].draw(graphics, this.actorHeads[0].screenX,
				this.actorHeads[0].screenY, this.actorHeads[0].getFrame(), 0);
		this.imageSets[1].draw(graphics, this.actorHeads[1].screenX,
				this.actorHeads[1].screenY, this.actorHeads[1].getFrame(), 0);
	}

	/**
	 * Nothing is drawn when unit 1 is selected without gameOver.
	 */
	private void drawSelectedSprite(Graphics graphics) {
		if (activeUnit == 0)
			this.imageSets[2].draw(graphics, centerX, centerY,
					this.planeModels[0].getFrame(), 0);
		else if (gameOver)
			this.imageSets[3].draw(graphics, centerX, centerY,
					this.planeModels[1].getFrame(), 0);
	}

	/**
	 * Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning images to the lower corners.
	 */
	private static void drawLeftCorner(Graphics graphics, Image image) {
		graphics.drawImage(image, 0, 0 + screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	}

	private static void drawRightCorner(Graphics graphics, Image image) {
		graphics.drawImage(image, 0 + screenWidth, 0 + screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// Draws a vertical scroll bar; the thumb shows the visible part of the total lines.
	private static void drawScrollBar(Graphics graphics, int backColor,
			int thumbColor, int x, int y, int barWidth,
			int barHeight, int total, int first, int visible) {
		// barWidth is not used: the track is always 6 px wide and the thumb 4 px, inset by 1 px.
		// The thumb starts first/total of the way down and is min(visible, total)/total of the
		// height, less 2 px. For example, 30 lines, first 13, 17 visible and 272 px give a thumb
		// at y + 118 that is 152 px long. total must be above 0, or the division throws.
		graphics.setColor(backColor);
		graphics.fillRect(x, y, 6, barHeight);
		graphics.setColor(thumbColor);
		graphics.fillRect(x + 1, y + first * barHeight
				/ total + 1, 4, (visible > total ? total
				: visible)
				* barHeight / total - 2);
	}


    /**
     * Sets up a scrolling text window. captionX holds the left edge, captionY the top, captionWidth
     * the width and captionHeight the height. scrollY is the y of the first line and starts at the
     * bottom edge, so the text rises into view. Only entry 1 of colors is used when drawing.
     */
    private void setText(String text, int[] colors, int x, int y, int width, int height)
    {
        this.captionX = x;
        this.captionY = y;
        this.captionWidth = width;
        this.captionHeight = height;
        this.scrollY = y + height;
        this.captions = TextUtil.wrapText(text, null, width);
        this.captionColors = colors;
    }

    private void scrollText()
    {
        this.scrollY -= 2;
        // Restarts once the last line has passed above the top. Example: with top 100, height 60
        // and five lines of 12 pixels, the reset happens when scrollY drops below 40 and puts it
        // back at 160.
        if (this.scrollY < this.captionY - this.captions.length * TextUtil.getFontHeight())
        {
            this.scrollY = this.captionY + this.captionHeight;
        }
    }

    private void drawText(Graphics graphics)
    {
        // Clip to the window so lines outside it are hidden. The clip is put back to the full
        // screen afterwards, or every later draw would be cut to this window.
        graphics.setClip(this.captionX, this.captionY, this.captionWidth, this.captionHeight);
        for (int i = 0; i < this.captions.length; i++)
        {
            // 20 is the value of Graphics.TOP | Graphics.LEFT.
            TextUtil.drawString(graphics, this.captionColors[1], this.captions[i], this.captionX, this.scrollY + i * TextUtil.getFontHeight(), Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void loadShopImages()
    {
        // introDuration must stay at least 21, since indexes 0 to 20 are filled below.
        this.shopImages = new Image[this.shopImageCount];
        try
        {
            this.shopImages[0] = Image.createImage("/t0.png");
            this.shopImages[1] = Image.createImage("/m0.png");
            this.shopImages[2] = Image.createImage("/shopNum0.png");
            this.shopImages[3] = Image.createImage("/shopNum1.png");
            for (int i = 4; i <= 6; i++)
            {
                this.shopImages[i] = Image.createImage("/shopMark" + (i - 4) + ".png");
            }
            for (int i = 7; i <= 9; i++)
            {
                this.shopImages[i] = Image.createImage("/shopLvUp" + (i - 7) + ".png");
            }
            this.shopImages[10] = Image.createImage("/shopHave.png");
            // Unit 0 uses the plain icon files; any other unit uses the files with "_" before the
            // extension.
            if (activeUnit == 0)
            {
                for (int i = 11; i <= 14; i++)
                {
                    this.shopImages[i] = Image.createImage("/shopIcon" + (i - 11) + ".png");
                }
            }
            else
            {
                for (int i = 11; i <= 14; i++)
                {
                    this.shopImages[i] = Image.createImage("/shopIcon" + (i - 11) + "_.png");
                }
            }
            this.shopImages[15] = Image.createImage("/shopIcon4.png");
            this.shopImages[16] = Image.createImage("/shopIcon5.png");
            for (int i = 17; i <= 20; i++)
            {
                // File numbers start at 1, so slot 17 gets shopLv1.
                this.shopImages[i] = Image.createImage("/shopLv" + (i - 17 + 1) + ".png");
            }
        }
        catch (IOException exception)
        {
            // A failed load stops the sequence, and every later slot stays null.
            exception.printStackTrace();
        }
    }

    /**
     * When no shop images are loaded, this only gives the collection hint, so it can be called
     * repeatedly.
     */
    private void releaseShopImages()
    {
        if (this.shopImages != null)
        {
            for (int i = 0; i < this.shopImages.length; i++)
            {
                if (this.shopImages[i] != null)
                {
                    this.shopImages[i] = null;
                }
            }
            this.shopImages = null;
        }
        System.gc();
    }

    private void showItemDescription()
    {
        // Only the first six entries have descriptions. Other cursor positions keep the previous
        // text.
        if (this.cursor < 6)
        {
            // The text box is inset 10 pixels left and 7 pixels down, with 20 and 16 taken off
            // width and height. The width is infoPanelLayout[3] times the cell size; for example, 10
            // cells of 16 pixels give 160 - 20 = 140.
            this.setText(GameStrings.weaponDescriptions[this.cursor], TEXT_COLORS, this.infoPanelLayout[0] + 10, this.infoPanelLayout[1] + 7, this.infoPanelLayout[3] * this.shopCellSize - 20, this.infoPanelLayout[2] * this.shopCellSize - 16);
        }
    }

    private void drawShopItem(Graphics graphics, int level, int progress)
    {
        Image image = this.shopImages[3];
        int x = this.itemPanelLayout[0] + 15;
        int y = this.itemPanelLayout[1] + this.statsOffsetY + 20 + 20;
        int number = level + 1;
        // Three 7 by 10 pixel cells, taken from x 77, 84 and 91 of the same image, are drawn side
        // by side. The 1-based item number follows 28 pixels in.
        drawGlyph(graphics, image, x, y, 77, 0, 7, 10);
        drawGlyph(graphics, image, x + 7, y, 84, 0, 7, 10);
        drawGlyph(graphics, image, x + 14, y, 91, 0, 7, 10);
        drawNumber(graphics, image, x + 28, y, number);
        // The bar maximum comes from upgradeThresholds: items 0, 1 and 2 use 50, 100 and 150, and item
        // 3 also uses 150.
        if (level < 3)
        {
            drawBar(graphics, 15626752, 6422528, 15785728, this.itemPanelLayout[0] + 15, this.itemPanelLayout[1] + this.statsOffsetY + 20 + 35, 80, 4, upgradeThresholds[level + 1], progress);
            // The number row starts half of (itemPanelLayout[3] - 1) cells plus 15 pixels past the
            // box's left edge.
            drawNumberPair(graphics, this.shopImages[2], this.itemPanelLayout[0] + ((this.itemPanelLayout[3] - 1) * this.shopCellSize >> 1) + 15, this.itemPanelLayout[1] + this.statsOffsetY + 20 + 45, progress, upgradeThresholds[level + 1]);
        }
        else
        {
            drawBar(graphics, 15626752, 6422528, 15785728, this.itemPanelLayout[0] + 15, this.itemPanelLayout[1] + this.statsOffsetY + 20 + 35, 80, 4, upgradeThresholds[level], progress);
            drawNumberPair(graphics, this.shopImages[2], this.itemPanelLayout[0] + ((this.itemPanelLayout[3] - 1) * this.shopCellSize >> 1) + 15, this.itemPanelLayout[1] + this.statsOffsetY + 20 + 45, progress, upgradeThresholds[level]);
        }
    }

    private static void drawBar(Graphics graphics, int frameColor, int bgColor, int barColor, int x, int y, int width, int height, int max, int value)
    {
        // Fill width over the 80-pixel bar, computed in 8.8 fixed point
        int filled = (value << 8) / max * 80 >> 8;
        graphics.setColor(frameColor);
        graphics.drawRect(x, y, 80, 4);
        graphics.setColor(bgColor);
        graphics.fillRect(x + 1, y + 1, 79, 3);
        graphics.setColor(barColor);
        // The fill starts one pixel inside the frame, so one pixel is taken off its width. At
        // value 0 the width is -1, and fillRect draws nothing.
        graphics.fillRect(x + 1, y + 1, filled - 1, 3);
    }

    private void setState(byte state)
    {
        // Every state change restarts subState at 0 and sets mode to 5.
        this.flowState = state;
        this.subState = 0;
        mode = 5;
    }

    /**
     * Drops references to loaded images and gameplay objects so their memory can be reclaimed,
     * with a collection hint after each group. Without releaseAll, the plane models, the player
     * and the active unit's plane sheet are kept.
     */
    private void releaseImages(boolean releaseAll)
    {
        if (this.logoImages != null)
        {
            for (int index = 0; index < this.logoImages.length; index++)
            {
                if (this.logoImages[index] != null)
                {
                    this.logoImages[index] = null;
                }
            }
            this.logoImages = null;
        }
        System.gc();
        if (this.introImages != null)
        {
            for (int index = 0; index < this.introImages.length; index++)
            {
                if (this.introImages[index] != null)
                {
                    this.introImages[index] = null;
                }
            }
            this.introImages = null;
        }
        System.gc();
        if (this.menuImages != null)
        {
            for (int index = 0; index < this.menuImages.length; index++)
            {
                if (this.menuImages[index] != null)
                {
                    this.menuImages[index] = null;
                }
            }
            this.menuImages = null;
        }
        System.gc();
        this.releaseShopImages();
        if (this.resultImages != null)
        {
            for (int index = 0; index < this.resultImages.length; index++)
            {
                if (this.resultImages[index] != null)
                {
                    this.resultImages[index] = null;
                }
            }
            this.resultImages = null;
        }
        System.gc();
        if (hudImages != null)
        {
            for (int index = 0; index < hudImages.length; index++)
            {
                if (hudImages[index] != null)
                {
                    hudImages[index] = null;
                }
            }
            hudImages = null;
        }
        System.gc();
        // The level's own arrays are cut loose before the scene reference is dropped, so their
        // contents become collectable even if the Level object is still referenced elsewhere.
        if (this.currentScene != null)
        {
            Level level = this.currentScene;
            level.tiles = null;
            level.palette = null;
            level.altPalette = null;
            if (level.images != null)
            {
                for (int index = 0; index < level.images.length; index++)
                {
                    if (level.images[index] != null)
                    {
                        level.images[index] = null;
                    }
                }
                level.images = null;
            }
            level.frames = null;
            System.gc();
            this.currentScene = null;
        }
        if (this.enemyTemplates != null)
        {
            for (int index = 0; index < this.enemyTemplates.length; index++)
            {
                this.enemyTemplates[index] = null;
            }
            this.enemyTemplates = null;
        }
        if (this.enemies != null)
        {
            for (int index = 0; index < this.enemies.length; index++)
            {
                this.enemies[index] = null;
            }
            this.enemies = null;
        }
        if (this.blastEffects != null)
        {
            for (int index = 0; index < this.blastEffects.length; index++)
            {
                this.blastEffects[index] = null;
            }
            this.blastEffects = null;
        }
        if (this.effectUnits != null)
        {
            for (int index = 0; index < this.effectUnits.length; index++)
            {
                this.effectUnits[index] = null;
            }
            this.effectUnits = null;
        }
        if (this.itemTemplates != null)
        {
            this.itemTemplates = null;
        }
        if (this.itemPool != null)
        {
            for (int index = 0; index < this.itemPool.length; index++)
            {
                this.itemPool[index] = null;
            }
            this.itemPool = null;
        }
        if (this.imageSets != null)
        {
            // Slot 2 holds unit 0's plane sheet and slot 3 holds unit 1's, as set in
            // loadPlaneModels. This clears the sheet of the unit not in play and keeps the active
            // one, along with slots 0 and 1.
            switch (activeUnit)
            {
                case 0:
                    this.imageSets[3] = null;
                break;
                case 1:
                    this.imageSets[2] = null;
                break;
                default:
                break;
            }
            // Slots from 4 up are always dropped, including the shot sheets at 45 to 52, so
            // loadActorShots has to reload them.
            for (int index = 4; index < this.imageSets.length; index++)
            {
                if (this.imageSets[index] != null)
                {
                    this.imageSets[index] = null;
                }
            }
        }
        if (this.camera != null)
        {
            this.camera = null;
        }
        if (this.collider != null)
        {
            this.collider = null;
        }
        // Only a full release drops the cached plane models and the player, which makes the next
        // loadPlaneModels read the model file again.
        if (releaseAll)
        {
            if (this.planeModels != null)
            {
                this.planeModels = null;
            }
            if (player != null)
            {
                player = null;
            }
            // The switch above already dropped the other unit's sheet, so both slots are cleared without asking for both sheets.
            if (this.imageSets != null)
            {
                this.imageSets[2] = null;
                this.imageSets[3] = null;
            }
        }
    }

    //Loads effect images
    private void loadResultImages()
    {
        //Initialize the array with a size of 8
        this.resultImages = new Image[8];

        try
        {
            //Load 6 images named e0 to e5
            for (int i = 0; i <= 5; i++)
            {
                this.resultImages[i] = Image.createImage("/e" + i + ".png");
            }
            //Load 2 additional images
            this.resultImages[6] = Image.createImage("/m0.png");
            this.resultImages[7] = Image.createImage("/shopNum0.png");
        }
        //Handle exception
        catch (IOException exception)
        {
            //Print stack trace
            exception.printStackTrace();
        }
    }

    private void loadHudImages()
    {
        // hudImageCount must cover index 6.
        this.hudImages = new Image[this.hudImageCount];
        try
        {
            this.hudImages[0] = Image.createImage("/uiHpBar0.png");
            this.hudImages[1] = Image.createImage("/uiHpBar1.png");
            // Slot 2 is filled only for units 0 and 1; any other value leaves it null.
            switch (activeUnit)
            {
                case 0:
                {
                    this.hudImages[2] = Image.createImage("/uiHead0.png");
                }
                break;
                case 1:
                {
                    this.hudImages[2] = Image.createImage("/uiHead1.png");
                }
                break;
            }
            this.hudImages[3] = Image.createImage("/uiBomb.png");
            this.hudImages[5] = Image.createImage("/m0.png");
            this.hudImages[4] = Image.createImage("/menuChoose.png");
            this.hudImages[6] = Image.createImage("/shopNum0.png");
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
        }
    }

    private void loadPlaneModels()
    {
        // Models are loaded only while the cache is empty, so after a partial releaseImages the
        // next call does nothing. Both objects are created, but only the active unit's model is
        // read from file.
        if (this.planeModels == null)
        {
            this.planeModels = new Ship[2];
            for (int i = 0; i < this.planeModels.length; i++)
            {
                this.planeModels[i] = new Ship();
            }
            switch (activeUnit)
            {
                case 0:
                {
                    this.planeModels[0].loadLayout("/MyPlane0.l330");
                    // imageId ties the model to its sheet in imageSets: slot 2 for unit 0, slot
                    // 3 for unit 1. imageSets must already be allocated.
                    this.planeModels[0].imageId = 2;
                    this.imageSets[2] = new SpriteSheet("/MyPlane0.g330", "/MyPlane0.png");
                }
                break;
                case 1:
                {
                    this.planeModels[1].loadLayout("/MyPlane1.l330");
                    this.planeModels[1].imageId = 3;
                    this.imageSets[3] = new SpriteSheet("/MyPlane1.g330", "/MyPlane1.png");
                }
                break;
            }
        }
    }

    private void createPlayer(boolean reset)
    {
        player = new Ship();
        // The model for activeUnit must already be loaded, so activeUnit is expected to be 0 or 1
        // and loadPlaneModels to have run first.
        player.copyFrom(this.planeModels[activeUnit]);
        player.setFacing((byte)2, 0);
        player.reset();
        mapIndex = 0;

        // The shot range matches the records loaded for the unit in loadActorShots: 0 to 2 for
        // unit 0, 4 to 6 for unit 1.
        switch (activeUnit)
        {
            case 0:
                player.primaryWeapon = 0;
                player.burst = 2;
                break;
            case 1:
                player.primaryWeapon = 4;
                player.burst = 6;
                break;
        }
    }

    private void loadActorShots()
    {
        // The record table is read once and kept. releaseImages never clears actorShotTemplates, so later
        // calls reuse it.
        if (this.actorShotTemplates == null)
        {
            try
            {
                // The reads must follow the file layout exactly: an int record count, then for
                // each record a short count, a byte type, two UTF strings for name and
                // description, then speed, power and rating as shorts.
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/actorShot.dat"));
                this.actorShotTemplates = new Bullet[stream.readInt()];
                new StringBuffer().append("Текущий тип пуль:").append(this.actorShotTemplates.length).toString();
                for (int index = 0; index < this.actorShotTemplates.length; index++)
                {
                    this.actorShotTemplates[index] = new Bullet();
                    this.actorShotTemplates[index].quantity = stream.readShort();
                    new StringBuffer().append("Количество:").append(this.actorShotTemplates[index].quantity).toString();
                    this.actorShotTemplates[index].type = stream.readByte();
                    new StringBuffer().append("Тип:").append(this.actorShotTemplates[index].type).toString();
                    this.actorShotTemplates[index].name = stream.readUTF();
                    new StringBuffer().append("Название:").append(this.actorShotTemplates[index].name).toString();
                    this.actorShotTemplates[index].description = stream.readUTF();
                    new StringBuffer().append("Описание:").append(this.actorShotTemplates[index].description).toString();
                    // Speed is stored as a short but kept as a byte, so stored values outside
                    // -128..127 wrap.
                    this.actorShotTemplates[index].speed = (byte)stream.readShort();
                    new StringBuffer().append("Скорость:").append(this.actorShotTemplates[index].speed).toString();
                    this.actorShotTemplates[index].damage = stream.readShort();
                    new StringBuffer().append("Сила атаки :").append(this.actorShotTemplates[index].damage).toString();
                    this.actorShotTemplates[index].score = stream.readShort();
                    new StringBuffer().append("Оценка :").append(this.actorShotTemplates[index].score).toString();
                }
                stream.close();
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
            }
        }
        // Each unit loads only its own four shot records. Unit 0 uses records 0 to 3 with sheet
        // slots 45 to 48, and unit 1 uses records 4 to 7 with slots 49 to 52, so imageSlot is
        // always 45 plus shotIndex. This part runs on every call, even when the record table was
        // cached, because releaseImages clears every sheet slot from 4 up.
        switch (activeUnit)
        {
            case 0:
            {
                if (this.actorShotTemplates[0] != null)
                {
                    this.actorShotTemplates[0].loadLayout("/ActorShot0.l330");
                    this.imageSets[45] = new SpriteSheet("/ActorShot0.g330", "/ActorShot0.png");
                    this.actorShotTemplates[0].shotIndex = 0;
                    this.actorShotTemplates[0].imageId = 45;
                }
                if (this.actorShotTemplates[1] != null)
                {
                    this.actorShotTemplates[1].loadLayout("/ActorShot1.l330");
                    this.imageSets[46] = new SpriteSheet("/ActorShot1.g330", "/ActorShot1.png");
                    this.actorShotTemplates[1].shotIndex = 1;
                    this.actorShotTemplates[1].imageId = 46;
                }
                if (this.actorShotTemplates[2] != null)
                {
                    this.actorShotTemplates[2].loadLayout("/ActorShot2.l330");
                    this.imageSets[47] = new SpriteSheet("/ActorShot2.g330", "/ActorShot2.png");
                    this.actorShotTemplates[2].shotIndex = 2;
                    this.actorShotTemplates[2].imageId = 47;
                }
                if (this.actorShotTemplates[3] != null)
                {
                    this.actorShotTemplates[3].loadLayout("/ActorShot3.l330");
                    this.imageSets[48] = new SpriteSheet("/ActorShot3.g330", "/ActorShot3.png");
                    this.actorShotTemplates[3].shotIndex = 3;
                    this.actorShotTemplates[3].imageId = 48;
                }
            }
            break;
            case 1:
            {
                if (this.actorShotTemplates[4] != null)
                {
                    this.actorShotTemplates[4].loadLayout("/ActorShot4.l330");
                    this.imageSets[49] = new SpriteSheet("/ActorShot4.g330", "/ActorShot4.png");
                    this.actorShotTemplates[4].shotIndex = 4;
                    this.actorShotTemplates[4].imageId = 49;
                }
                if (this.actorShotTemplates[5] != null)
                {
                    this.actorShotTemplates[5].loadLayout("/ActorShot5.l330");
                    this.imageSets[50] = new SpriteSheet("/ActorShot5.g330", "/ActorShot5.png");
                    this.actorShotTemplates[5].shotIndex = 5;
                    this.actorShotTemplates[5].imageId = 50;
                }
                if (this.actorShotTemplates[6] != null)
                {
                    this.actorShotTemplates[6].loadLayout("/ActorShot6.l330");
                    this.imageSets[51] = new SpriteSheet("/ActorShot6.g330", "/ActorShot6.png");
                    this.actorShotTemplates[6].shotIndex = 6;
                    this.actorShotTemplates[6].imageId = 51;
                }
                if (this.actorShotTemplates[7] != null)
                {
                    this.actorShotTemplates[7].loadLayout("/ActorShot7.l330");
                    this.imageSets[52] = new SpriteSheet("/ActorShot7.g330", "/ActorShot7.png");
                    this.actorShotTemplates[7].shotIndex = 7;
                    this.actorShotTemplates[7].imageId = 52;
                }
            }
            break;
        }
        // A new pool of 60 inactive bullets replaces any earlier pool on every call.
        this.actorShots = new Bullet[60];
        for (int index = 0; index < this.actorShots.length; index++)
        {
            this.actorShots[index] = new Bullet();
            this.actorShots[index].state = 0;
            this.actorShots[index].visible = false;
        }
        // The laser strip is built only once and survives releaseImages. It takes its speed, power
        // and rating from shot record 2.
        if (this.actorLasers == null)
        {
            Image[] images = new Image[3];
            try
            {
                for (int index = 0; index < images.length; index++)
                {
                    // If a load fails, the remaining laser frames stay null and are still handed
                    // to the strip.
                    images[index] = Image.createImage("/ActorLaser" + index + ".png");
                }
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
            }
            this.actorLasers = new BannerStrip[1];
            this.actorLasers[0] = new BannerStrip(false, 9909751, 14184447, 16777215, 7, true, images);
            this.actorLasers[0].speed = this.actorShotTemplates[2].speed;
            this.actorLasers[0].damage = this.actorShotTemplates[2].damage;
            this.actorLasers[0].score = this.actorShotTemplates[2].score;
            this.actorLasers[0].state = 0;
        }
        // Whether freshly built or reused, the strip starts each call inactive.
        this.actorLasers[0].active = false;
    }


    /**
     * Enemy shot templates are read from the file only on the first call; later calls reuse them
     * but rebuild the live shot pool and the enemy beams. imageSets must already be allocated.
     */
    private void loadEnemyShots()
    {
      if (this.enemyShotTemplates == null)
      {
        try
        {
          // Each record, in order: short quantity, byte type, UTF name, UTF description, short
          // speed, short attack power, short score. Reading in any other order would misalign
          // every field after it.
          DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/enemyShot.dat"));
          // The leading int is the record count. It must be at least 10, because templates 8 and 9
          // feed the two beam templates below.
          this.enemyShotTemplates = new Bullet[d.readInt()];
          new StringBuffer().append("Текущий тип пуль:").append(this.enemyShotTemplates.length).toString();
          for (int index = 0; index < this.enemyShotTemplates.length; index++)
          {
            this.enemyShotTemplates[index] = new Bullet();
            this.enemyShotTemplates[index].quantity = d.readShort();
            new StringBuffer().append("Количество:").append(this.enemyShotTemplates[index].quantity).toString();
            this.enemyShotTemplates[index].type = d.readByte();
            new StringBuffer().append("Тип:").append(this.enemyShotTemplates[index].type).toString();
            this.enemyShotTemplates[index].name = d.readUTF();
            new StringBuffer().append("Название:").append(this.enemyShotTemplates[index].name).toString();
            this.enemyShotTemplates[index].description = d.readUTF();
            new StringBuffer().append("Описание:").append(this.enemyShotTemplates[index].description).toString();
            // Speed is stored as a short but kept as a byte, so only the low 8 bits survive. For
            // example, 300 becomes 44 and 200 becomes -56.
            this.enemyShotTemplates[index].speed = (byte)d.readShort();
            new StringBuffer().append("Скорость:").append(this.enemyShotTemplates[index].speed).toString();
            this.enemyShotTemplates[index].damage = d.readShort();
            new StringBuffer().append("Сила атаки :").append(this.enemyShotTemplates[index].damage).toString();
            this.enemyShotTemplates[index].score = d.readShort();
            new StringBuffer().append("Оценка :").append(this.enemyShotTemplates[index].score).toString();
          }
          d.close();
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
      // Templates 0 to 7 each get their own layout and sprite sheet in image slots 53 to 60, so
      // template n uses slot 53 + n.
      if (this.enemyShotTemplates[0] != null)
      {
        this.enemyShotTemplates[0].loadLayout("/EnemyShot0.l330");
        this.imageSets[53] = new SpriteSheet("/EnemyShot0.g330", "/EnemyShot0.png");
        this.enemyShotTemplates[0].shotIndex = 0;
        this.enemyShotTemplates[0].imageId = 53;
      }
      if (this.enemyShotTemplates[1] != null)
      {
        this.enemyShotTemplates[1].loadLayout("/EnemyShot1.l330");
        this.imageSets[54] = new SpriteSheet("/EnemyShot1.g330", "/EnemyShot1.png");
        this.enemyShotTemplates[1].shotIndex = 1;
        this.enemyShotTemplates[1].imageId = 54;
      }
      if (this.enemyShotTemplates[2] != null)
      {
        this.enemyShotTemplates[2].loadLayout("/EnemyShot2.l330");
        this.imageSets[55] = new SpriteSheet("/EnemyShot2.g330", "/EnemyShot2.png");
        this.enemyShotTemplates[2].shotIndex = 2;
        this.enemyShotTemplates[2].imageId = 55;
      }
      if (this.enemyShotTemplates[3] != null)
      {
        this.enemyShotTemplates[3].loadLayout("/EnemyShot3.l330");
        this.imageSets[56] = new SpriteSheet("/EnemyShot3.g330", "/EnemyShot3.png");
        this.enemyShotTemplates[3].shotIndex = 3;
        this.enemyShotTemplates[3].imageId = 56;
      }
      if (this.enemyShotTemplates[4] != null)
      {
        this.enemyShotTemplates[4].loadLayout("/EnemyShot4.l330");
        this.imageSets[57] = new SpriteSheet("/EnemyShot4.g330", "/EnemyShot4.png");
        this.enemyShotTemplates[4].shotIndex = 4;
        this.enemyShotTemplates[4].imageId = 57;
      }
      if (this.enemyShotTemplates[5] != null)
      {
        this.enemyShotTemplates[5].loadLayout("/EnemyShot5.l330");
        this.imageSets[58] = new SpriteSheet("/EnemyShot5.g330", "/EnemyShot5.png");
        this.enemyShotTemplates[5].shotIndex = 5;
        this.enemyShotTemplates[5].imageId = 58;
      }
      if (this.enemyShotTemplates[6] != null)
      {
        this.enemyShotTemplates[6].loadLayout("/EnemyShot6.l330");
        this.imageSets[59] = new SpriteSheet("/EnemyShot6.g330", "/EnemyShot6.png");
        this.enemyShotTemplates[6].shotIndex = 6;
        this.enemyShotTemplates[6].imageId = 59;
      }
      if (this.enemyShotTemplates[7] != null)
      {
        this.enemyShotTemplates[7].loadLayout("/EnemyShot7.l330");
        this.imageSets[60] = new SpriteSheet("/EnemyShot7.g330", "/EnemyShot7.png");
        this.enemyShotTemplates[7].shotIndex = 7;
        this.enemyShotTemplates[7].imageId = 60;
      }
      // The live pool holds a fixed 100 shots, all starting disabled in state 0. Firing reuses
      // these slots rather than allocating new ones.
      this.enemyShots = new Bullet[100];
      for (int index = 0; index < this.enemyShots.length; index++)
      {
        this.enemyShots[index] = new Bullet();
        this.enemyShots[index].state = 0;
        this.enemyShots[index].visible = false;
      }
      // Built only once. Each strip copies speed, attack power and score from templates 8 and 9
      // into speed, damage and score.
      if (this.beamTemplates == null)
      {
        this.beamTemplates = new BannerStrip[2];
        this.beamTemplates[0] = new BannerStrip(false, 1034745, 9305343, 16777215, 7, false, null);
        this.beamTemplates[0].speed = this.enemyShotTemplates[8].speed;
        this.beamTemplates[0].damage = this.enemyShotTemplates[8].damage;
        this.beamTemplates[0].score = this.enemyShotTemplates[8].score;
        this.beamTemplates[0].state = 0;
        this.beamTemplates[0].active = false;
        this.beamTemplates[1] = new BannerStrip(false, 16737843, 16750950, 16764057, 32, false, null);
        this.beamTemplates[1].speed = this.enemyShotTemplates[9].speed;
        this.beamTemplates[1].damage = this.enemyShotTemplates[9].damage;
        this.beamTemplates[1].score = this.enemyShotTemplates[9].score;
        this.beamTemplates[1].state = 0;
        this.beamTemplates[1].active = false;
      }
      // All ten enemy beams share the same colours and start inactive in state 0.
      this.beams = new BannerStrip[10];
      for (int index = 0; index < this.beams.length; index++)
      {
        this.beams[index] = new BannerStrip(false, 16737843, 16750950, 16764057, 7, false, null);
        this.beams[index].state = 0;
        this.beams[index].active = false;
      }
    }

    /**
     * Slots 0, 1 and 4 are always built. Only one of slots 2 or 3 is built, depending on
     * activeUnit, and the other stays null. If activeUnit is neither 0 nor 1, both stay null.
     */
    private void loadBlastEffects()
    {
      this.blastEffects = new Effect[5];
      this.blastEffects[0] = new Effect();
      this.blastEffects[0].loadLayout("/Blast.l330");
      this.blastEffects[0].variant = 0;
      this.blastEffects[0].kind = 0;
      this.blastEffects[0].imageId = 63;
      this.blastEffects[0].flag = 0;
      this.blastEffects[0].offset = 0;
      // The blast, shell and effect sprite sheets take image slots 63 to 67. This runs on every
      // call, so any earlier sheet in those slots is replaced.
      this.imageSets[63] = new SpriteSheet("/Blast.g330", "/Blast.png");
      this.blastEffects[1] = new Effect();
      this.blastEffects[1].loadLayout("/Shell.l330");
      this.blastEffects[1].variant = 2;
      this.blastEffects[1].kind = 1;
      this.blastEffects[1].imageId = 64;
      this.blastEffects[1].flag = 0;
      this.blastEffects[1].offset = 0;
      this.imageSets[64] = new SpriteSheet("/Shell.g330", "/Shell.png");
      switch (activeUnit)
      {
        case 0:
          this.blastEffects[2] = new Effect();
          this.blastEffects[2].loadLayout("/Effect0.l330");
          this.blastEffects[2].variant = 0;
          this.blastEffects[2].kind = 2;
          this.blastEffects[2].imageId = 65;
          this.blastEffects[2].flag = 0;
          this.blastEffects[2].offset = 0;
          this.imageSets[65] = new SpriteSheet("/Effect0.g330", "/Effect0.png");
          break;
        case 1:
          this.blastEffects[3] = new Effect();
          this.blastEffects[3].loadLayout("/Effect1.l330");
          this.blastEffects[3].variant = 0;
          this.blastEffects[3].kind = 3;
          this.blastEffects[3].imageId = 66;
          this.blastEffects[3].flag = 0;
          this.blastEffects[3].offset = 0;
          this.imageSets[66] = new SpriteSheet("/Effect1.g330", "/Effect1.png");
          break;
      }
      this.blastEffects[4] = new Effect();
      this.blastEffects[4].loadLayout("/Effect2.l330");
      this.blastEffects[4].variant = 0;
      this.blastEffects[4].kind = 4;
      this.blastEffects[4].imageId = 67;
      this.blastEffects[4].flag = 0;
      this.blastEffects[4].offset = 0;
      this.imageSets[67] = new SpriteSheet("/Effect2.g330", "/Effect2.png");
      // This is a fixed pool of 20 effect instances, all starting disabled.
      this.effectUnits = new Effect[20];
      for (int index = 0; index < this.effectUnits.length; index++)
      {
        this.effectUnits[index] = new Effect();
        this.effectUnits[index].visible = false;
      }
    }

    /**
     * Item definitions are read only while backgrounds is still null. The 40-entry pool below is
     * rebuilt on every call.
     */
    private void loadItems()
    {
      if (this.itemTemplates == null)
      {
        try
        {
          // Each record is a short quantity, then a UTF name, then a UTF description. Type, image
          // slot and index are assigned here rather than read from the file.
          DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/item_H.dat"));
          this.itemTemplates = new Bonus[d.readInt()];
          new StringBuffer().append("Реквизит:").append(this.itemTemplates.length).toString();
          for (int index = 0; index < this.itemTemplates.length; index++)
          {
            this.itemTemplates[index] = new Bonus();
            this.itemTemplates[index].loadLayout("/Item.l330");
            this.itemTemplates[index].quantity = d.readShort();
            new StringBuffer().append("Количество:").append(this.itemTemplates[index].quantity).toString();
            this.itemTemplates[index].name = d.readUTF();
            new StringBuffer().append("Название:").append(this.itemTemplates[index].name).toString();
            this.itemTemplates[index].description = d.readUTF();
            new StringBuffer().append("Описание:").append(this.itemTemplates[index].description).toString();
            this.itemTemplates[index].imageId = 68;
            this.itemTemplates[index].type = 2;
            this.itemTemplates[index].kind = (byte)index;
          }
          // All items share one sprite sheet in slot 68, which is loaded only if no earlier call
          // has filled it.
          if (this.imageSets[68] == null)
          {
            this.imageSets[68] = new SpriteSheet("/Item.g330", "/Item.png");
          }
          d.close();
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
      this.itemPool = new Bonus[40];
      for (int index = 0; index < this.itemPool.length; index++)
      {
        this.itemPool[index] = new Bonus();
        this.itemPool[index].visible = false;
      }
    }

    private void allocateSpriteSheets()
    {
      // Sized 69 so that slot 68, the highest id used by the loaders, fits. This must run before
      // any loader, since they all write into this array.
      this.imageSets = new SpriteSheet[69];
    }

    /**
     * Expects enemies[index] to be constructed already. When several enemies share an imageId, the
     * sheet is loaded by the first one, and the paths passed by later calls are ignored.
     */
    private void initEnemy(byte index, byte imageId, String layoutPath, String dataPath, String imagePath)
    {
      this.enemyTemplates[index].loadLayout(layoutPath);
      this.enemyTemplates[index].id = index;
      this.enemyTemplates[index].imageId = imageId;
      this.enemyTemplates[index].state = 0;
      if (this.imageSets[imageId] == null)
      {
        this.imageSets[imageId] = new SpriteSheet(dataPath, imagePath);
      }
    }


    // Reads the main enemy table, prepares the enemy and turret pools
    // and loads the graphics of every enemy type the level spawns.
    // The debug text is built but never output.
    private void loadEnemy()

    {
        String name = "/MainEnemy.dat";
        try {
            // The leading slash resolves the name from the root of the application's resources,
            // not relative to the class used to reach getResourceAsStream.
            InputStream ins = getClass().getResourceAsStream(name);
            DataInputStream din = new DataInputStream(ins);
            // One slot more than the count read. Slot 0 stays null and the loop starts at 1, so a
            // spawn's type id indexes this array directly. A file with count 3 gives length 4 and
            // entries 1 to 3.
            enemyTemplates = new Enemy[din.readInt() + 1];
            new StringBuffer().append("enemyRes\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e:")
                    .append(enemyTemplates.length).toString();
            // The reads below must follow the field order of the file exactly. Each value is read
            // in sequence, so adding, dropping or reordering one read shifts every later field of
            // every enemy.
            for (int i = 1; i < enemyTemplates.length; i++) {
                enemyTemplates[i] = new Enemy();
                new StringBuffer()
                        .append("\u041d\u0430\u0447\u0430\u0442\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443enemyRes[")
                        .append(i).append("]").toString();
                // Stored as a byte, so only the low 8 bits of the short read from the file are
                // kept.
                enemyTemplates[i].type = (byte) din.readShort();
                new StringBuffer()
                        .append("\u0427\u0438\u0441\u043b\u043e, \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u044e\u0449\u0435\u0435 \u0440\u0435\u0434\u0430\u043a\u0442\u043e\u0440\u0443 \u043a\u0430\u0440\u0442 :")
                        .append(enemyTemplates[i].type).toString();
                enemyTemplates[i].name = din.readUTF();
                new StringBuffer().append("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435:")
                        .append(enemyTemplates[i].name).toString();
                enemyTemplates[i].description = din.readUTF();
                new StringBuffer().append("\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435:")
                        .append(enemyTemplates[i].description).toString();
                enemyTemplates[i].actionType = din.readShort();
                new StringBuffer().append("\u0422\u0438\u043f \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f :")
                        .append(enemyTemplates[i].actionType).toString();
                enemyTemplates[i].animOffset = din.readShort();
                new StringBuffer().append("\u0421\u043c\u0435\u0449\u0435\u043d\u0438\u0435 :")
                        .append(enemyTemplates[i].animOffset).toString();
                enemyTemplates[i].speed = din.readShort();
                new StringBuffer().append("\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c:")
                        .append(enemyTemplates[i].speed).toString();
                enemyTemplates[i].health = din.readShort();
                // Keeps the life as read, separate from life itself.
                enemyTemplates[i].maxHealth = enemyTemplates[i].health;
                new StringBuffer().append("\u0416\u0438\u0437\u043d\u044c :").append(enemyTemplates[i].health).toString();
                enemyTemplates[i].score = din.readShort();
                new StringBuffer().append("\u041e\u0446\u0435\u043d\u043a\u0430 :").append(enemyTemplates[i].score).toString();
                enemyTemplates[i].layer = din.readShort();
                new StringBuffer().append("\u0413\u0434\u0435 \u0441\u043b\u043e\u0439 :")
                        .append(enemyTemplates[i].layer).toString();
                enemyTemplates[i].explosionType = din.readShort();
                new StringBuffer().append("\u0412\u0437\u0440\u044b\u0432 \u0422\u0438\u043f :")
                        .append(enemyTemplates[i].explosionType).toString();
                enemyTemplates[i].fragmentType = din.readShort();
                new StringBuffer().append("\u0422\u0438\u043f \u0444\u0440\u0430\u0433\u043c\u0435\u043d\u0442\u0430 :")
                        .append(enemyTemplates[i].fragmentType).toString();
                enemyTemplates[i].dropType = din.readShort();
                new StringBuffer()
                        .append("\u041f\u0430\u0434\u0435\u043d\u0438\u0435 \u0440\u0435\u043a\u0432\u0438\u0437\u0438\u0442\u0430 :")
                        .append(enemyTemplates[i].dropType).toString();
                enemyTemplates[i].dropChance = din.readShort();
                new StringBuffer().append("\u0420\u0438\u0441\u043a \u043f\u0430\u0434\u0435\u043d\u0438\u044f :")
                        .append(enemyTemplates[i].dropChance).toString();
                enemyTemplates[i].hasTurrets = din.readBoolean();
                new StringBuffer().append("\u0421 \u0441\u0443\u0431-\u0441\u0430\u043c\u043e\u043b\u0435\u0442 :")
                        .append(enemyTemplates[i].hasTurrets).toString();
                enemyTemplates[i].childCount = din.readShort();
                new StringBuffer()
                        .append("\u0421\u0430\u043c\u043e\u043b\u0435\u0442 \u0441 \u0447\u0438\u0441\u043b\u043e\u043c \u0434\u0435\u0442\u0435\u0439 :")
                        .append(enemyTemplates[i].childCount).toString();
                // The number of child records read per enemy comes from the length of the
                // childTypes array, not from childCount. The file must hold exactly that many
                // records, and the childOffsetX and childOffsetY arrays must be at least that
                // long.
                for (int j = 0; j < enemyTemplates[i].childTypes.length; j++) {
                    enemyTemplates[i].childTypes[j] = din.readShort();
                    new StringBuffer()
                            .append("\u0414\u0435\u0442\u0441\u043a\u0438\u0439 \u0432\u0440\u0430\u0433").append(j)
                            .append("\u0422\u0438\u043f :").append(enemyTemplates[i].childTypes[j]).toString();
                    enemyTemplates[i].childOffsetX[j] = din.readShort();
                    new StringBuffer()
                            .append("\u0414\u0435\u0442\u0441\u043a\u0438\u0439 \u0432\u0440\u0430\u0433").append(j)
                            .append("X Offset:").append(enemyTemplates[i].childOffsetX[j]).toString();
                    enemyTemplates[i].childOffsetY[j] = din.readShort();
                    new StringBuffer()
                            .append("\u0414\u0435\u0442\u0441\u043a\u0438\u0439 \u0432\u0440\u0430\u0433").append(j)
                            .append("Y Offset:").append(enemyTemplates[i].childOffsetY[j]).toString();
                }

                enemyTemplates[i].bulletType = din.readShort();
                new StringBuffer().append("\u0422\u0438\u043f \u043f\u0443\u043b\u0438:")
                        .append(enemyTemplates[i].bulletType).toString();
                enemyTemplates[i].continuousFire = din.readBoolean();
                new StringBuffer()
                        .append("\u0422\u043e \u043b\u0438 \u043d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u043e\u0439 \u0441\u044a\u0435\u043c\u043a\u0438 :")
                        .append(enemyTemplates[i].continuousFire).toString();
                enemyTemplates[i].barrageInterval = din.readShort();
                new StringBuffer()
                        .append("\u041d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u0430\u044f \u0441\u044a\u0435\u043c\u043a\u0430 \u0438\u043d\u0442\u0435\u0440\u0432\u0430\u043b \u043d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u043e\u0439 \u0441\u044a\u0435\u043c\u043a\u0438 Barrage :")
                        .append(enemyTemplates[i].barrageInterval).toString();
                enemyTemplates[i].barragePattern = din.readShort();
                new StringBuffer()
                        .append("\u0421\u044a\u0435\u043c\u043a\u0430 \u0437\u0430\u0433\u0440\u0430\u0436\u0434\u0435\u043d\u0438\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u043b:")
                        .append(enemyTemplates[i].barragePattern).toString();
                // As with the children, the array length in Enemy fixes how many type and barrage
                // pairs the file holds for each enemy.
                for (int j = 0; j < enemyTemplates[i].fireTimes.length; j++) {
                    enemyTemplates[i].fireTimes[j] = din.readShort();
                    new StringBuffer()
                            .append("\u041d\u043e\u043c\u0435\u0440\u0430 \u0434\u043b\u044f \u0443\u0441\u0442\u043e\u0439\u0447\u0438\u0432\u043e\u0439 \u0441\u0442\u0440\u0435\u043b\u044c\u0431\u044b")
                            .append(j).append("\u0412\u0440\u0435\u043c\u044f :")
                            .append(enemyTemplates[i].fireTimes[j]).toString();
                    enemyTemplates[i].firePatterns[j] = din.readShort();
                    new StringBuffer()
                            .append("\u041d\u043e\u043c\u0435\u0440\u0430 \u0434\u043b\u044f \u0443\u0441\u0442\u043e\u0439\u0447\u0438\u0432\u043e\u0439 \u0441\u0442\u0440\u0435\u043b\u044c\u0431\u044b")
                            .append(j).append("Barrage :")
                            .append(enemyTemplates[i].firePatterns[j]).toString();
                }
                enemyTemplates[i].moveDirection = din.readShort();
                new StringBuffer()
                        .append("\u0421\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442 \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u044f :")
                        .append(enemyTemplates[i].moveDirection).toString();
                enemyTemplates[i].entryAction = din.readShort();
                new StringBuffer()
                        .append("\u0422\u0430\u043c \u0421\u043f\u043e\u0440\u0442 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0439 :")
                        .append(enemyTemplates[i].entryAction).toString();
                enemyTemplates[i].gapY = din.readShort();
                new StringBuffer()
                        .append("\u041f\u043e\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u0441\u043c\u0435\u0449\u0435\u043d\u0438\u044f:")
                        .append(enemyTemplates[i].gapY).toString();
                enemyTemplates[i].startDelay = din.readShort();
                new StringBuffer()
                        .append("\u041f\u043e\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u0443\u043f\u0440\u0430\u0436\u043d\u0435\u043d\u0438\u044f \u0432\u0440\u0435\u043c\u0435\u043d\u0438 :")
                        .append(enemyTemplates[i].startDelay).toString();

                // Each step reads six shorts, so one enemy's state block is six times the length
                // of stateDuration. All six state arrays must be at least that long.
                for (int k = 0; k < enemyTemplates[i].phaseLengths.length; k++) {
                    enemyTemplates[i].phaseLengths[k] = din.readShort();
                    new StringBuffer()
                            .append("\u041f\u0440\u043e\u043c\u0435\u0436\u0443\u0442\u043e\u0447\u043d\u043e\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
                            .append(k)
                            .append("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c :")
                            .append(enemyTemplates[i].phaseLengths[k]).toString();
                    enemyTemplates[i].phaseAngles[k] = din.readShort();
                    new StringBuffer()
                            .append("\u041f\u0440\u043e\u043c\u0435\u0436\u0443\u0442\u043e\u0447\u043d\u043e\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
                            .append(k)
                            .append("\u0423\u0433\u043e\u043b \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u044f:")
                            .append(enemyTemplates[i].phaseAngles[k]).toString();
                    enemyTemplates[i].phaseAnimations[k] = din.readShort();
                    new StringBuffer()
                            .append("\u041f\u0440\u043e\u043c\u0435\u0436\u0443\u0442\u043e\u0447\u043d\u043e\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
                            .append(k).append("\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u0435:")
                            .append(enemyTemplates[i].phaseAnimations[k]).toString();
                    enemyTemplates[i].startAngles[k] = din.readShort();
                    new StringBuffer()
                            .append("\u041f\u0440\u043e\u043c\u0435\u0436\u0443\u0442\u043e\u0447\u043d\u043e\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
                            .append(k)
                            .append("\u0423\u0433\u043e\u043b \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0430 :")
                            .append(enemyTemplates[i].startAngles[k]).toString();
                    enemyTemplates[i].endAngles[k] = din.readShort();
                    new StringBuffer()
                            .append("\u041f\u0440\u043e\u043c\u0435\u0436\u0443\u0442\u043e\u0447\u043d\u043e\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
                            .append(k)
                            .append("\u0423\u0433\u043e\u043b \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0430 \u043a\u043e\u043d\u0446\u0430 :")
                            .append(enemyTemplates[i].endAngles[k]).toString();
                    enemyTemplates[i].approachDivisors[k] = din.readShort();
                    new StringBuffer()
                            .append("\u041f\u0440\u043e\u043c\u0435\u0436\u0443\u0442\u043e\u0447\u043d\u043e\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
                            .append(k)
                            .append("\u0414\u043b\u044f \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u044f \u0432\u044b\u0441\u043e\u043a\u043e\u0439 \u0441\u0442\u0435\u043f\u0435\u043d\u0438 \u0433\u0435\u0440\u043e\u044f :")
                            .append(enemyTemplates[i].approachDivisors[k]).toString();
                }

                enemyTemplates[i].exitAngle = din.readShort();
                new StringBuffer()
                        .append("\u041a\u043e\u043d\u0435\u0447\u043d\u044b\u0439 \u043f\u0443\u043d\u043a\u0442 \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u044f \u0437\u0440\u0435\u043d\u0438\u044f :")
                        .append(enemyTemplates[i].exitAngle).toString();
                enemyTemplates[i].exitAnimation = din.readShort();
                new StringBuffer()
                        .append("\u0417\u0430\u043a\u043b\u044e\u0447\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u043a\u0430\u043c\u043f\u0430\u043d\u0438\u044f \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0439 :")
                        .append(enemyTemplates[i].exitAnimation).toString();
            }
            din.close();
        } catch (IOException e) {

            // Loading goes on after a read error. Entries not yet reached stay null, and enemy
            // stays null if even the count could not be read.
            e.printStackTrace();
        }
        // The sub-enemy table is read after the main table.
        loadTurretTypes("/SubEnemy.dat");
        // A fixed pool of 20 enemies, all created here and starting in state 0.
        enemies= new Enemy[20];
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Enemy();
            enemies[i].state = 0;
        }
        // A fixed pool of 20 turrets, all created here and starting in state 0.
        turrets = new Enemy2[20];
        for (int i = 0; i < turrets.length; i++) {
            turrets[i] = new Enemy2();
            turrets[i].state = 0;
        }
        // Column 0 of each spawn row is the enemy type id, which indexes enemyTemplates directly.
        short[][] spawnRows = currentScene.spawnPoints;
        for (int i = 0; i < spawnRows.length; i++) {
            // Ids above 41 are skipped before enemyTemplates is indexed, so no entry and no graphics are
            // looked up for them.
            if (spawnRows[i][0] > 41) {
                continue;
            }
            // Types whose entry has dead set get no graphics loaded here.
            if (enemyTemplates[spawnRows[i][0]].skipLoad) {
                continue;
            }
            // Types 1 to 37 share sprite sets, mostly two ids to a set. The slot passed is the set
            // number plus 4. For example, ids 7, 8 and 9 all use slot 7 and the Enemy3 files, and
            // id 20 alone uses slot 13 with Enemy9. The id is passed through unchanged. A type
            // listed in several spawn rows reaches initEnemy once per row.
            switch (spawnRows[i][0]) {
                case 1:
                case 2:
                    initEnemy((byte) spawnRows[i][0], (byte) 4, "/Enemy0.l330",  "/Enemy0.g330", "/Enemy0.png");
                    break;
                case 3:
                case 4:
                    initEnemy((byte) spawnRows[i][0], (byte) 5, "/Enemy1.l330",  "/Enemy1.g330", "/Enemy1.png");
                    break;
                case 5:
                case 6:
                    initEnemy((byte) spawnRows[i][0], (byte) 6, "/Enemy2.l330",  "/Enemy2.g330", "/Enemy2.png");
                    break;
                case 7:
                case 8:
                case 9:
                    initEnemy((byte) spawnRows[i][0], (byte) 7, "/Enemy3.l330",  "/Enemy3.g330", "/Enemy3.png");
                    break;
                case 10:
                case 11:
                    initEnemy((byte) spawnRows[i][0], (byte) 8, "/Enemy4.l330",  "/Enemy4.g330", "/Enemy4.png");
                    break;
                case 12:
                case 13:
                    initEnemy((byte) spawnRows[i][0], (byte) 9, "/Enemy5.l330", "/Enemy5.g330", "/Enemy5.png");
                    break;
                case 14:
                case 15:
                    initEnemy((byte) spawnRows[i][0], (byte) 10, "/Enemy6.l330", "/Enemy6.g330", "/Enemy6.png");
                    break;
                case 16:
                case 17:
                    initEnemy((byte) spawnRows[i][0], (byte) 11, "/Enemy7.l330", "/Enemy7.g330", "/Enemy7.png");
                    break;
                case 18:
                case 19:
                    initEnemy((byte) spawnRows[i][0], (byte) 12, "/Enemy8.l330", "/Enemy8.g330", "/Enemy8.png");
                    break;
                case 20:
                    initEnemy((byte) spawnRows[i][0], (byte) 13, "/Enemy9.l330", "/Enemy9.g330", "/Enemy9.png");
                    break;
                case 21:
                case 22:
                    initEnemy((byte) spawnRows[i][0], (byte) 14, "/Enemy10.l330", "/Enemy10.g330", "/Enemy10.png");
                    break;
                case 23:
                case 24:
                    initEnemy((byte) spawnRows[i][0], (byte) 15, "/Enemy11.l330", "/Enemy11.g330", "/Enemy11.png");
                    break;
                case 25:
                case 26:
                    initEnemy((byte) spawnRows[i][0], (byte) 16, "/Enemy12.l330", "/Enemy12.g330", "/Enemy12.png");
                    break;
                case 27:
                case 28:
                    initEnemy((byte) spawnRows[i][0], (byte) 17, "/Enemy13.l330", "/Enemy13.g330", "/Enemy13.png");
                    break;
                case 29:
                case 30:
                    initEnemy((byte) spawnRows[i][0], (byte) 18, "/Enemy14.l330", "/Enemy14.g330", "/Enemy14.png");
                    break;
                case 31:
                case 32:
                case 33:
                    initEnemy((byte) spawnRows[i][0], (byte) 19, "/Enemy15.l330", "/Enemy15.g330", "/Enemy15.png");
                    break;
                case 34:
                    initEnemy((byte) spawnRows[i][0], (byte) 20, "/Enemy16.l330", "/Enemy16.g330", "/Enemy16.png");
                    break;
                case 35:
                    initEnemy((byte) spawnRows[i][0], (byte) 21, "/Enemy17.l330", "/Enemy17.g330", "/Enemy17.png");
                    break;
                case 36:
                    initEnemy((byte) spawnRows[i][0], (byte) 22, "/Enemy18.l330", "/Enemy18.g330", "/Enemy18.png");
                    break;
                case 37:
                    initEnemy((byte) spawnRows[i][0], (byte) 23, "/Enemy19.l330", "/Enemy19.g330", "/Enemy19.png");
                    break;

                // Each boss id has its own files. Its slot is the id plus 3, so 38 to 41 map to 41
                // to 44, which follows the last regular slot, 23.
                case 38:
                    initEnemy((byte) 38, (byte) 41, "/Boss0.l330", "/Boss0.g330", "/Boss0.png");
                    break;
                case 39:
                    initEnemy((byte) 39, (byte) 42, "/Boss1.l330", "/Boss1.g330", "/Boss1.png");
                    break;
                case 40:
                    initEnemy( (byte)40,  (byte)43, "/Boss2.l330", "/Boss2.g330", "/Boss2.png");
                    break;
                case 41:
                    initEnemy((byte) 41, (byte) 44, "/Boss3.l330", "/Boss3.g330", "/Boss3.png");
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Binary layout: an int count, then for each record a short, two UTF strings, eight shorts, a
     * boolean, two shorts, and then a short delay and a short time for each entry of shootDelays.
     * The pair count is not in the file, so the file must match the length of the Enemy2 arrays.
     */
    private void loadTurretTypes(String res)
    {
        try
        {
            // Class.getResourceAsStream resolves a name without a leading '/' against the package
            // of the class, so res needs the leading slash.
            InputStream is = getClass().getResourceAsStream(res);
            DataInputStream dis = new DataInputStream(is);

            turretTemplates = new Enemy2[dis.readInt()];
            String msg =
                "subEnemyRes\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e:" +
                String.valueOf(turretTemplates.length);

            for (int i = 0; i < turretTemplates.length; i++)
            {
                turretTemplates[i] = new Enemy2();
                msg = "\u041d\u0430\u0447\u0430\u0442\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443subEnemyRes[" +
                    String.valueOf(i) + "]";

                // Stored as a byte, so values outside -128..127 wrap, for example 200 becomes -56.
                turretTemplates[i].type = (byte)dis.readShort();
                msg = "\u0427\u0438\u0441\u043b\u043e, \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u044e\u0449\u0435\u0435 \u0440\u0435\u0434\u0430\u043a\u0442\u043e\u0440\u0443 \u043a\u0430\u0440\u0442 :" +
                    String.valueOf(turretTemplates[i].type);

                turretTemplates[i].name = dis.readUTF();
                msg = "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435:" +
                    turretTemplates[i].name;

                turretTemplates[i].description = dis.readUTF();
                msg = "\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435:" +
                    turretTemplates[i].description;

                turretTemplates[i].actionType = dis.readShort();
                msg = "\u0422\u0438\u043f \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f :" +
                    turretTemplates[i].actionType;

                turretTemplates[i].health = dis.readShort();
                msg = "\u0416\u0438\u0437\u043d\u044c :" +
                    turretTemplates[i].health;

                turretTemplates[i].score = dis.readShort();
                msg = "\u041e\u0446\u0435\u043d\u043a\u0430 :" +
                    turretTemplates[i].score;

                turretTemplates[i].explosionType = dis.readShort();
                msg = "\u0412\u0437\u0440\u044b\u0432 \u0422\u0438\u043f :" +
                    turretTemplates[i].explosionType;

                turretTemplates[i].fragmentType = dis.readShort();
                msg = "\u0422\u0438\u043f \u0444\u0440\u0430\u0433\u043c\u0435\u043d\u0442\u0430 :" +
                    turretTemplates[i].fragmentType;

                turretTemplates[i].dropType = dis.readShort();
                msg = "\u041f\u0430\u0434\u0435\u043d\u0438\u0435 \u0440\u0435\u043a\u0432\u0438\u0437\u0438\u0442\u0430 :" +
                    turretTemplates[i].dropType;

                turretTemplates[i].dropChance = dis.readShort();
                msg = "\u0420\u0438\u0441\u043a \u043f\u0430\u0434\u0435\u043d\u0438\u044f :" +
                    turretTemplates[i].dropChance;

                turretTemplates[i].bulletType = dis.readShort();
                msg = "\u0422\u0438\u043f \u043f\u0443\u043b\u0438:" +
                    turretTemplates[i].bulletType;

                turretTemplates[i].continuous = dis.readBoolean();
                msg = "\u0422\u043e \u043b\u0438 \u043d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u043e\u0439 \u0441\u044a\u0435\u043c\u043a\u0438 :" +
                    turretTemplates[i].continuous;

                turretTemplates[i].interval = dis.readShort();
                msg = "\u041d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u0430\u044f \u0441\u044a\u0435\u043c\u043a\u0430 \u0438\u043d\u0442\u0435\u0440\u0432\u0430\u043b \u043d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u043e\u0439 \u0441\u044a\u0435\u043c\u043a\u0438 Barrage :" +
                    turretTemplates[i].interval;

                turretTemplates[i].pattern = dis.readShort();
                msg = "\u0421\u044a\u0435\u043c\u043a\u0430 \u0437\u0430\u0433\u0440\u0430\u0436\u0434\u0435\u043d\u0438\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u043b:" +
                    turretTemplates[i].pattern;

                // Delays and times are read interleaved, one pair per index, in that order.
                for (int j = 0; j < turretTemplates[i].shootDelays.length;
                        j++)
                {
                    turretTemplates[i].shootDelays[j] = dis.readShort();
                    msg = "\u041d\u043e\u043c\u0435\u0440\u0430 \u0434\u043b\u044f \u0443\u0441\u0442\u043e\u0439\u0447\u0438\u0432\u043e\u0439 \u0441\u0442\u0440\u0435\u043b\u044c\u0431\u044b" +
                        String.valueOf(j) + "\u0412\u0440\u0435\u043c\u044f :" +
                        turretTemplates[i].shootDelays[j];

                    turretTemplates[i].firePatterns[j] = dis.readShort();
                    msg = "\u041d\u043e\u043c\u0435\u0440\u0430 \u0434\u043b\u044f \u0443\u0441\u0442\u043e\u0439\u0447\u0438\u0432\u043e\u0439 \u0441\u0442\u0440\u0435\u043b\u044c\u0431\u044b" +
                        String.valueOf(j) + "Barrage :" +
                        turretTemplates[i].firePatterns[j];
                }
            }

            dis.close();
        }
        catch (IOException e)
        {
            // A read error stops loading, and turretTemplates keeps any records that were already read.
            e.printStackTrace();
        }
    }

    private void openDialog(boolean _active, int curDialogID,
        String filename)
    {
        dialogVisible = true;
        dialogID = (byte)curDialogID;
        // The panel is 6 tiles of 24 px, which is 144 px, and text wraps at 120 px, which leaves
        // 24 px of the panel width unused by text.
        dialogLines = TextUtil.wrapText(GameStrings.messageTexts[dialogID],
                null, 120);
        dialogSizeX = 6;
        // Integer arithmetic in tiles of 24 px, for example a font height of 12 and 5 lines gives
        // 3 + 16 * 5 / 24 = 3 + 3 = 6 tiles.
        dialogSizeY = 3 + (TextUtil.getFontHeight() + 4) * TextUtil.getLineCount() / 24;
        dialogState = 0;
    }

    private boolean updateDialog(int key, int x, int y,
        int width, int height)
    {
        // The first call only advances to state 1, so keys and taps are checked no earlier than
        // the second call. Returns true when the dialog should close.
        switch (dialogState)
        {
        case 0:
            dialogState = 1;
            break;

        case 1:
            // Any navigation key, or a tap inside the given rectangle, closes the dialog.
            if (isKeyPressed(key) || isTapInRect(0, 0, width, height))
            {
                return true;
            }
            break;

        default:
            break;
        }

        return false;
    }

    private void paintDialog(Graphics g, Image panel)
    {
        // Only state 1 draws anything, so nothing is painted before the first update.
        switch (dialogState)
        {
        case 1:
            // The subtraction binds tighter than >>, so this centres the panel, for example (240 -
            // 144) >> 1 = 48.
            drawTiledRect(
                g, panel, (screenWidth - dialogSizeX * 24 >> 1),
                   (screenHeight - dialogSizeY * 24 >> 1),
                   dialogSizeY, dialogSizeX);
            drawTiledRect(
                g, panel, (screenWidth - dialogSizeX * 24 >> 1),
                   (screenHeight - dialogSizeY * 24 >> 1),
                   dialogSizeY, dialogSizeX);

            for (int i = 0; i < dialogLines.length; i++)
            {
                // Lines start 12 px below the panel top and are spaced fontHeight + 4 apart.
                // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so dialogTextX is the centre of
                // each line.
                TextUtil.drawString(g, TEXT_COLORS[1], dialogLines[i],
                        centerX,
                        (12 + (screenHeight - dialogSizeY * 24 >> 1)) +
                        i * (TextUtil.getFontHeight() + 4),
                        Graphics.TOP | Graphics.HCENTER);
            }

        default:
            return;
        }
    }

    private void spawnEnemies()
    {
        // Once bossSpawned is set, spawn points are no longer scanned.
        if (bossSpawned)
        {
            return;
        }

        for (int i = 0; i < currentScene.spawnPoints.length; i++)
        {
            // A spawn point fires once the viewport reaches its row
            if (currentScene.spawnPoints[i][2] != camera.viewY - 40)
            {
                continue;
            }

            byte enemyType = (byte)currentScene.spawnPoints[i][0];
            int offsetX = currentScene.spawnPoints[i][1] - camera.viewX;
            // After the row match this is always -40, so an enemy is placed 40 px above the
            // viewport origin plus half its height.
            int offsetY = currentScene.spawnPoints[i][2] - camera.viewY;

            // Slots are scanned from the end, and a slot is free when its state is 0. If no slot
            // is free, this spawn point is skipped on this frame.
            for (int enemyIdx = enemies.length - 1; enemyIdx >= 0;
                    enemyIdx--)
            {
                if (enemies[enemyIdx].state != 0)
                {
                    continue;
                }

                if (enemyTemplates[enemyType].hasTurrets)
                {
                    int[] turretSlots =
                        new int[enemyTemplates[enemyType].childCount];

                    // Reserve a free turret slot for every child of this enemy
                    for (int z = 0; z < turretSlots.length; z++)
                    {
                        turretSlots[z] = -1;

                        // A -1 shot id leaves its index at -1, and the check below then refuses
                        // the whole spawn.
                        if (enemyTemplates[enemyType].childTypes[z] == -1)
                        {
                            continue;
                        }

                        byte turretType =
                            (byte)enemyTemplates[enemyType].childTypes[z];

                        int index = -1;

                        for (int b = turrets.length - 1; b >= 0;
                                 b--)
                        {
                            // A turret slot is free while its state is 0. Setting state to 1 before
                            // the break keeps the next child of the same enemy from taking the same
                            // slot.
                            if (turrets[b].state != 0)
                            {
                                continue;
                            }

                            turrets[b] = null;
                            turrets[b] = new Enemy2();

                            turrets[b].copyFrom(turretTemplates[turretType]);

                            turrets[b].state = 1;
                            index = b;

                            break;
                        }

                        turretSlots[z] = index;
                    }

                    // An enemy with hasShots but a shotCount of 0 is never spawned. It spawns only
                    // when every shot got a bullet slot.
                    boolean valid = turretSlots.length > 0;

                    for (int z = 0; z < turretSlots.length; z++)
                    {
                        if (turretSlots[z] == -1)
                        {
                            valid = false;
                        }
                    }

                    if (valid)
                    {
                        enemies[enemyIdx] = null;
                        enemies[enemyIdx] = new Enemy();
                        enemies[enemyIdx].childCount =
                            (short)turretSlots.length;
                        enemies[enemyIdx].childTypes = null;
                        enemies[enemyIdx].childTypes =
                            new short[turretSlots.length];
                        enemies[enemyIdx].childOffsetX =
                            new short[enemies[enemyIdx].childTypes.length];
                        enemies[enemyIdx].childOffsetY =
                            new short[enemies[enemyIdx].childTypes.length];

                        enemies[enemyIdx].copyFrom(enemyTemplates[enemyType]);

                        // A nonzero gapY moves the spawn down by screenHeight / gapY, for example
                        // 320 / 4 = 80 px. The zero test also keeps that division from running
                        // with a zero divisor.
                        if (enemies[enemyIdx].gapY != 0)
                        {
                            enemies[enemyIdx].setPosition(offsetX +
                                    (enemies[enemyIdx].width >> 1),
                                offsetY + (enemies[enemyIdx].height >> 1) +
                                (screenHeight /
                                    enemies[enemyIdx].gapY));
                        }
                        else
                        {
                            enemies[enemyIdx].setPosition(offsetX +
                                    (enemies[enemyIdx].width >> 1),
                                offsetY + (enemies[enemyIdx].height >> 1));
                        }

                        // Movement comes from speed along angle, and the facing set next uses
                        // baseAngle + offset, so the two can differ.
                        enemies[enemyIdx].setVelocity(enemies[enemyIdx].speed *
                                Geometry.cos(enemies[enemyIdx].moveDirection),
                            enemies[enemyIdx].speed *
                                Geometry.sin(enemies[enemyIdx].moveDirection));
                        (enemies[enemyIdx])
                            .setAnimation(enemies[enemyIdx].entryAction +
                                enemies[enemyIdx].animOffset);

                        enemies[enemyIdx].state = 1;
                        enemies[enemyIdx].linked = true;
                        enemies[enemyIdx].actorSlots =
                            new int[turretSlots.length];

                        // Each bullet records its owner slot in enemies3, its position in
                        // bulletIndexes and the owner's damage as its power.
                        for (int z = 0; z < turretSlots.length; z++)
                        {
                            enemies[enemyIdx].actorSlots[z] =
                                turretSlots[z];
                            turrets[turretSlots[z]].damage =
                                enemies[enemyIdx].damage;
                            turrets[turretSlots[z]].hostIndex = enemyIdx;
                            turrets[turretSlots[z]].mountIndex = z;
                            turrets[turretSlots[z]].visible = true;
                        }

                        enemies[enemyIdx].linked = true;
                        enemies[enemyIdx].visible = true;
                    }
                    else
                    {
                        // Release the bullet slots reserved so far
                        for (int z = 0; z < turretSlots.length; z++)
                        {
                            if (turretSlots[z] == -1)
                            {
                                continue;
                            }

                            turrets[turretSlots[z]].state = 0;
                            turrets[turretSlots[z]].visible = false;
                        }
                    }
                }
                else
                {
                    enemies[enemyIdx] = null;
                    enemies[enemyIdx] = new Enemy();

                    enemies[enemyIdx].copyFrom(enemyTemplates[enemyType]);

                    if (enemies[enemyIdx].gapY != 0)
                    {
                        enemies[enemyIdx].setPosition(offsetX +
                                (enemies[enemyIdx].width >> 1),
                            offsetY + (enemies[enemyIdx].height >> 1) +
                            (screenHeight /
                                enemies[enemyIdx].gapY));
                    }
                    else
                    {
                        enemies[enemyIdx].setPosition(offsetX +
                                (enemies[enemyIdx].width >> 1),
                            offsetY + (enemies[enemyIdx].height >> 1));
                    }

                    enemies[enemyIdx].setVelocity(enemies[enemyIdx].speed *
                            Geometry.cos(enemies[enemyIdx].moveDirection),
                        enemies[enemyIdx].speed *
                            Geometry.sin(enemies[enemyIdx].moveDirection));
                    (enemies[enemyIdx])
                        .setAnimation(enemies[enemyIdx].entryAction +
                            enemies[enemyIdx].animOffset);

                    // Types 38 to 41 set bossSpawned, which makes this method return at once on
                    // every later call while it stays true. They also clear effects.alive.
                    switch (enemies[enemyIdx].type)
                    {
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                        bossSpawned = true;
                        enemies[enemyIdx].linked = true;

                        enemies[enemyIdx].setAngle(90);
                        enemies[enemyIdx].state = 1;
                        enemies[enemyIdx].setAnimation(0);

                        camera.scrolling = false;

                        break;

                    default:
                        enemies[enemyIdx].state = 1;
                    }

                    enemies[enemyIdx].visible = true;
                }

                // Only one free slot is used per spawn point
                break;
            }
        }
    }

    private void runAction(short menuIndex)
    {
        // The switch runs on the action that actionCodes maps menuIndex to.
        switch (actionCodes[menuIndex])
        {
        case 1:
            stateTimer = 0;
            initPanels();
            break;

        case 2:
            setState((byte)1);
            break;

        case 4:
            // The sound setting is copied into menuChoice.
            menuChoice = soundSetting;
            break;

        case 5:
            initHelpText();
            break;

        case 6:
            initAboutText();
            break;

        case 10:
            // The prompt wraps at textAreaWidth, so that width must be set before this action
            // runs.
            confirmLines = TextUtil.wrapText("\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b, \u0447\u0442\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u0432\u0435\u0440\u043d\u0443\u0442\u0441\u044f \u0432 \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e ?",
                    null, textAreaWidth);

            break;

        default:
            break;
        }

        // The action is recorded even for values the switch does not handle.
        inputMode = actionCodes[menuIndex];
    }

    private void updatePauseMenu()
    {

        stateTimer++;

        switch (inputMode)
        {
        case 0:
        {

            if (isKeyPressed(8192) || isKeyPressed(256))
            {

                // Down wraps from the last entry to the first.
                selectedIndex = (byte) (selectedIndex < actionCodes
                        .length - 1 ? selectedIndex + 1 : 0);
            }

            if (isKeyPressed(4096) || isKeyPressed(4))
            {

                // Up wraps from the first entry to the last.
                selectedIndex = (byte) (selectedIndex > 0 ? selectedIndex - 1
                        : actionCodes.length - 1);
            }

            if (tapPressed)
            {
                // Row i of the list is tested as an 80x20 box centred on centerX, at y
                // levelSelectIndex + i * cellSize.
                for (int i = 0; i < actionCodes.length; i++)
                {
                    if (isTapInRect(centerX - 40,
                            pauseMenuY + i * cellSize, 80, 20))
                    {
                        selectedIndex = (byte) i;
                        runAction((short) selectedIndex);

                        break;
                    }
                }
            }

            if (isKeyPressed(65536) || isKeyPressed(262144)
                    || isKeyPressed(32) || isLeftButtonTapped())
            {
                runAction((short) selectedIndex);

                return;
            }

            break;
        }

        case 1:

            // Modes 1 and 2 take no input.
            return;

        case 2:

            return;

        case 3:
        {

            if (isKeyPressed(131072) || isRightButtonTapped())
            {

                inputMode = 0;

                return;
            }

            break;
        }

        case 4:
        { // sound on/off selection

            if (isKeyPressed(8192) || isKeyPressed(32768) || isKeyPressed(4)
                    || isKeyPressed(16) || isKeyPressed(4096)
                    || isKeyPressed(16384) || isKeyPressed(64)
                    || isKeyPressed(256)
                    || isTapInRect(centerX - 8, centerY - 32, 80, 32))
            {

                // Any direction key or a tap on the option area flips the choice between 0 and 1.
                menuChoice = (byte) (menuChoice <= 0 ? 1 : 0);
            }

            if (isTapNear(centerX - (cellSize << 1), centerY + 30, 10))
            {
                menuChoice = 0;
            }

            if (isTapNear(centerX + (cellSize << 1), centerY + 30, 10))
            {
                menuChoice = 1;
            }

            if (isKeyPressed(262144) || isKeyPressed(65536) || isKeyPressed(32)
                    || isLeftButtonTapped())
            {

                // The choice is committed only on confirm. Backing out leaves soundSetting
                // unchanged. This block does not return, so the back check below still runs in the
                // same tick.
                soundSetting = menuChoice;

                // the level's own track, as at level start and on resume
                playTrack((byte) sceneryIndex);

                inputMode = 0;
            }

            if (isKeyPressed(131072) || isRightButtonTapped())
            {

                inputMode = 0;

                return;
            }

            break;
        }

        case 5:
        {

            updateHelpScroll();

            if (isKeyPressed(131072) || isRightButtonTapped())
            {

                inputMode = 0;

                return;
            }

            break;
        }

        case 6:
        {

            updateAboutScroll();

            if (isKeyPressed(131072) || isRightButtonTapped())
            {

                inputMode = 0;

                return;
            }

            break;
        }

        case 7:
        {

            midlet.exitApp();

            return;
        }

        // Resumes play by leaving the in-game menu and restarting the run loop.
        case 9:
        {

            pauseMenuVisible = false;

            isRunning = true;

            return;
        }

        case 10:
        {

            if (isKeyPressed(65536) || isLeftButtonTapped())
            {

                // Confirming here leaves the game for mode 2 with subState reset.
                pauseMenuVisible = false;

                isRunning = true;

                subState = 0;
                mode = 2;
            }

            if (isKeyPressed(131072) || isRightButtonTapped())
            {

                inputMode = 0;
            }

            break;
        }

        default:
            break;
        }
    }

    private void updatePlayer()
    {

        player.beginUpdate();

        // The countdown still runs one tick at 0, so invincibility ends only after the timer goes
        // below 0.
        if (player.invincibleTimer >= 0)
        {

            player.invincibleTimer--;

            player.invincible = (true);
        }
        else
        {

            player.visible = (true);

            player.invincible = (false);
        }

        // An odd frame that has finished its delay steps back to the even frame before it.
        if ((player.animStep % 2 == 1) && player.animFrame == player.animEnd)
        {

            player.setAnimation(player.animStep - 1);
        }

        if (player.invincible && player.specialActive)
        {

            player.specialTimer--;

            if (player.specialTimer >= 0)
            {

                // specialTimer starts at 20 when the special fires, so this runs once, ten ticks
                // in.
                if (player.specialTimer == 10)
                {

                    damageAllEnemies();
                }

                for (int c = 0; c < 5; c++)
                {

                    // Five random particles across the whole screen each tick while the special
                    // lasts.
                    spawnEffect((byte) 0, (byte) 0,

                            Geometry.random(0, screenWidth),

                            Geometry.random(0, screenHeight),

                            0, 0, 0,

                            0, 0, 0);
                }
            }
            else
            {

                player.specialActive = (false);
            }
        }

        player.x += player.velocityX;

        player.y += player.velocityY;

        // States 2 and 3 skip the level-bounds clamp.
        if (player.state != 2 && player.state != 3)
        {

            // keep the collider's body inside the level bounds
            if (collider.target.boxLeft(collider.target.x >> 8, 0) < 0
                    || collider.target.boxTop(collider.target.y >> 8, 0) < 0
                    || collider.target.boxLeft(collider.target.x >> 8, 0)
                    + collider.target.boxWidth(0) > collider.camera.width
                    || collider.target.boxTop(collider.target.y >> 8, 0)
                    + collider.target.boxHeight(0) > collider.camera.height)
            {

                int boxIndex = 0;

                // edgeX is always 0 here, so every bound check below uses index 0. Each loop
                // nudges the body one pixel at a time until that edge is back inside the level.
                while (collider.target.boxLeft(collider.target.x >> 8, boxIndex) < 0)
                {

                    collider.target.moveBy(1, 0);
                }

                while (collider.target.boxTop(collider.target.y >> 8, boxIndex) < 0)
                {

                    collider.target.moveBy(0, 1);
                }

                while (collider.target.boxLeft(collider.target.x >> 8, boxIndex)
                        + collider.target.boxWidth(boxIndex) > collider.camera.width)
                {

                    collider.target.moveBy(-1, 0);
                }

                while (collider.target.boxTop(collider.target.y >> 8, boxIndex)
                        + collider.target.boxHeight(boxIndex) > collider.camera.height)
                {

                    collider.target.moveBy(0, -1);
                }
            }
        }

        switch (player.state)
        {
        case 0:

            // posY is fixed point with 8 fractional bits. The plane takes control once it climbs
            // to 4/5 of the screen height, e.g. 320 px high gives (64) << 2 = 256.
            if (player.y >> 8 <= ((screenHeight / 5) << 2))
            {

                player.setFacing((byte) 5, 0);

                player.stop();

                camera.scrolling = (true);

                player.state = (1);
            }

            break;

        case 1:
        {

            if (isKeyPressed(8192) || isKeyPressed(256))
            {

                player.velocityY = (player.speed * Geometry.sin(90));

                player.actionTimer = 4;
            }

            if (isKeyPressed(4096) || isKeyPressed(4))
            {

                player.velocityY = (player.speed * Geometry.sin(-90));

                player.actionTimer = 4;
            }

            if (isKeyPressed(32768) || isKeyPressed(64))
            {

                player.velocityX = (player.speed * Geometry.cos(0));

                player.actionTimer = 4;

                player.setFacing((byte) 6, 10);
            }

            if (isKeyPressed(16384) || isKeyPressed(16))
            {

                player.velocityX = (player.speed * Geometry.cos(180));

                player.actionTimer = 4;

                player.setFacing((byte) 4, 4);
            }

            // A release stops the plane and holds the pose for 4 ticks through actionTimer. The
            // held-key blocks below only set velocity when that axis is at rest, so they never
            // override a press.
            if (isKeyReleased(8192) || isKeyReleased(256)
                    || (isTapReleasedInSquare(0 + downOffset[0],
                                    0 + centerY + downOffset[1], 30, 30)))
            {

                player.stop();

                player.actionTimer = (4);

                // Frames 12 and 6 keep their current animation.
                if (player.animStep != 12 && player.animStep != 6)
                {

                    player.setFacing((byte) 8, 0);
                }
            }

            if (isKeyReleased(4096) || isKeyReleased(4)
                    || (isTapReleasedInSquare(0 + upOffset[0],
                                    0 + centerY + upOffset[1], 30, 30)))
            {

                player.stop();

                player.actionTimer = (4);

                if (player.animStep != 12 && player.animStep != 6)
                {

                    player.setFacing((byte) 2, 0);
                }
            }

            if (isKeyReleased(32768) || isKeyReleased(64)
                    || (isTapReleasedInSquare(0 + rightOffset[0],
                                    0 + centerY + rightOffset[1], 30, 30)))
            {

                player.stop();

                player.actionTimer = (4);

                player.setFacing((byte) 6, 14);
            }

            if (isKeyReleased(16384) || isKeyReleased(16)
                    || (isTapReleasedInSquare(0 + leftOffset[0],
                                    0 + centerY + leftOffset[1], 30, 30)))
            {

                player.stop();

                player.actionTimer = (4);

                player.setFacing((byte) 4, 8);
            }

            if (isHeldKey(8192) || isHeldKey(256)
                    || (isTapHeldInSquare(0 + downOffset[0],
                                    0 + centerY + downOffset[1], 30, 30)))
            {

                if (player.velocityY == 0)
                {

                    player.velocityY = (player.speed * Geometry.sin(90));
                }

                if (player.actionTimer <= 0)
                {

                    player.setFacing((byte) 8, 0);
                }
            }

            if (isHeldKey(4096) || isHeldKey(4)
                    || (isTapHeldInSquare(0 + upOffset[0],
                                    0 + centerY + upOffset[1], 30, 30)))
            {

                if (player.velocityY == 0)
                {

                    player.velocityY = (player.speed * Geometry.sin(-90));
                }

                if (player.actionTimer <= 0)
                {

                    player.setFacing((byte) 2, 2);
                }
            }

            if (isHeldKey(32768) || isHeldKey(64)
                    || (isTapHeldInSquare(0 + rightOffset[0],
                                    0 + centerY + rightOffset[1], 30, 30)))
            {
                if (player.velocityX == 0)
                {

                    player.velocityX = (player.speed * Geometry.cos(0));
                }

                if (player.actionTimer <= 0)
                {

                    player.setFacing((byte) 6, 12);
                }
            }

            if (isHeldKey(16384) || isHeldKey(16)
                    || (isTapHeldInSquare(0 + leftOffset[0],
                                    0 + centerY + leftOffset[1], 30, 30)))
            {

                if (player.velocityX == 0)
                {

                    player.velocityX = (player.speed * Geometry.cos(180));
                }

                if (player.actionTimer <= 0)
                {

                    player.setFacing((byte) 4, 6);
                }
            }

            // Only returns to the idle animation once the press timer has run out on one of these
            // frames. Otherwise the timer counts down.
            if (player.actionTimer <= 0
                    && (player.animStep == 0 || player.animStep == 0
                    || player.animStep == 14 || player.animStep == 8))
            {

                player.setFacing((byte) 5, 0);
            }
            else
            {
                player.actionTimer--;
            }

            firePlayerShots();

            // special attack
            if (isKeyPressed(1)
                    || (isTapReleasedInSquare(centerX + specialButtonOffset[0] - 15,
                                    0 + screenHeight + specialButtonOffset[1] - 30,
                                    30, 30)))
            {

                // A charge is spent only when one is left. With no charges the key does nothing.
                if (player.specialCount > 0)
                {
                    player.specialCount--;
                    // Only units 0 and 1 start a blast. Other units still spend the charge and set
                    // the flags below.
                    switch (activeUnit)
                    {
                    case 0:
                        // Type and frame are reset before start so a reused effect begins from its
                        // first frame.
                        blastEffects[2].setAnimation(0);
                        blastEffects[2].setFrame(0);

                        blastEffects[2].start(screenWidth, centerY, 0);

                        // Starts at the right edge with negative speed, so it sweeps left across
                        // the screen.
                        blastEffects[2].speedX = -8;

                        blastEffects[4].setAnimation(0);
                        blastEffects[4].setFrame(0);

                        blastEffects[4].start(centerX, centerY, 0);

                        break;

                    case 1:
                        blastEffects[3].setAnimation(0);
                        blastEffects[3].setFrame(0);

                        blastEffects[3].start(centerX, 0, 0);
                        // Starts at the top with positive speed, so it sweeps down.
                        blastEffects[3].speedY = 8;

                        blastEffects[4].setAnimation(1);
                        blastEffects[4].setFrame(0);

                        blastEffects[4].start(centerX, centerY, 0);
                        break;

                    default:
                        break;
                    }

                    specialAttackPhase = 0;

                    player.invincible = (true);
                    player.specialActive = (true);

                    // Both timers start at 20 so the special and the invincibility end together.
                    player.invincibleTimer = 20;
                    player.specialTimer = 20;

                    isRunning = (false);
                    specialAttackActive = true;
                }
            }

            if (isKeyPressed(65536) || isLeftButtonTapped())
            {

                // lay out the in-game menu
                byte[] codes = pauseMenuCodes;

                pauseMenuVisible = true;

                isRunning = (false);

                actionCodes = codes;
                stateTimer = 0;
                inputMode = 0;
                menuSlideState = 0;
                menuItemX = centerX;
                selectedIndex = 0;

                // hudImages[5] must be at least 3 px wide. A cellSize of 0 makes 120 / cellSize
                // and the divisions below throw ArithmeticException.
                cellSize = hudImages[5].getWidth() / 3;

                buttonRect[2] = 2;
                // The number of cells fitting in 120 px, e.g. cellSize 16 gives 7.
                buttonRect[3] = 120 / cellSize;

                // Centres that strip. With width 240 and cellSize 16, (240 - 112) >> 1 = 64.
                // Addition binds before the shift.
                buttonRect[0] = (0
                        + (screenWidth - buttonRect[3] * cellSize) >> 1);

                buttonRect[1] = (0 + screenHeight - 3 * cellSize);

                // Whole rows and columns of cells that fit on screen, e.g. 240x320 with cellSize
                // 16 gives 20 rows and 15 columns.
                screenPanelLayout[2] = screenHeight / cellSize;
                screenPanelLayout[3] = (screenWidth / cellSize);

                // Leftover pixels split evenly as margins, 0 in the 240x320 example.
                screenPanelLayout[0] = (0
                        + (screenWidth - screenPanelLayout[3] * cellSize) >> 1);

                screenPanelLayout[1] = (0
                        + (screenHeight - screenPanelLayout[2] * cellSize) >> 1);

                listX = screenPanelLayout[0] + 10;
                listY = screenPanelLayout[1] + (cellSize << 1);

                // Inner area inside a one-cell border per side, e.g. (15 - 2) * 16 = 208 px.
                textAreaWidth = (screenPanelLayout[3] - 2) * cellSize;
                scrollHeight = (screenPanelLayout[2] - 3) * cellSize;

                // Y of the first list row, used by the tap test in inputMode 0.
                pauseMenuY = screenPanelLayout[1] + (cellSize >> 1);
            }
        }
        break;

        case 2:
            BannerStrip b = actorLasers[0];
            b.active = (false);
            // State 2 ends the stage once the plane's top reaches y 0, switching to mode 9.
            if (player.y >> 8 <= 0)
            {
                subState = 0;
                mode = 9;
            }
            break;

        case 3:

            for (int i = 0; i < 3; i++)
            {
                // Three particles per tick inside the plane's half extents around its centre.
                spawnEffect((byte) 0, (byte) 0, (player.x >> 8)
                        + Geometry.random(-player.halfWidth, player.halfWidth),

                        (player.y >> 8)
                        + Geometry.random(-player.halfHeight, player.halfHeight),
                        0, 0, 0, 0,
                        0, 0);
            }

            // blink while exploding
            if (player.ticks % 2 == 0)
            {
                player.visible = (false);
            }
            else
            {
                player.visible = (true);
            }

            // The dialog opens exactly once, on tick 20. Later ticks only update it until it
            // reports done.
            if (player.ticks == 20)

            {
                camera.scrolling = (false);

                openDialog(true, 1, null);
            }

            if (player.ticks > 20 && updateDialog(-1, 0, 0, screenWidth,
                    screenHeight))
            {

                subState = 0;

                mode = 2;
            }

            break;

        default:
            break;
        }

        player.endUpdate();
    }


	/**
	 * paintScene - spawns the player's shots for the current weapon and burst patterns
	 *
	 */
	private void firePlayerShots(){
		// The position is read once, so every shot spawned in this call, main and burst, starts
		// from the same snapshot.
		int x = player.x;
		int y = player.y;

		// Only phase 0, 1, 4 and 5 fire a main shot. The level comes from patterns[phase], and
		// only levels 0 to 3 spawn anything; any other value fires nothing. Main shots fire on
		// even frames only.
		switch(player.primaryWeapon){
			case 0:
				switch(player.weaponLevels[player.primaryWeapon]){
					case 0:
						if(player.ticks%2==0)
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x, y - 3840, 270, 0);

						break;
					case 1:
						if(player.ticks%2==0){
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x - 2048, y - 3840, 270, 0);
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x + 2048, y - 3840, 270, 0);
						}
						break;
					// Columns stay 4096 apart: 0 and ±4096 at level 2, then ±2048 and ±6144 at
					// level 3.
					case 2:
						if(player.ticks%2==0){
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x, y - 3840, 270, 0);
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x - 4096, y - 3840, 270, 0);
							spawnSprite((byte)0, (byte)0, (byte)2, (byte)0, x + 4096, y - 3840, 270, 0);
						}
						break;
					case 3:
						if(player.ticks%2==0){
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
				switch(player.weaponLevels[player.primaryWeapon]){
					case 0:
						if(player.ticks%2==0){
							spawnSprite((byte)1, (byte)1, (byte)2, (byte)0, x, y - 2560, 265, 0);
							spawnSprite((byte)1, (byte)2, (byte)2, (byte)0, x, y - 2560, 275, 0);
						}
						break;
					case 1:
						if(player.ticks%2==0){
							spawnSprite((byte)1, (byte)0, (byte)2, (byte)0, x, y - 2560, 270, 0);
							spawnSprite((byte)1, (byte)3, (byte)2, (byte)0, x, y - 2560, 260, 0);
							spawnSprite((byte)1, (byte)4, (byte)2, (byte)0, x, y - 2560, 280, 0);
						}
						break;
					case 2:
						if(player.ticks%2==0){
							spawnSprite((byte)1, (byte)1, (byte)2, (byte)0, x, y - 2560, 265, 0);
							spawnSprite((byte)1, (byte)2, (byte)2, (byte)0, x, y - 2560, 275, 0);
							spawnSprite((byte)1, (byte)5, (byte)2, (byte)0, x, y - 2560, 255, 0);
							spawnSprite((byte)1, (byte)6, (byte)2, (byte)0, x, y - 2560, 285, 0);
						}
						break;
					case 3:
						if(player.ticks%2==0){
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
				switch(player.weaponLevels[player.primaryWeapon]){
					case 0:
						if(player.ticks%2==0){
							if(sweepRising){
								// Shots only spawn on even frames, so frame%40 here is always
								// even, 0 to 38. The rising ramp runs 250, 252 … 288 and the
								// falling one 290 … 252, so 288 and 252 are the last value each
								// ramp reaches. Example: frame 38 gives 288 and switches to
								// falling; frame 40 gives 290-0=290, continuing from the other
								// end; frame 78 gives 252 and switches back. This assumes frame is
								// non-negative, since Java % keeps the sign of frame.
								int angle = 250+player.ticks%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 288)
									sweepRising=false;
							}		
							else{
								int angle = 290-player.ticks%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 252)
									sweepRising=true;
							}
						}
						break;
					case 1:
						if(player.ticks%2==0){
							if(sweepRising){
								// This angle mirrors the tracked one around 270, since the two
								// always sum to 540. Only the tracked angle decides when the
								// direction flips.
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 290-player.ticks%40, 0);
								int angle = 250+player.ticks%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 288)
									sweepRising=false;
							}
							else{
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 250+player.ticks%40, 0);	
								int angle = 290-player.ticks%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 252)
									sweepRising=true;
							}
						}
						break;
					case 2:
						if(player.ticks%2==0){
							// Level 2 adds a fixed shot at 270 to the mirrored sweeping pair.
							spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 270, 0);
							if(sweepRising){
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 290-player.ticks%40, 0);
								int angle = 250+player.ticks%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 288)
									sweepRising=false;
							}
							else{
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 250+player.ticks%40, 0);
								int angle = 290-player.ticks%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 252)
									sweepRising=true;
							}
						}
						break;
					case 3:
						if(player.ticks%2==0){
							if(sweepRising){
								// Level 3 adds a second mirrored pair, and each pair sums to 540.
								// The outer pair differs by direction: 310-f and 230+f here, 270+f
								// and 270-f in the falling branch.
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 310-player.ticks%40, 0);
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 230+player.ticks%40, 0);
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 290-player.ticks%40, 0);
								int angle = 250+player.ticks%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 288)
									sweepRising=false;
							}
							else{
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, 270+player.ticks%40, 0);	
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, (270-player.ticks%40), 0);
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, (250+player.ticks%40), 0);
								int angle = 290-player.ticks%40;
								spawnSprite((byte)4, (byte)0, (byte)2, (byte)0, x, y - 3840, angle, 0);
								if(angle == 252)
									sweepRising=true;
							}
						}
						break;
				}
				break;
			case 5:
				switch(player.weaponLevels[player.primaryWeapon]){
					case 0:
						if(player.ticks%2==0)
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x, y - 2560, 270, 0);
						break;
					case 1:
						if(player.ticks%2==0){
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x - 2560, y - 2560, 270, 0);
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x + 2560, y - 2560, 270, 0);
						}
						break;
					case 2:
						if(player.ticks%2==0){
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x, y - 3840, 270, 0);
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x - 2560, y - 2560, 270, 0);
							spawnSprite((byte)5, (byte)0, (byte)2, (byte)0, x + 2560, y - 2560, 270, 0);
						}
						break;
					case 3:
						if(player.ticks%2==0){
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
				switch(player.weaponLevels[player.burst]){
					case 0:
						if(player.ticks%30==0){
							// Side pairs mirror around 90: 135/45, and at higher levels 145/35,
							// then 155/25. The last argument rises 3, 4, 5 with each added pair.
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 135, 3);
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x + 2560, y - 2560, 45, 3);
						}
						break;
					case 1:
						if(player.ticks%20==0){
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 135, 3);
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x + 2560, y - 2560, 45, 3);
						}
						break;
					case 2:
						if(player.ticks%10==0){
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 135, 3);
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x + 2560, y - 2560, 45, 3);
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 145, 4);
							spawnSprite((byte)2, (byte)0, (byte)1, (byte)0, x + 2560, y - 2560, 35, 4);
						}
						break;
					case 3:
						if(player.ticks%10==0){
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
				switch(player.weaponLevels[player.burst]){
					case 0:
						if(player.ticks%30==0){
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 135, 3);
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)1, x + 2560, y - 2560, 45, 3);
						}
						break;
					case 1:
						if(player.ticks%20==0){
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 135, 3);
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)1, x + 2560, y - 2560, 45, 3);
						}
						break;
					case 2:
						if(player.ticks%20==0){
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 135, 3);
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)1, x + 2560, y - 2560, 45, 3);
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)0, x - 2560, y - 2560, 145, 4);
							spawnSprite((byte)3, (byte)0, (byte)1, (byte)1, x + 2560, y - 2560, 35, 4);
						}
						break;
					case 3:
						if(player.ticks%20==0){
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
				switch(player.weaponLevels[player.burst]){
					case 0:
						if(player.ticks%30==0){
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)0, x - 1280, y - 1280, 135, 3);
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)1, x + 1280, y - 1280, 45, 3);
						}
						break;
					case 1:
						if(player.ticks%20==0){
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)0, x - 1280, y - 1280, 135, 3);
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)1, x + 1280, y - 1280, 45, 3);
						}
						break;
					case 2:
						if(player.ticks%10==0){
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)0, x - 1280, y - 1280, 135, 3);
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)1, x + 1280, y - 1280, 45, 3);
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)2, x - 1280, y - 1280, 145, 4);
							spawnSprite((byte)6, (byte)0, (byte)1, (byte)3, x + 1280, y - 1280, 35, 4);
						}
						break;
					case 3:
						if(player.ticks%10==0){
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
				switch(player.weaponLevels[player.burst]){
					case 0:
						if(player.ticks%30==0){
							// Burst 7 spawns near 270 rather than to the sides, in pairs mirrored
							// around 270: 260/280, 250/290, 240/300.
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)0, x - 1280, y - 3840, 260, 3);
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)1, x + 1280, y - 3840, 280, 3);
						}
						break;
					case 1:
						if(player.ticks%20==0){
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)0, x - 1280, y - 3840, 260, 3);
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)1, x + 1280, y - 3840, 280, 3);
						}
						break;
					case 2:
						if(player.ticks%10==0){
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)0, x - 1280, y - 3840, 260, 3);
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)1, x + 1280, y - 3840, 280, 3);
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)2, x - 1280, y - 3840, 250, 4);
							spawnSprite((byte)7, (byte)0, (byte)1, (byte)3, x + 1280, y - 3840, 290, 4);
						}
						break;
					case 3:
						if(player.ticks%10==0){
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
	

	// Takes the first free slot of the pool, searching from the end, and starts a sprite from the given template.
	private void spawnSprite(byte type, byte animation, byte state, byte direction, int x, int y, int angle, int timer) {
		// If no slot has state 0, nothing is spawned and no error is raised.
		for (int i = actorShots.length - 1; i >= 0; i--) {
			if (actorShots[i].state == 0) {
				actorShots[i].copyFrom(actorShotTemplates[type]);
				actorShots[i].setAnimation(animation);
				actorShots[i].state = state;
				actorShots[i].direction = direction;
				actorShots[i].setFixedPosition(x, y);
				// The initial velocity comes from the template's speed along the angle, not from
				// the slot's previous value.
				actorShots[i].setVelocity(actorShotTemplates[type].speed * Geometry.cos(angle), actorShotTemplates[type].speed * Geometry.sin(angle));
				actorShots[i].timer = timer;
				actorShots[i].visible = true;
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
		switch (actorShots[index].shotIndex) {
			case 0:
			case 1:
			case 4:
			case 5:
				switch (actorShots[index].state) {
					case 2:
						if (checkTargets) {
							resolveBulletHits(index);
						}
						return;
					case 3:
						if (actorShots[index].animFrame == actorShots[index].frameCount() - 1) {
							actorShots[index].state = 0;
							actorShots[index].visible = false;
						}
						return;
					default:
						return;
				}
			case 2:
				switch (actorShots[index].state) {
					case 1:
						actorShots[index].timer--;
						// When the timer runs out, the sprite launches at a fixed angle. A
						// direction without a case leaves it in state 1, and the timer keeps
						// falling, so the same check repeats each tick.
						if (actorShots[index].timer <= 0) {
							switch (actorShots[index].direction) {
								case 0:
									actorShots[index].setAngle(270);
									actorShots[index].state = 2;
									break;
								case 1:
									actorShots[index].setAngle(90);
									actorShots[index].state = 2;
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
				switch (actorShots[index].state) {
					case 1:
						actorShots[index].timer--;
						if (actorShots[index].timer <= 0) {
							switch (actorShots[index].direction) {
								case 0:
									actorShots[index].setAngle(270);
									actorShots[index].setAnimation(0);
									actorShots[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies.length; i++) {
											// Aims at the first live enemy in the left half of the
											// field, with x shifted to pixels. If none is found,
											// the angle stays 270.
											if (enemies[i].health != 0 && enemies[i].x >> 8 <= camera.width >> 1) {
												steerTowardTarget(index, i);
												break;
											}
										}
									}
									break;
								case 1:
									actorShots[index].setAngle(270);
									actorShots[index].setAnimation(0);
									actorShots[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies.length; i++) {
											// Direction 1 takes the first live enemy in the right
											// half instead.
											if (enemies[i].health != 0 && enemies[i].x >> 8 > camera.width >> 1) {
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
				switch (actorShots[index].state) {
					case 1:
						actorShots[index].timer--;
						if (actorShots[index].timer <= 0) {
							switch (actorShots[index].direction) {
								case 0:
									actorShots[index].setAngle(260);
									actorShots[index].state = 2;
									break;
								case 1:
									actorShots[index].setAngle(280);
									actorShots[index].state = 2;
									break;
								case 2:
									actorShots[index].setAngle(250);
									actorShots[index].state = 2;
									break;
								case 3:
									actorShots[index].setAngle(290);
									actorShots[index].state = 2;
									break;
								case 4:
									actorShots[index].setAngle(240);
									actorShots[index].state = 2;
									break;
								case 5:
									actorShots[index].setAngle(300);
									actorShots[index].state = 2;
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
						if (actorShots[index].animFrame == actorShots[index].frameCount() - 1) {
							actorShots[index].state = 0;
							actorShots[index].visible = false;
						}
						return;
					default:
						return;
				}
			case 7:
				switch (actorShots[index].state) {
					case 1:
						actorShots[index].timer--;
						if (actorShots[index].timer <= 0) {
							// Even directions fly right of 270 and aim at the right half. Odd ones
							// mirror them to the left, spreading 10, 20 or 30 degrees.
							switch (actorShots[index].direction) {
								case 0:
									actorShots[index].setAngle(280);
									actorShots[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies.length; i++) {
											if (enemies[i].health != 0 && enemies[i].x >> 8 > camera.width >> 1) {
												setSpriteTarget(index, i);
												break;
											}
										}
									}
									break;
								case 1:
									actorShots[index].setAngle(260);
									actorShots[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies.length; i++) {
											if (enemies[i].health != 0 && enemies[i].x >> 8 <= camera.width >> 1) {
												setSpriteTarget(index, i);
												break;
											}
										}
									}
									break;
								case 2:
									actorShots[index].setAngle(290);
									actorShots[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies.length; i++) {
											if (enemies[i].health != 0 && enemies[i].x >> 8 > camera.width >> 1) {
												setSpriteTarget(index, i);
												break;
											}
										}
									}
									break;
								case 3:
									actorShots[index].setAngle(250);
									actorShots[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies.length; i++) {
											if (enemies[i].health != 0 && enemies[i].x >> 8 <= camera.width >> 1) {
												setSpriteTarget(index, i);
												break;
											}
										}
									}
									break;
								case 4:
									actorShots[index].setAngle(300);
									actorShots[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies.length; i++) {
											if (enemies[i].health != 0 && enemies[i].x >> 8 > camera.width >> 1) {
												setSpriteTarget(index, i);
												break;
											}
										}
									}
									break;
								case 5:
									actorShots[index].setAngle(240);
									actorShots[index].state = 2;
									if (checkTargets) {
										for (int i = 0; i < enemies.length; i++) {
											if (enemies[i].health != 0 && enemies[i].x >> 8 <= camera.width >> 1) {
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
						if (actorShots[index].animFrame == actorShots[index].frameCount() - 1) {
							actorShots[index].state = 0;
							actorShots[index].visible = false;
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
		for (int i = actorShots.length - 1; i >= 0; i--) {
			// Tests the position before this tick's move, converting the coordinates, which carry
			// 8 fractional bits, to pixels. A sprite is freed as soon as collides returns false
			// for it.
			if (actorShots[i].state != 0 && collider.overlaps(actorShots[i].x >> 8, actorShots[i].y >> 8,
					actorShots[i].width, actorShots[i].height, actorShots[i].height)) {
				actorShots[i].move();
				actorShots[i].checkBounds();
				actorShots[i].update();
				// Runs after move, checkBounds and onHit, so the state logic sees this tick's
				// movement.
				updateSprite(true, i);
			}
			else {
				actorShots[i].state = 0;
				actorShots[i].visible = false;
			}
		}
	}

	private void steerTowardTarget(int index, int enemyIndex) {
		actorShots[index].target = enemyIndex;
		// The sprite's velocity is replaced by a heading toward the chosen enemy, and its index is
		// stored as target.
		int[] direction = Geometry.direction(actorShots[index].x, actorShots[index].y, enemies[enemyIndex].x, enemies[enemyIndex].y);
		actorShots[index].setVelocity(actorShots[index].speed * direction[0], actorShots[index].speed * direction[1]);
		// Forces maxDist to at least 1 so the ratio below never divides by zero.
		if (actorShots[index].velocityX == 0) {
			actorShots[index].velocityX = 1;
		}
		// Division by maxDist, kept nonzero just above. The result is scaled by 256 and truncated
		// toward zero: dist 3 over maxDist 4 gives 192, which falls in 54..394.
		int ratio = 256 * actorShots[index].velocityY / actorShots[index].velocityX;
		int animation = 0;
		// Pick one of eight facing frames from the slope ratio and whether the target lies above or below.
		if (actorShots[index].y > enemies[actorShots[index].target].y) {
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
		else if (actorShots[index].y <= enemies[actorShots[index].target].y) {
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
		actorShots[index].setAnimation(animation);
	}

	/**
	 * Same retargeting as steerTowardTarget, but the facing frame is always 0.
	 */
	private void setSpriteTarget(int index, int enemyIndex) {
		actorShots[index].target = enemyIndex;
		int[] direction = Geometry.direction(actorShots[index].x, actorShots[index].y, enemies[enemyIndex].x, enemies[enemyIndex].y);
		actorShots[index].setVelocity(actorShots[index].speed * direction[0], actorShots[index].speed * direction[1]);
		if (actorShots[index].velocityX == 0) {
			actorShots[index].velocityX = 1;
		}
		actorShots[index].setAnimation(0);
	}


    // Positions are fixed point with 8 fractional bits.
    private void resolveBulletHits(int bulletIndex) {
        int j = enemies.length;
        // Every active enemy is tested, even after a hit. The bullet is not checked again inside
        // this loop.
        while (--j >= 0) {
            if (!this.enemies[j].visible) {
                continue;
            }

            if (enemies[j].hasTurrets) {
                // A shielded enemy takes bullet hits on its parts only while isDying is set.
                // Otherwise the bullet passes through without effect.
                if (enemies[j].linked) {
                    for (int k = 0; k < enemies[j].actorSlots.length; k++) {
                        int turretSlot = enemies[j].actorSlots[k];
                        // Shifting by 8 drops the fraction. A fixed-point x of 4736 is pixel 18.
                        if (actorShots[bulletIndex].collides(turrets[turretSlot], turrets[turretSlot].x >> 8, turrets[turretSlot].y >> 8, 1, actorShots[bulletIndex].x >> 8, actorShots[bulletIndex].y >> 8, 1, 1)) {
                            hitScore += actorShots[bulletIndex].score;
                            turrets[turretSlot].takeDamage(actorShots[bulletIndex].damage);
                            updateBulletState(bulletIndex);

                            if (turrets[turretSlot].health <= 0) {
                                turrets[turretSlot].visible = false;
                                turrets[turretSlot].state = 3;
                                spawnEffect((byte) 0, (byte) turrets[turretSlot].explosionType, turrets[turretSlot].x >> 8, turrets[turretSlot].y >> 8, 0, 0, 0, 0, 0, 0);
                                // The enemy stays shielded while any of its parts is alive
                                for (int part = 0; part < enemies[j].actorSlots.length; part++) {
                                    if (turrets[enemies[j].actorSlots[part]].state == 3) {
                                        if (enemies[j].phase == 6) {
                                            enemies[j].nextPhase();
                                            enemies[j].state = 2;
                                        }
                                        enemies[j].hasTurrets = false;
                                        continue;
                                    }

                                    enemies[j].hasTurrets = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (enemies[j].state != 6) {
				if (actorShots[bulletIndex].collides(enemies[j], enemies[j].x >> 8, enemies[j].y >> 8, 1, actorShots[bulletIndex].x >> 8, actorShots[bulletIndex].y >> 8, 1, 1)) {
					hitScore += actorShots[bulletIndex].score;
					enemies[j].takeDamage(actorShots[bulletIndex].damage);

					updateBulletState(bulletIndex);

					// For types 38 to 41, killEnemy leaves the enemy active in state 6. The switch
					// below still runs on it this frame.
					if (enemies[j].health <= 0) {
						killEnemy(j);
					}

					switch (enemies[j].type) {
						case 38 :
						case 39 :
						case 40 :
						case 41 :
							// Only an even animation steps to its odd hit variant, so repeated
							// hits do not keep advancing it. hitTimer is rearmed at the same time.
							if (enemies[j].animStep % 2 == 0) {
								enemies[j].setAnimation(enemies[j].animStep + 1);
								enemies[j].animFrame = enemies[j].animEnd;
							}
							break;
						default :
							break;
					}
				}	
			}
        }
    }

    private void updateBulletState(int bulletIndex) {
        // Types 0, 1, 4 and 5 stay alive in state 3 showing an impact frame, which is frame 9 for
        // type 1. Types 2, 3, 6 and 7 are removed and leave effect 0 behind. Any other type is
        // left unchanged.
        switch (actorShots[bulletIndex].shotIndex) {
        case 0:
            actorShots[bulletIndex].state = 3;
            actorShots[bulletIndex].resetFrame();
            actorShots[bulletIndex].setAnimation(1);
            break;
        case 1:
            actorShots[bulletIndex].state = 3;
            actorShots[bulletIndex].resetFrame();
            actorShots[bulletIndex].setAnimation(9);
            break;
        case 2:
        case 3:
        case 6:
        case 7:
            spawnEffect((byte) 0, (byte) 0, actorShots[bulletIndex].x >> 8, actorShots[bulletIndex].y >> 8, 0, 0, 0, 0, 0, 0);
            actorShots[bulletIndex].visible = false;
            actorShots[bulletIndex].state = 0;
            break;
        case 4:
            actorShots[bulletIndex].state = 3;
            actorShots[bulletIndex].resetFrame();
            actorShots[bulletIndex].setAnimation(1);
            break;
        case 5:
            actorShots[bulletIndex].state = 3;
            actorShots[bulletIndex].resetFrame();
            actorShots[bulletIndex].setAnimation(1);
            break;
        }
    }


    /**
     * Only active actors in state 2 deal damage. After a hit the actor moves to state 3.
     */
    private void updateLaserHits() {
        for (int j = 0; j < actorLasers.length; j++) {
            switch (this.actorLasers[j].state) {
            case 2 :
                if (actorLasers[j].active) {
                    int enemyIdx = enemies.length;
                    while (--enemyIdx >= 0) {
                        if (!this.enemies[enemyIdx].visible) {
                            continue;
                        }

                        // Unlike bullets, beams hit the parts of a shielded enemy whether or not
                        // isDying is set.
                        if (!this.enemies[enemyIdx].hasTurrets) {

                            // 非子弹判定逻辑
                            if (enemies[enemyIdx].visible
                                    && (enemies[enemyIdx].state != 6)
                                    && enemies[enemyIdx].intersects(
                                            enemies[enemyIdx].x >> 8,
                                            enemies[enemyIdx].y >> 8,
                                            actorLasers[j].x >> 8,
                                            actorLasers[j].y >> 8,
                                            actorLasers[j].width,
                                            actorLasers[j].height)) {
                                hitScore = (hitScore + actorLasers[j].score);
                                enemies[enemyIdx].takeDamage(actorLasers[j].damage);
                                actorLasers[j].y = enemies[enemyIdx].y;
                                // The beam is cut off at the enemy it hit. Its height becomes the
                                // pixel gap to the player minus 10, so with the player at 200 and
                                // the enemy at 80 it becomes 110. Enemies checked later in the
                                // same pass are tested against this shorter beam.
                                actorLasers[j].height = ((player.y - enemies[enemyIdx].y) >> 8) - 10;
                                actorLasers[j].state = 3;
                                if (enemies[enemyIdx].health <= 0) {
                                    killEnemy(enemyIdx);
                                }
                            }

                            continue;
                        }

                        for (int k = 0; k < enemies[enemyIdx].actorSlots.length; k++) {
                            int turretSlot = enemies[enemyIdx].actorSlots[k];
                            // Inactive parts are skipped, so a destroyed part cannot be hit again.
                            if (turrets[turretSlot].visible
                                    && turrets[turretSlot].intersects(
                                            turrets[turretSlot].x >> 8,
                                            turrets[turretSlot].y >> 8,
                                            actorLasers[j].x >> 8,
                                            actorLasers[j].y >> 8,
                                            actorLasers[j].width,
                                            actorLasers[j].height)) {
                                hitScore = (hitScore + actorLasers[j].score);
                                turrets[turretSlot].takeDamage(actorLasers[j].damage);
                                actorLasers[j].y = turrets[turretSlot].y;
                                actorLasers[j].height = ((player.y - turrets[turretSlot].y) >> 8) - 10;
                                actorLasers[j].state = 3;
                                if (turrets[turretSlot].health <= 0) {
                                    turrets[turretSlot].visible = false;
                                    turrets[turretSlot].state = 3;
                                    spawnEffect((byte) 0, (byte) turrets[turretSlot].explosionType, turrets[turretSlot].x >> 8, turrets[turretSlot].y >> 8, 0, 0, 0, 0, 0, 0);
                                    for (int part = 0; part < enemies[enemyIdx].actorSlots.length; part++) {
                                        if (turrets[enemies[enemyIdx].actorSlots[part]].state == 3) {
                                            if (enemies[enemyIdx].phase == 6) {
                                                enemies[enemyIdx].nextPhase();
                                                enemies[enemyIdx].state = 2;
                                            }
                                            enemies[enemyIdx].hasTurrets = false;
                                            continue;
                                        }
                                        enemies[enemyIdx].hasTurrets = true;
                                        break;
                                    }
                                }
                            }
                        }

                    }
                }
                break;
            default :
                break;
            }
        }
    }

    private void killEnemy(int index) {
        // A dying enemy takes all its parts down with it. They are cleared to state 0 and made
        // inactive.
        if (enemies[index].linked) {
            for (int j = 0; j < enemies[index].actorSlots.length; j++) {
                turrets[enemies[index].actorSlots[j]].state = 0;
                turrets[enemies[index].actorSlots[j]].visible = false;
            }
        }

        // Types 38 to 41 stay on screen, frozen with a set frame and angle. Every other type is
        // removed and replaced by its explosion effect.
        switch (enemies[index].type) {
        default :
            enemies[index].state = 0;
            enemies[index].visible = false;
            spawnEffect((byte) 0, (byte) enemies[index].explosionType, enemies[index].x >> 8, enemies[index].y >> 8, 0, 0, 0, 0, 0, 0);
            break;
        case 38 :
            enemies[index].setAnimation(10);
            enemies[index].setAngle(135);
            enemies[index].speed = 0;
            enemies[index].state = 6;
            break;
        case 39 :
            enemies[index].setAnimation(0);
            enemies[index].setAngle(45);
            enemies[index].speed = 0;
            enemies[index].state = 6;
            break;
        case 40 :
            enemies[index].setAnimation(0);
            enemies[index].setAngle(135);
            enemies[index].speed = 0;
            enemies[index].state = 6;
            break;
        case 41 :
            enemies[index].setAnimation(0);
            enemies[index].setAngle(45);
            enemies[index].speed = 0;
            enemies[index].state = 6;
        }

        // The kill count and reward are added for every type, including the ones that stay on
        // screen.
        killCount++;
        killScore = (killScore + enemies[index].score);

        // Chance out of 1000 to drop an item
        if (enemies[index].dropType != -1 && Geometry.random(0, 1000) < enemies[index].dropChance) {
            spawnItem(enemies[index].dropType, enemies[index].x >> 8, enemies[index].y >> 8);
        }

    }



    /**
     * Runs one tick for every enemy, from the last index down to the first. Active, overlapping
     * enemies move, advance their animation and run the script for their type. All others have
     * their bullets released when flagged, and are hidden.
     */
    private void updateEnemies() {
        for (int i = enemies.length - 1; i >= 0; i--) {
            // Positions are fixed point with 8 fractional bits, and x >> 8 gives pixels. So below,
            // 5632 is 22 pixels and 11520 is 45. Only enemies with a nonzero state that overlap
            // the collider's area are updated. Any other enemy takes the else branch and is
            // switched off.
            if (enemies[i].state != 0 && collider.overlaps(enemies[i].x >> 8, enemies[i].y >> 8, enemies[i].width,
                    enemies[i].height, enemies[i].height)) {
                // ticks advances before the movement and the scripts, so every check below sees
                // the incremented value. An enemy whose ticks was reset to 0 sees 1 on its first
                // update.
                enemies[i].ticks++;
                // Velocity is in the same fixed-point units as x and y.
                enemies[i].x += enemies[i].velocityX;
                enemies[i].y += enemies[i].velocityY;
                enemies[i].update();
                // Types 34 to 41 are bosses with scripted patterns; the rest follow their phase data
                switch (enemies[i].type) {
                    // Shared shape of the 34 to 37 scripts. For ticks 1 to 30 the boss heads at
                    // angle 90. From 31 to 199, every 30th tick picks a random angle and fires. At
                    // tick 200 the heading becomes MathUtil.random(1, 3) * 45. After that nothing
                    // here changes the angle.
                    case 34:
                        if (enemies[i].ticks <= 30) {
                            enemies[i].setAngle(90);
                        } else if (enemies[i].ticks > 30 && enemies[i].ticks < 200) {
                            if (enemies[i].ticks % 30 == 0) {
                                enemies[i].setAngle(Geometry.random(0, 360));
                                // One burst 22 px below the centre, and two 45 px to either side
                                // and 10 px below.
                                fireBurst((short) 3, (short) 2, enemies[i].x, enemies[i].y + 5632);
                                fireBurst((short) 3, (short) 2, enemies[i].x - 11520, enemies[i].y + 2560);
                                fireBurst((short) 3, (short) 2, enemies[i].x + 11520, enemies[i].y + 2560);
                            }
                        } else if (enemies[i].ticks == 200) {
                            enemies[i].setAngle(Geometry.random(1, 3) * 45);
                        }
                        break;
                    case 35:
                        if (enemies[i].ticks <= 30) {
                            enemies[i].setAngle(90);
                        } else if (enemies[i].ticks > 30 && enemies[i].ticks < 200) {
                            if (enemies[i].ticks % 30 == 0) {
                                enemies[i].setAngle(Geometry.random(0, 360));
                                spawnEnemyBeam((short) 0, i, 0, 11520, 5);
                            }
                        } else if (enemies[i].ticks == 200) {
                            enemies[i].setAngle(Geometry.random(1, 3) * 45);
                        }
                        break;
                    case 36:
                        if (enemies[i].ticks <= 30) {
                            enemies[i].setAngle(90);
                        } else if (enemies[i].ticks > 30 && enemies[i].ticks < 200) {
                            if (enemies[i].ticks % 30 == 0) {
                                enemies[i].setAngle(Geometry.random(0, 360));
                            }
                            if (enemies[i].ticks % 30 == 0) {
                                fireBurst((short) 3, (short) 2, enemies[i].x - 7168, enemies[i].y - 5120);
                                fireBurst((short) 3, (short) 2, enemies[i].x + 7168, enemies[i].y - 5120);
                            }
                            // The three moduli give clustered shots. Between 31 and 199 this fires
                            // at 32, 34, 60, 64, 68, 90, 96, 102 and so on. A tick divisible by
                            // more than one of them still fires only once.
                            if (enemies[i].ticks % 30 == 0 || enemies[i].ticks % 32 == 0 || enemies[i].ticks % 34 == 0) {
                                fireBurst((short) 3, (short) 6, enemies[i].x, enemies[i].y + 8192);
                            }
                        } else if (enemies[i].ticks == 200) {
                            enemies[i].setAngle(Geometry.random(1, 3) * 45);
                        }
                        break;
                    case 37:
                        if (enemies[i].ticks <= 30) {
                            enemies[i].setAngle(90);
                        } else if (enemies[i].ticks > 30 && enemies[i].ticks < 200) {
                            if (enemies[i].ticks % 30 == 0) {
                                enemies[i].setAngle(Geometry.random(0, 360));
                                spawnEnemyBeam((short) 0, i, -12032, 5120, 5);
                                spawnEnemyBeam((short) 0, i, 12032, 5120, 5);
                            }
                            // Five moduli make denser clusters, for example 32, 34, 36, 38, then
                            // 60, 64, 68, 72, 76. Each matching tick fires one burst.
                            if (enemies[i].ticks % 30 == 0 || enemies[i].ticks % 32 == 0 || enemies[i].ticks % 34 == 0
                                    || enemies[i].ticks % 36 == 0 || enemies[i].ticks % 38 == 0) {
                                fireBurst((short) 6, (short) 6, enemies[i].x, enemies[i].y + 3072);
                            }
                        } else if (enemies[i].ticks == 200) {
                            enemies[i].setAngle(Geometry.random(1, 3) * 45);
                        }
                        break;
                    case 38:
                        // When an odd animation step reaches its end frame, it drops to the even
                        // step below it. Odd steps therefore play through once and then return to
                        // that even step.
                        if (enemies[i].animStep % 2 == 1 && enemies[i].animFrame == enemies[i].animEnd) {
                            enemies[i].setAnimation(enemies[i].animStep - 1);
                        }
                        bounceEnemy(i);
                        // Health bands are recomputed every tick with integer division. For
                        // maxHealth 100, health 20 to 60 selects subState 1, and below 20 selects
                        // subState 2. Above 60 the subState is left as it is. This runs before the
                        // state switch, so the subState 0 set on entering state 2 is replaced on
                        // the next tick if health is already in a lower band.
                        if (enemies[i].health >= enemies[i].maxHealth / 5 && enemies[i].health <= enemies[i].maxHealth / 5 * 3) {
                            enemies[i].subState = 1;
                        } else if (enemies[i].health < enemies[i].maxHealth / 5) {
                            enemies[i].subState = 2;
                        }
                        switch (enemies[i].state) {
                            case 1:
                                // Entry ends once the pixel y reaches half the height (32 for a
                                // height of 64). The boss then stops, turns to angle 0 and starts
                                // the attack cycle at subState 0.
                                if (enemies[i].y >> 8 >= 0 + (enemies[i].height >> 1)) {
                                    enemies[i].moving = false;
                                    enemies[i].setAngle(0);
                                    enemies[i].timer = 0;
                                    enemies[i].subState = 0;
                                    enemies[i].state = 2;
                                }
                                break;
                            case 2:
                                enemies[i].tickTimer();
                                // The timer is compared with ==, so each attack begins once per
                                // cycle, and the >= branch restarts the cycle. Band 0 attacks at
                                // 60, 120 and 180. Bands 1 and 2 use 40-tick spacing with more
                                // attacks per cycle.
                                switch (enemies[i].subState) {
                                    case 0:
                                        if (enemies[i].timer == 60) {
                                            startAttack(i, (byte) 4, (byte) 2, 0, 3);
                                        } else if (enemies[i].timer == 120) {
                                            startAttack(i, (byte) 4, (byte) 4, 1, 4);
                                        } else if (enemies[i].timer == 180) {
                                            startAttack(i, (byte) 4, (byte) 6, 2, 4);
                                        } else if (enemies[i].timer >= 181) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].timer == 40) {
                                            startAttack(i, (byte) 4, (byte) 2, 0, 4);
                                        } else if (enemies[i].timer == 80) {
                                            startAttack(i, (byte) 4, (byte) 4, 1, 5);
                                        } else if (enemies[i].timer == 120) {
                                            startAttack(i, (byte) 4, (byte) 6, 2, 4);
                                        } else if (enemies[i].timer == 160) {
                                            startAttack(i, (byte) 4, (byte) 8, 3, 4);
                                        } else if (enemies[i].timer >= 161) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    case 2:
                                        if (enemies[i].timer == 40) {
                                            startAttack(i, (byte) 4, (byte) 12, 0, 4);
                                        } else if (enemies[i].timer == 80) {
                                            startAttack(i, (byte) 4, (byte) 14, 1, 5);
                                        } else if (enemies[i].timer == 120) {
                                            startAttack(i, (byte) 4, (byte) 16, 2, 4);
                                        } else if (enemies[i].timer == 160) {
                                            startAttack(i, (byte) 4, (byte) 18, 3, 4);
                                        } else if (enemies[i].timer == 200) {
                                            startAttack(i, (byte) 4, (byte) 20, 4, 2);
                                        } else if (enemies[i].timer >= 201) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                // State 4 runs the attack chosen by attackType. Each time the
                                // animation shows its last frame, one of shotsLeft is spent. The
                                // exit test below is for exactly zero.
                                switch (enemies[i].attackType) {
                                    case 0:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 5, (short) 6, enemies[i].x - 10240, enemies[i].y + 8192);
                                            fireBurst((short) 5, (short) 6, enemies[i].x + 10240, enemies[i].y + 8192);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 3, (short) 0, enemies[i].x - 12288, enemies[i].y - 2048);
                                            fireBurst((short) 3, (short) 0, enemies[i].x + 12288, enemies[i].y - 2048);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 2:
                                        // The particles are released three frames before the end,
                                        // separately from the shot count, which is spent on the
                                        // last frame.
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 4) {
                                            spawnEnemyBeam((short) 0, i, -2816, 0, 4);
                                            spawnEnemyBeam((short) 0, i, 3072, 0, 4);
                                        }
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 3:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 5, (short) 6, enemies[i].x - 10240, enemies[i].y + 8192);
                                            fireBurst((short) 5, (short) 6, enemies[i].x + 10240, enemies[i].y + 8192);
                                            fireBurst((short) 3, (short) 0, enemies[i].x - 12288, enemies[i].y - 2048);
                                            fireBurst((short) 3, (short) 0, enemies[i].x + 12288, enemies[i].y - 2048);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 4:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 3) {
                                            fireBurst((short) 3, (short) 5, enemies[i].x, enemies[i].y + 36864);
                                        }
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // The animation restored depends on the health band. Bands 0 and 1
                                // return to animation 0, and band 2 returns to animation 10.
                                if (enemies[i].shotsLeft == 0) {
                                    switch (enemies[i].subState) {
                                        case 0:
                                            enemies[i].setAnimation(0);
                                            break;
                                        case 1:
                                            enemies[i].setAnimation(0);
                                            break;
                                        case 2:
                                            enemies[i].setAnimation(10);
                                            break;
                                        default:
                                            break;
                                    }
                                    enemies[i].state = 2;
                                }
                                break;
                            case 6:
                                // Each dying tick scatters five effects over the enemy's box. The
                                // minus applies before the shift, so for a width of 33 the x
                                // spread runs from -17 to 16 pixels around the centre.
                                for (int n = 0; n < 5; n++) {
                                    spawnEffect((byte) 0, (byte) 0,
                                            (enemies[i].x >> 8) + Geometry.random(-enemies[i].width >> 1, enemies[i].width >> 1),
                                            (enemies[i].y >> 8) + Geometry.random(-enemies[i].height >> 1, enemies[i].height >> 1),
                                            0, 0, 0, 0, 0, 0);
                                }
                                // The enemy blinks by switching visibility on alternate ticks.
                                if (enemies[i].ticks % 2 == 0) {
                                    enemies[i].visible = false;
                                } else {
                                    enemies[i].visible = true;
                                }
                                // ticks is the counter advanced at the top of the loop. Once it
                                // reaches 120, the player is set to heading 270, facing 2 and
                                // state 2. This repeats on every later tick while the enemy stays
                                // in state 6.
                                if (enemies[i].ticks >= 120) {
                                    player.setAngle(270);
                                    player.setFacing((byte) 2, 2);
                                    player.state = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 39:
                        if (enemies[i].animStep % 2 == 1 && enemies[i].animFrame == enemies[i].animEnd) {
                            enemies[i].setAnimation(enemies[i].animStep - 1);
                        }
                        // Boss 39 moves with moveEnemy, while 38 and 40 use bounceEnemy.
                        moveEnemy(i);
                        switch (enemies[i].state) {
                            case 1:
                                // Boss 39 enters until its pixel y reaches its full height, not
                                // half of it, and then starts at angle 30.
                                if (enemies[i].y >> 8 >= 0 + enemies[i].height) {
                                    enemies[i].moving = false;
                                    enemies[i].setAngle(30);
                                    enemies[i].timer = 0;
                                    enemies[i].subState = 0;
                                    enemies[i].state = 2;
                                }
                                break;
                            case 2:
                                enemies[i].tickTimer();
                                switch (enemies[i].subState) {
                                    case 0:
                                        // Dropping to 60% health (maxHealth / 5 * 3, which is 60
                                        // for 100) takes priority over attacking. It starts
                                        // animation 4, and subState 1 waits for that animation's
                                        // last frame before switching to animation 8 and the
                                        // subState 2 loop. Nothing here returns the boss to
                                        // subState 0.
                                        if (enemies[i].health <= enemies[i].maxHealth / 5 * 3) {
                                            enemies[i].setAnimation(4);
                                            enemies[i].subState = 1;
                                        } else if (enemies[i].timer == 30) {
                                            switch (Geometry.random(0, 1)) {
                                                case 0:
                                                    startAttack(i, (byte) 4, (byte) 2, 0, 3);
                                                    break;
                                                case 1:
                                                    startAttack(i, (byte) 4, (byte) 2, 1, 8);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else if (enemies[i].timer >= 31) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].setAnimation(8);
                                            enemies[i].subState = 2;
                                        }
                                        break;
                                    case 2:
                                        if (enemies[i].timer == 20) {
                                            switch (Geometry.random(0, 2)) {
                                                case 0:
                                                    startAttack(i, (byte) 4, (byte) 10, 2, 3);
                                                    break;
                                                case 1:
                                                    startAttack(i, (byte) 4, (byte) 12, 3, 10);
                                                    break;
                                                case 2:
                                                    startAttack(i, (byte) 4, (byte) 12, 4, 5);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else if (enemies[i].timer >= 21) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                switch (enemies[i].attackType) {
                                    case 0:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 2, enemies[i].x - 6400, enemies[i].y + 12288);
                                            fireBurst((short) 2, (short) 2, enemies[i].x + 6400, enemies[i].y + 12288);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 0, enemies[i].x - 6400, enemies[i].y + 12288);
                                            fireBurst((short) 2, (short) 0, enemies[i].x + 6400, enemies[i].y + 12288);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 2:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 9) {
                                            spawnEnemyBeam((short) 0, i, -9216, 10240, 8);
                                            spawnEnemyBeam((short) 0, i, 0, 10240, 8);
                                        }
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 3:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 6, enemies[i].x - 5120, enemies[i].y + 12288);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 4:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 3, enemies[i].x - 5120, enemies[i].y + 12288);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (enemies[i].shotsLeft == 0) {
                                    // Only subStates 0, 2 and 3 restore an animation here. For any
                                    // other subState, the current animation is kept when the boss
                                    // returns to state 2.
                                    switch (enemies[i].subState) {
                                        case 0:
                                            enemies[i].setAnimation(0);
                                            break;
                                        case 2:
                                            enemies[i].setAnimation(8);
                                            break;
                                        case 3:
                                            enemies[i].setAnimation(0);
                                            break;
                                        default:
                                            break;
                                    }
                                    enemies[i].state = 2;
                                }
                                break;
                            case 6:
                                for (int n = 0; n < 5; n++) {
                                    spawnEffect((byte) 0, (byte) 0,
                                            (enemies[i].x >> 8) + Geometry.random(-enemies[i].width >> 1, enemies[i].width >> 1),
                                            (enemies[i].y >> 8) + Geometry.random(-enemies[i].height >> 1, enemies[i].height >> 1),
                                            0, 0, 0, 0, 0, 0);
                                }
                                if (enemies[i].ticks % 2 == 0) {
                                    enemies[i].visible = false;
                                } else {
                                    enemies[i].visible = true;
                                }
                                if (enemies[i].ticks >= 120) {
                                    player.setAngle(270);
                                    player.setFacing((byte) 2, 2);
                                    player.state = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 40:
                        if (enemies[i].animStep % 2 == 1 && enemies[i].animFrame == enemies[i].animEnd) {
                            enemies[i].setAnimation(enemies[i].animStep - 1);
                        }
                        bounceEnemy(i);
                        if (enemies[i].health >= enemies[i].maxHealth / 5 && enemies[i].health <= enemies[i].maxHealth / 5 * 3) {
                            enemies[i].subState = 1;
                        } else if (enemies[i].health < enemies[i].maxHealth / 5) {
                            enemies[i].subState = 2;
                        }
                        switch (enemies[i].state) {
                            case 1:
                                // Boss 40 enters 24 pixels lower than boss 38 before it stops.
                                if (enemies[i].y >> 8 >= 0 + (enemies[i].height >> 1) + 24) {
                                    enemies[i].moving = false;
                                    enemies[i].setAngle(0);
                                    enemies[i].timer = 0;
                                    enemies[i].subState = 0;
                                    enemies[i].state = 2;
                                }
                                break;
                            case 2:
                                enemies[i].tickTimer();
                                switch (enemies[i].subState) {
                                    case 0:
                                        if (enemies[i].timer == 20) {
                                            startAttack(i, (byte) 4, (byte) 2, 0, 1);
                                        } else if (enemies[i].timer == 40) {
                                            startAttack(i, (byte) 4, (byte) 6, 1, 1);
                                        } else if (enemies[i].timer == 60) {
                                            startAttack(i, (byte) 4, (byte) 8, 2, 1);
                                        } else if (enemies[i].timer == 80) {
                                            startAttack(i, (byte) 4, (byte) 4, 3, 1);
                                        } else if (enemies[i].timer >= 81) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].timer == 20) {
                                            startAttack(i, (byte) 4, (byte) 2, 0, 2);
                                        } else if (enemies[i].timer == 40) {
                                            startAttack(i, (byte) 4, (byte) 6, 1, 2);
                                        } else if (enemies[i].timer == 60) {
                                            startAttack(i, (byte) 4, (byte) 8, 2, 2);
                                        } else if (enemies[i].timer == 80) {
                                            startAttack(i, (byte) 4, (byte) 4, 3, 2);
                                        } else if (enemies[i].timer >= 81) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    case 2:
                                        // Band 2 attacks every 10 ticks from 10 to 50, then stays
                                        // quiet until the reset at 81.
                                        if (enemies[i].timer == 10) {
                                            startAttack(i, (byte) 4, (byte) 2, 0, 3);
                                        } else if (enemies[i].timer == 20) {
                                            startAttack(i, (byte) 4, (byte) 6, 1, 3);
                                        } else if (enemies[i].timer == 30) {
                                            startAttack(i, (byte) 4, (byte) 8, 2, 3);
                                        } else if (enemies[i].timer == 40) {
                                            startAttack(i, (byte) 4, (byte) 4, 3, 3);
                                        } else if (enemies[i].timer == 50) {
                                            startAttack(i, (byte) 4, (byte) 10, 4, 5);
                                        } else if (enemies[i].timer >= 81) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                switch (enemies[i].attackType) {
                                    case 0:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 3, (short) 0, enemies[i].x, enemies[i].y + 1024);
                                            fireBurst((short) 3, (short) 0, enemies[i].x - 3072, enemies[i].y + 1024);
                                            fireBurst((short) 3, (short) 0, enemies[i].x + 3072, enemies[i].y + 1024);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 3, (short) 3, enemies[i].x, enemies[i].y + 2304);
                                            fireBurst((short) 3, (short) 3, enemies[i].x - 3072, enemies[i].y + 2304);
                                            fireBurst((short) 3, (short) 3, enemies[i].x + 3072, enemies[i].y + 2304);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 2:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 6) {
                                            fireBurst((short) 3, (short) 5, enemies[i].x, enemies[i].y + 3584);
                                            fireBurst((short) 3, (short) 5, enemies[i].x - 3072, enemies[i].y + 3584);
                                            fireBurst((short) 3, (short) 5, enemies[i].x + 3072, enemies[i].y + 3584);
                                        }
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 3:
                                        // This volley fires on frame 1, near the start of the
                                        // animation. The shot is still counted only on the last
                                        // frame.
                                        if (enemies[i].animFrame == 1) {
                                            fireBurst((short) 3, (short) 6, enemies[i].x, enemies[i].y + 3584);
                                            fireBurst((short) 3, (short) 6, enemies[i].x - 3072, enemies[i].y + 1280);
                                            fireBurst((short) 3, (short) 6, enemies[i].x + 3072, enemies[i].y + 1280);
                                            fireBurst((short) 3, (short) 6, enemies[i].x - 3072, enemies[i].y + 5888);
                                            fireBurst((short) 3, (short) 6, enemies[i].x + 3072, enemies[i].y + 5888);
                                        }
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 4:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 7) {
                                            fireBurst((short) 7, (short) 0, enemies[i].x, enemies[i].y + 10240);
                                        }
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (enemies[i].shotsLeft == 0) {
                                    enemies[i].setAnimation(0);
                                    enemies[i].state = 2;
                                }
                                break;
                            case 6:
                                for (int n = 0; n < 5; n++) {
                                    spawnEffect((byte) 0, (byte) 0,
                                            (enemies[i].x >> 8) + Geometry.random(-enemies[i].width >> 1, enemies[i].width >> 1),
                                            (enemies[i].y >> 8) + Geometry.random(-enemies[i].height >> 1, enemies[i].height >> 1),
                                            0, 0, 0, 0, 0, 0);
                                }
                                if (enemies[i].ticks % 2 == 0) {
                                    enemies[i].visible = false;
                                } else {
                                    enemies[i].visible = true;
                                }
                                if (enemies[i].ticks >= 120) {
                                    player.setAngle(270);
                                    player.setFacing((byte) 2, 2);
                                    player.state = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 41:
                        if (enemies[i].animStep % 2 == 1 && enemies[i].animFrame == enemies[i].animEnd) {
                            enemies[i].setAnimation(enemies[i].animStep - 1);
                        }
                        moveEnemy(i);
                        // Apart from its scripted attacks, boss 41 fires a burst at its own
                        // position every 16 ticks while in state 2 or 4.
                        if ((enemies[i].state == 2 || enemies[i].state == 4) && enemies[i].ticks % 16 == 0) {
                            fireBurst((short) 2, (short) 5, enemies[i].x, enemies[i].y);
                        }
                        switch (enemies[i].state) {
                            case 1:
                                if (enemies[i].y >> 8 >= 0 + enemies[i].height) {
                                    enemies[i].moving = false;
                                    enemies[i].setAngle(30);
                                    enemies[i].timer = 0;
                                    enemies[i].subState = 0;
                                    enemies[i].state = 2;
                                }
                                break;
                            case 2:
                                enemies[i].tickTimer();
                                switch (enemies[i].subState) {
                                    case 0:
                                        if (enemies[i].health <= enemies[i].maxHealth / 5 * 3) {
                                            enemies[i].setAnimation(0);
                                            enemies[i].subState = 1;
                                        } else if (enemies[i].timer == 30) {
                                            startAttack(i, (byte) 4, (byte) 8, 0, 2);
                                        } else if (enemies[i].timer >= 31) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].timer == 20) {
                                            // Values below 6 give the normal attack, and anything
                                            // else starts a charge.
                                            if (Geometry.random(0, 8) < 6) {
                                                startAttack(i, (byte) 4, (byte) 8, 0, 4);
                                            } else {
                                                // Charge: wind-up, dash, then return to the attack loop
                                                enemies[i].setAnimation(2);
                                                enemies[i].setFrame(0);
                                                enemies[i].moving = true;
                                                // The timer starts at 50, and state 3 counts it down
                                                // instead of calling tickTimer. The dash animation
                                                // therefore starts 50 ticks after the charge begins.
                                                enemies[i].timer = 50;
                                                enemies[i].state = 3;
                                            }
                                        } else if (enemies[i].timer >= 21) {
                                            enemies[i].timer = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                // The decrement comes before the zero test, so a timer of 50
                                // reaches 0 on the 50th tick of state 3.
                                enemies[i].timer--;
                                // The wind-up (step 2) hands over to step 4 at its last frame.
                                // Step 6 plays once, then stops movement and returns the boss to
                                // the attack loop.
                                if (enemies[i].animStep == 2 && enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                    enemies[i].setAnimation(4);
                                }
                                if (enemies[i].timer == 0) {
                                    enemies[i].setAnimation(6);
                                    enemies[i].setFrame(0);
                                }
                                if (enemies[i].animStep == 6 && enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                    enemies[i].moving = false;
                                    enemies[i].setAnimation(0);
                                    enemies[i].setFrame(0);
                                    enemies[i].state = 2;
                                }
                                break;
                            case 4:
                                switch (enemies[i].attackType) {
                                    case 0:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 2, enemies[i].x + 2560, enemies[i].y + 2560);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 1:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 0, enemies[i].x - 6400, enemies[i].y + 12288);
                                            fireBurst((short) 2, (short) 0, enemies[i].x + 6400, enemies[i].y + 12288);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 2:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 9) {
                                            spawnEnemyBeam((short) 0, i, -9216, 10240, 8);
                                            spawnEnemyBeam((short) 0, i, 0, 10240, 8);
                                        }
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 3:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 6, enemies[i].x - 5120, enemies[i].y + 12288);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    case 4:
                                        if (enemies[i].animFrame == enemies[i].frameCount() - 1) {
                                            fireBurst((short) 2, (short) 3, enemies[i].x - 5120, enemies[i].y + 12288);
                                            enemies[i].shotsLeft = enemies[i].shotsLeft - 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (enemies[i].shotsLeft == 0) {
                                    switch (enemies[i].subState) {
                                        case 0:
                                        case 1:
                                            enemies[i].setAnimation(0);
                                            break;
                                        case 2:
                                            enemies[i].setAnimation(8);
                                            break;
                                        case 3:
                                            enemies[i].setAnimation(0);
                                            break;
                                        default:
                                            break;
                                    }
                                    enemies[i].state = 2;
                                }
                                break;
                            case 6:
                                for (int n = 0; n < 5; n++) {
                                    spawnEffect((byte) 0, (byte) 0,
                                            (enemies[i].x >> 8) + Geometry.random(-enemies[i].width >> 1, enemies[i].width >> 1),
                                            (enemies[i].y >> 8) + Geometry.random(-enemies[i].height >> 1, enemies[i].height >> 1),
                                            0, 0, 0, 0, 0, 0);
                                }
                                if (enemies[i].ticks % 2 == 0) {
                                    enemies[i].visible = false;
                                } else {
                                    enemies[i].visible = true;
                                }
                                if (enemies[i].ticks >= 120) {
                                    player.setAngle(270);
                                    player.setFacing((byte) 2, 2);
                                    player.state = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        switch (enemies[i].state) {
                            case 1:
                                // In state 1 the tracked point follows the scroll only while the
                                // scroller is moving. The y passed is the screen pixel row plus
                                // scroller.offsetY.
                                if (enemies[i].layer == 1 && camera.scrolling) {
                                    enemies[i].setPosition(enemies[i].x >> 8, (enemies[i].y >> 8) + camera.scrollSpeed);
                                }
                                if (enemies[i].continuousFire) {
                                    // fireInterval must be nonzero or the modulo throws
                                    // ArithmeticException. With an interval of 20, bursts leave at
                                    // ticks 20, 40, 60 and so on.
                                    if (enemies[i].ticks % enemies[i].barrageInterval == 0) {
                                        fireBurst(enemies[i].bulletType, enemies[i].barragePattern, enemies[i].x, enemies[i].y);
                                    }
                                } else {
                                    // Each fireTimes entry fires once, on the tick that equals it
                                    // exactly, using the pattern at the same index. firePatterns
                                    // must be at least as long as fireTimes, and a repeated time
                                    // fires twice in one tick.
                                    for (int n = 0; n < enemies[i].fireTimes.length; n++) {
                                        if (enemies[i].ticks == enemies[i].fireTimes[n]) {
                                            fireBurst(enemies[i].bulletType, enemies[i].firePatterns[n], enemies[i].x, enemies[i].y);
                                        }
                                    }
                                }
                                // Movement phases: -1 waits for the start delay, 0..2 run the scripted
                                // phases, 3 is the final exit movement
                                int phase = enemies[i].subState;
                                // The phase is read before tickTimer, so this tick's switch acts
                                // on the phase the tick started in. A transition written to
                                // subState below takes effect only on the next tick.
                                enemies[i].tickTimer();
                                switch (phase) {
                                    case -1:
                                        if (enemies[i].timer >= enemies[i].startDelay) {
                                            enemies[i].timer = 0;
                                            enemies[i].subState = 0;
                                            // A first phase length of -1 means there are no
                                            // scripted phases, so after its start delay the enemy
                                            // goes straight to the exit movement.
                                            if (enemies[i].phaseLengths[0] == -1) {
                                                enemies[i].subState = 3;
                                                enemies[i].setAngle(enemies[i].exitAngle);
                                                enemies[i].setAnimation(enemies[i].exitAnimation + enemies[i].animOffset);
                                            } else {
                                                enemies[i].setAnimation(enemies[i].phaseAnimations[0] + enemies[i].animOffset);
                                                if (enemies[i].phaseAngles[0] != -1) {
                                                    enemies[i].setAngle(enemies[i].phaseAngles[0]);
                                                }
                                            }
                                        }
                                        break;
                                    case 0:
                                    case 1:
                                    case 2:
                                        if (enemies[i].timer >= enemies[i].phaseLengths[phase]) {
                                            enemies[i].timer = 0;
                                            enemies[i].subState = (byte) (phase + 1);
                                            // Running past the last listed phase, or reaching one
                                            // whose length is -1, goes to phase 3 with the reset
                                            // angle and animation. With phaseLengths {40, 60, -1},
                                            // only phases 0 and 1 run.
                                            if (phase + 1 > enemies[i].phaseLengths.length - 1) {
                                                enemies[i].subState = 3;
                                                enemies[i].setAngle(enemies[i].exitAngle);
                                                enemies[i].setAnimation(enemies[i].exitAnimation + enemies[i].animOffset);
                                            } else if (enemies[i].phaseLengths[phase + 1] == -1) {
                                                enemies[i].subState = 3;
                                                enemies[i].setAngle(enemies[i].exitAngle);
                                                enemies[i].setAnimation(enemies[i].exitAnimation + enemies[i].animOffset);
                                            } else {
                                                enemies[i].setAnimation(enemies[i].phaseAnimations[phase + 1] + enemies[i].animOffset);
                                                // An angle of -1 in phaseAngles keeps the current
                                                // heading.
                                                if (enemies[i].phaseAngles[phase + 1] != -1) {
                                                    enemies[i].setAngle(enemies[i].phaseAngles[phase + 1]);
                                                }
                                            }
                                        } else {
                                            if (enemies[i].startAngles[phase] != -1) {
                                                // Integer division happens before the multiply, so
                                                // the angle moves in whole steps of (end - start) /
                                                // length per tick. For 0 to 90 over 60 ticks the
                                                // step is 90 / 60 = 1, giving 30 at timer 30. A
                                                // sweep smaller than the length, such as 0 to 45
                                                // over 60 ticks, gives a step of 0 and holds the
                                                // start angle.
                                                enemies[i].setAngle(enemies[i].startAngles[phase]
                                                        + (enemies[i].endAngles[phase] - enemies[i].startAngles[phase])
                                                        / enemies[i].phaseLengths[phase] * enemies[i].timer);
                                            }
                                            if (!enemies[i].reached && enemies[i].approachDivisors[phase] != -1) {
                                                // Close in on a point above the player, then stop there
                                                if (enemies[i].y >> 8 == (player.y >> 8) - screenHeight / enemies[i].approachDivisors[phase]) {
                                                    enemies[i].stop();
                                                    enemies[i].reached = true;
                                                } else {
                                                    int[] dir = Geometry.direction(enemies[i].x, enemies[i].y, player.x,
                                                            player.y - (screenHeight / enemies[i].approachDivisors[phase] << 8));
                                                    enemies[i].setVelocity(enemies[i].speed * dir[0],
                                                            enemies[i].speed * dir[1]);
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (enemies[i].actionType == 1) {
                                    int dx = (player.x >> 8) - (enemies[i].x >> 8);
                                    int dy = (player.y >> 8) - (enemies[i].y >> 8);
                                    // Index 5 has no case, so for it the facing is left as it was.
                                    // Each other index maps to one fixed pair of arguments for
                                    // setFacing.
                                    switch (directionIndex(dx, dy)) {
                                        case 1:
                                            enemies[i].setFacing((byte) 1, 7);
                                            break;
                                        case 2:
                                            enemies[i].setFacing((byte) 2, 0);
                                            break;
                                        case 3:
                                            enemies[i].setFacing((byte) 3, 1);
                                            break;
                                        case 4:
                                            enemies[i].setFacing((byte) 4, 6);
                                            break;
                                        case 6:
                                            enemies[i].setFacing((byte) 6, 2);
                                            break;
                                        case 7:
                                            enemies[i].setFacing((byte) 7, 5);
                                            break;
                                        case 8:
                                            enemies[i].setFacing((byte) 8, 4);
                                            break;
                                        case 9:
                                            enemies[i].setFacing((byte) 9, 3);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 2:
                                // In state 2 the enemy tracks on every tick, whether or not the
                                // scroller is moving.
                                if (enemies[i].layer == 1) {
                                    enemies[i].setPosition(enemies[i].x >> 8, (enemies[i].y >> 8) + camera.scrollSpeed);
                                }
                                enemies[i].update();
                                break;
                            default:
                                break;
                        }
                        break;
                }
            } else {
                // Inactive or off screen: release its turrets and hide it
                if (enemies[i].linked) {
                    for (int n = 0; n < enemies[i].actorSlots.length; n++) {
                        turrets[enemies[i].actorSlots[n]].state = 0;
                        turrets[enemies[i].actorSlots[n]].visible = false;
                    }
                    enemies[i].linked = false;
                }
                // Every enemy that fails the state and overlap test is set to state 0, so it is
                // skipped on later ticks until something else gives it a nonzero state.
                enemies[i].state = 0;
                enemies[i].visible = false;
            }
        }
    }

    /**
     * Turns the enemy around at the screen edges, facing 180 at the right and 0 at the left.
     * Unlike moveEnemy, this uses screenWidth rather than the effects bounds.
     */
    private void bounceEnemy(int index) {
        if (this.enemies[index].state == 1 || this.enemies[index].state == 6) {
            return;
        }
        if (this.enemies[index].x >> 8 >= screenWidth - (this.enemies[index].width >> 1)) {
            this.enemies[index].setAngle(180);
        }
        if (this.enemies[index].x >> 8 <= 0 + (this.enemies[index].width >> 1)) {
            this.enemies[index].setAngle(0);
        }
    }

    /**
     * Every 50 ticks the enemy picks a new heading, but only while it is not above the top edge.
     * On other ticks it is nudged back inside the area and its velocity is reflected. The area is
     * effects.width wide and half of effects.height tall. States 1 and 6 are left untouched.
     */
    private void moveEnemy(int index) {
        if (this.enemies[index].state == 1 || this.enemies[index].state == 6) {
            return;
        }
        if (this.enemies[index].ticks % 50 == 0) {
            if (this.enemies[index].y >> 8 >= 0 + (this.enemies[index].height >> 1)) {
                // The heading is a multiple of 90 plus a multiple of 30 from Geometry.random.
                this.enemies[index].setAngle(90 * Geometry.random(0, 3) + 30 * Geometry.random(1, 2));
            }
        } else {
            if ((this.enemies[index].x >> 8) - (this.enemies[index].width >> 1) <= 0) {
                // These loops end only once moveBy has changed the pixel position, since the test
                // uses x >> 8.
                while ((this.enemies[index].x >> 8) - (this.enemies[index].width >> 1) <= 0) {
                    if (this.enemies[index].velocityX < 0) {
                        this.enemies[index].setVelocity(-this.enemies[index].velocityX, this.enemies[index].velocityY);
                    }
                    this.enemies[index].moveBy(1, 0);
                }
                this.enemies[index].setVelocity(-this.enemies[index].velocityX, this.enemies[index].velocityY);
            }
            if ((this.enemies[index].y >> 8) - (this.enemies[index].height >> 1) <= 0) {
                while ((this.enemies[index].y >> 8) - (this.enemies[index].height >> 1) <= 0) {
                    if (this.enemies[index].velocityY < 0) {
                        this.enemies[index].setVelocity(this.enemies[index].velocityX, -this.enemies[index].velocityY);
                    }
                    this.enemies[index].moveBy(0, 1);
                }
            }
            if ((this.enemies[index].x >> 8) + (this.enemies[index].width >> 1) >= this.camera.width) {
                while ((this.enemies[index].x >> 8) + (this.enemies[index].width >> 1) >= this.camera.width) {
                    if (this.enemies[index].velocityX > 0) {
                        this.enemies[index].setVelocity(-this.enemies[index].velocityX, this.enemies[index].velocityY);
                    }
                    this.enemies[index].moveBy(-1, 0);
                }
            }
            // The lower limit is half of effects.height, not the full height.
            if ((this.enemies[index].y >> 8) + (this.enemies[index].height >> 1) >= this.camera.height >> 1) {
                while ((this.enemies[index].y >> 8) + (this.enemies[index].height >> 1) >= this.camera.height >> 1) {
                    if (this.enemies[index].velocityY > 0) {
                        this.enemies[index].setVelocity(this.enemies[index].velocityX, -this.enemies[index].velocityY);
                    }
                    this.enemies[index].moveBy(0, -1);
                }
            }
        }
    }

    /**
     * Puts a pooled enemy into state 4 with the given animation, its first frame, an attack type
     * and a shot count.
     */
    private void startAttack(int index, byte id, byte animation, int attackType, int shotCount) {
        this.enemies[index].state = 4;
        this.enemies[index].setAnimation(animation);
        this.enemies[index].setFrame(0);
        this.enemies[index].attackType = attackType;
        this.enemies[index].shotsLeft = shotCount;
    }

    /**
     * Steps every entry of kind 1, last to first. Each one is pinned to its host enemy's mount
     * point before update(), so it follows the host every tick. It then fires either on a fixed
     * period or on a listed set of timer values.
     */
    private void updateTurrets() {
        int index = this.turrets.length - 1;
        while (index >= 0) {
            switch (this.turrets[index].state) {
                case 1: {
                    ++this.turrets[index].timer;
                    int host = this.turrets[index].hostIndex;
                    int mountX = (this.enemies[host].x >> 8) + this.enemies[host].childOffsetX[this.turrets[index].mountIndex];
                    int mountY = (this.enemies[host].y >> 8) + this.enemies[host].childOffsetY[this.turrets[index].mountIndex];
                    // Mount offsets are in pixels and positions are in fixed point with 8
                    // fractional bits, hence the shift back.
                    this.turrets[index].x = mountX << 8;
                    this.turrets[index].y = mountY << 8;
                    this.turrets[index].update();
                    if (this.turrets[index].continuous) {
                        // An interval of 0 would throw ArithmeticException here.
                        if (this.turrets[index].timer % this.turrets[index].interval == 0) {
                            this.fireTurretBurst(this.turrets[index].bulletType, this.turrets[index].pattern, this.turrets[index].x, this.turrets[index].y);
                        }
                    } else {
                        int shot = 0;
                        // Every fireTimes entry equal to the current timer fires, so a duplicated
                        // time fires the burst twice in one tick.
                        while (shot < this.turrets[index].shootDelays.length) {
                            if (this.turrets[index].timer == this.turrets[index].shootDelays[shot]) {
                                this.fireTurretBurst(this.turrets[index].bulletType, this.turrets[index].firePatterns[shot], this.turrets[index].x, this.turrets[index].y);
                            }
                            ++shot;
                        }
                    }

                    if (this.turrets[index].actionType == 2) {
                        int dx = (player.x >> 8) - (this.enemies[host].x >> 8);
                        int dy = (player.y >> 8) - (this.enemies[host].y >> 8);
                        // The eight codes from directionIndex map onto facings 0..7 in this cyclic
                        // order: 2, 3, 6, 9, 8, 7, 4, 1. The angle is measured from the host
                        // enemy's centre, not from the turret's mount point.
                        switch (directionIndex(dx, dy)) {
                            case 6: {
                                this.turrets[index].setFacing((byte) 6, 2);
                                break;
                            }
                            case 9: {
                                this.turrets[index].setFacing((byte) 9, 3);

                                break;
                            }
                            case 8: {
                                this.turrets[index].setFacing((byte) 8, 4);

                                break;
                            }
                            case 7: {
                                this.turrets[index].setFacing((byte) 7, 5);

                                break;
                            }
                            case 4: {
                                this.turrets[index].setFacing((byte) 4, 6);
                                break;
                            }
                            case 1: {
                                this.turrets[index].setFacing((byte) 1, 7);
                                break;
                            }
                            case 2: {
                                this.turrets[index].setFacing((byte) 2, 0);
                                break;
                            }
                            case 3: {
                                this.turrets[index].setFacing((byte) 3, 1);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            --index;
        }
    }

    /**
     * Maps a pixel offset to one of eight direction codes by comparing the fixed-point slope (dy
     * << 8) / dx with 92 and 706. Those bounds are slopes of 92/256 ≈ 0.36 and 706/256 ≈ 2.76. For
     * example, dx = 10 and dy = 5 gives ratio 128, which falls in the middle band, so it returns
     * 9. A vertical offset (dx == 0) returns 2 when dy is negative and 8 otherwise. A purely
     * horizontal offset returns 6 or 4 by the sign of dx.
     */
    private static byte directionIndex(int dx, int dy) {
        if (dx == 0) {
            if (dy < 0) {
                return 2;
            }
            return 8;
        }
        // Integer division truncates toward zero. An offset that is nearly horizontal but has dy
        // != 0 can leave ratio at 0, which none of the bands below match, so it falls through to
        // the final return.
        int ratio = (dy << 8) / dx;
        if (dy > 0) {
            if (ratio > 0 && ratio <= 92) {
                return 6;
            }
            if (ratio > 92 && ratio <= 706) {
                return 9;
            }
            if (ratio > 706) {
                return 8;
            }
            if (ratio < -706) {
                return 8;
            }
            if (ratio >= -706 && ratio <= -92) {
                return 7;
            }
            if (ratio > -92 && ratio < 0) {
                return 4;
            }
        } else {
            if (dy < 0) {
                if (ratio > 0 && ratio <= 92) {
                    return 4;
                }
                if (ratio > 92 && ratio <= 706) {
                    return 1;
                }
                if (ratio > 706) {
                    return 2;
                }
                if (ratio < -706) {
                    return 2;
                }
                if (ratio >= -706 && ratio <= -92) {
                    return 3;
                }
                if (ratio > -92 && ratio < 0) {
                    return 6;
                }
            } else {
                if (dx > 0) {
                    return 6;
                }
                return 4;
            }
        }
        // Reached only when ratio is 0 with dy != 0.
        return (byte) 9;
    }

    /**
     * Spawns one burst by pattern. 0 fires one shot at 90. 1 fires 60 and 120. 2 fires 45, 90 and
     * 135. 3 fires five shots from 70 to 110 in steps of 10. 4 fires eight shots 45 apart. 5 fires
     * twelve shots 30 apart. 6 fires one shot aimed at the player. Any other value fires nothing.
     */
    private void fireBurst(short bulletType, short pattern, int ox, int oy) {
        int shot;
        switch (pattern) {
            case 0: {
                this.spawnBullet(bulletType, (byte) 0, ox, oy, 90);
                break;
            }
            case 1: {
                shot = 0;
                while (shot < 2) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, 60 + shot * 60);
                    ++shot;
                }
                break;
            }
            case 2: {
                shot = 0;
                while (shot < 3) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, 45 + shot * 45);
                    ++shot;
                }
                break;
            }
            case 3: {
                shot = 0;
                while (shot < 5) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, 70 + shot * 10);
                    ++shot;
                }
                break;
            }
            case 4: {
                shot = 0;
                while (shot < 8) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, shot * 45);
                    ++shot;
                }
                break;
            }
            case 5: {
                shot = 0;
                while (shot < 12) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, shot * 30);
                    ++shot;
                }
                break;
            }
            case 6: {
                // aimed at the player
                int[] heading = Geometry.direction(ox, oy, player.x, player.y);
                this.spawnBulletAt(bulletType, (byte) 0, ox, oy, heading[0], heading[1]);
            }
        }
    }

    /**
     * Same patterns and angles as fireBurst.
     */
    private void fireTurretBurst(short bulletType, short pattern, int ox, int oy) {
        int shot;
        switch (pattern) {
            case 0: {
                this.spawnBullet(bulletType, (byte) 0, ox, oy, 90);
                break;
            }
            case 1: {
                shot = 0;
                while (shot < 2) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, 60 + shot * 60);
                    ++shot;
                }
                break;
            }
            case 2: {
                shot = 0;
                while (shot < 3) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, 45 + shot * 45);
                    ++shot;
                }
                break;
            }
            case 3: {
                shot = 0;
                while (shot < 5) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, 70 + shot * 10);
                    ++shot;
                }
                break;
            }
            case 4: {
                shot = 0;
                while (shot < 8) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, shot * 45);
                    ++shot;
                }
                break;
            }
            case 5: {
                shot = 0;
                while (shot < 12) {
                    this.spawnBullet(bulletType, (byte) 0, ox, oy, shot * 30);
                    ++shot;
                }
                break;
            }
            case 6: {
                // aimed at the player
                int[] heading = Geometry.direction(ox, oy, player.x, player.y);
                this.spawnBulletAt(bulletType, (byte) 0, ox, oy, heading[0], heading[1]);
            }
        }
    }

    /**
     * Takes the highest-numbered free slot (state 0) and fills it from the template for
     * bulletType. If every slot is busy, the shot is silently dropped, so a large burst can come
     * out partial.
     */
    private void spawnBullet(short bulletType, byte kind, int ox, int oy, int angle) {
        int slot = this.enemyShots.length - 1;
        while (slot >= 0) {
            if (this.enemyShots[slot].state == 0) {
                this.enemyShots[slot].copyFrom(this.enemyShotTemplates[bulletType]);
                this.enemyShots[slot].imageId = this.enemyShotTemplates[bulletType].imageId;
                this.enemyShots[slot].shotIndex = this.enemyShotTemplates[bulletType].shotIndex;
                this.enemyShots[slot].setFixedPosition(ox, oy);
                // The velocity is the template speed scaled by the Geometry cosine and sine of the
                // angle in degrees.
                int vx = this.enemyShotTemplates[bulletType].speed * Geometry.cos(angle);
                int vy = this.enemyShotTemplates[bulletType].speed * Geometry.sin(angle);
                this.enemyShots[slot].setVelocity(vx, vy);
                this.enemyShots[slot].setFrame(0);
                // State 2 is the only state updateBullets moves and tests for hits.
                this.enemyShots[slot].state = 2;
                this.enemyShots[slot].visible = true;
                return;
            }
            --slot;
        }
    }

    /**
     * Same as spawnBullet, but the caller supplies the direction components instead of an angle.
     */
    private void spawnBulletAt(short bulletType, byte kind, int ox, int oy, int dirX, int dirY) {
        int slot = this.enemyShots.length - 1;
        while (slot >= 0) {
            if (this.enemyShots[slot].state == 0) {
                this.enemyShots[slot].copyFrom(this.enemyShotTemplates[bulletType]);
                this.enemyShots[slot].imageId = this.enemyShotTemplates[bulletType].imageId;
                this.enemyShots[slot].shotIndex = this.enemyShotTemplates[bulletType].shotIndex;
                this.enemyShots[slot].setFixedPosition(ox, oy);
                int vx = this.enemyShotTemplates[bulletType].speed * dirX;
                int vy = this.enemyShotTemplates[bulletType].speed * dirY;
                this.enemyShots[slot].setVelocity(vx, vy);
                this.enemyShots[slot].setFrame(0);
                this.enemyShots[slot].state = 2;
                this.enemyShots[slot].visible = true;
                return;
            }
            --slot;
        }
    }

    /**
     * Frees any bullet that is already free or has left the collider area. Moves live bullets and
     * tests each against the player's pixel position using unit sizes.
     */
    private void updateBullets() {
        int slot = this.enemyShots.length - 1;
        while (slot >= 0) {
            if (this.enemyShots[slot].state != 0 && this.collider.overlaps(this.enemyShots[slot].x >> 8, this.enemyShots[slot].y >> 8, this.enemyShots[slot].width, this.enemyShots[slot].height, 0)) {
                switch (this.enemyShots[slot].state) {
                    case 2: {
                        this.enemyShots[slot].move();
                        this.enemyShots[slot].update();
                        if (player.visible && !player.invincible && this.enemyShots[slot].collides(player, player.x >> 8, player.y >> 8, 1, this.enemyShots[slot].x >> 8, this.enemyShots[slot].y >> 8, 1, 1)) {
                            // While shielded, damage drains baseHealth instead of the player. When
                            // it reaches 0 or below, the shield effect is hidden and the shield
                            // drops.
                            if (player.shielded) {
                                this.shieldHealth -= this.enemyShots[slot].damage;
                                if (this.shieldHealth <= 0) {
                                    this.effectUnits[player.shieldIndex].state = 0;
                                    this.effectUnits[player.shieldIndex].visible = false;
                                    player.shielded = false;
                                }
                            } else {
                                player.takeDamage(this.enemyShots[slot].damage);
                            }
                            // Runs on every hit, whether shielded or not.
                            GameCanvas.flashPlayerHit();
                            this.enemyShots[slot].visible = false;
                            // A bullet is consumed by its first hit.
                            this.enemyShots[slot].state = 0;
                            // This is checked after every hit, including shielded ones. Death sets
                            // state 3, restarts ticks and sets a delay of 90.
                            if (player.health <= 0) {
                                player.state = 3;
                                this.actorLasers[0].active = false;
                                player.ticks = 0;
                                player.setCooldown(90);
                            }
                        }
                    }
                }
            } else {
                this.enemyShots[slot].state = 0;
                this.enemyShots[slot].visible = false;
            }
            --slot;
        }
    }

    /**
     * A slot is free while its state is 0. Setting state to 2 below marks it taken. Copies the look
     * of beamTemplates[0]. If no slot is free, nothing is spawned.
     */
    private void spawnEnemyBeam(short bulletMode, int hostIndex, int offsetX, int offsetY, int lifetime) {
        int slot = this.beams.length - 1;
        while (slot >= 0) {
            if (this.beams[slot].state == 0) {
                this.beams[slot].flag = this.beamTemplates[0].flag;
                // A new array is made, so later colour changes on this slot do not reach the
                // template.
                this.beams[slot].colors = new int[3];
                this.beams[slot].colors[0] = this.beamTemplates[0].colors[0];
                this.beams[slot].colors[1] = this.beamTemplates[0].colors[1];
                this.beams[slot].colors[2] = this.beamTemplates[0].colors[2];
                this.beams[slot].width = this.beamTemplates[0].width;
                this.beams[slot].speed = this.beamTemplates[0].speed;
                this.beams[slot].damage = this.beamTemplates[0].damage;
                this.beams[slot].score = this.beamTemplates[0].score;
                this.beams[slot].animated = this.beamTemplates[0].animated;
                this.beams[slot].frames = this.beamTemplates[0].frames;
                this.beams[slot].frameIndex = 0;
                // Overwritten with lifetime further down.
                this.beams[slot].lifetime = 0;
                this.beams[slot].hostIndex = hostIndex;
                this.beams[slot].offsetX = offsetX;
                this.beams[slot].offsetY = offsetY;
                this.beams[slot].lifetime = lifetime;
                this.beams[slot].state = 2;
                this.beams[slot].active = true;
                return;
            }
            --slot;
        }
    }


    /**
     * detect collision
     */
    private void updateEnemyBeams() {
        for (int i = 0; i < beams.length; i++) {

            switch (beams[i].state) {
                case 2:

                    // speedY counts the frames the beam has left; the beam is switched off once it
                    // reaches zero.
                    beams[i].lifetime--;

                    // Positions are 8.8 fixed point, so width << 7 is half the width in those
                    // units and centres the beam on the anchor enemy; a 16-pixel beam shifts left
                    // by 2048, which is 8 pixels.
                    beams[i].x = enemies[beams[i].hostIndex].x + beams[i].offsetX - (beams[i].width << 7);
                    beams[i].y = enemies[beams[i].hostIndex].y + beams[i].offsetY;
                    // Each frame the beam first reaches full screen height again, so it stays cut
                    // short only while the player is under it.
                    beams[i].height = screenHeight;

                    if (!player.blocked && player.intersects(player.x >> 8, player.y >> 8, beams[i].x >> 8, beams[i].y >> 8, beams[i].width, beams[i].height)) {

                        player.takeDamage(beams[i].damage);
                        // On a hit the beam is cut short to end at the player: the distance from
                        // its top to the player, shifted back to whole pixels.
                        beams[i].height = (player.y - (enemies[beams[i].hostIndex].y + beams[i].offsetY)) >> 8;

                        flashPlayerHit();
                        // Checked after tickStage, so a fatal hit still advances an even phase.
                        if (player.health <= 0) {
                            player.state = 3;
                            actorLasers[0].active = false;
                            player.ticks = 0;
                            player.setCooldown(90);
                        }
                    }

                    if (beams[i].lifetime <= 0) {
                        beams[i].state = 0;
                        beams[i].active = false;
                    }
                    break;
            }
        }
    }

    /**
     * Moves the player on to the next phase when the current one is even.
     */
    private static void flashPlayerHit() {

        // Only an even phase moves on, so several hits while the phase is odd advance it just
        // once.
        if (player.animStep % 2 == 0) {
            player.setAnimation(player.animStep + 1);
            player.animFrame = player.frameTotal - 1;
        }
    }

    /**
     * Starts an effect from the given template in the last free slot.
     */
    private void spawnEffect(byte kind, byte animation, int x, int y, int a, int b, int c, int d, int e, int f) {
        // Searches from the top index down; if no slot has state 0, the effect is dropped without
        // notice.
        for (int i = effectUnits.length - 1; i >= 0; i--) {
            if (effectUnits[i].state == 0) {
                effectUnits[i].copyFrom(blastEffects[kind]);
                effectUnits[i].variant = (byte) blastEffects[kind].variant;
                effectUnits[i].kind = blastEffects[kind].kind;
                effectUnits[i].imageId = blastEffects[kind].imageId;
                effectUnits[i].setAnimation(animation);
                effectUnits[i].state = 1;
                effectUnits[i].visible = true;


                effectUnits[i].setPosition(x, y, 0);
                effectUnits[i].setSpeed(0);
                effectUnits[i].frameTick = 0;
                effectUnits[i].speedX = 0;
                effectUnits[i].lifetime = 0;
                effectUnits[i].countdown = 0;
                if (kind == 1) {
                    // The player keeps the slot index of the last kind 1 effect started.
                    player.shieldIndex = i;
                }
                break;
            }
        }
    }

    /**
     * Advances all running effects and retires the finished ones.
     */
    private void updateEffects() {
        for (int i = effectUnits.length - 1; i >= 0; i--) {
            switch (effectUnits[i].variant) {
                case 0:
                    switch (effectUnits[i].state) {
                        case 1:
                            // The end is tested before advance, so the effect is hidden on the
                            // frame its counter reaches the last frame index.
                            if (effectUnits[i].animFrame == effectUnits[i].frameCount() - 1) {
                                effectUnits[i].state = 0;
                                effectUnits[i].visible = false;
                            }
                            effectUnits[i].update();

                            break;
                    }
                    break;
                case 1:
                    switch (effectUnits[i].state) {
                        case 1:
                            effectUnits[i].countdown--;
                            if (effectUnits[i].countdown <= 0) {
                                effectUnits[i].state = 0;
                                effectUnits[i].visible = false;
                            } else {
                                effectUnits[i].update();
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (effectUnits[i].state) {
                        case 1:
                            effectUnits[i].countdown--;
                            effectUnits[i].update();


                            // follows the player
                            if (effectUnits[i].kind == 1) {
                                effectUnits[i].setPosition(player.x >> 8, (player.y >> 8) -
                                        24, 0);
                            }
                            // screen-wide blast: hits at fixed points of the countdown
                            if (effectUnits[i].kind == 2) {
                                effectUnits[i].updateEffect();
                                // The blast acts at fixed points of its countdown: kind 2 bullets
                                // turn into shots at 19 and enemies take damage at 10; each
                                // happens once, because the countdown only falls.
                                if (effectUnits[i].countdown == 19)
                                    convertBulletsToItems();

                                else if (effectUnits[i].countdown == 10)
                                    damageAllEnemies();


                                // While the countdown is not negative, five small explosions per
                                // frame are scattered over the blast box, shifted 100 pixels down;
                                // one placed in a slot below i is advanced in this same pass.
                                if (effectUnits[i].countdown >= 0) {
                                    for (int j = 0; j < 5; j++) {
                                        spawnEffect((byte) 0, (byte) 0,
                                                effectUnits[i].screenX + Geometry.random(-effectUnits[i].width >> 1, effectUnits[i].width >> 1),
                                                100 + effectUnits[i].screenY + Geometry.random(-effectUnits[i].height >> 1, effectUnits[i].height >> 1),
                                                0, 0, 0, 0, 0, 0);
                                    }
                                } else {
                                    effectUnits[i].state = 0;
                                    effectUnits[i].visible = false;
                                    // The player stays blocked, and so out of reach of the beam
                                    // checks in updatePlayerBullets, until the blast ends here.
                                    player.blocked = false;
                                }

                            }
                            break;
                    }
                    break;
            }
        }
    }

    // turns every flying bullet of kind 2 into a shot
    private void convertBulletsToItems() {
        for (int i = 0; i < enemyShots.length; i++) {
            switch (enemyShots[i].state) {
                case 2:
                    enemyShots[i].state = 0;
                    enemyShots[i].visible = false;
                    // Shifted to whole pixels because spawnShot places shots by pixel coordinates.
                    spawnItem((short) 1, enemyShots[i].x >> 8, enemyShots[i].y >> 8);
                    break;
            }
        }
    }

    // deals 100 damage to every living enemy or to its members
    private void damageAllEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].visible) {

                // Damage to an engaged group goes to its members, not to the enemy itself; engaged
                // ends false only once every member is in state 3.
                if (enemies[i].hasTurrets && enemies[i].linked) {
                    for (int j = 0; j < enemies[i].actorSlots.length; j++) {
                        int id = enemies[i].actorSlots[j];
                        turrets[id].takeDamage(100);
                        if (turrets[id].health <= 0) {
                            turrets[id].visible = false;
                            turrets[id].state = 3;
                            spawnEffect((byte) 0, (byte) turrets[id].explosionType, turrets[id].x >> 8,
                                    turrets[id].y >> 8, 0, 0, 0, 0, 0, 0);


                            for (int m = 0; m < enemies[i].actorSlots.length; m++) {
                                if (turrets[enemies[i].actorSlots[m]].state != 3) {
                                    enemies[i].hasTurrets = true;
                                    break;
                                } else {
                                    if (enemies[i].phase == 6) {
                                        enemies[i].nextPhase();
                                        enemies[i].state = 2;
                                    }
                                    enemies[i].hasTurrets = false;
                                }
                            }
                        }
                    }
                } else {
                    enemies[i].takeDamage(100);
                    if (enemies[i].health <= 0)
                        killEnemy(i);
                }
            }
        }
    }

    /**
     * Starts a shot of the given type in the last free slot.
     */
    private void spawnItem(short type, int x, int y) {
        for (int i = itemPool.length - 1; i >= 0; i--) {
            if (itemPool[i].state == 0) {
                // A fresh object replaces the slot, so age, speed and other fields never carry
                // over from the shot that used it before.
                itemPool[i] = null;
                itemPool[i] = new Bonus();

                itemPool[i].copyFrom(itemTemplates[type]);

                itemPool[i].setPosition(x, y);
                itemPool[i].setKind(type);

                // Values 0 to 3 give 45, 135, 225 or 315, the diagonals that the edge reflection
                // in updateShots maps.
                int randomAngle = Geometry.random(0, 3) * 90 + 45;
                switch (type) {
                    case 1:
                        itemPool[i].speed = 10;
                        // Type 1 flies straight at angle 270 with speed 10 instead of taking a
                        // random diagonal.
                        itemPool[i].setAngle(270);
                        break;
                    case 2:
                        itemPool[i].setAngle(randomAngle);
                        break;
                    case 3:
                        itemPool[i].setAngle(randomAngle);
                        break;
                    case 4:
                        itemPool[i].setAngle(randomAngle);
                        break;
                }
                itemPool[i].state = 1;
                itemPool[i].visible = true;
                return;
            }
        }
    }

    /**
     * Moves the shots, bounces them off the level edges and lets the player collect them.
     */
    private void updateItems() {
        for (int i = itemPool.length - 1; i >= 0; i--) {
            // A shot outside the collider area is removed at once by the else branch.
            if (itemPool[i].state != 0 && collider.overlaps(itemPool[i].x >> 8, itemPool[i].y >> 8, itemPool[i].width, itemPool[i].height, itemPool[i].height)) {
                switch (itemPool[i].state) {
                    case 1:
                        itemPool[i].age++;
                        itemPool[i].update();

                        switch (itemPool[i].kind) {
                            case 0:
                                if (camera.scrolling) {
                                    // Drifts with the level by the scroll offset; setPosition
                                    // takes whole pixels, hence the shift by 8.
                                    itemPool[i].setPosition(itemPool[i].x >> 8, (itemPool[i].y >> 8) + camera.scrollSpeed);
                                }

                                break;
                            case 1:
                                itemPool[i].move();

                                // Bounces for ten frames, then turns to angle 90.
                                if (itemPool[i].age == 10)
                                    itemPool[i].setAngle(90);

                                break;
                            case 2:
                            case 3:
                            case 4:
                                itemPool[i].move();
                                if (itemPool[i].boxLeft(itemPool[i].x >> 8, 0) < 0 ||
                                        itemPool[i].boxTop(itemPool[i].y >> 8, 0) < 0
                                        || itemPool[i].boxLeft(itemPool[i].x >> 8, 0) + itemPool[i].boxWidth(0) > camera.width
                                        || itemPool[i].boxTop(itemPool[i].y >> 8, 0) + itemPool[i].boxHeight(0) > camera.height) {
                                    // Only one edge is reflected per frame, tested left, top,
                                    // right, bottom; in a corner the second edge is handled on a
                                    // later frame. Each reflection mirrors the diagonal, e.g. on
                                    // the left edge 135 becomes 45.
                                    if (itemPool[i].boxLeft(itemPool[i].x >> 8, 0) < 0)

                                        itemPool[i].setAngle(itemPool[i].angle == 135 ? 45 : (itemPool[i].angle == 225 ? 315 : itemPool[i].angle));
                                    else if (itemPool[i].boxTop(itemPool[i].y >> 8, 0) < 0)

                                        itemPool[i].setAngle(itemPool[i].angle == 225 ? 135 : (itemPool[i].angle == 315 ? 45 : itemPool[i].angle));
                                    else if (itemPool[i].boxLeft(itemPool[i].x >> 8, 0) + itemPool[i].boxWidth(0) > camera.width)

                                        itemPool[i].setAngle(itemPool[i].angle == 45 ? 135 : (itemPool[i].angle == 315 ? 225 : itemPool[i].angle));
                                    else if (itemPool[i].boxTop(itemPool[i].y >> 8, 0) + itemPool[i].boxHeight(0) > camera.height)

                                        itemPool[i].setAngle(itemPool[i].angle == 45 ? 315 : (itemPool[i].angle == 135 ? 225 : itemPool[i].angle));

                                }
                                // The shot is then pushed back one pixel at a time until it lies
                                // fully inside the level, so the next frame starts inside.
                                while (itemPool[i].boxLeft(itemPool[i].x >> 8, 0) < 0)
                                    itemPool[i].moveBy(1, 0);
                                while (itemPool[i].boxTop(itemPool[i].y >> 8, 0) < 0)
                                    itemPool[i].moveBy(0, 1);
                                while (itemPool[i].boxLeft(itemPool[i].x >> 8, 0) + itemPool[i].boxWidth(0) > camera.width)
                                    itemPool[i].moveBy(-1, 0);
                                while (itemPool[i].boxTop(itemPool[i].y >> 8, 0) + itemPool[i].boxHeight(0) > camera.height)
                                    itemPool[i].moveBy(0, -1);
                                break;
                        }

                        // A shot lives 500 frames; from 450 to 499 it blinks, shown on even ages
                        // and hidden on odd ones; at 500 it falls through to the removal below.
                        if (itemPool[i].age < 500) {
                            if (itemPool[i].age >= 450) {
                                if (itemPool[i].age % 2 == 0)
                                    itemPool[i].visible = true;
                                else
                                    itemPool[i].visible = false;
                            }
                            // not collected yet: the shot stays active
                            if (!itemPool[i].collides(player, player.x >> 8, player.y >> 8, 0, itemPool[i].x >> 8, itemPool[i].y >> 8, 0, 1)) {
                                // Leaves the outer switch and skips the removal below, so an
                                // uncollected shot stays active.
                                break;
                            }
                            switch (itemPool[i].kind) {
                                case 0:
                                case 1:
                                    coinBonus += 10;
                                    break;
                                case 2:
                                    player.specialCount = player.specialCount + 1;
                                    break;
                                case 3:
                                    player.health += 50;
                                    // Health is capped at maxHealth, e.g. 80 of 100 plus 50 gives
                                    // 100.
                                    player.health = player.health > player.maxHealth ? player.maxHealth : player.health;
                                    break;
                                case 4:
                                    player.shielded = true;
                                    shieldHealth = 100;
                                    // The shield effect starts 24 pixels above the player; being
                                    // kind 1, it also sets player.bulletIndex.
                                    spawnEffect((byte) 1, (byte) 0, player.x >> 8, (player.y >> 8) - 24, 0, 0, 0, 0, 0, 0);
                                    break;
                            }
                        }
                        itemPool[i].state = 0;
                        itemPool[i].visible = false;
                        break;
                }
            } else {
                itemPool[i].state = 0;
                itemPool[i].visible = false;
            }
        }
    }



    /**
     * Nine-slice fill: the image is cut into a 3x3 grid, and frame holds {x, y, rows, cols}. Each
     * cell is clipped to one third of the image, and the whole image is shifted so the matching
     * source third shows through. Corners use source thirds 0 or 2, edges and the inside use third
     * 1. Example: a 30x30 image with cols 5 puts the top-right cell at x+40, with the image drawn
     * at x+20, so columns 20–29 show.
     */
    private static void drawTiledFrame(Graphics graphics, Image image, int[] frame) {
        for (int i = 0; i < frame[2]; i++) {
            for (int j = 0; j < frame[3]; j++) {
                graphics.setClip(frame[0] + ((j * image.getWidth()) / 3), frame[1] + ((i * image.getHeight()) / 3), image.getWidth() / 3, image.getHeight() / 3);
                // Corner tests must stay ahead of the edge tests. With rows or cols of 1, a cell
                // is both first and last, and the first match wins.
                if (i == 0 && j == 0) {
                    graphics.drawImage(image, frame[0], frame[1], Graphics.LEFT | Graphics.TOP);
                } else if (i == 0 && j == frame[3] - 1) {
                    graphics.drawImage(image, frame[0] + (((j - 2) * image.getWidth()) / 3), frame[1] + ((i * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                } else if (i == frame[2] - 1 && j == 0) {
                    graphics.drawImage(image, frame[0] + ((j * image.getWidth()) / 3), frame[1] + (((i - 2) * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                } else if (i == frame[2] - 1 && j == frame[3] - 1) {
                    graphics.drawImage(image, frame[0] + (((j - 2) * image.getWidth()) / 3), frame[1] + (((i - 2) * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                } else if (i == 0 && j > 0 && j < frame[3] - 1) {
                    graphics.drawImage(image, frame[0] + (((j - 1) * image.getWidth()) / 3), frame[1] + ((i * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                } else if (j == 0 && i > 0 && i < frame[2] - 1) {
                    graphics.drawImage(image, frame[0] + ((j * image.getWidth()) / 3), frame[1] + (((i - 1) * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                } else if (i == frame[2] - 1 && j > 0 && j < frame[3] - 1) {
                    graphics.drawImage(image, frame[0] + (((j - 1) * image.getWidth()) / 3), frame[1] + (((i - 2) * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                } else if (j == frame[3] - 1 && i > 0 && i < frame[2] - 1) {
                    graphics.drawImage(image, frame[0] + (((j - 2) * image.getWidth()) / 3), frame[1] + (((i - 1) * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(image, frame[0] + (((j - 1) * image.getWidth()) / 3), frame[1] + (((i - 1) * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // Reset the clip so later drawing is not confined to the last cell.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Same nine-slice fill as drawTiledFrame, with the frame passed as separate arguments.
     */
    private static void drawTiledRect(Graphics graphics, Image image, int x, int y, int rows, int cols) {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                graphics.setClip(x + ((j * image.getWidth()) / 3), y + ((i * image.getHeight()) / 3), image.getWidth() / 3, image.getHeight() / 3);
                if (i == 0 && j == 0) {
                    graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
                } else if (i == 0 && j == cols - 1) {
                    graphics.drawImage(image, x + (((j - 2) * image.getWidth()) / 3), y + ((i * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                } else if (i == rows - 1 && j == 0) {
                    graphics.drawImage(image, x + ((j * image.getWidth()) / 3), y + (((i - 2) * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                } else if (i == rows - 1 && j == cols - 1) {
                    graphics.drawImage(image, x + (((j - 2) * image.getWidth()) / 3), y + (((i - 2) * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                } else if (i == 0 && j > 0 && j < cols - 1) {
                    graphics.drawImage(image, x + (((j - 1) * image.getWidth()) / 3), y + ((i * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                } else if (j == 0 && i > 0 && i < rows - 1) {
                    graphics.drawImage(image, x + ((j * image.getWidth()) / 3), y + (((i - 1) * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                } else if (i == rows - 1 && j > 0 && j < cols - 1) {
                    graphics.drawImage(image, x + (((j - 1) * image.getWidth()) / 3), y + (((i - 2) * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                } else if (j == cols - 1 && i > 0 && i < rows - 1) {
                    graphics.drawImage(image, x + (((j - 2) * image.getWidth()) / 3), y + (((i - 1) * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(image, x + (((j - 1) * image.getWidth()) / 3), y + (((i - 1) * image.getHeight()) / 3), Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawBackdrop(Graphics graphics) {
        graphics.drawImage(introImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // The lower image is drawn only while its top edge is still on screen.
        if (bottomY < screenHeight) {
            graphics.drawImage(introImages[1], centerX, bottomY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public static void drawImageRegion(Graphics graphics, Image image, int transform, int x, int y, int anchor) {
        // Any exception from drawRegion, for example from a bad transform or anchor, is swallowed,
        // so nothing is drawn and paint is not interrupted.
        try {
            graphics.drawRegion(image,
                   0,         /* 좌표X */
                   0,               /* 좌표Y */
                   image.getWidth(),  /* width */
                   image.getHeight(),  /* height */
                    transform,     /* 변환 */
                    x,        /* X on canvas */
                    y,        /* Y on canvas */
                    anchor
                   );
        } catch (Exception e) {
        }
    }

    /**
     * Clips a 7x10 window at (x, y) and slides the strip left by srcX, so glyph n needs srcX
     * = n*7. Digit 3 shows columns 21–27.
     */
    private static void drawGlyph(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int glyphWidth, int glyphHeight) {
        graphics.setClip(x, y, 7, 10);
        graphics.drawImage(image, x - srcX, y, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawNumberPair(Graphics graphics, Image image, int x, int y, int value, int max) {
        drawNumber(graphics, image, x - 0x15, y, value);
        // 0x62 is 98, which is glyph index 14 in the 7 px strip, past the ten digits. The two
        // values are centred 0x15 (21) px to each side.
        drawGlyph(graphics, image, x, y, 0x62, 0, 7, 10);
        drawNumber(graphics, image, x + 0x15, y, max);
    }

    /**
     * The digit is taken modulo 10, so it always selects one of the first ten 7 px glyphs.
     */
    private static void drawDigit(Graphics graphics, Image image, int x, int y, int digit) {
        int digitValue = digit % 10;
        drawGlyph(graphics, image, x, y, digitValue * 7, 0, 7, 10);
    }

    /**
     * Draws number centred on x with 8 px per digit (7 px glyph plus 1 px gap). Negative numbers
     * show as a single 0.
     */
    private static void drawNumber(Graphics graphics, Image image, int x, int y, int number) {

        if (number < 0) {
            drawDigit(graphics, image, x, y, 0);
        } else if (number < 10) {
            drawDigit(graphics, image, x, y, number);
        } else if (number < 100) {
            drawDigit(graphics, image, x - 4,   y,   number / 10);
            drawDigit(graphics, image, x + 4,   y,   number % 10);
        } else if (number < 1000) {
            drawDigit(graphics, image, x - 8,   y,   number / 100);
            drawDigit(graphics, image, x,       y,   (number / 10) % 10);
            drawDigit(graphics, image, x + 8,   y,   number % 10);
        } else if (number < 10000) {
            drawDigit(graphics, image, x - 12,  y,   number / 1000);
            drawDigit(graphics, image, x - 4,   y,   (number / 100) % 10);
            drawDigit(graphics, image, x + 4,   y,   (number / 10) % 10);
            drawDigit(graphics, image, x + 12,  y,   number % 10);
        } else if (number < 100000) {
            drawDigit(graphics, image, x - 16,   y,  number / 10000);
            drawDigit(graphics, image, x - 8,    y,  (number / 1000) % 10);
            drawDigit(graphics, image, x,        y,  (number / 100) % 10);
            drawDigit(graphics, image, x + 8,    y,  (number / 10) % 10);
            drawDigit(graphics, image, x + 16,   y,  number % 10);
        } else {
            drawDigit(graphics, image, x - 19,   y,  number / 100000);
            drawDigit(graphics, image, x - 12,   y,  (number / 10000) % 10);
            drawDigit(graphics, image, x - 4,    y,  (number / 1000) % 10);
            drawDigit(graphics, image, x + 4,    y,  (number / 100) % 10);
            drawDigit(graphics, image, x + 12,   y,  (number / 10) % 10);
            // Spacing is uneven here: the outer digits sit 7 px out, the rest 8 px. At 1,000,000
            // or more, the lead value is 10 or greater and drawDigit keeps only its last digit, so
            // 1234567 shows as 234567.
            drawDigit(graphics, image, x + 19,   y,  number % 10);
        }
    }


    public static void stopGameLoop() {
        // Clears loopRunning before the collection request.
        loopRunning = false;
        System.gc();
    }

    public static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Stops the audio player safely
     */
    private void stopPlayer() {
        // Any MediaException is dropped, and the player stays allocated.
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (MediaException e) {
        }
    }

    /**
     * Loads and starts audio from the given path
     */
    private void loadPlayer(String path, String mimeType) {

        InputStream inputStream = null;
        try {
            if ((inputStream = getClass().getResourceAsStream(path)) != null) {
                // 플레이어 생성
                if (musicPlayer == null) {
                    // A player is only built when none exists, which is why playTrack releases the
                    // old one first.
                    try {
                        musicPlayer = Manager.createPlayer(inputStream, mimeType);
                    } finally {
                        // No player took the stream, so it is closed here.
                        if (musicPlayer == null) {
                            inputStream.close();
                        }
                    }
                }

                // 플레이어 설정
                musicPlayer.stop();
                musicPlayer.realize();
                musicPlayer.prefetch();
                // -1 repeats the track until it is stopped.
                musicPlayer.setLoopCount(-1);

                // 볼륨 컨트롤 설정
                if (musicVolume == null) {
                    musicVolume = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
                    // 기본 볼륨으로 설정
                    musicVolume.setLevel(defaultVolume);
                }

            }

            // 리소스 로딩 시 지연 시간 추가
            Thread.sleep(30);
        } catch (Exception e) {
        }

        // Starting sits outside the setup try, so it still runs after a failed setup whenever a
        // player exists. It depends on the instance flag isMusicEnabled, not the static
        // musicEnabled.
        if (musicPlayer != null && isMusicEnabled) {
            try {
                musicPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Releases all music resources
     */
    private void releaseMusic() {
        stopPlayer();

        try {
            // 플레이어 리소스 정리
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
                // Clearing the reference makes the next loadPlayer create a fresh player.
                musicPlayer = null;
            }

            // 볼륨 컨트롤 해제
            if (musicVolume != null) {
                musicVolume = null;
            }

            System.gc();  // 가비지 컬렉션 힌트
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the background music for the given track
     */
    private void playTrack(byte track) {
        releaseMusic();
        switch (track) {
            case 0: 
                // Only soundSetting 0 loads a track. Any other value, including the starting
                // value 1, leaves music released and silent. Tracks outside 0–3 are silent too.
                switch (soundSetting) {
                    case 0:
                        loadPlayer("/1.mid", "audio/midi");
                        break;
                }
                break;
            case 1:
                switch (soundSetting) {
                    case 0:
                        loadPlayer("/2.mid", "audio/midi");
                        break;
                }
                break;
            case 2:
                switch (soundSetting) {
                    case 0:
                        loadPlayer("/3.mid", "audio/midi");
                        break;
                }
                break;
            case 3:
                switch (soundSetting) {
                    case 0:
                        loadPlayer("/4.mid", "audio/midi");
                        break;
                }
                break;
        }
    }

    protected final void hideNotify() {
        // When gm2010.isPauseBlocked() returns true, hiding the canvas changes nothing.
        if (gm2010.isPauseBlocked()) {
            return;
        }
        paused = true;
        updatesEnabled = false;
        clearKeyState();
        // stopPlayer keeps the player open so it can be started again.
        stopPlayer();
    }

    protected final void showNotify() {
        // Only undoes a hide that ran. paused stays true and the player is not restarted here.
        if (!updatesEnabled) {
            updatesEnabled = true;
            paused = true;
        }
    }
}
