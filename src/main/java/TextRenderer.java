/*
 * Draws a char array as wrapped rows inside a clip rectangle, optionally with a one-pixel outline,
 * measuring widths with the given Font.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer
{
  private static Random random = new Random();

  // Draws wrapped text starting at startIndex; '\n' and '$' force a line break.
  // Returns the number of rows drawn.
  public static int drawText(Graphics graphics, char[] cs, Font font, int rowHeight, int startIndex, int maxWidth, int x, int y, int rowSpacing, int clipX, int clipY, int clipWidth, int clipHeight, int color, boolean fullRows, boolean outline, int outlineColor) {
    graphics.setFont(font);
    if (!fullRows) {
      // The clip is cut to whole rows, e.g. clipHeight 50 with rowHeight 12 and rowSpacing 4
      // becomes 48.
      clipHeight = clipHeight / (rowHeight + rowSpacing) * (rowHeight + rowSpacing);
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    int xLocal = x;
    int ofs = startIndex;
    int i = startIndex;
    int rows = 1;
    while ((i >= 0) && (i < cs.length))
    {
      int w = font.charWidth(cs[i]);
      // A row ends before a character that would pass maxWidth, or at '\n' or '$'; the overflowing
      // character starts the next row, while the break character is skipped.
      if ((xLocal + w - x > maxWidth) || (i < 0) || (i >= cs.length) || (cs[i] == '\n') || (cs[i] == '$'))
      {
        int len;
        if (cs[i] == '\n')
          len = i - ofs - 1;
        else {
          len = i - ofs;
        }
        // Rows outside the clip are not drawn but still advance y and the row count.
        if ((y >= clipY) && (y < clipY + clipHeight)) {
          // The outline is the text drawn in outlineColor one pixel left, up, right and down, with
          // the main color drawn on top.
          if (outline) {
            graphics.setColor(outlineColor);
            graphics.drawChars(cs, ofs, len, x - 1, y, 0);
            graphics.drawChars(cs, ofs, len, x, y - 1, 0);
            graphics.drawChars(cs, ofs, len, x + 1, y, 0);
            graphics.drawChars(cs, ofs, len, x, y + 1, 0);
          }
          graphics.setColor(color);
          graphics.drawChars(cs, ofs, len, x, y, 0);
        }
        xLocal = x;
        y += rowHeight + rowSpacing;
        rows++;
        if ((cs[i] == '\n') || (cs[i] == '$'))
          i++;
        ofs = i;
      }
      else {
        xLocal += w;
        i++;
      }
      // The last, unbroken row is drawn once i reaches the end of the array.
      if (((i != cs.length) && (i != -1)) || (y < clipY) || (y >= clipY + clipHeight)) continue;
      if (outline) {
        graphics.setColor(outlineColor);
        graphics.drawChars(cs, ofs, i - ofs, x - 1, y, 0);
        graphics.drawChars(cs, ofs, i - ofs, x, y - 1, 0);
        graphics.drawChars(cs, ofs, i - ofs, x + 1, y, 0);
        graphics.drawChars(cs, ofs, i - ofs, x, y + 1, 0);
      }
      graphics.setColor(color);
      graphics.drawChars(cs, ofs, i - ofs, x, y, 0);
    }

    return rows;
  }
}
