import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas implements Runnable
{
    /**
     * This is static, like the screen size fields below. Each new canvas overwrites it, and the
     * values outlive the instance.
     */
    private static GameMIDlet midlet;
    private boolean paused = false;
    private static boolean switchIcon = true;
    private static boolean musicOn = true;
    private static boolean running = true;
    private static int width;
    private static int height;
    private static int centerX;
    private static int centerY;
    private static long sleepTime = 60L;
    private int frameCount = 0;
    private static int coins = 0;
    private static int score = 0;
    private static int scoreCounter = 0;
    private static int level = 0;
    private static int bestScore = 0;
    private static int levelIndex = 0;
    private static boolean firstRun = true;
    private int cursorX;
    private int cursorY;
    private boolean started = false;
    private boolean ended = false;
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    private boolean upPressed = false;
    private boolean downPressed = false;
    private boolean firePressed = false;

    // on-screen direction pad offsets {x, y}
    private static final int[] OFFSET_UP = { 40, 0 };
    private static final int[] OFFSET_DOWN = { 40, 80 };
    private static final int[] OFFSET_LEFT = { 0, 40 };
    private static final int[] OFFSET_RIGHT = { 80, 40 };
    private static final int[] OFFSET_TITLE = { 0, -20 };

    private static byte state = 0;
    private Image[] menuImages;
    private static byte displayMode = 2;
    private byte logoFrame;
    private Image[] logoImages;
    private byte logoState;
    private int logoX;
    private int logoY;
    private int logoWidth;
    private int logoHeight;
    private Image[] iconImages;
    private static byte selectedIcon = 1;
    private Image[] effectImages;
    private Effect[] effects;
    private byte effectIndex;
    private int effectX;
    private int effectY;
    private int[] upButton = { 0, 0 };
    private int[] downButton = { 0, 0 };
    private int[] leftButton = { 0, 0 };
    private int[] rightButton = { 0, 0 };
    private int[] fireButton = { 0, 0 };
    private int[] backButton = { 0, 0 };
    private int buttonX;
    private int buttonY;
    private int buttonSize;
    private Image[] buttonImages;
    private int menuIndex;
    private byte menuSelection;
    private byte menuCount;
    private byte[] menuItems;
    private static final byte[] MENU_ORDER = { 1, 2, 3, 4, 5, 6, 7 };
    /**
     * Both colour tables share 0xA23A00 at index 0. Index 1 is white for text and red for flames.
     */
    private static final int[] TEXT_COLORS = { 0xA23A00, 0xFFFFFF };
    private static final int[] FLAME_COLORS = { 0xA23A00, 0xFF0000 };
    private byte textColorIndex;
    private int flashTimer;
    /**
     * starX and starY are parallel and must keep the same length. The same holds for the layer and
     * cloud arrays below.
     */
    private int[] starX = new int[4];
    private int starCount;
    private boolean showHelp;
    private boolean showAbout;
    private boolean showScores;
    private int[] starY = new int[4];
    private int scrollX;
    private int scrollY;
    private int scrollWidth;
    private int scrollHeight;
    private byte scrollState;
    private int[] layerX = new int[4];
    private int[] layerY = new int[4];
    private int[] layerSpeed = new int[4];
    private byte textPage;
    private String[] helpLines;
    private int helpTop;
    private int helpLineHeight;
    private int helpLineCount;
    private String[] aboutLines;
    private int aboutTop;
    private int aboutLineHeight;
    private int aboutLineCount;
    private String[] scoreLines;
    private int scoreTop;
    private int scoreLineHeight;
    private int scoreLineCount;
    private int scoreX;
    private int scoreY;
    private int[] tileMap;
    private Image[] tileImages;
    private byte tileCount = 21;
    private byte tileIndex;
    private int mapX;
    private int mapY;
    private int mapSpeed;
    private int[] cloudX = new int[4];
    private int[] cloudY = new int[4];
    private int[] cloudSpeed = new int[4];
    private int backdropOffset;
    private Backdrop backdrop;
    private int distance = 0;
    private static final int[] LANE_Y = { 0, 50, 100, 150 };
    private int[] laneTimers = new int[4];
    private int[][] spawnPoints = new int[8][2];
    /**
     * Six rows of four. Every entry is itself a row index from 0 to 5, so following a link never
     * leaves the table. Columns 1 and 3 always match and pair rows off both ways: 0 with 1, 2 with
     * 3, 4 with 5.
     */
    private static final int[][] LINKS =
    {
        { 4, 1, 2, 1 },
        { 5, 0, 3, 0 },
        { 0, 3, 4, 3 },
        { 1, 2, 5, 2 },
        { 2, 5, 0, 5 },
        { 3, 4, 1, 4 }
    };
    private int targetX;
    private int targetY;
    private byte targetIndex;
    private byte targetState;
    private int bonusX;
    private int bonusY;
    private Image[] bonusImages;
    private int bonusTimer;
    private int bonusValue;
    private int shakeX;
    private int shakeY;
    private int shakeTimer;
    private int warningTimer;
    private int bossTimer;
    private int endTimer;
    public static int[] scores = new int[6];
    public static boolean gameOver = false;
    private static boolean newRecord = false;
    public static int lastScore = 0;
    /**
     * Four pairs. The first values run 24, 31, 24, 17, which is 7 either side of 24, while the
     * second value is always 3.
     */
    private static final byte[][] FRAME_STEPS = { { 24, 3 }, { 31, 3 }, { 24, 3 }, { 17, 3 } };
    private Stage currentStage;
    public static int lives;
    public static int kills = 0;
    private static int[] savedValues;
    private static int[] defaultValues;
    private byte weaponType;
    private byte weaponLevel;
    public static int money;
    private Ship[] ships;
    public static Ship playerShip;
    private Enemy[] enemies;
    private Enemy[] enemyPool;
    private Bullet[] bullets;
    private Bullet[] enemyBullets;
    private Particle[] sparks;
    private Particle[] smoke;
    private boolean bossActive;
    private Pickup[] pickups;
    private Particle[] debris;
    private Particle[] flashes;
    private Pickup[] coinPickups;
    private Pickup[] powerUps;
    private Effect[] explosions;
    private Effect[] hitEffects;
    private Backdrop[] frontLayers;
    private Backdrop[] backLayers;
    private int layerCount;
    private Obstacle[] obstacles;
    private static Image[] sharedImages;
    private byte obstacleCount = 7;
    private Hud hud;
    private Boss boss;
    private boolean firstFrame = true;
    private int transitionTimer;
    private boolean levelComplete;
    private boolean levelFailed;
    private boolean waitingForKey = false;
    private byte dialogType;
    private byte dialogChoice;
    private int dialogX;
    private int dialogY;
    private String[] dialogLines;
    private byte dialogLineCount;
    private boolean dialogVisible;
    private static final byte[] DIALOG_OPTIONS = { 9, 3, 4, 5, 6, 10 };
    private int optionIndex;
    private String[] optionLabels;
    private boolean soundLoaded = false;
    private Player musicPlayer;
    private VolumeControl volumeControl;
    /**
     * 100 still fits in a byte, whose limit is 127. VolumeControl levels run from 0 to 100.
     */
    private static byte volume = 100;
    private boolean vibrationOn = true;
    public static boolean demoMode = false;

    public GameCanvas(GameMIDlet owner)
    {
        midlet = owner;
        // Full-screen mode is set before the size is read, because a MIDP canvas reports a larger
        // drawable area once the title and soft-key bars are hidden.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        // Halving by shift rounds down. A 240x320 screen gives a centre of 120,160, and an odd
        // width of 175 gives 87.
        centerX = width >> 1;
        centerY = height >> 1;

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
        loadResources();
        initGame();
        // The game thread starts last, so run only begins after loadResources and initGame have
        // returned.
        new Thread(this).start();
    }
}
