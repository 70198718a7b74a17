import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game screen; as a Runnable it can also serve as the body of a thread. The static fields hold one
 * shared state for every instance.
 */
public class GameCanvas extends Canvas implements Runnable
{//定义画布类

    private static GameMIDlet GameMid;
    private static int SCREN_WIDTH;
    private static int SCREN_HEIGHT;
    private static int HALF_SCREN_WIDTH;
    private int buttonW = 0;
    private static int tt = 0;
    private static int ss = 0;
    private static int gameMode = 0;
    private static boolean loadRes = true;
    private int weaponIndeX;
    private boolean isLeft = false;
    private boolean isRight = false;
    private boolean isUp = false;
    private boolean isDown = false;

    /**
     * The arrays of this group each hold two entries, so a selector used with them must be 0 or 1.
     */
    private final static int buttonPageY[] = {40, 80};
    private final static int player0IndeY[] = {0, 40};
    private final static int player0IndeX[] = {80, 40};
    private final static int keyHeroY[] = {0, -20};

    private byte difficulty;
    private Image star[];
    private byte state_hero;
    private int fireIndeX;
    private int fireIndeY;
    private Image NOW_PLAY[];
    private static byte enterModelSetTime = 1;
    private Image backUI[];
    private byte isEmpty;
    private int bossbleedIndeX[] = {0, 0};
    private int bossbleedIndeY[] = {0, 0};
    private int bosshpIndeY[] = {0, 0};
    private int bosshpIndeX[] = {0, 0};
    private int isDyingEffect[] = {0, 0};
    private int layer;
    private byte player[];
    private int seedIndeX[] = new int[4];
    private boolean bossAppear;
    private String typeResult[];
    private String infoText[];
    private String menuText[];
    private Backdrop backdrop;

    /**
     * Six rows of four. Every entry lies in 0 to 5, so any entry can itself select a row of this
     * table.
     */
    private static final int index0[][]={
            {4,1,2,1},
            {5,0,3,0},
            {0,3,4,3},
            {1,2,5,2},
            {2,5,0,5},
            {3,4,1,4}
    };

    private Level level;
    /**
     * Public and static, so the score outlives this canvas and any class can read or reset it.
     */
    public static int score;

    private Enemy enemy[];
    private Enemy enemy3[];
    private Enemy2 bulley[];


    // Reads the main enemy table, prepares the sub-enemy and bullet pools
    // and loads the graphics of every enemy type the level spawns.
    // The debug text is built but never output.
    private void loadEnemy()

