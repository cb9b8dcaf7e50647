import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the host's font (the game's bitmap font is not part of this project). A text
 * may start with a backslash and a digit, which selects a style for that text and is not drawn.
 */
final class TextRenderer {
    /**
     * Indexed by the style digit modulo 4, so styles 4 and up wrap around.
     */
    private static final int[] STYLE_COLORS = {0xFFFFFF, 0x000000, 0xFFFFFF, 0xFFFF00};
    /**
     * These are static, so every renderer shares them and the last measure call wins.
     */
    private static int measuredWidth;
    private static int measuredHeight;
    private final Font font;
    private int style;

    TextRenderer(Font font) {
        this.font = font;
    }

    void setStyle(int s) {
        style = s;
    }

    static int getMeasuredWidth() {
        return measuredWidth;
    }

    static int getMeasuredHeight() {
        return measuredHeight;
    }

    void measure(String text) {
        measuredWidth = font.stringWidth(plain(text));
        measuredHeight = font.getHeight();
    }

    /**
     * Returns the count of characters of text in [0], then the end of each line of the text
     * without its style prefix, breaking between words so that no line is wider than width.
     */
    short[] wrap(String text, int width, int flags) {
        // Line ends are offsets into the text without its prefix, while lines[0] counts the whole
        // text including the prefix.
        String s = plain(text);
        Vector ends = new Vector();
        int start = 0;
        while (start < s.length()) {
            int end = start;
            int lastSpace = -1;
            // Grows the line one character at a time while it still fits, and stops early at a
            // newline.
            while (end < s.length() && s.charAt(end) != '\n'
                    && font.substringWidth(s, start, end + 1 - start) <= width) {
                if (s.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // The line goes back to its last space only when the width cut it. The check lastSpace
            // > start avoids an empty line from a leading space.
            if (end < s.length() && s.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            } else if (end == start) {
                end++;
            }
            ends.addElement(new Integer(end));
            // The space or newline that ended the line is skipped, not carried to the next line.
            start = end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
        }
        // The casts to short keep these values correct only up to 32767 characters.
        short[] lines = new short[ends.size() + 1];
        lines[0] = (short) text.length();
        for (int i = 1; i < lines.length; i++) {
            lines[i] = (short) ((Integer) ends.elementAt(i - 1)).intValue();
        }
        return lines;
    }

    /**
     * Draws the first shown characters of a wrapped text, at most lineCount lines: the last ones
     * that hold revealed characters.
     */
    void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int shown, int lineCount, int anchor) {
        int color = colorOf(text);
        String s = plain(text);
        int last = 1;
        // last is the first line whose end reaches shown. Later lines hold nothing revealed yet.
        while (last < lines.length - 1 && lines[last] < shown) {
            last++;
        }
        int first = Math.max(1, last - lineCount + 1);
        int h = font.getHeight();
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= (last - first + 1) * h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= (last - first + 1) * h;
        }
        g.setFont(font);
        g.setColor(color);
        for (int i = first; i <= last && i < lines.length; i++) {
            int begin = i == 1 ? 0 : lines[i - 1];
            // Skips separators left at the start of a line by the wrap.
            while (begin < s.length() && begin < lines[i] && (s.charAt(begin) == ' ' || s.charAt(begin) == '\n')) {
                begin++;
            }
            int end = Math.min(Math.min(lines[i], shown), s.length());
            if (end > begin) {
                g.drawString(s.substring(begin, end), x, top, Graphics.TOP | horizontal(anchor));
            }
            top += h;
        }
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(colorOf(text));
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= font.getHeight();
        }
        g.drawString(plain(text), x, top, Graphics.TOP | horizontal(anchor));
    }

    private static int horizontal(int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return Graphics.HCENTER;
        }
        return (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
    }

    private static boolean hasPrefix(String text) {
        return text.length() >= 2 && text.charAt(0) == '\\' && Character.isDigit(text.charAt(1));
    }

    private static String plain(String text) {
        return hasPrefix(text) ? text.substring(2) : text;
    }

    private int colorOf(String text) {
        // A digit prefix overrides the style set with setStyle.
        int s = hasPrefix(text) ? text.charAt(1) - '0' : style;
        return STYLE_COLORS[s % STYLE_COLORS.length];
    }
}
