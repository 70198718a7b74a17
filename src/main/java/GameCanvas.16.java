import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas implements Runnable {
    private static GameMIDlet midlet;
    private boolean paused = false;
    private static boolean soundOn = true;
    private static boolean musicEnabled = true;
    private static int screenWidth, screenHeight;
    private static int centerX;
    private int frameCounter2 = 0;
    private static int tickCount = 0;
    
    private static final int[] buttonOffsets = {
        40, 0
    };
    
    private static byte difficulty = 1;

    private Image[] actorImages;
    private Effect[] actorHeads;

    private int bottomY;

    private int counterX, counterY;

    // 오디오 리소스 관리를 위한 변수들 - Sound resource management

    private Player musicPlayer;
    private VolumeControl musicVolume;
    
    /**
     * 100 is the top of VolumeControl's 0–100 scale.
     */
    private static byte  defaultVolume = 100;  // 기본 볼륨 레벨

    private boolean isMusicEnabled = true;      // 음악 재생 여부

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
        graphics.drawImage(actorImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // The lower image is drawn only while its top edge is still on screen.
        if (bottomY < screenHeight) {
            graphics.drawImage(actorImages[1], centerX, bottomY, Graphics.HCENTER | Graphics.TOP);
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
     * Clips a 7x10 window at (x, y) and slides the strip left by offset1, so glyph n needs offset1
     * = n*7. Digit 3 shows columns 21–27.
     */
    private static void drawGlyph(Graphics graphics, Image image, int x, int y, int offset1, int offset2, int srcImgWidth, int srcImgHeight) {
        graphics.setClip(x, y, 7, 10);
        graphics.drawImage(image, x - offset1, y, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawScoreRow(Graphics graphics, Image image, int x, int y, int val1, int val2) {
        drawNumber(graphics, image, x - 0x15, y, val1);
        // 0x62 is 98, which is glyph index 14 in the 7 px strip, past the ten digits. The two
        // values are centred 0x15 (21) px to each side.
        drawGlyph(graphics, image, x, y, 0x62, 0, 7, 10);
        drawNumber(graphics, image, x + 0x15, y, val2);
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


    public static void releaseMemory() {
        // Clears soundOn before the collection request.
        soundOn = false;
        System.gc();
    }

    public static void fillScreen(Graphics graphics, int color) {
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
                    musicPlayer = Manager.createPlayer(inputStream, mimeType);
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
                // Only difficulty 0 loads a track. Any other difficulty, including the starting
                // value 1, leaves music released and silent. Tracks outside 0–3 are silent too.
                switch (difficulty) {
                    case 0:
                        loadPlayer("/1.mid", "audio/midi");
                        break;
                }
                break;
            case 1:
                switch (difficulty) {
                    case 0:
                        loadPlayer("/2.mid", "audio/midi");
                        break;
                }
                break;
            case 2:
                switch (difficulty) {
                    case 0:
                        loadPlayer("/3.mid", "audio/midi");
                        break;
                }
                break;
            case 3:
                switch (difficulty) {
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
        musicEnabled = false;
        clearKeyState();
        // stopPlayer keeps the player open so it can be started again.
        stopPlayer();
    }

    protected final void showNotify() {
        // Only undoes a hide that ran. paused stays true and the player is not restarted here.
        if (!musicEnabled) {
            musicEnabled = true;
            paused = true;
        }
    }
}