    {
        String name = "/MainEnemy.dat";
        try {
            // The leading slash resolves the name from the root of the application's resources,
            // not relative to the String class used to reach getResourceAsStream.
            InputStream ins = name.getClass().getResourceAsStream(name);
            DataInputStream din = new DataInputStream(ins);
            // One slot more than the count read. Slot 0 stays null and the loop starts at 1, so a
            // spawn's type id indexes this array directly. A file with count 3 gives length 4 and
            // entries 1 to 3.
            enemy = new Enemy[din.readInt() + 1];
            new StringBuffer().append("enemyRes\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e:")
                    .append(enemy.length).toString();
            // The reads below must follow the field order of the file exactly. Each value is read
            // in sequence, so adding, dropping or reordering one read shifts every later field of
            // every enemy.
            for (int i = 1; i < enemy.length; i++) {
                enemy[i] = new Enemy();
                new StringBuffer()
                        .append("\u041d\u0430\u0447\u0430\u0442\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443enemyRes[")
                        .append(i).append("]").toString();
                // Stored as a byte, so only the low 8 bits of the short read from the file are
                // kept.
                enemy[i].type = (byte) din.readShort();
                new StringBuffer()
                        .append("\u0427\u0438\u0441\u043b\u043e, \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u044e\u0449\u0435\u0435 \u0440\u0435\u0434\u0430\u043a\u0442\u043e\u0440\u0443 \u043a\u0430\u0440\u0442 :")
                        .append(enemy[i].type).toString();
                enemy[i].name = din.readUTF();
                new StringBuffer().append("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435:")
                        .append(enemy[i].name).toString();
                enemy[i].description = din.readUTF();
                new StringBuffer().append("\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435:")
                        .append(enemy[i].description).toString();
                enemy[i].actionType = din.readShort();
                new StringBuffer().append("\u0422\u0438\u043f \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f :")
                        .append(enemy[i].actionType).toString();
                enemy[i].offset = din.readShort();
                new StringBuffer().append("\u0421\u043c\u0435\u0449\u0435\u043d\u0438\u0435 :")
                        .append(enemy[i].offset).toString();
                enemy[i].speed = din.readShort();
                new StringBuffer().append("\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c:")
                        .append(enemy[i].speed).toString();
                enemy[i].life = din.readShort();
                // Keeps the life as read, separate from life itself.
                enemy[i].startLife = enemy[i].life;
                new StringBuffer().append("\u0416\u0438\u0437\u043d\u044c :").append(enemy[i].life).toString();
                enemy[i].score = din.readShort();
                new StringBuffer().append("\u041e\u0446\u0435\u043d\u043a\u0430 :").append(enemy[i].score).toString();
                enemy[i].layer = din.readShort();
                new StringBuffer().append("\u0413\u0434\u0435 \u0441\u043b\u043e\u0439 :")
                        .append(enemy[i].layer).toString();
                enemy[i].burstType = din.readShort();
                new StringBuffer().append("\u0412\u0437\u0440\u044b\u0432 \u0422\u0438\u043f :")
                        .append(enemy[i].burstType).toString();
                enemy[i].fragmentType = din.readShort();
                new StringBuffer().append("\u0422\u0438\u043f \u0444\u0440\u0430\u0433\u043c\u0435\u043d\u0442\u0430 :")
                        .append(enemy[i].fragmentType).toString();
                enemy[i].dropItem = din.readShort();
                new StringBuffer()
                        .append("\u041f\u0430\u0434\u0435\u043d\u0438\u0435 \u0440\u0435\u043a\u0432\u0438\u0437\u0438\u0442\u0430 :")
                        .append(enemy[i].dropItem).toString();
                enemy[i].fallRisk = din.readShort();
                new StringBuffer().append("\u0420\u0438\u0441\u043a \u043f\u0430\u0434\u0435\u043d\u0438\u044f :")
                        .append(enemy[i].fallRisk).toString();
                enemy[i].hasSubPlane = din.readBoolean();
                new StringBuffer().append("\u0421 \u0441\u0443\u0431-\u0441\u0430\u043c\u043e\u043b\u0435\u0442 :")
                        .append(enemy[i].hasSubPlane).toString();
                enemy[i].childCount = din.readShort();
                new StringBuffer()
                        .append("\u0421\u0430\u043c\u043e\u043b\u0435\u0442 \u0441 \u0447\u0438\u0441\u043b\u043e\u043c \u0434\u0435\u0442\u0435\u0439 :")
                        .append(enemy[i].childCount).toString();
                // The number of child records read per enemy comes from the length of the
                // childTypes array, not from childCount. The file must hold exactly that many
                // records, and the childOffsetX and childOffsetY arrays must be at least that
                // long.
                for (int j = 0; j < enemy[i].childTypes.length; j++) {
                    enemy[i].childTypes[j] = din.readShort();
                    new StringBuffer()
                            .append("\u0414\u0435\u0442\u0441\u043a\u0438\u0439 \u0432\u0440\u0430\u0433").append(j)
                            .append("\u0422\u0438\u043f :").append(enemy[i].childTypes[j]).toString();
                    enemy[i].childOffsetX[j] = din.readShort();
                    new StringBuffer()
                            .append("\u0414\u0435\u0442\u0441\u043a\u0438\u0439 \u0432\u0440\u0430\u0433").append(j)
                            .append("X Offset:").append(enemy[i].childOffsetX[j]).toString();
                    enemy[i].childOffsetY[j] = din.readShort();
                    new StringBuffer()
                            .append("\u0414\u0435\u0442\u0441\u043a\u0438\u0439 \u0432\u0440\u0430\u0433").append(j)
                            .append("Y Offset:").append(enemy[i].childOffsetY[j]).toString();
                }

                enemy[i].bulletType = din.readShort();
                new StringBuffer().append("\u0422\u0438\u043f \u043f\u0443\u043b\u0438:")
                        .append(enemy[i].bulletType).toString();
                enemy[i].continuousFire = din.readBoolean();
                new StringBuffer()
                        .append("\u0422\u043e \u043b\u0438 \u043d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u043e\u0439 \u0441\u044a\u0435\u043c\u043a\u0438 :")
                        .append(enemy[i].continuousFire).toString();
                enemy[i].barrageInterval = din.readShort();
                new StringBuffer()
                        .append("\u041d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u0430\u044f \u0441\u044a\u0435\u043c\u043a\u0430 \u0438\u043d\u0442\u0435\u0440\u0432\u0430\u043b \u043d\u0435\u043f\u0440\u0435\u0440\u044b\u0432\u043d\u043e\u0439 \u0441\u044a\u0435\u043c\u043a\u0438 Barrage :")
                        .append(enemy[i].barrageInterval).toString();
                enemy[i].shotLoop = din.readShort();
                new StringBuffer()
                        .append("\u0421\u044a\u0435\u043c\u043a\u0430 \u0437\u0430\u0433\u0440\u0430\u0436\u0434\u0435\u043d\u0438\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u043b:")
                        .append(enemy[i].shotLoop).toString();
                // As with the children, the array length in Enemy fixes how many type and barrage
                // pairs the file holds for each enemy.
                for (int j = 0; j < enemy[i].stableShotIds.length; j++) {
                    enemy[i].stableShotIds[j] = din.readShort();
                    new StringBuffer()
                            .append("\u041d\u043e\u043c\u0435\u0440\u0430 \u0434\u043b\u044f \u0443\u0441\u0442\u043e\u0439\u0447\u0438\u0432\u043e\u0439 \u0441\u0442\u0440\u0435\u043b\u044c\u0431\u044b")
                            .append(j).append("\u0412\u0440\u0435\u043c\u044f :")
                            .append(enemy[i].stableShotIds[j]).toString();
                    enemy[i].stableShotBarrage[j] = din.readShort();
                    new StringBuffer()
                            .append("\u041d\u043e\u043c\u0435\u0440\u0430 \u0434\u043b\u044f \u0443\u0441\u0442\u043e\u0439\u0447\u0438\u0432\u043e\u0439 \u0441\u0442\u0440\u0435\u043b\u044c\u0431\u044b")
                            .append(j).append("Barrage :")
                            .append(enemy[i].stableShotBarrage[j]).toString();
                }
                enemy[i].moveDirection = din.readShort();
                new StringBuffer()
                        .append("\u0421\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442 \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u044f :")
                        .append(enemy[i].moveDirection).toString();
                enemy[i].campActions = din.readShort();
                new StringBuffer()
                        .append("\u0422\u0430\u043c \u0421\u043f\u043e\u0440\u0442 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0439 :")
                        .append(enemy[i].campActions).toString();
                enemy[i].appearOffset = din.readShort();
                new StringBuffer()
                        .append("\u041f\u043e\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u0441\u043c\u0435\u0449\u0435\u043d\u0438\u044f:")
                        .append(enemy[i].appearOffset).toString();
                enemy[i].exerciseAppear = din.readShort();
                new StringBuffer()
                        .append("\u041f\u043e\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u0443\u043f\u0440\u0430\u0436\u043d\u0435\u043d\u0438\u044f \u0432\u0440\u0435\u043c\u0435\u043d\u0438 :")
                        .append(enemy[i].exerciseAppear).toString();

                // Each step reads six shorts, so one enemy's state block is six times the length
                // of stateDuration. All six state arrays must be at least that long.
                for (int k = 0; k < enemy[i].stateDuration.length; k++) {
                    enemy[i].stateDuration[k] = din.readShort();
                    new StringBuffer()
                            .append("\u041f\u0440\u043e\u043c\u0435\u0436\u0443\u0442\u043e\u0447\u043d\u043e\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
                            .append(k)
                            .append("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c :")
                            .append(enemy[i].stateDuration[k]).toString();
                    enemy[i].stateAngle[k] = din.readShort();
                    new StringBuffer()
                            .append("\u041f\u0440\u043e\u043c\u0435\u0436\u0443\u0442\u043e\u0447\u043d\u043e\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
                            .append(k)
                            .append("\u0423\u0433\u043e\u043b \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u044f:")
                            .append(enemy[i].stateAngle[k]).toString();
                    enemy[i].stateAction[k] = din.readShort();
                    new StringBuffer()
                            .append("\u041f\u0440\u043e\u043c\u0435\u0436\u0443\u0442\u043e\u0447\u043d\u043e\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
                            .append(k).append("\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u0435:")
                            .append(enemy[i].stateAction[k]).toString();
                    enemy[i].stateAngleTurn[k] = din.readShort();
                    new StringBuffer()
                            .append("\u041f\u0440\u043e\u043c\u0435\u0436\u0443\u0442\u043e\u0447\u043d\u043e\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
                            .append(k)
                            .append("\u0423\u0433\u043e\u043b \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0430 :")
                            .append(enemy[i].stateAngleTurn[k]).toString();
                    enemy[i].stateAngleEnd[k] = din.readShort();
                    new StringBuffer()
                            .append("\u041f\u0440\u043e\u043c\u0435\u0436\u0443\u0442\u043e\u0447\u043d\u043e\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
                            .append(k)
                            .append("\u0423\u0433\u043e\u043b \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0430 \u043a\u043e\u043d\u0446\u0430 :")
                            .append(enemy[i].stateAngleEnd[k]).toString();
                    enemy[i].stateHeroLevel[k] = din.readShort();
                    new StringBuffer()
                            .append("\u041f\u0440\u043e\u043c\u0435\u0436\u0443\u0442\u043e\u0447\u043d\u043e\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
                            .append(k)
                            .append("\u0414\u043b\u044f \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u044f \u0432\u044b\u0441\u043e\u043a\u043e\u0439 \u0441\u0442\u0435\u043f\u0435\u043d\u0438 \u0433\u0435\u0440\u043e\u044f :")
                            .append(enemy[i].stateHeroLevel[k]).toString();
                }

                enemy[i].viewEndPoint = din.readShort();
                new StringBuffer()
                        .append("\u041a\u043e\u043d\u0435\u0447\u043d\u044b\u0439 \u043f\u0443\u043d\u043a\u0442 \u0434\u0432\u0438\u0436\u0435\u043d\u0438\u044f \u0437\u0440\u0435\u043d\u0438\u044f :")
                        .append(enemy[i].viewEndPoint).toString();
                enemy[i].closingCampaign = din.readShort();
                new StringBuffer()
                        .append("\u0417\u0430\u043a\u043b\u044e\u0447\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u043a\u0430\u043c\u043f\u0430\u043d\u0438\u044f \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0439 :")
                        .append(enemy[i].closingCampaign).toString();
            }
            din.close();
        } catch (IOException e) {

            // Loading goes on after a read error. Entries not yet reached stay null, and enemy
            // stays null if even the count could not be read.
            e.printStackTrace();
        }
        // The sub-enemy table is read after the main table.
        loadEnemyTypes("/SubEnemy.dat");
        // A fixed pool of 20 sub-enemies, all created here and starting in mode 0.
        enemy3= new Enemy[20];
        for (int i = 0; i < enemy3.length; i++) {
            enemy3[i] = new Enemy();
            enemy3[i].mode = 0;
        }
        // A fixed pool of 20 bullets, all created here and starting in state 0.
        bulley = new Enemy2[20];
        for (int i = 0; i < bulley.length; i++) {
            bulley[i] = new Enemy2();
            bulley[i].state = 0;
        }
        // Column 0 of each spawn row is the enemy type id, which indexes enemy directly.
        short[][] bossTSys = level.spawns;
        for (int i = 0; i < bossTSys.length; i++) {
            // Ids above 41 are skipped before enemy is indexed, so no entry and no graphics are
            // looked up for them.
            if (bossTSys[i][0] > 41) {
                continue;
            }
            // Types whose entry has dead set get no graphics loaded here.
            if (enemy[bossTSys[i][0]].dead) {
                continue;
            }
            // Types 1 to 37 share sprite sets, mostly two ids to a set. The slot passed is the set
            // number plus 4. For example, ids 7, 8 and 9 all use slot 7 and the Enemy3 files, and
            // id 20 alone uses slot 13 with Enemy9. The id is passed through unchanged. A type
            // listed in several spawn rows reaches initEnemy once per row.
            switch (bossTSys[i][0]) {
                case 1:
                case 2:
                    initEnemy((byte) bossTSys[i][0], (byte) 4, "/Enemy0.l330",  "/Enemy0.g330", "/Enemy0.png");
                    break;
                case 3:
                case 4:
                    initEnemy((byte) bossTSys[i][0], (byte) 5, "/Enemy1.l330",  "/Enemy1.g330", "/Enemy1.png");
                    break;
                case 5:
                case 6:
                    initEnemy((byte) bossTSys[i][0], (byte) 6, "/Enemy2.l330",  "/Enemy2.g330", "/Enemy2.png");
                    break;
                case 7:
                case 8:
                case 9:
                    initEnemy((byte) bossTSys[i][0], (byte) 7, "/Enemy3.l330",  "/Enemy3.g330", "/Enemy3.png");
                    break;
                case 10:
                case 11:
                    initEnemy((byte) bossTSys[i][0], (byte) 8, "/Enemy4.l330",  "/Enemy4.g330", "/Enemy4.png");
                    break;
                case 12:
                case 13:
                    initEnemy((byte) bossTSys[i][0], (byte) 9, "/Enemy5.l330", "/Enemy5.g330", "/Enemy5.png");
                    break;
                case 14:
                case 15:
                    initEnemy((byte) bossTSys[i][0], (byte) 10, "/Enemy6.l330", "/Enemy6.g330", "/Enemy6.png");
                    break;
                case 16:
                case 17:
                    initEnemy((byte) bossTSys[i][0], (byte) 11, "/Enemy7.l330", "/Enemy7.g330", "/Enemy7.png");
                    break;
                case 18:
                case 19:
                    initEnemy((byte) bossTSys[i][0], (byte) 12, "/Enemy8.l330", "/Enemy8.g330", "/Enemy8.png");
                    break;
                case 20:
                    initEnemy((byte) bossTSys[i][0], (byte) 13, "/Enemy9.l330", "/Enemy9.g330", "/Enemy9.png");
                    break;
                case 21:
                case 22:
                    initEnemy((byte) bossTSys[i][0], (byte) 14, "/Enemy10.l330", "/Enemy10.g330", "/Enemy10.png");
                    break;
                case 23:
                case 24:
                    initEnemy((byte) bossTSys[i][0], (byte) 15, "/Enemy11.l330", "/Enemy11.g330", "/Enemy11.png");
                    break;
                case 25:
                case 26:
                    initEnemy((byte) bossTSys[i][0], (byte) 16, "/Enemy12.l330", "/Enemy12.g330", "/Enemy12.png");
                    break;
                case 27:
                case 28:
                    initEnemy((byte) bossTSys[i][0], (byte) 17, "/Enemy13.l330", "/Enemy13.g330", "/Enemy13.png");
                    break;
                case 29:
                case 30:
                    initEnemy((byte) bossTSys[i][0], (byte) 18, "/Enemy14.l330", "/Enemy14.g330", "/Enemy14.png");
                    break;
                case 31:
                case 32:
                case 33:
                    initEnemy((byte) bossTSys[i][0], (byte) 19, "/Enemy15.l330", "/Enemy15.g330", "/Enemy15.png");
                    break;
                case 34:
                    initEnemy((byte) bossTSys[i][0], (byte) 20, "/Enemy16.l330", "/Enemy16.g330", "/Enemy16.png");
                    break;
                case 35:
                    initEnemy((byte) bossTSys[i][0], (byte) 21, "/Enemy17.l330", "/Enemy17.g330", "/Enemy17.png");
                    break;
                case 36:
                    initEnemy((byte) bossTSys[i][0], (byte) 22, "/Enemy18.l330", "/Enemy18.g330", "/Enemy18.png");
                    break;
                case 37:
                    initEnemy((byte) bossTSys[i][0], (byte) 23, "/Enemy19.l330", "/Enemy19.g330", "/Enemy19.png");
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

}
