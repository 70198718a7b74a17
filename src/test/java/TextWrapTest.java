/*
 * Checks TextUtil.wrapText with the game font. getLineCount must equal the number of lines
 * returned.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import org.junit.Test;

/** TextUtil.wrapText in the game font, as the dialogs, help and about pages use it. */
public class TextWrapTest {

    @Test
    public void linesFitTheWidthKeepEveryWordAndMatchTheLineCount() throws Exception {
        GameHarness.start();
        Font f = TextUtil.font;
        // The last word alone is wider than 80 pixels, so it must be split across lines.
        String text = "Клавиша 0 супер удар, левая софт-клавиша выход в меню игры. Сверхдлиннейшеенеразрывноеслово";
        int width = 80;
        String[] lines = TextUtil.wrapText(text, null, width);
        assertEquals(lines.length, TextUtil.getLineCount());
        assertTrue(lines.length > 3);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Each line must fit the width and be non-empty.
            assertTrue("line " + i + " '" + lines[i] + "' fits", f.stringWidth(lines[i]) <= width);
            assertTrue(lines[i].length() > 0);
            joined.append(lines[i]);
        }
        // Breaks only drop spaces; the word wider than a line is cut, not lost.
        assertEquals(text.replace(" ", ""), joined.toString().replace(" ", ""));
    }

    @Test
    public void atSignForcesABreakAndAnEmptyLine() throws Exception {
        GameHarness.start();
        // Each @ ends a line. Two in a row, with only a space between them, leave one empty line.
        String[] lines = TextUtil.wrapText("Описание игры: @ Основные операции: @ @ 2468", null, 240);
        assertArrayEquals(new String[] {"Описание игры:", "Основные операции:", "", "2468"}, lines);
        assertEquals(4, TextUtil.getLineCount());
    }
}
