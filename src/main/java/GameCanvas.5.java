import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Region GameCanvas
public class GameCanvas extends Canvas implements Runnable
{
    private static GameMIDlet midlet;
    private static boolean soundOn = true;
    private static boolean musicEnabled = true;
    private static boolean active = true;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static long frameTime = 60L;
    private static int tickCount = 0;
    private static int stage = 0;
    private static int actionKeyMask = 0;
    private int pauseCount;
    private static final int[] buttonOffsets = {40, 0};
    private static final int[] buttonSizes = {40, 80};
    private static final int[] centerSlot = {0, 40};
    private static byte mode = 0;
    private Image[] menuImages;
    private Image[] planeImages;

    private static final int[] columnOffsets = { 0, 50, 100, 150 };
    private byte flowState;
    private Image[] barImages;

    private Level currentScene;
    public static int bestDistance = 0;
    public static int activeUnit;
    private GameState[] planeModels;
    public static GameState player;
    private Enemy[] enemies;
    private Enemy[] enemies3;
    private Bullet[] actorData;
    private Bullet[] actorPool;
    private BannerStrip[] actors;
    private Effect[] blastEffects;
    private Effect[] effectUnits;
    private Backdrop[] backgrounds;
    private Backdrop[] bulletPool;
    private SpriteSheet[] imageSets;
    private static Image[] hudImages2;
    private byte hudImageCount = 7;
    private Level2 effects;
    private Collider collider;

    private byte introDuration = 21;

    private Image[] actorImages;
    private Effect[] actorHeads;
    private int actorCount;
    private int dialogFlag;
    private Image[] enemyImages;

    private static final byte[] sequence = { 1, 2, 3, 4, 5, 6, 7 };

    private static final int[] textColors = { 0xa23a00, 0xffffff };

    private String[] captions;

    private int creditScroll;
    private int cameraX;
    private int cameraY;
    private int counterX;
    private int scrollY;
    private int[] levelScores;
    private Image[] hudImages;

    private int cursor;
    private int cellSize2;
    private int[] anchorRect = new int[4];
    private int[] clipRect = new int[4];
    private int dotOffset = 0;

    private byte subState;

    private int stateTimer;
    private int stateStep;
    private int stateCursor;
    private int stateOffset;

    /**
     * Sets up a scrolling text window. creditScroll holds the left edge, cameraX the top, cameraY
     * the width and counterX the height. scrollY is the y of the first line and starts at the
     * bottom edge, so the text rises into view. Only entry 1 of levelScores is used when drawing.
     */
    private void setText(String text, int[] levelScores, int x, int y, int width, int height)
    {
        this.creditScroll = x;
        this.cameraX = y;
        this.cameraY = width;
        this.counterX = height;
        this.scrollY = y + height;
        this.captions = TextRenderer.wrap(text, null, width);
        this.levelScores = levelScores;
    }

    private void scrollText()
    {
        this.scrollY -= 2;
        // Restarts once the last line has passed above the top. Example: with top 100, height 60
        // and five lines of 12 pixels, the reset happens when scrollY drops below 40 and puts it
        // back at 160.
        if (this.scrollY < this.cameraX - this.captions.length * TextRenderer.lineHeight())
        {
            this.scrollY = this.cameraX + this.counterX;
        }
    }

