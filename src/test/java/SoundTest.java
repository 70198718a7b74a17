import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;
import org.junit.Test;

/**
 * The sound page keeps the choice (soundSetting 0 on, 1 off) and the music follows it. The
 * machine has no sound device, so the game's own player (musicPlayer) is checked, not the output.
 */
public class SoundTest {

    /** Opens the sound page, flips the choice and leaves with the given key. */
    static void flip(int key) throws Exception {
        GameHarness.press(GameHarness.FIRE);
        // Input mode 4 is the sound page.
        GameHarness.waitForField("inputMode", 4, 1000);
        assertEquals("the page shows the current choice", GameHarness.num("soundSetting"), GameHarness.num("menuChoice"));
        // RIGHT flips the choice between 0 and 1.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.paint();
        // FIRE applies the flipped choice; SOFT_RIGHT leaves without applying it.
        GameHarness.press(key);
        GameHarness.waitForField("inputMode", 0, 2000);
    }

    @Test
    public void choiceIsKeptAndMusicFollowsIt() throws Exception {
        MainMenuTest.toMenu(); // "no" at the sound prompt
        assertNull("no music with sound off", GameHarness.get("musicPlayer"));
        // Three slides bring the menu to item 3, the sound entry.
        MainMenuTest.slide(GameHarness.RIGHT, 1);
        MainMenuTest.slide(GameHarness.RIGHT, 2);
        MainMenuTest.slide(GameHarness.RIGHT, 3);
        flip(GameHarness.FIRE);
        assertEquals("sound on", 0, GameHarness.num("soundSetting"));
        Player music = (Player) GameHarness.get("musicPlayer");
        assertEquals("the menu music plays", Player.STARTED, music.getState());
        flip(GameHarness.SOFT_RIGHT);
        assertEquals("back keeps the choice", 0, GameHarness.num("soundSetting"));
        // The same player object shows the music was not restarted.
        assertSame("and the music", music, GameHarness.get("musicPlayer"));
        flip(GameHarness.FIRE);
        assertEquals("sound off", 1, GameHarness.num("soundSetting"));
        // Turning sound off sets musicPlayer back to null.
        assertNull("the music is released", GameHarness.get("musicPlayer"));
    }
}
