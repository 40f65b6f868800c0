/*
 * A map cell with four sprite slots, where 0 means empty, and a flag byte. initSlots creates a
 * TileSprite in Camera.sprites for each used slot. drawSlots draws the slots in order, fills a
 * black 16×16 square when slot 0 is empty, and clears flag bit 0 when drawTile returns true.
 */
import javax.microedition.lcdui.Graphics;

public class Tile
{
  public short id;
  public short[] slots;
  public ByteFlags flags;

  public Tile(short n, short s1, short s2, short s3, short s4, short flags)
  {
    id = n;
    slots = new short[4];
    slots[0] = s1;
    slots[1] = s2;
    slots[2] = s3;
    slots[3] = s4;
    this.flags = new ByteFlags(flags);
  }

  public void initSlots() {
    for (int i = 0; i < 4; i++)
      if (slots[i] != 0)
        Camera.sprites[slots[i]] = new TileSprite(slots[i]);
  }

  public void drawSlots(Graphics graphics, int col, int row, int x, int y, int clipX, int clipY, int clipW, int clipH)
  {
    for (int i = 0; i < 4; i++) {
      boolean isSet = true;
      if (slots[i] == 0) {
        isSet = false;
      }
      if ((i == 0) && (!isSet)) {
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.setColor(0);
        graphics.fillRect(x, y, 16, 16);
      }
      // Flag bits 6 and 7 go to drawTile as its two boolean arguments.
      if ((isSet) && (Camera.sprites[slots[i]].drawTile(graphics, x, y, clipX, clipY, clipW, clipH, flags.isBitSet(6), flags.isBitSet(7)))) {
        flags.setBit(0, 0);
      }
    }
  }

  public int getId() {
    return id;
  }
}
