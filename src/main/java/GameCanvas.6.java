import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    private static GameMIDlet midlet;
    private static boolean soundOn = true;
    private static boolean musicEnabled = true;
    private static boolean active = true;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static long frameTime = 60L;
    private int frameCounter2 = 0;
    private static int tickCount = 0;
    private static int actionKeyMask = 0;
    private int cursorY;
    private static final int[] buttonSizes = {40, 80};
    private static final int[] centerSlot = {0, 40};
    private static byte mode = (byte)0;
    private Image[] menuImages;
    private Image[] planeImages;
    private int ammo;
    private Effect[] actorHeads;
    private int bottomY;
    private int headSpeedY;
    private int headSpeedX;
    private int dialogFlag;
    private static final byte[] sequence = {1, 2, 3, 4, 5, 6, 7};
    public static int activeUnit;
    private Enemy[] enemies;
    private Bullet[] bulletTemplates;
    private Bullet[] bullets2;
    private BannerStrip[] powerUpEffects;
    private BannerStrip[] checkpoints;
    private Effect[] blastEffects;
    private Effect[] effectUnits;
    private Backdrop[] backgrounds;
    private Backdrop[] bulletPool;
    private SpriteSheet[] imageSets;

    /**
     * Enemy shot templates are read from the file only on the first call; later calls reuse them
     * but rebuild the live shot pool and checkpoint strips. imageSets must already be allocated.
     */
    private void loadEnemyShots()
    {
      if (this.bulletTemplates == null)
      {
        try
        {
          InputStream i;
          // Each record, in order: short quantity, byte type, UTF name, UTF description, short
          // speed, short attack power, short score. Reading in any other order would misalign
          // every field after it.
          DataInputStream d = new DataInputStream(i = "/enemyShot.dat".getClass().getResourceAsStream("/enemyShot.dat"));
          // The leading int is the record count. It must be at least 10, because templates 8 and 9
          // feed the power-up strips below.
          this.bulletTemplates = new Bullet[d.readInt()];
          new StringBuffer().append("Текущий тип пуль:").append(this.bulletTemplates.length).toString();
          for (int index = 0; index < this.bulletTemplates.length; index++)
          {
            this.bulletTemplates[index] = new Bullet();
            this.bulletTemplates[index].quantity = d.readShort();
            new StringBuffer().append("Количество:").append(this.bulletTemplates[index].quantity).toString();
            this.bulletTemplates[index].type = d.readByte();
            new StringBuffer().append("Тип:").append(this.bulletTemplates[index].type).toString();
            this.bulletTemplates[index].name = d.readUTF();
            new StringBuffer().append("Название:").append(this.bulletTemplates[index].name).toString();
            this.bulletTemplates[index].description = d.readUTF();
            new StringBuffer().append("Описание:").append(this.bulletTemplates[index].description).toString();
            // Speed is stored as a short but kept as a byte, so only the low 8 bits survive. For
            // example, 300 becomes 44 and 200 becomes -56.
            this.bulletTemplates[index].speed = (byte)d.readShort();
            new StringBuffer().append("Скорость:").append(this.bulletTemplates[index].speed).toString();
            this.bulletTemplates[index].attackPower = d.readShort();
            new StringBuffer().append("Сила атаки :").append(this.bulletTemplates[index].attackPower).toString();
            this.bulletTemplates[index].score = d.readShort();
            new StringBuffer().append("Оценка :").append(this.bulletTemplates[index].score).toString();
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
      if (this.bulletTemplates[0] != null)
      {
        this.bulletTemplates[0].loadLayout("/EnemyShot0.l330");
        this.imageSets[53] = new SpriteSheet("/EnemyShot0.g330", "/EnemyShot0.png");
        this.bulletTemplates[0].templateIndex = (byte)0;
        this.bulletTemplates[0].imageId = (byte)53;
      }
      if (this.bulletTemplates[1] != null)
      {
        this.bulletTemplates[1].loadLayout("/EnemyShot1.l330");
        this.imageSets[54] = new SpriteSheet("/EnemyShot1.g330", "/EnemyShot1.png");
        this.bulletTemplates[1].templateIndex = (byte)1;
        this.bulletTemplates[1].imageId = (byte)54;
      }
      if (this.bulletTemplates[2] != null)
      {
        this.bulletTemplates[2].loadLayout("/EnemyShot2.l330");
        this.imageSets[55] = new SpriteSheet("/EnemyShot2.g330", "/EnemyShot2.png");
        this.bulletTemplates[2].templateIndex = (byte)2;
        this.bulletTemplates[2].imageId = (byte)55;
      }
      if (this.bulletTemplates[3] != null)
      {
        this.bulletTemplates[3].loadLayout("/EnemyShot3.l330");
        this.imageSets[56] = new SpriteSheet("/EnemyShot3.g330", "/EnemyShot3.png");
        this.bulletTemplates[3].templateIndex = (byte)3;
        this.bulletTemplates[3].imageId = (byte)56;
      }
      if (this.bulletTemplates[4] != null)
      {
        this.bulletTemplates[4].loadLayout("/EnemyShot4.l330");
        this.imageSets[57] = new SpriteSheet("/EnemyShot4.g330", "/EnemyShot4.png");
        this.bulletTemplates[4].templateIndex = (byte)4;
        this.bulletTemplates[4].imageId = (byte)57;
      }
      if (this.bulletTemplates[5] != null)
      {
        this.bulletTemplates[5].loadLayout("/EnemyShot5.l330");
        this.imageSets[58] = new SpriteSheet("/EnemyShot5.g330", "/EnemyShot5.png");
        this.bulletTemplates[5].templateIndex = (byte)5;
        this.bulletTemplates[5].imageId = (byte)58;
      }
      if (this.bulletTemplates[6] != null)
      {
        this.bulletTemplates[6].loadLayout("/EnemyShot6.l330");
        this.imageSets[59] = new SpriteSheet("/EnemyShot6.g330", "/EnemyShot6.png");
        this.bulletTemplates[6].templateIndex = (byte)6;
        this.bulletTemplates[6].imageId = (byte)59;
      }
      if (this.bulletTemplates[7] != null)
      {
        this.bulletTemplates[7].loadLayout("/EnemyShot7.l330");
        this.imageSets[60] = new SpriteSheet("/EnemyShot7.g330", "/EnemyShot7.png");
        this.bulletTemplates[7].templateIndex = (byte)7;
        this.bulletTemplates[7].imageId = (byte)60;
      }
      // The live pool holds a fixed 100 shots, all starting disabled in state 0. Firing reuses
      // these slots rather than allocating new ones.
      this.bullets2 = new Bullet[100];
      for (int index = 0; index < this.bullets2.length; index++)
      {
        this.bullets2[index] = new Bullet();
        this.bullets2[index].state = (byte)0;
        ((Bullet)this.bullets2[index]).enabled = false;
      }
      // Built only once. Each strip copies speed, attack power and score from templates 8 and 9
      // into frameType, stepCount and phase.
      if (this.powerUpEffects == null)
      {
        this.powerUpEffects = new BannerStrip[2];
        this.powerUpEffects[0] = new BannerStrip(false, 1034745, 9305343, 16777215, 7, false, null);
        this.powerUpEffects[0].frameType = this.bulletTemplates[8].speed;
        this.powerUpEffects[0].stepCount = this.bulletTemplates[8].attackPower;
        this.powerUpEffects[0].phase = this.bulletTemplates[8].score;
        this.powerUpEffects[0].speedX = 0;
        ((BannerStrip)this.powerUpEffects[0]).paused = false;
        this.powerUpEffects[1] = new BannerStrip(false, 16737843, 16750950, 16764057, 32, false, null);
        this.powerUpEffects[1].frameType = this.bulletTemplates[9].speed;
        this.powerUpEffects[1].stepCount = this.bulletTemplates[9].attackPower;
        this.powerUpEffects[1].phase = this.bulletTemplates[9].score;
        this.powerUpEffects[1].speedX = 0;
        ((BannerStrip)this.powerUpEffects[1]).paused = false;
      }
      // All ten checkpoint strips share the same colours and start unpaused with no horizontal
      // speed.
      this.checkpoints = new BannerStrip[10];
      for (int index = 0; index < this.checkpoints.length; index++)
      {
        this.checkpoints[index] = new BannerStrip(false, 16737843, 16750950, 16764057, 7, false, null);
        this.checkpoints[index].speedX = 0;
        ((BannerStrip)this.checkpoints[index]).paused = false;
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
      this.blastEffects[0].layer = (byte)0;
      this.blastEffects[0].imageId = (byte)63;
      this.blastEffects[0].flag = (byte)0;
      this.blastEffects[0].offset = 0;
      // The blast, shell and effect sprite sheets take image slots 63 to 67. This runs on every
      // call, so any earlier sheet in those slots is replaced.
      this.imageSets[63] = new SpriteSheet("/Blast.g330", "/Blast.png");
      this.blastEffects[1] = new Effect();
      this.blastEffects[1].loadLayout("/Shell.l330");
      this.blastEffects[1].variant = 2;
      this.blastEffects[1].layer = (byte)1;
      this.blastEffects[1].imageId = (byte)64;
      this.blastEffects[1].flag = (byte)0;
      this.blastEffects[1].offset = 0;
      this.imageSets[64] = new SpriteSheet("/Shell.g330", "/Shell.png");
      switch (activeUnit)
      {
        case 0:
          this.blastEffects[2] = new Effect();
          this.blastEffects[2].loadLayout("/Effect0.l330");
          this.blastEffects[2].variant = 0;
          this.blastEffects[2].layer = (byte)2;
          this.blastEffects[2].imageId = (byte)65;
          this.blastEffects[2].flag = (byte)0;
          this.blastEffects[2].offset = 0;
          this.imageSets[65] = new SpriteSheet("/Effect0.g330", "/Effect0.png");
          break;
        case 1:
          this.blastEffects[3] = new Effect();
          this.blastEffects[3].loadLayout("/Effect1.l330");
          this.blastEffects[3].variant = 0;
          this.blastEffects[3].layer = (byte)3;
          this.blastEffects[3].imageId = (byte)66;
          this.blastEffects[3].flag = (byte)0;
          this.blastEffects[3].offset = 0;
          this.imageSets[66] = new SpriteSheet("/Effect1.g330", "/Effect1.png");
          break;
      }
      this.blastEffects[4] = new Effect();
      this.blastEffects[4].loadLayout("/Effect2.l330");
      this.blastEffects[4].variant = 0;
      this.blastEffects[4].layer = (byte)4;
      this.blastEffects[4].imageId = (byte)67;
      this.blastEffects[4].flag = (byte)0;
      this.blastEffects[4].offset = 0;
      this.imageSets[67] = new SpriteSheet("/Effect2.g330", "/Effect2.png");
      // This is a fixed pool of 20 effect instances, all starting disabled.
      this.effectUnits = new Effect[20];
      for (int index = 0; index < this.effectUnits.length; index++)
      {
        this.effectUnits[index] = new Effect();
        ((Effect)this.effectUnits[index]).enabled = false;
      }
    }

    /**
     * Item definitions are read only while backgrounds is still null. The 40-entry pool below is
     * rebuilt on every call.
     */
    private void loadItems()
    {
      if (this.backgrounds == null)
      {
        try
        {
          InputStream i;
          // Each record is a short quantity, then a UTF name, then a UTF description. Type, image
          // slot and index are assigned here rather than read from the file.
          DataInputStream d = new DataInputStream(i = "/item_H.dat".getClass().getResourceAsStream("/item_H.dat"));
          this.backgrounds = new Backdrop[d.readInt()];
          new StringBuffer().append("Реквизит:").append(this.backgrounds.length).toString();
          for (int index = 0; index < this.backgrounds.length; index++)
          {
            this.backgrounds[index] = new Backdrop();
            this.backgrounds[index].loadLayout("/Item.l330");
            this.backgrounds[index].quantity = d.readShort();
            new StringBuffer().append("Количество:").append(this.backgrounds[index].quantity).toString();
            this.backgrounds[index].name = d.readUTF();
            new StringBuffer().append("Название:").append(this.backgrounds[index].name).toString();
            this.backgrounds[index].description = d.readUTF();
            new StringBuffer().append("Описание:").append(this.backgrounds[index].description).toString();
            this.backgrounds[index].imageId = 68;
            this.backgrounds[index].type = (byte)2;
            this.backgrounds[index].index = (byte)index;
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
      this.bulletPool = new Backdrop[40];
      for (int index = 0; index < this.bulletPool.length; index++)
      {
        this.bulletPool[index] = new Backdrop();
        ((Backdrop)this.bulletPool[index]).enabled = false;
      }
    }

    private void allocateSprites()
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
      this.enemies[index].loadLayout(layoutPath);
      this.enemies[index].id = index;
      this.enemies[index].imageId = imageId;
      this.enemies[index].state = (byte)0;
      if (this.imageSets[imageId] == null)
      {
        this.imageSets[imageId] = new SpriteSheet(dataPath, imagePath);
      }
    }
}
