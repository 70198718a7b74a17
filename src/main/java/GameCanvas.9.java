import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas implements Runnable
{

    private static GameMIDlet midlet;

    private boolean paused = false;

    private static boolean soundOn = true;

    private static boolean musicEnabled = true;

    private static boolean isAlive = true;

    private static int screenWidth;

    private static int screenHeight;

    private static int centerX;

    private static int centerY;

    private static long frameTime = 60L;

    private int frameCounter2 = 0;

    private static int score = 0;

    private static int tickCount = 0;

    private static int stage = 0;

    private static int actionKeyMask = 0;

    private boolean isFireHeld = false;

    private static final int[] buttonOffsets = {
        40, 0
    };

    private static final int[] buttonSizes = {
        40, 80
    };

    private static final int[] centerSlot = {
        0, 40
    };

    private static final int[] fireButtonPos = {
        80, 40
    };

    private static final int[] laneOffsetsD = {
        0, -20
    };

    private static byte mode = 0;

    private static byte gameMode = 2;

    private Image[] planeImages;

    private byte subState;

    private int pendingCount;

    private static byte difficulty = 1;

    private int dialogFlag;

    private int blinkTick;

    private byte selectedIndex;

    private byte inputMode;

    private byte[] actionCodes;

    private static final byte[] sequence = {
        1, 2, 3, 4, 5, 6, 7
    };

    private byte flightState;

    private int cellSize;

    private int[] buttonRect = new int[4];

    private int cursorStartX;

    private int[] gridSize = new int[4];

    private int listX;

    private int listY;

    private int comboCount;

    private int enemyHeight;

    private byte menuChoice;

    private int cameraX;

    public static int[] scores = new int[6];

    public static int coins;

    public static int activeUnit;

    public static GameState player;

    private BannerStrip[] actors;

    private Effect[] blastEffects;

    private SpriteSheet[] imageSets;

    private GameObject[] objects;

    private static Image[] hudImages2;

    private Level2 effects;

    private Collider collider;

    private boolean isRunning = true;

    private boolean bossMode;

    private byte bossSubPhase;

    private boolean inGame;

    private static final byte[] playerOrder = {
        9, 3, 4, 5, 6, 10
    };

    private int levelSelectIndex;

    private Player musicPlayer;

    private VolumeControl musicVolume;

    private void updateScreenState()
    {

        blinkTick++;

        switch (inputMode)
        {
        case 0:
        {

            if (isNavKeyDown(8192) || isNavKeyDown(256))
            {

                // Down wraps from the last entry to the first.
                selectedIndex = (byte) (selectedIndex < actionCodes
                        .length - 1 ? selectedIndex + 1 : 0);
            }

            if (isNavKeyDown(4096) || isNavKeyDown(4))
            {

                // Up wraps from the first entry to the last.
                selectedIndex = (byte) (selectedIndex > 0 ? selectedIndex - 1
                        : actionCodes.length - 1);
            }

            if (isFireHeld)
            {
                // Row i of the list is tested as an 80x20 box centred on centerX, at y
                // levelSelectIndex + i * cellSize.
                for (int i = 0; i <= actionCodes.length; i++)
                {
                    if (isTapInRect(centerX - 40,
                            levelSelectIndex + i * cellSize, 80, 20))
                    {
                        selectedIndex = (byte) i;
                        runAction((short) selectedIndex);

                        break;
                    }
                }
            }

            if (isNavKeyDown(65536) || isNavKeyDown(262144)
                    || isNavKeyDown(32) || isBackButtonTapped())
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

            if (isNavKeyDown(131072) || isRightButtonTapped())
            {

                inputMode = 0;

                return;
            }

            break;
        }

        case 4:
        { // difficulty selection

            if (isNavKeyDown(8192) || isNavKeyDown(32768) || isNavKeyDown(4)
                    || isNavKeyDown(16) || isNavKeyDown(4096)
                    || isNavKeyDown(16384) || isNavKeyDown(64)
                    || isNavKeyDown(256)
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

            if (isNavKeyDown(262144) || isNavKeyDown(65536) || isNavKeyDown(32)
                    || isBackButtonTapped())
            {

                // The choice is committed only on confirm. Backing out leaves difficulty
                // unchanged. This block does not return, so the back check below still runs in the
                // same tick.
                difficulty = menuChoice;

                // coins / 2 is integer division, so 5 coins gives track 2.
                playTrack((byte) (coins / 2));

                inputMode = 0;
            }

            if (isNavKeyDown(131072) || isRightButtonTapped())
            {

                inputMode = 0;

                return;
            }

            break;
        }

        case 5:
        {

            updateHelpScroll();

            if (isNavKeyDown(131072) || isRightButtonTapped())
            {

                inputMode = 0;

                return;
            }

            break;
        }

        case 6:
        {

            updateAboutScroll();

            if (isNavKeyDown(131072) || isRightButtonTapped())
            {

                inputMode = 0;

                return;
            }

            break;
        }

        case 7:
        {

            midlet.quit();

            return;
        }

        // Resumes play by leaving the in-game menu and restarting the run loop.
        case 9:
        {

            inGame = false;

            isRunning = true;

            return;
        }

        case 10:
        {

            if (isNavKeyDown(65536) || isBackButtonTapped())
            {

                // Confirming here leaves the game for mode 2 with subState reset.
                inGame = false;

                isRunning = true;

                subState = 0;
                mode = 2;
            }

            if (isNavKeyDown(131072) || isRightButtonTapped())
            {

                inputMode = 0;
            }

            break;
        }

        default:
            break;
        }
    }

    private void updateGame()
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
        if ((player.frame % 2 == 1) && player.frameTick == player.frameDelay)
        {

            player.setFrame(player.frame - 1);
        }

        if (player.invincible && player.specialActive)
        {

            player.specialTimer--;

            if (player.actionTimer >= 0)
            {

                // specialTimer starts at 20 when the special fires, so this runs once, ten ticks
                // in.
                if (player.specialTimer == 10)
                {

                    updateMonsters();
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

        player.posX += player.velocityX;

        player.posY += player.velocityY;

        // States 2 and 3 skip the level-bounds clamp.
        if (player.state != 2 && player.state != 3)
        {

            // keep the collider's body inside the level bounds
            if (collider.target.getLeft(collider.target.posX >> 8, 0) < 0
                    || collider.target.getTop(collider.target.posY >> 8, 0) < 0
                    || collider.target.getLeft(collider.target.posX >> 8, 0)
                    + collider.target.getWidth(0) > collider.level.width
                    || collider.target.getTop(collider.target.posY >> 8, 0)
                    + collider.target.getHeight(0) > collider.level.height)
            {

                int edgeX = 0;

                // edgeX is always 0 here, so every bound check below uses index 0. Each loop
                // nudges the body one pixel at a time until that edge is back inside the level.
                while (collider.target.getLeft(collider.target.posX >> 8, edgeX) < 0)
                {

                    collider.target.moveBy(1, 0);
                }

                while (collider.target.getTop(collider.target.posY >> 8, edgeX) < 0)
                {

                    collider.target.moveBy(0, 1);
                }

                while (collider.target.getLeft(collider.target.posX >> 8, edgeX)
                        + collider.target.getWidth(edgeX) > collider.level.width)
                {

                    collider.target.moveBy(-1, 0);
                }

                while (collider.target.getTop(collider.target.posY >> 8, edgeX)
                        + collider.target.getHeight(edgeX) > collider.level.height)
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
            if (player.posY >> 8 <= ((screenHeight / 5) << 2))
            {

                player.setAnimation((byte) 5, 0);

                player.stop();

                effects.scrolling = (true);

                player.state = (1);
            }

            break;

        case 1:
        {

            if (isNavKeyDown(8192) || isNavKeyDown(256))
            {

                player.velocityY = (player.speed * Geometry.sin(90));

                player.actionTimer = 4;
            }

            if (isNavKeyDown(4096) || isNavKeyDown(4))
            {

                player.velocityY = (player.speed * Geometry.sin(-90));

                player.actionTimer = 4;
            }

            if (isNavKeyDown(32768) || isNavKeyDown(64))
            {

                player.velocityX = (player.speed * Geometry.cos(0));

                player.actionTimer = 4;

                player.setAnimation((byte) 6, 10);
            }

            if (isNavKeyDown(16384) || isNavKeyDown(16))
            {

                player.velocityX = (player.speed * Geometry.cos(180));

                player.actionTimer = 4;

                player.setAnimation((byte) 4, 4);
            }

            // A press stops the plane and holds the pose for 4 ticks through actionTimer. The
            // held-key blocks below only set velocity when that axis is at rest, so they never
            // override a press.
            if (isActionKeyDown(8192) || isActionKeyDown(256)
                    || (isTapInSquareA(0 + buttonSizes[0],
                                    0 + centerY + buttonSizes[1], 30, 30)))
            {

                player.stop();

                player.actionTimer = (4);

                // Frames 12 and 6 keep their current animation.
                if (player.frame != 12 && player.frame != 6)
                {

                    player.setAnimation((byte) 8, 0);
                }
            }

            if (isActionKeyDown(4096) || isActionKeyDown(4)
                    || (isTapInSquareA(0 + buttonOffsets[0],
                                    0 + centerY + buttonOffsets[1], 30, 30)))
            {

                player.stop();

                player.actionTimer = (4);

                if (player.frame != 12 && player.frame != 6)
                {

                    player.setAnimation((byte) 2, 0);
                }
            }

            if (isActionKeyDown(32768) || isActionKeyDown(64)
                    || (isTapInSquareA(0 + fireButtonPos[0],
                                    0 + centerY + fireButtonPos[1], 30, 30)))
            {

                player.stop();

                player.actionTimer = (4);

                player.setAnimation((byte) 6, 14);
            }

            if (isActionKeyDown(16384) || isActionKeyDown(16)
                    || (isTapInSquareA(0 + centerSlot[0],
                                    0 + centerY + centerSlot[1], 30, 30)))
            {

                player.stop();

                player.actionTimer = (4);

                player.setAnimation((byte) 4, 8);
            }

            if (isHeldKey(8192) || isHeldKey(256)
                    || (isTapInSquareB(0 + buttonSizes[0],
                                    0 + centerY + buttonSizes[1], 30, 30)))
            {

                if (player.velocityY == 0)
                {

                    player.velocityY = (player.speed * Geometry.sin(90));
                }

                if (player.actionTimer <= 0)
                {

                    player.setAnimation((byte) 8, 0);
                }
            }

            if (isHeldKey(4096) || isHeldKey(4)
                    || (isTapInSquareB(0 + buttonOffsets[0],
                                    0 + centerY + buttonOffsets[1], 30, 30)))
            {

                if (player.velocityY == 0)
                {

                    player.velocityY = (player.speed * Geometry.sin(-90));
                }

                if (player.actionTimer <= 0)
                {

                    player.setAnimation((byte) 2, 2);
                }
            }

            if (isHeldKey(32768) || isHeldKey(64)
                    || (isTapInSquareB(0 + fireButtonPos[0],
                                    0 + centerY + fireButtonPos[1], 30, 30)))
            {
                if (player.velocityX == 0)
                {

                    player.velocityX = (player.speed * Geometry.cos(0));
                }

                if (player.actionTimer <= 0)
                {

                    player.setAnimation((byte) 6, 12);
                }
            }

            if (isHeldKey(16384) || isHeldKey(16)
                    || (isTapInSquareB(0 + centerSlot[0],
                                    0 + centerY + centerSlot[1], 30, 30)))
            {

                if (player.velocityX == 0)
                {

                    player.velocityX = (player.speed * Geometry.cos(180));
                }

                if (player.actionTimer <= 0)
                {

                    player.setAnimation((byte) 4, 6);
                }
            }

            // Only returns to the idle animation once the press timer has run out on one of these
            // frames. Otherwise the timer counts down.
            if (player.actionTimer <= 0
                    && (player.frame == 0 || player.frame == 0
                    || player.frame == 14 || player.frame == 8))
            {

                player.setAnimation((byte) 5, 0);
            }
            else
            {
                player.actionTimer--;
            }

            paintScene();

            // special attack
            if (isNavKeyDown(1)
                    || (isTapInSquareA(centerX + laneOffsetsD[0] - 15,
                                    0 + screenHeight + laneOffsetsD[1] - 30,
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
                        blastEffects[2].setType(0);
                        blastEffects[2].setFrame(0);

                        blastEffects[2].start(screenWidth, centerY, 0);

                        // Starts at the right edge with negative speed, so it sweeps left across
                        // the screen.
                        blastEffects[2].speedX = -8;

                        blastEffects[4].setType(0);
                        blastEffects[4].setFrame(0);

                        blastEffects[4].start(centerX, centerY, 0);

                        break;

                    case 1:
                        blastEffects[3].setType(0);
                        blastEffects[3].setFrame(0);

                        blastEffects[3].start(centerX, 0, 0);
                        // Starts at the top with positive speed, so it sweeps down.
                        blastEffects[3].speedY = 8;

                        blastEffects[4].setType(1);
                        blastEffects[4].setFrame(0);

                        blastEffects[4].start(centerX, centerY, 0);
                        break;

                    default:
                        break;
                    }

                    bossSubPhase = 0;

                    player.invincible = (true);
                    player.specialActive = (true);

                    // Both timers start at 20 so the special and the invincibility end together.
                    player.invincibleTimer = 20;
                    player.specialTimer = 20;

                    isRunning = (false);
                    bossMode = true;
                }
            }

            if (isNavKeyDown(65536) || isBackButtonTapped())
            {

                // lay out the in-game menu
                byte[] codes = playerOrder;

                inGame = true;

                isRunning = (false);

                actionCodes = codes;
                blinkTick = 0;
                inputMode = 0;
                flightState = 0;
                cursorStartX = centerX;
                selectedIndex = 0;

                // hudImages2[5] must be at least 3 px wide. A cellSize of 0 makes 120 / cellSize
                // and the divisions below throw ArithmeticException.
                cellSize = hudImages2[5].getWidth() / 3;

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
                gridSize[2] = screenHeight / cellSize;
                gridSize[3] = (screenWidth / cellSize);

                // Leftover pixels split evenly as margins, 0 in the 240x320 example.
                gridSize[0] = (0
                        + (screenWidth - gridSize[3] * cellSize) >> 1);

                gridSize[1] = (0
                        + (screenHeight - gridSize[2] * cellSize) >> 1);

                listX = gridSize[0] + 10;
                listY = gridSize[1] + (cellSize << 1);

                // Inner area inside a one-cell border per side, e.g. (15 - 2) * 16 = 208 px.
                comboCount = (gridSize[3] - 2) * cellSize;
                enemyHeight = (gridSize[2] - 3) * cellSize;

                // Y of the first list row, used by the tap test in inputMode 0.
                levelSelectIndex = gridSize[1] + (cellSize >> 1);
            }
        }
        break;

        case 2:
            BannerStrip b = actors[0];
            b.visible = (false);
            // State 2 ends the stage once the plane's top reaches y 0, switching to mode 9.
            if (player.posY >> 8 <= 0)
            {
                subState = 0;
                mode = 9;
            }
            break;

        case 3:

            for (int i = 0; i < 3; i++)
            {
                // Three particles per tick inside the plane's half extents around its centre.
                spawnEffect((byte) 0, (byte) 0, (player.posX >> 8)
                        + Geometry.random(-player.halfWidth, player.halfWidth),

                        (player.posY >> 8)
                        + Geometry.random(-player.halfHeight, player.halfHeight),
                        0, 0, 0, 0,
                        0, 0);
            }

            // blink while exploding
            if (player.stateTimer % 2 == 0)
            {
                player.visible = (false);
            }
            else
            {
                player.visible = (true);
            }

            // The dialog opens exactly once, on tick 20. Later ticks only update it until it
            // reports done.
            if (player.stateTimer == 20)

            {
                effects.scrolling = (false);

                openDialog(true, 1, null);
            }

            if (player.stateTimer > 20 && updateDialog(-1, 0, 0, screenWidth,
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

}