    private void drawText(Graphics graphics)
    {
        // Clip to the window so lines outside it are hidden. The clip is put back to the full
        // screen afterwards, or every later draw would be cut to this window.
        graphics.setClip(this.creditScroll, this.cameraX, this.cameraY, this.counterX);
        for (int i = 0; i < this.captions.length; i++)
        {
            // 20 is the value of Graphics.TOP | Graphics.LEFT.
            TextRenderer.drawString(graphics, this.levelScores[1], this.captions[i], this.creditScroll, this.scrollY + i * TextRenderer.lineHeight(), 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void loadShopImages()
    {
        // introDuration must stay at least 21, since indexes 0 to 20 are filled below.
        this.hudImages = new Image[this.introDuration];
        try
        {
            this.hudImages[0] = Image.createImage("/t0.png");
            this.hudImages[1] = Image.createImage("/m0.png");
            this.hudImages[2] = Image.createImage("/shopNum0.png");
            this.hudImages[3] = Image.createImage("/shopNum1.png");
            for (int i = 4; i <= 6; i++)
            {
                this.hudImages[i] = Image.createImage("/shopMark" + (i - 4) + ".png");
            }
            for (int i = 7; i <= 9; i++)
            {
                this.hudImages[i] = Image.createImage("/shopLvUp" + (i - 7) + ".png");
            }
            this.hudImages[10] = Image.createImage("/shopHave.png");
            // Unit 0 uses the plain icon files; any other unit uses the files with "_" before the
            // extension.
            if (activeUnit == 0)
            {
                for (int i = 11; i <= 14; i++)
                {
                    this.hudImages[i] = Image.createImage("/shopIcon" + (i - 11) + ".png");
                }
            }
            else
            {
                for (int i = 11; i <= 14; i++)
                {
                    this.hudImages[i] = Image.createImage("/shopIcon" + (i - 11) + "_.png");
                }
            }
            this.hudImages[15] = Image.createImage("/shopIcon4.png");
            this.hudImages[16] = Image.createImage("/shopIcon5.png");
            for (int i = 17; i <= 20; i++)
            {
                // File numbers start at 1, so slot 17 gets shopLv1.
                this.hudImages[i] = Image.createImage("/shopLv" + (i - 17 + 1) + ".png");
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
        if (this.hudImages != null)
        {
            for (int i = 0; i < this.hudImages.length; i++)
            {
                if (this.hudImages[i] != null)
                {
                    this.hudImages[i] = null;
                }
            }
            this.hudImages = null;
        }
        System.gc();
    }

    private void showDialog()
    {
        // Only the first six entries have descriptions. Other cursor positions keep the previous
        // text.
        if (this.cursor < 6)
        {
            // The text box is inset 10 pixels left and 7 pixels down, with 20 and 16 taken off
            // width and height. The width is clipRect[3] times the cell size; for example, 10
            // cells of 16 pixels give 160 - 20 = 140.
            this.setText(GameText.weaponDescriptions[this.cursor], textColors, this.clipRect[0] + 10, this.clipRect[1] + 7, this.clipRect[3] * this.cellSize2 - 20, this.clipRect[2] * this.cellSize2 - 16);
        }
    }

    private void drawShopItem(Graphics graphics, int index, int value)
    {
        Image image = this.hudImages[3];
        int x = this.anchorRect[0] + 15;
        int y = this.anchorRect[1] + this.dotOffset + 20 + 20;
        int number = index + 1;
        int y1 = y;
        int x1 = x;
        Image image1 = image;
        Graphics graphics1 = graphics;
        // Three 7 by 10 pixel cells, taken from x 77, 84 and 91 of the same image, are drawn side
        // by side. The 1-based item number follows 28 pixels in.
        drawGlyph(graphics, image1, x1, y1, 77, 0, 7, 10);
        drawGlyph(graphics1, image1, x1 + 7, y1, 84, 0, 7, 10);
        drawGlyph(graphics1, image1, x1 + 14, y1, 91, 0, 7, 10);
        drawNumber(graphics1, image1, x1 + 28, y1, number);
        // The bar maximum comes from columnOffsets: items 0, 1 and 2 use 50, 100 and 150, and item
        // 3 also uses 150.
        if (index < 3)
        {
            drawBar(graphics, 15626752, 6422528, 15785728, this.anchorRect[0] + 15, this.anchorRect[1] + this.dotOffset + 20 + 35, 80, 4, columnOffsets[index + 1], value);
            // The number row starts half of (anchorRect[3] - 1) cells plus 15 pixels past the
            // box's left edge.
            drawScoreRow(graphics, this.hudImages[2], this.anchorRect[0] + ((this.anchorRect[3] - 1) * this.cellSize2 >> 1) + 15, this.anchorRect[1] + this.dotOffset + 20 + 45, value, columnOffsets[index + 1]);
        }
        else
        {
            drawBar(graphics, 15626752, 6422528, 15785728, this.anchorRect[0] + 15, this.anchorRect[1] + this.dotOffset + 20 + 35, 80, 4, columnOffsets[index], value);
            drawScoreRow(graphics, this.hudImages[2], this.anchorRect[0] + ((this.anchorRect[3] - 1) * this.cellSize2 >> 1) + 15, this.anchorRect[1] + this.dotOffset + 20 + 45, value, columnOffsets[index]);
        }
    }

    private static void drawBar(Graphics graphics, int color, int bgColor, int barColor, int x, int y, int reserved1, int reserved2, int max, int value)
    {
        // Fill width over the 80-pixel bar, computed in 8.8 fixed point
        int filled = (value << 8) / max * 80 >> 8;
        graphics.setColor(color);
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
        GameCanvas canvas = this;
        if (this.planeImages != null)
        {
            for (int index = 0; index < canvas.planeImages.length; index++)
            {
                if (canvas.planeImages[index] != null)
                {
                    canvas.planeImages[index] = null;
                }
            }
            canvas.planeImages = null;
        }
        System.gc();
        GameCanvas canvas1 = this;
        if (this.actorImages != null)
        {
            for (int index = 0; index < canvas1.actorImages.length; index++)
            {
                if (canvas1.actorImages[index] != null)
                {
                    canvas1.actorImages[index] = null;
                }
            }
            canvas1.actorImages = null;
        }
        System.gc();
        GameCanvas canvas2 = this;
        if (this.enemyImages != null)
        {
            for (int index = 0; index < canvas2.enemyImages.length; index++)
            {
                if (canvas2.enemyImages[index] != null)
                {
                    canvas2.enemyImages[index] = null;
                }
            }
            canvas2.enemyImages = null;
        }
        System.gc();
        this.releaseShopImages();
        GameCanvas canvas3 = this;
        if (this.barImages != null)
        {
            for (int index = 0; index < canvas3.barImages.length; index++)
            {
                if (canvas3.barImages[index] != null)
                {
                    canvas3.barImages[index] = null;
                }
            }
            canvas3.barImages = null;
        }
        System.gc();
        if (hudImages2 != null)
        {
            for (int index = 0; index < hudImages2.length; index++)
            {
                if (hudImages2[index] != null)
                {
                    hudImages2[index] = null;
                }
            }
            hudImages2 = null;
        }
        System.gc();
        GameCanvas canvas4 = this;
        GameCanvas canvas5 = this;
        // The level's own arrays are cut loose before the scene reference is dropped, so their
        // contents become collectable even if the Level object is still referenced elsewhere.
        if (this.currentScene != null)
        {
            Level level;
            (level = canvas5.currentScene).layout = null;
            level.palette = null;
            level.altPalette = null;
            Level level1 = level;
            if (level.images != null)
            {
                for (int index = 0; index < level1.images.length; index++)
                {
                    if (level1.images[index] != null)
                    {
                        level1.images[index] = null;
                    }
                }
                level1.images = null;
            }
            level.frames = null;
            System.gc();
            canvas5.currentScene = null;
        }
        GameCanvas canvas6 = canvas4;
        if (canvas4.enemies != null)
        {
            for (int index = 0; index < canvas6.enemies.length; index++)
            {
                canvas6.enemies[index] = null;
            }
            canvas6.enemies = null;
        }
        if (canvas6.enemies3 != null)
        {
            for (int index = 0; index < canvas6.enemies3.length; index++)
            {
                canvas6.enemies3[index] = null;
            }
            canvas6.enemies3 = null;
        }
        GameCanvas canvas7 = canvas4;
        if (canvas4.blastEffects != null)
        {
            for (int index = 0; index < canvas7.blastEffects.length; index++)
            {
                canvas7.blastEffects[index] = null;
            }
            canvas7.blastEffects = null;
        }
        if (canvas7.effectUnits != null)
        {
            for (int index = 0; index < canvas7.effectUnits.length; index++)
            {
                canvas7.effectUnits[index] = null;
            }
            canvas7.effectUnits = null;
        }
        GameCanvas canvas8 = canvas4;
        if (canvas4.backgrounds != null)
        {
            canvas8.backgrounds = null;
        }
        if (canvas8.bulletPool != null)
        {
            for (int index = 0; index < canvas8.bulletPool.length; index++)
            {
                canvas8.bulletPool[index] = null;
            }
            canvas8.bulletPool = null;
        }
        GameCanvas canvas9 = canvas4;
        if (canvas4.imageSets != null)
        {
            // Slot 2 holds unit 0's plane sheet and slot 3 holds unit 1's, as set in
            // loadPlaneModels. This clears the sheet of the unit not in play and keeps the active
            // one, along with slots 0 and 1.
            switch (activeUnit)
            {
                case 0:
                    canvas9.imageSets[3] = null;
                break;
                case 1:
                    canvas9.imageSets[2] = null;
                break;
                default:
                break;
            }
            // Slots from 4 up are always dropped, including the shot sheets at 45 to 52, so
            // loadActorShots has to reload them.
            for (int index = 4; index < canvas9.imageSets.length; index++)
            {
                if (canvas9.imageSets[index] != null)
                {
                    canvas9.imageSets[index] = null;
                }
            }
        }
        GameCanvas canvas10 = canvas4;
        if (canvas4.effects != null)
        {
            canvas10.effects = null;
        }
        GameCanvas canvas11 = canvas4;
        if (canvas4.collider != null)
        {
            canvas11.collider = null;
        }
        // Only a full release drops the cached plane models and the player, which makes the next
        // loadPlaneModels read the model file again.
        if (releaseAll)
        {
            GameCanvas canvas12 = this;
            if (this.planeModels != null)
            {
                canvas12.planeModels = null;
            }
            if (player != null)
            {
                player = null;
            }
            if (canvas12.imageSets != null && canvas12.imageSets[2] != null && canvas12.imageSets[3] != null)
            {
                canvas12.imageSets[2] = null;
                canvas12.imageSets[3] = null;
            }
        }
    }

    //Loads effect images
    private void loadEffectImages()
    {
        //Initialize the array with a size of 8
        this.barImages = new Image[8];

        try
        {
            //Load 6 images named e0 to e5
            for (int i = 0; i <= 5; i++)
            {
                this.barImages[i] = Image.createImage("/e" + i + ".png");
            }
            //Load 2 additional images
            this.barImages[6] = Image.createImage("/m0.png");
            this.barImages[7] = Image.createImage("/shopNum0.png");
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
        this.hudImages2 = new Image[this.hudImageCount];
        try
        {
            this.hudImages2[0] = Image.createImage("/uiHpBar0.png");
            this.hudImages2[1] = Image.createImage("/uiHpBar1.png");
            // Slot 2 is filled only for units 0 and 1; any other value leaves it null.
            switch (activeUnit)
            {
                case 0:
                {
                    this.hudImages2[2] = Image.createImage("/uiHead0.png");
                }
                break;
                case 1:
                {
                    this.hudImages2[2] = Image.createImage("/uiHead1.png");
                }
                break;
            }
            this.hudImages2[3] = Image.createImage("/uiBomb.png");
            this.hudImages2[5] = Image.createImage("/m0.png");
            this.hudImages2[4] = Image.createImage("/menuChoose.png");
            this.hudImages2[6] = Image.createImage("/shopNum0.png");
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
            this.planeModels = new GameState[2];
            for (int i = 0; i < this.planeModels.length; i++)
            {
                this.planeModels[i] = new GameState();
            }
            switch (activeUnit)
            {
                case 0:
                {
                    this.planeModels[0].load("/MyPlane0.l330");
                    GameState plane = this.planeModels[0];
                    int slot = 2;
                    GameState plane1 = plane;
                    // imageSlot ties the model to its sheet in imageSets: slot 2 for unit 0, slot
                    // 3 for unit 1. imageSets must already be allocated.
                    plane.imageSlot = (byte)slot;
                    this.imageSets[2] = new SpriteSheet("/MyPlane0.g330", "/MyPlane0.png");
                }
                break;
                case 1:
                {
                    this.planeModels[1].load("/MyPlane1.l330");
                    GameState plane = this.planeModels[1];
                    int slot = 3;
                    GameState plane1 = plane;
                    plane.imageSlot = (byte)slot;
                    this.imageSets[3] = new SpriteSheet("/MyPlane1.g330", "/MyPlane1.png");
                }
                break;
            }
        }
    }

    private void createPlayer(boolean reset)
    {
        player = new GameState();
        // The model for activeUnit must already be loaded, so activeUnit is expected to be 0 or 1
        // and loadPlaneModels to have run first.
        player.copyFrom(this.planeModels[activeUnit]);
        player.setState((byte)2, 0);
        player.reset();
        bestDistance = 0;

        // The shot range matches the records loaded for the unit in loadActorShots: 0 to 2 for
        // unit 0, 4 to 6 for unit 1.
        switch (activeUnit)
        {
            case 0:
                player.firstShot = 0;
                player.lastShot = 2;
                break;
            case 1:
                player.firstShot = 4;
                player.lastShot = 6;
                break;
        }
    }

    private void loadActorShots()
    {
        // The record table is read once and kept. releaseImages never clears actorData, so later
        // calls reuse it.
        if (this.actorData == null)
        {
            String path = "/actorShot.dat";
            GameCanvas canvas = this;
            try
            {
                // The reads must follow the file layout exactly: an int record count, then for
                // each record a short count, a byte type, two UTF strings for name and
                // description, then speed, power and rating as shorts.
                InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
                DataInputStream stream = new DataInputStream(resourceAsStream);
                canvas.actorData = new Bullet[stream.readInt()];
                new StringBuffer().append("Текущий тип пуль:").append(canvas.actorData.length).toString();
                for (int index = 0; index < canvas.actorData.length; index++)
                {
                    canvas.actorData[index] = new Bullet();
                    Bullet bullet = canvas.actorData[index];
                    short count = stream.readShort();
                    Bullet bullet1 = bullet;
                    bullet.count = count;
                    Bullet bullet2;
                    new StringBuffer().append("Количество:").append((bullet2 = canvas.actorData[index]).count).toString();
                    Bullet bullet3 = canvas.actorData[index];
                    byte type = stream.readByte();
                    Bullet bullet4 = bullet3;
                    bullet3.type = type;
                    Bullet bullet5;
                    new StringBuffer().append("Тип:").append((bullet5 = canvas.actorData[index]).type).toString();
                    Bullet bullet6 = canvas.actorData[index];
                    String name = stream.readUTF();
                    Bullet bullet7 = bullet6;
                    bullet6.name = name;
                    Bullet bullet8;
                    new StringBuffer().append("Название:").append((bullet8 = canvas.actorData[index]).name).toString();
                    Bullet bullet9 = canvas.actorData[index];
                    String description = stream.readUTF();
                    Bullet bullet10 = bullet9;
                    bullet9.description = description;
                    Bullet bullet11;
                    new StringBuffer().append("Описание:").append((bullet11 = canvas.actorData[index]).description).toString();
                    Bullet bullet12 = canvas.actorData[index];
                    // Speed is stored as a short but kept as a byte, so stored values outside
                    // -128..127 wrap.
                    byte speed = (byte)stream.readShort();
                    Bullet bullet13 = bullet12;
                    bullet12.speed = speed;
                    Bullet bullet14;
                    new StringBuffer().append("Скорость:").append((bullet14 = canvas.actorData[index]).speed).toString();
                    Bullet bullet15 = canvas.actorData[index];
                    short power = stream.readShort();
                    Bullet bullet16 = bullet15;
                    bullet15.power = power;
                    Bullet bullet17;
                    new StringBuffer().append("Сила атаки :").append((bullet17 = canvas.actorData[index]).power).toString();
                    Bullet bullet18 = canvas.actorData[index];
                    short rating = stream.readShort();
                    Bullet bullet19 = bullet18;
                    bullet18.rating = rating;
                    Bullet bullet20;
                    new StringBuffer().append("Оценка :").append((bullet20 = canvas.actorData[index]).rating).toString();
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
                if (this.actorData[0] != null)
                {
                    this.actorData[0].load("/ActorShot0.l330");
                    this.imageSets[45] = new SpriteSheet("/ActorShot0.g330", "/ActorShot0.png");
                    Bullet bullet = this.actorData[0];
                    int slot = 0;
                    Bullet bullet1 = bullet;
                    bullet.shotIndex = (byte)slot;
                    Bullet bullet2 = this.actorData[0];
                    int slot2 = 45;
                    Bullet bullet3 = bullet2;
                    bullet2.imageSlot = (byte)slot2;
                }
                if (this.actorData[1] != null)
                {
                    this.actorData[1].load("/ActorShot1.l330");
                    this.imageSets[46] = new SpriteSheet("/ActorShot1.g330", "/ActorShot1.png");
                    Bullet bullet = this.actorData[1];
                    int slot = 1;
                    Bullet bullet4 = bullet;
                    bullet.shotIndex = (byte)slot;
                    Bullet bullet5 = this.actorData[1];
                    int slot5 = 46;
                    Bullet bullet6 = bullet5;
                    bullet5.imageSlot = (byte)slot5;
                }
                if (this.actorData[2] != null)
                {
                    this.actorData[2].load("/ActorShot2.l330");
                    this.imageSets[47] = new SpriteSheet("/ActorShot2.g330", "/ActorShot2.png");
                    Bullet bullet = this.actorData[2];
                    int slot = 2;
                    Bullet bullet7 = bullet;
                    bullet.shotIndex = (byte)slot;
                    Bullet bullet8 = this.actorData[2];
                    int slot7 = 47;
                    Bullet bullet9 = bullet8;
                    bullet8.imageSlot = (byte)slot7;
                }
                if (this.actorData[3] != null)
                {
                    this.actorData[3].load("/ActorShot3.l330");
                    this.imageSets[48] = new SpriteSheet("/ActorShot3.g330", "/ActorShot3.png");
                    Bullet bullet = this.actorData[3];
                    int slot = 3;
                    Bullet bullet10 = bullet;
                    bullet.shotIndex = (byte)slot;
                    Bullet bullet11 = this.actorData[3];
                    int slot10 = 48;
                    Bullet bullet12 = bullet11;
                    bullet11.imageSlot = (byte)slot10;
                }
            }
            break;
            case 1:
            {
                if (this.actorData[4] != null)
                {
                    this.actorData[4].load("/ActorShot4.l330");
                    this.imageSets[49] = new SpriteSheet("/ActorShot4.g330", "/ActorShot4.png");
                    Bullet bullet = this.actorData[4];
                    int slot = 4;
                    Bullet bullet13 = bullet;
                    bullet.shotIndex = (byte)slot;
                    Bullet bullet14 = this.actorData[4];
                    int slot13 = 49;
                    Bullet bullet15 = bullet14;
                    bullet14.imageSlot = (byte)slot13;
                }
                if (this.actorData[5] != null)
                {
                    this.actorData[5].load("/ActorShot5.l330");
                    this.imageSets[50] = new SpriteSheet("/ActorShot5.g330", "/ActorShot5.png");
                    Bullet bullet = this.actorData[5];
                    int slot = 5;
                    Bullet bullet16 = bullet;
                    bullet.shotIndex = (byte)slot;
                    Bullet bullet17 = this.actorData[5];
                    int slot16 = 50;
                    Bullet bullet18 = bullet17;
                    bullet17.imageSlot = (byte)slot16;
                }
                if (this.actorData[6] != null)
                {
                    this.actorData[6].load("/ActorShot6.l330");
                    this.imageSets[51] = new SpriteSheet("/ActorShot6.g330", "/ActorShot6.png");
                    Bullet bullet = this.actorData[6];
                    int slot = 6;
                    Bullet bullet19 = bullet;
                    bullet.shotIndex = (byte)slot;
                    Bullet bullet20 = this.actorData[6];
                    int slot19 = 51;
                    Bullet bullet21 = bullet20;
                    bullet20.imageSlot = (byte)slot19;
                }
                if (this.actorData[7] != null)
                {
                    this.actorData[7].load("/ActorShot7.l330");
                    this.imageSets[52] = new SpriteSheet("/ActorShot7.g330", "/ActorShot7.png");
                    Bullet bullet = this.actorData[7];
                    int slot = 7;
                    Bullet bullet22 = bullet;
                    bullet.shotIndex = (byte)slot;
                    Bullet bullet23 = this.actorData[7];
                    int slot22 = 52;
                    Bullet bullet24 = bullet23;
                    bullet23.imageSlot = (byte)slot22;
                }
            }
            break;
        }
        // A new pool of 60 inactive bullets replaces any earlier pool on every call.
        this.actorPool = new Bullet[60];
        for (int index = 0; index < this.actorPool.length; index++)
        {
            this.actorPool[index] = new Bullet();
            Bullet bullet = this.actorPool[index];
            int index3 = 0;
            Bullet bullet25 = bullet;
            bullet.phase = (byte)index3;
            Sprite sprite = this.actorPool[index];
            boolean flag = false;
            Bullet bullet26 = (Bullet)sprite;
            sprite.active = flag;
        }
        // The laser strip is built only once and survives releaseImages. It takes its speed, power
        // and rating from shot record 2.
        if (this.actors == null)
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
            this.actors = new BannerStrip[1];
            this.actors[0] = new BannerStrip(false, 9909751, 14184447, 16777215, 7, true, images);
            BannerStrip banner = this.actors[0];
            Bullet bullet;
            byte speed = (bullet = this.actorData[2]).speed;
            BannerStrip banner2 = banner;
            banner.speed = speed;
            BannerStrip banner4 = this.actors[0];
            Bullet bullet2;
            int power = (bullet2 = this.actorData[2]).power;
            BannerStrip banner2_ = banner4;
            banner4.power = power;
            BannerStrip banner3 = this.actors[0];
            Bullet bullet3;
            int rating = (bullet3 = this.actorData[2]).rating;
            BannerStrip banner5 = banner3;
            banner3.rating = rating;
            BannerStrip banner6 = this.actors[0];
            int index2 = 0;
            BannerStrip banner7 = banner6;
            banner6.frame = index2;
        }
        // Whether freshly built or reused, the strip starts each call inactive.
        BannerStrip banner = this.actors[0];
        boolean flag = false;
        BannerStrip banner8 = banner;
        banner.active = flag;
    }

}
//End of region GameCanvas
