import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
    private static GameMIDlet midlet;
    private boolean waiting = false;
    private static boolean soundOn = true;
    private static boolean musicEnabled = true;
    private static int screenWidth;
    private static int screenHeight;
    private static int dialogTextX;
    private int tickCount = 0;
    private static int stageNumber = 0;
    private static int levelNumber = 0;
    private static int totalScore = 0;
    private boolean started = false;

    // Positions of the four direction arrows
    private static final int[] UP_POS = {40, 0};
    private static final int[] DOWN_POS = {40, 80};
    private static final int[] LEFT_POS = {0, 40};
    private static final int[] RIGHT_POS = {80, 40};

    private static byte screenId = 0;
    private Image[] menuImages;
    private byte menuIndex;
    private Image[] iconImages;
    private static byte difficulty = 1;
    private Sprite[] sprites;
    private int selection;
    private int isBlinking;
    private byte action;
    private byte[] actionIds;
    private static final byte[] MENU_ACTION_IDS = {1, 2, 3, 4, 5, 6, 7};
    /**
     * These are RGB ints, and index 1 is 0xFFFFFF, white, which is used for dialog text.
     */
    private static final int[] textColors = {10631680, 16777215};
    private int scrollOffset;
    private int[] keyStates = new int[4];
    private int textAreaWidth;
    private byte enemyIndex;
    private String[] menuTexts;
    private MenuBox menuBox;
    private static final int[][] LINK_TABLE = {{4, 1, 2, 1}, {5, 0, 3, 0}, {0, 3, 4, 3}, {1, 2, 5, 2}, {2, 5, 0, 5},
            {3, 4, 1, 4}};
    private Level curLevel;
    public static int frameCount;
    private Enemy[] enemies;
    private Enemy[] enemies3;
    private Enemy2[] enemies2;
    private Enemy2[] bullets;
    private Viewport effects;
    private boolean cancelled;
    private boolean dialogActive = false;
    private byte dialogID;
    private byte dialogState;
    private int dialogSizeY;
    private int dialogSizeX;
    private String[] dialogLines;
    private String[] confirmLines;

    /**
     * Binary layout: an int count, then for each record a short, two UTF strings, nine shorts, a
     * boolean, two shorts, and then a short delay and a short time for each entry of shootDelays.
     * The pair count is not in the file, so the file must match the length of the Enemy2 arrays.
     */
    private void loadEnemyTypes(String res)
    {
        try
        {
            // Class.getResourceAsStream resolves a name without a leading '/' against the package
            // of String, so res needs the leading slash.
            InputStream is = res.getClass().getResourceAsStream(res);
            DataInputStream dis = new DataInputStream(is);

            enemies2 = new Enemy2[dis.readInt()];
            String msg =
                "subEnemyRes\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e:" +
                String.valueOf(enemies2.length);

            for (int i = 0; i < enemies2.length; i++)
            {
                enemies2[i] = new Enemy2();
                msg = "\u041d\u0430\u0447\u0430\u0442\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443subEnemyRes[" +
                    String.valueOf(i) + "]";

                // Stored as a byte, so values outside -128..127 wrap, for example 200 becomes -56.
                enemies2[i].mapId = (byte)dis.readShort();
                msg = "\u0427\u0438\u0441\u043b\u043e, \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u044e\u0449\u0435\u0435 \u0440\u0435\u0434\u0430\u043a\u0442\u043e\u0440\u0443 \u043a\u0430\u0440\u0442 :" +
                    String.valueOf(enemies2[i].mapId);

                enemies2[i].name = dis.readUTF();
                msg = "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435:" +
                    enemies2[i].name;

                enemies2[i].description = dis.readUTF();
                msg = "\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435:" +
                    enemies2[i].description;

                enemies2[i].actionType = dis.readShort();
                msg = "\u0422\u0438\u043f \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f :" +
                    enemies2[i].actionType;

                enemies2[i].life = dis.readShort();
                msg = "\u0416\u0438\u0437\u043d\u044c :" +
                    enemies2[i].life;

                enemies2[i].score = dis.readShort();
                msg = "\u041e\u0446\u0435\u043d\u043a\u0430 :" +
                    enemies2[i].score;

                enemies2[i].blastType = dis.readShort();
                msg = "\u0412\u0437\u0440\u044b\u0432 \u0422\u0438\u043f :" +
                    enemies2[i].blastType;

                enemies2[i].fragmentType = dis.readShort();
                msg = "\u0422\u0438\u043f \u0444\u0440\u0430\u0433\u043c\u0435\u043d\u0442\u0430 :" +
                    enemies2[i].fragmentType;

                enemies2[i].reboundDamage = dis.readShort();
                msg = "\u041f\u0430\u0434\u0435\u043d\u0438\u0435 \u0440\u0435\u043a\u0432\u0438\u0437\u0438\u0442\u0430 :" +
                    enemies2[i].reboundDamage;

                enemies2[i].fallRisk = dis.readShort();
                msg = "\u0420\u0438\u0441\u043a \u043f\u0430\u0434\u0435\u043d\u0438\u044f :" +
                    enemies2[i].fallRisk;

                enemies2[i].bulletType = dis.readShort();
                msg = "\u0422\u0438\u043f \u043f\u0443\u043b\u0438:" +
                    enemies2[i].bulletType;

                enemies2[i].continuous = dis.readBoolean();
                msg = "\u0422\u043e \u043b\u0438 \u043d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u043e\u0439 \u0441\u044a\u0435\u043c\u043a\u0438 :" +
                    enemies2[i].continuous;

                enemies2[i].interval = dis.readShort();
                msg = "\u041d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u0430\u044f \u0441\u044a\u0435\u043c\u043a\u0430 \u0438\u043d\u0442\u0435\u0440\u0432\u0430\u043b \u043d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u043e\u0439 \u0441\u044a\u0435\u043c\u043a\u0438 Barrage :" +
                    enemies2[i].interval;

                enemies2[i].continueFrame = dis.readShort();
                msg = "\u0421\u044a\u0435\u043c\u043a\u0430 \u0437\u0430\u0433\u0440\u0430\u0436\u0434\u0435\u043d\u0438\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u043b:" +
                    enemies2[i].continueFrame;

                // Delays and times are read interleaved, one pair per index, in that order.
                for (int j = 0; j < enemies2[i].shootDelays.length;
                        j++)
                {
                    enemies2[i].shootDelays[j] = dis.readShort();
                    msg = "\u041d\u043e\u043c\u0435\u0440\u0430 \u0434\u043b\u044f \u0443\u0441\u0442\u043e\u0439\u0447\u0438\u0432\u043e\u0439 \u0441\u0442\u0440\u0435\u043b\u044c\u0431\u044b" +
                        String.valueOf(j) + "\u0412\u0440\u0435\u043c\u044f :" +
                        enemies2[i].shootDelays[j];

                    enemies2[i].shootTimes[j] = dis.readShort();
                    msg = "\u041d\u043e\u043c\u0435\u0440\u0430 \u0434\u043b\u044f \u0443\u0441\u0442\u043e\u0439\u0447\u0438\u0432\u043e\u0439 \u0441\u0442\u0440\u0435\u043b\u044c\u0431\u044b" +
                        String.valueOf(j) + "Barrage :" +
                        enemies2[i].shootTimes[j];
                }
            }

            dis.close();
        }
        catch (IOException e)
        {
            // A read error stops loading, and enemies2 keeps any records that were already read.
            e.printStackTrace();
        }
    }

    private void openDialog(boolean _active, int curDialogID,
        String filename)
    {
        dialogActive = true;
        dialogID = (byte)curDialogID;
        // The panel is 6 tiles of 24 px, which is 144 px, and text wraps at 120 px, which leaves
        // 24 px of the panel width unused by text.
        dialogLines = TextUtil.wrapText(GameStrings.dialogTexts[dialogID],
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
            if (isNavKeyDown(key) || isTapInRect(0, 0, width, height))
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
                TextUtil.drawString(g, textColors[1], dialogLines[i],
                        dialogTextX,
                        (12 + (screenHeight - dialogSizeY * 24 >> 1)) +
                        i * (TextUtil.getFontHeight() + 4),
                        17);
            }

        default:
            return;
        }
    }

    private void spawnEnemyBullets()
    {
        // Once cancelled is set, spawn points are no longer scanned.
        if (cancelled)
        {
            return;
        }

        for (int i = 0; i < curLevel.spawnPoints.length; i++)
        {
            // A spawn point fires once the viewport reaches its row
            if (curLevel.spawnPoints[i][2] != effects.y - 40)
            {
                continue;
            }

            byte enemyType = (byte)curLevel.spawnPoints[i][0];
            int offsetX = curLevel.spawnPoints[i][1] - effects.x;
            // After the row match this is always -40, so an enemy is placed 40 px above the
            // viewport origin plus half its height.
            int offsetY = curLevel.spawnPoints[i][2] - effects.y;

            // Slots are scanned from the end, and a slot is free when its state is 0. If no slot
            // is free, this spawn point is skipped on this frame.
            for (int enemyIdx = enemies3.length - 1; enemyIdx >= 0;
                    enemyIdx--)
            {
                if (enemies3[enemyIdx].state != 0)
                {
                    continue;
                }

                if (enemies[enemyType].hasShots)
                {
                    int[] indexArr =
                        new int[enemies[enemyType].shotCount];

                    // Reserve a free bullet slot for every shot of this enemy
                    for (int z = 0; z < indexArr.length; z++)
                    {
                        indexArr[z] = -1;

                        // A -1 shot id leaves its index at -1, and the check below then refuses
                        // the whole spawn.
                        if (enemies[enemyType].shotIds[z] == -1)
                        {
                            continue;
                        }

                        byte enemy2Type =
                            (byte)enemies[enemyType].shotIds[z];

                        int index = -1;

                        for (int b = bullets.length - 1; b >= 0;
                                 b--)
                        {
                            // A bullet slot is free while inUse is 0. Setting inUse to 1 before
                            // the break keeps the next shot of the same enemy from taking the same
                            // slot.
                            if (bullets[b].inUse != 0)
                            {
                                continue;
                            }

                            bullets[b] = null;
                            bullets[b] = new Enemy2();

                            bullets[b].copyFrom(enemies2[enemy2Type]);

                            bullets[b].inUse = 1;
                            index = b;

                            break;
                        }

                        indexArr[z] = index;
                    }

                    // An enemy with hasShots but a shotCount of 0 is never spawned. It spawns only
                    // when every shot got a bullet slot.
                    boolean valid = indexArr.length > 0;

                    for (int z = 0; z < indexArr.length; z++)
                    {
                        if (indexArr[z] == -1)
                        {
                            valid = false;
                        }
                    }

                    if (valid)
                    {
                        enemies3[enemyIdx] = null;
                        enemies3[enemyIdx] = new Enemy();
                        enemies3[enemyIdx].shotCount =
                            (short)indexArr.length;
                        enemies3[enemyIdx].shotIds = null;
                        enemies3[enemyIdx].shotIds =
                            new short[indexArr.length];
                        enemies3[enemyIdx].shotTimes =
                            new short[enemies3[enemyIdx].shotIds.length];
                        enemies3[enemyIdx].shotKinds =
                            new short[enemies3[enemyIdx].shotIds.length];

                        enemies3[enemyIdx].copyFrom(enemies[enemyType]);

                        // A nonzero gapY moves the spawn down by screenHeight / gapY, for example
                        // 320 / 4 = 80 px. The zero test also keeps that division from running
                        // with a zero divisor.
                        if (enemies3[enemyIdx].gapY != 0)
                        {
                            enemies3[enemyIdx].place(offsetX +
                                    (enemies3[enemyIdx].width >> 1),
                                offsetY + (enemies3[enemyIdx].height >> 1) +
                                (screenHeight /
                                    enemies3[enemyIdx].gapY));
                        }
                        else
                        {
                            enemies3[enemyIdx].place(offsetX +
                                    (enemies3[enemyIdx].width >> 1),
                                offsetY + (enemies3[enemyIdx].height >> 1));
                        }

                        // Movement comes from speed along angle, and the facing set next uses
                        // baseAngle + offset, so the two can differ.
                        enemies3[enemyIdx].setVelocity(enemies3[enemyIdx].speed *
                                Geometry.cos(enemies3[enemyIdx].angle),
                            enemies3[enemyIdx].speed *
                                Geometry.sin(enemies3[enemyIdx].angle));
                        (enemies3[enemyIdx])
                            .setAngle(enemies3[enemyIdx].baseAngle +
                                enemies3[enemyIdx].offset);

                        enemies3[enemyIdx].state = 1;
                        enemies3[enemyIdx].linked = true;
                        enemies3[enemyIdx].bulletIndexes =
                            new int[indexArr.length];

                        // Each bullet records its owner slot in enemies3, its position in
                        // bulletIndexes and the owner's damage as its power.
                        for (int z = 0; z < indexArr.length; z++)
                        {
                            enemies3[enemyIdx].bulletIndexes[z] =
                                indexArr[z];
                            bullets[indexArr[z]].power =
                                enemies3[enemyIdx].damage;
                            bullets[indexArr[z]].ownerIndex = enemyIdx;
                            bullets[indexArr[z]].slot = z;
                            bullets[indexArr[z]].alive = true;
                        }

                        enemies3[enemyIdx].linked = true;
                        enemies3[enemyIdx].alive = true;
                    }
                    else
                    {
                        // Release the bullet slots reserved so far
                        for (int z = 0; z < indexArr.length; z++)
                        {
                            if (indexArr[z] == -1)
                            {
                                continue;
                            }

                            bullets[indexArr[z]].inUse = 0;
                            bullets[indexArr[z]].alive = false;
                        }
                    }
                }
                else
                {
                    enemies3[enemyIdx] = null;
                    enemies3[enemyIdx] = new Enemy();

                    enemies3[enemyIdx].copyFrom(enemies[enemyType]);

                    if (enemies3[enemyIdx].gapY != 0)
                    {
                        enemies3[enemyIdx].place(offsetX +
                                (enemies3[enemyIdx].width >> 1),
                            offsetY + (enemies3[enemyIdx].height >> 1) +
                            (screenHeight /
                                enemies3[enemyIdx].gapY));
                    }
                    else
                    {
                        enemies3[enemyIdx].place(offsetX +
                                (enemies3[enemyIdx].width >> 1),
                            offsetY + (enemies3[enemyIdx].height >> 1));
                    }

                    enemies3[enemyIdx].setVelocity(enemies3[enemyIdx].speed *
                            Geometry.cos(enemies3[enemyIdx].angle),
                        enemies3[enemyIdx].speed *
                            Geometry.sin(enemies3[enemyIdx].angle));
                    (enemies3[enemyIdx])
                        .setAngle(enemies3[enemyIdx].baseAngle +
                            enemies3[enemyIdx].offset);

                    // Types 38 to 41 set cancelled, which makes this method return at once on
                    // every later call while it stays true. They also clear effects.alive.
                    switch (enemies3[enemyIdx].type)
                    {
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                        cancelled = true;
                        enemies3[enemyIdx].linked = true;

                        enemies3[enemyIdx].setFacing(90);
                        enemies3[enemyIdx].state = 1;
                        enemies3[enemyIdx].setAngle(0);

                        effects.alive = false;

                        break;

                    default:
                        enemies3[enemyIdx].state = 1;
                    }

                    enemies3[enemyIdx].alive = true;
                }

                // Only one free slot is used per spawn point
                break;
            }
        }
    }

    private void runAction(short id)
    {
        // id indexes actionIds, and the switch runs on the mapped action, not on id itself.
        switch (actionIds[id])
        {
        case 1:
            isBlinking = 0;
            initPanels();
            break;

        case 2:
            setState((byte)1);
            break;

        case 4:
            // The difficulty value is copied into enemyIndex.
            enemyIndex = difficulty;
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
        action = actionIds[id];
    }
}
