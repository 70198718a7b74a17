import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game font, coloured text and word wrap. */
public class TextUtil {

    /** Set before the first paint; the canvas measures with it too. */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Shared by every caller and overwritten by each wrapText, so getLineCount belongs to the
     * latest call on any thread.
     */
    private static int lineCount;

    /** Draws s in the game font and the given colour; the clip is left as the caller set it. */
    public static void drawString(Graphics g, int color, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Splits text into lines no wider than width pixels in f (the game font when null). '@'
     * forces a line break and is not printed, so "@ @" leaves an empty line. Lines break at spaces;
     * a word wider than a line is split.
     */
    public static String[] wrapText(String text, Font f, int width) {
        if (f == null) {
            f = font;
        }
        Vector lines = new Vector();
        int start = 0;
        // The test is <= so that empty text still gives one empty line and a trailing '@' gives a
        // trailing empty line.
        while (start <= text.length()) {
            int end = text.indexOf('@', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int pos = start;
            while (pos < end) {
                int space = text.indexOf(' ', pos);
                // A space after the next '@' belongs to a later line, so the word ends at the '@'.
                if (space < 0 || space > end) {
                    space = end;
                }
                String word = text.substring(pos, space);
                pos = space + 1;
                // Runs of spaces give empty words, which are skipped, so "a  b" wraps like "a b".
                if (word.length() == 0) {
                    continue;
                }
                String joined = line.length() == 0 ? word : line + " " + word;
                if (f.stringWidth(joined) <= width) {
                    line = joined;
                    continue;
                }
                if (line.length() > 0) {
                    lines.addElement(line);
                }
                line = word;
                // A word too wide for a line is cut; each piece keeps at least one character.
                while (f.stringWidth(line) > width && line.length() > 1) {
                    int n = line.length() - 1;
                    // n stops at 1, so a single character wider than the line still comes off as
                    // its own piece and the loop always ends.
                    while (n > 1 && f.stringWidth(line.substring(0, n)) > width) {
                        n--;
                    }
                    lines.addElement(line.substring(0, n));
                    line = line.substring(n);
                }
            }
            lines.addElement(line);
            start = end + 1;
        }
        // Equal to the length of the returned array.
        lineCount = lines.size();
        String[] result = new String[lineCount];
        lines.copyInto(result);
        return result;
    }

    /** Number of lines of the last wrapText. */
    public static int getLineCount() {
        return lineCount;
    }

    public static int getFontHeight() {
        return font.getHeight();
    }
}
