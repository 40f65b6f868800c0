/*
 * Loads tile maps from resources and keeps the camera that shows them: loadMap reads map metadata
 * from tacticInfo, builds the Tile table, then reads each layer grid while collecting exit and
 * spawn tiles. All state is static and shared, so loadMap must run before any drawing or
 * walkability test, and unloadMap gives back the tile images and drops the grid. When a buffer is
 * wanted, setView fills an off-screen image a few tiles larger than the view; drawScrolling
 * then draws it in four wrapped pieces and calls scrollMap to repaint only the row or column that
 * came into view. Each frame, updateMapTransition checks exit tiles or region entries and moves
 * the camera toward its target.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Camera {
   public static Camera instance = new Camera();
   /**
    * -1 means no map, so loadMap skips tile and grid loading; map 0 alone has two layers and
    * region tracking.
    */
   public static byte mapId;
   public static byte[][] mapLayers;
   public static byte[][] eventFlags;
   /**
    * Up to ten (col,row) cells whose tile has slots[1] == 3; (0,0) marks a free slot, and
    * canMoveTo treats every listed cell as blocked.
    */
   public static byte[][] chestCells;
   public static final byte[][] enemyTypes = new byte[][]{{0}, {0}, {1, 3, 2}, {1, 3, 2}, {0}, {8, 9}, {8, 9}, {2, 7}, {2, 7}, {12, 13, 14}, {12, 13, 14}, {1, 3, 2}, {10, 11}, {10, 11}, {0}, {1, 2, 3, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 14, 15}, {1, 2, 3, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 14, 15}, {1, 2, 3, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 14, 15}, {0}, {15, 16}, {3, 13, 14}, {3, 13, 14}, {3, 13, 14}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
   public static String mapName;
   /**
    * Holds the number of tile columns, the second header byte of the map file; pixelWidth equals
    * it times 16.
    */
   public static int mapCols;
   /**
    * Holds the number of tile rows, the first header byte of the map file; pixelHeight equals it
    * times 16.
    */
   public static int mapRows;
   public static int pixelWidth;
   public static int pixelHeight;
   public static short[][][] tileGrid;
   public static int viewWidth;
   public static int viewHeight;
   public static int cameraX;
   public static int cameraY;
   public static TileSprite[] sprites;
   public static Tile[] tiles;
   /**
    * A tile whose slots[1] equals the first entry plus one is an up or down exit, and the second
    * entry plus one a right or left exit; see readMapArray and checkExit.
    */
   public static final int[] exitKindIds = new int[]{0, 1};
   /**
    * Pixels per frame that updateCameraMove moves each axis; set by loadMap.
    */
   private static int cameraSpeed;
   public static int direction;
   private static int targetX;
   private static int targetY;
   public static boolean isMoving;
   public static Image mapImage;
   public static Graphics mapGraphics;
   public static int mapImageWidth;
   public static int mapImageHeight;
   /**
    * Pixel distance the camera has drifted since the buffer last shifted; drawScrolling shifts the
    * buffer when it reaches 16 or -16 and then zeroes it.
    */
   public static int scrollX;
   public static int scrollY;
   /**
    * Physical x in mapImage where the buffer's logical left edge lies; kept a multiple of 16 in
    * [0, mapImageWidth) by scrollMap.
    */
   public static int offsetX;
   public static int offsetY;
   /**
    * Tile next to the averaged exit of each side; exit side 0 fills index 1, side 1 fills 0, side
    * 2 fills 3 and side 3 fills 2.
    */
   public static short[][] exitPoints;
   public static short[][] exitSums;
   public static int level;
   /**
    * For map 0, one int array per region from map<r>.enter, holding x,y tile pairs that belong to
    * that region.
    */
   private static int[][] regionCells;
   public static String tileSetName;
   /**
    * Region of map 0 the player stands in, set by updateCurrentMapIndex; 0 when none matches.
    */
   public static byte currentMapId;
   public static String currentMapName;

   /**
    * Order matters: tile info must load before readMapArray, which indexes tiles with each cell
    * value, and the grid must exist before the initSlots pass. For -1 only the speed and metadata
    * change, and tiles and tileGrid keep their earlier contents.
    */
   public static void loadMap(byte newMapId, int speed) {
      cameraSpeed = speed;
      currentMapId = 0;
      GameFlow.bumpProgress();
      mapId = newMapId;
      mapName = MainCanvas.tacticInfo.getString("map" + newMapId + ".name");
      level = MainCanvas.tacticInfo.getInt("map" + newMapId + ".level");
      tileSetName = MainCanvas.tacticInfo.getString("map" + newMapId + ".tile");
      // Fresh zeroed slots are needed because readMapArray fills the first slot still at (0,0).
      chestCells = new byte[10][2];
      if (newMapId != -1) {
         loadTileInfo();
      }

      switch(newMapId) {
      case -1 :
         break;
      case 0 :
         // Map 0 is stored as name_0.map and name_1.map; the second read replaces the size and
         // exit tables from the first, and every later layer-1 pass is gated on mapId == 0.
         tileGrid = new short[2][][];
         tileGrid[0] = readMapArray("/" + MainCanvas.tacticInfo.getString("map" + newMapId + ".filename") + "_" + 0 + ".map");
         tileGrid[1] = readMapArray("/" + MainCanvas.tacticInfo.getString("map" + newMapId + ".filename") + "_" + 1 + ".map");
         break;
      default:
         tileGrid = new short[1][][];
         tileGrid[0] = readMapArray("/" + MainCanvas.tacticInfo.getString("map" + newMapId + ".filename") + ".map");
         break;
      }

      GameFlow.bumpProgress();
      if (newMapId != -1) {
         // The sprite table is allocated once and reused; unloadMap only empties its entries.
         if (sprites == null) {
            sprites = new TileSprite[1024];
         }

         // Every cell whose tile has a non-zero id calls initSlots, once per occurrence, so a tile
         // used in many cells runs it many times.
         for(int row = 0; row < mapRows; ++row) {
            for(int col = 0; col < mapCols; ++col) {
               if (tiles[getTile(0, col, row)].getId() != 0) {
                  tiles[getTile(0, col, row)].initSlots();
               }

               if (newMapId == 0 && tiles[getTile(1, col, row)].getId() != 0) {
                  tiles[getTile(1, col, row)].initSlots();
               }
            }

            // Reports progress about eight times across the rows, e.g. every fifth row when there
            // are 40 rows.
            if (row % (mapRows / 8) == 0) {
               GameFlow.bumpProgress();
            }
         }

         if (newMapId == 0) {
            // Entry lists for all 26 regions are read once here and later scanned by
            // updateCurrentMapIndex.
            regionCells = new int[26][];

            for(byte region = 0; region < 26; ++region) {
               regionCells[region] = MainCanvas.tacticInfo.getIntArray("map" + region + ".enter");
            }
         }

      }
   }

   public static void setView(int x, int y, int width, int height) {
      cameraX = x;
      cameraY = y;
      viewWidth = width;
      viewHeight = height;
      // Scene 4 keeps the given x,y instead of following the player; the off-screen buffer that
      // drawScrolling and scrollMap use is rebuilt only when Screen.useMapBuffer is set.
      if (GameFlow.nextScene != 4) {
         centerOnPlayer();
      }

      if (Screen.useMapBuffer) {
         buildMapBuffer();
      }

   }

   private static void buildMapBuffer() {
      // The buffer is the view rounded down to whole tiles plus a margin of two tiles if the view
      // is tile-aligned, four otherwise. E.g. viewWidth 176 gives 13 tiles = 208 px and viewWidth
      // 180 gives 15 tiles = 240 px, margins of 16 and 30 px per side.
      int remainderX = viewWidth % 16;
      int remainderY = viewHeight % 16;
      if (remainderX == 0) {
         mapImageWidth = (viewWidth / 16 + 2) * 16;
      } else {
         mapImageWidth = (viewWidth / 16 + 4) * 16;
      }

      if (remainderY == 0) {
         mapImageHeight = (viewHeight / 16 + 2) * 16;
      } else {
         mapImageHeight = (viewHeight / 16 + 4) * 16;
      }

      mapImage = Image.createImage(mapImageWidth, mapImageHeight);
      mapGraphics = mapImage.getGraphics();
      mapGraphics.setColor(0);
      mapGraphics.setClip(0, 0, mapImageWidth, mapImageHeight);
      mapGraphics.fillRect(0, 0, mapImageWidth, mapImageHeight);
      // A fresh buffer starts unwrapped, and the scroll counters hold the camera's offset inside
      // its tile, e.g. cameraX 100 gives scrollX 4.
      offsetX = 0;
      offsetY = 0;
      scrollX = cameraX - cameraX / 16 * 16;
      scrollY = cameraY - cameraY / 16 * 16;
      // First map pixel drawn into the buffer: the camera's tile edge minus the side margin,
      // tile-aligned, e.g. cameraX 100 with margin 16 gives 96 - 16 = 80. Near the map edge this
      // goes negative; drawLayer clamps to column 0 and the uncovered buffer columns stay black.
      int startX = (cameraX / 16 * 16 - (mapImageWidth - viewWidth) / 2) / 16 * 16;
      int startY = (cameraY / 16 * 16 - (mapImageHeight - viewHeight) / 2) / 16 * 16;
      drawLayer(mapGraphics, 0, startX, startY, mapImageWidth, mapImageHeight, 0, 0);
      if (mapId == 0) {
         drawLayer(mapGraphics, 1, startX, startY, mapImageWidth, mapImageHeight, 0, 0);
      }

   }

   private static void loadTileInfo() {
      short[][] info = readTileInfo();
      tiles = new Tile[info.length];

      for(short index = 0; index < info.length; ++index) {
         // Of the 12 shorts per record only columns 0 to 3 and 11 reach the Tile; the record index
         // becomes the tile's index, matching the values stored in tileGrid.
         tiles[index] = new Tile(index, info[index][0], info[index][1], info[index][2], info[index][3], info[index][11]);
      }

   }

   public static void unloadMap() {
      targetX = 0;
      targetY = 0;
      isMoving = false;
      if (sprites != null) {
         for(int index = 0; index < sprites.length; ++index) {
            if (sprites[index] != null && sprites[index].tileImage != null) {
               // Each tile image goes back to ImageCache and the field takes the value release
               // returns.
               sprites[index].tileImage = ImageCache.release(sprites[index].tileImage);
            }

            if (sprites[index] != null) {
               sprites[index] = null;
            }
         }
      }

      // tiles and the sprite array survive; loadMap rebuilds tiles before the next grid read.
      tileGrid = null;
      mapImage = null;
   }

   private static short[][] readTileInfo() {
      short[][] info = null;
      InputStream resource = instance.getClass().getResourceAsStream("/tile" + tileSetName + ".map");
      DataInputStream in = new DataInputStream(resource);

      try {
         // Format: a big-endian int record count followed by that many records of 12 shorts. On a
         // read error the message is printed and the partly filled array is returned, or null if
         // the count itself failed.
         int count = in.readInt();
         info = new short[count][12];

         for(int row = 0; row < count; ++row) {
            for(int col = 0; col < 12; ++col) {
               info[row][col] = in.readShort();
            }
         }
      } catch (Exception e) {
         System.out.println("tileInfo load error...");
         e.printStackTrace();
      }
      try { in.close(); } catch (Exception e) { }

      return info;
   }

   private static short[][] readMapArray(String path) {
      short[][] grid = null;
      InputStream resource = instance.getClass().getResourceAsStream(path);
      DataInputStream in = new DataInputStream(resource);

      try {
         // Header: row count then column count as signed bytes, so each is at most 127; these
         // globals, the pixel sizes and the exit tables are replaced on every call.
         mapRows = in.readByte();
         mapCols = in.readByte();
         pixelHeight = mapRows * 16;
         pixelWidth = mapCols * 16;
         grid = new short[mapRows][mapCols];
         exitPoints = new short[4][2];
         exitSums = new short[4][2];
         byte[] exitCounts = new byte[]{0, 0, 0, 0};

         for(byte row = 0; row < mapRows; ++row) {
            for(byte col = 0; col < mapCols; ++col) {
               // Each cell is an index into tiles, so loadTileInfo must run first.
               grid[row][col] = in.readShort();
               // Exit rule shared with checkExit: slots[1] == 1 is up (0), or down (1) with
               // flag bit 7 set; slots[1] == 2 is right (3), or left (2) with bit 6 set.
               byte exitDir = -1;
               if (tiles[grid[row][col]].slots[1] == exitKindIds[0] + 1) {
                  if (!tiles[grid[row][col]].flags.isBitSet(7)) {
                     exitDir = 0;
                  } else {
                     exitDir = 1;
                  }
               } else if (tiles[grid[row][col]].slots[1] == exitKindIds[1] + 1) {
                  if (!tiles[grid[row][col]].flags.isBitSet(6)) {
                     exitDir = 3;
                  } else {
                     exitDir = 2;
                  }
               }

               if (exitDir > -1) {
                  // Column and row sums per side are kept so the loop after the scan can average
                  // them.
                  exitSums[exitDir][0] += col;
                  exitSums[exitDir][1] += row;
                  ++exitCounts[exitDir];
               }

               // Chest tiles take the first free slot; an eleventh and later ones are dropped.
               if (tiles[grid[row][col]].slots[1] == 3) {
                  for(byte slot = 0; slot < chestCells.length; ++slot) {
                     if (chestCells[slot][0] == 0 && chestCells[slot][1] == 0) {
                        chestCells[slot][0] = col;
                        chestCells[slot][1] = row;
                        break;
                     }
                  }
               }
            }
         }

         // average the exit tiles of each side and place the entry point next to them
         for(byte dir = 0; dir < 4; ++dir) {
            if (exitCounts[dir] != 0) {
               // Averages truncate and replace the sums: exits at columns 5, 6 and 7 of row 0 give
               // (6,0), so exitPoints[1] becomes (6,1), one row inside the map.
               exitSums[dir][0] = (short)(exitSums[dir][0] / exitCounts[dir]);
               exitSums[dir][1] = (short)(exitSums[dir][1] / exitCounts[dir]);
               switch(dir) {
               case 0 :
                  exitPoints[1][0] = exitSums[dir][0];
                  exitPoints[1][1] = (short)(exitSums[dir][1] + 1);
                  break;
               case 1 :
                  exitPoints[0][0] = exitSums[dir][0];
                  exitPoints[0][1] = (short)(exitSums[dir][1] - 1);
                  break;
               case 2 :
                  exitPoints[3][0] = (short)(exitSums[dir][0] + 1);
                  exitPoints[3][1] = exitSums[dir][1];
                  break;
               case 3 :
                  exitPoints[2][0] = (short)(exitSums[dir][0] - 1);
                  exitPoints[2][1] = exitSums[dir][1];
               }
            }

            // Printed for every side, including sides without exits, whose values stay 0.
            System.out.println("out:" + exitSums[dir][0] + "," + exitSums[dir][1]);
         }
      } catch (Exception e) {
         System.out.println("mapArray load error: " + path);
         e.printStackTrace();
      }
      try { in.close(); } catch (Exception e) { }

      return grid;
   }

   /**
    * Arguments are col then row but the grid is stored [row][col]; an out-of-range cell throws
    * ArrayIndexOutOfBoundsException.
    */
   public static int getTile(int layer, int col, int row) {
      return tileGrid[layer][row][col];
   }

   /**
    * Draws every tile overlapping the map-pixel rectangle srcX,srcY,width,height, placing
    * srcX,srcY at destX,destY. The end tile is exclusive, so callers pass tile-aligned sources;
    * e.g. srcX 80 and width 208 cover columns 5 to 17.
    */
   public static void drawLayer(Graphics graphics, int layer, int srcX, int srcY, int width, int height, int destX, int destY) {
      int startCol = srcX / 16;
      int startRow = srcY / 16;
      int endCol = (srcX + width) / 16;
      int endRow = (srcY + height) / 16;
      if (startCol < 0) {
         startCol = 0;
      }

      if (startRow < 0) {
         startRow = 0;
      }

      // Clamp to the map, where mapCols is the column count and mapRows the row count.
      if (endCol > mapCols) {
         endCol = mapCols;
      }

      if (endRow > mapRows) {
         endRow = mapRows;
      }

      for(int row = startRow; row < endRow; ++row) {
         for(int col = startCol; col < endCol; ++col) {
            int drawX = col * 16 - srcX + destX;
            int drawY = row * 16 - srcY + destY;
            // Tiles with id 0 are blank: on layer 0 their cell is painted black inside the
            // destination clip, on layer 1 they are skipped so layer 0 shows through.
            if (tiles[getTile(layer, col, row)].getId() != 0) {
               tiles[getTile(layer, col, row)].drawSlots(graphics, col, row, drawX, drawY, destX, destY, width, height);
            } else if (layer == 0) {
               graphics.setClip(destX, destY, width, height);
               graphics.setColor(0);
               graphics.fillRect(drawX, drawY, 16, 16);
            }
         }
      }

   }

   // The map buffer wraps around at (offsetX, offsetY), so it is drawn in four parts.
   public static void drawScrolling(Graphics graphics, int x, int y) {
      // Once the camera has drifted a full tile the buffer shifts: downward drift paints a new
      // bottom row via dir 2, upward drift a new top row via dir 1. The counter is zeroed rather
      // than reduced by 16, so at most one row shifts per call.
      byte rowShift = 0;
      if (scrollY >= 16) {
         rowShift = 2;
         scrollY = 0;
      } else if (scrollY <= -16) {
         rowShift = 1;
         scrollY = 0;
      }

      if (rowShift != 0) {
         scrollMap(rowShift);
      }

      // Columns work the same way: dir 4 paints a new right column, dir 3 a new left one.
      byte colShift = 0;
      if (scrollX >= 16) {
         colShift = 4;
         scrollX = 0;
      } else if (scrollX <= -16) {
         colShift = 3;
         scrollX = 0;
      }

      if (colShift != 0) {
         scrollMap(colShift);
      }

      // Screen position of the buffer's logical origin: the view origin minus the side margin and
      // the in-tile drift.
      int imageX = x - (mapImageWidth - viewWidth) / 2 - scrollX;
      int imageY = y - (mapImageHeight - viewHeight) / 2 - scrollY;
      int topLeftX = x;
      int topLeftY = y;
      // Top-left piece: the buffer from offsetX,offsetY to its far edges, which holds the logical
      // top-left; its visible size loses the margin and drift and is capped at the view.
      int topLeftWidth = mapImageWidth - offsetX - (mapImageWidth - viewWidth) / 2 - scrollX;
      int topLeftHeight = mapImageHeight - offsetY - (mapImageHeight - viewHeight) / 2 - scrollY;
      if (topLeftX < x) {
         topLeftX = x;
      }

      if (topLeftY < y) {
         topLeftY = y;
      }

      if (topLeftWidth > viewWidth) {
         topLeftWidth = viewWidth;
      }

      if (topLeftHeight > viewHeight) {
         topLeftHeight = viewHeight;
      }

      graphics.setClip(topLeftX, topLeftY, topLeftWidth, topLeftHeight);
      graphics.drawImage(mapImage, imageX - offsetX, imageY - offsetY, 0);
      // Top-right piece: physical columns 0 to offsetX, which logically follow the right end. E.g.
      // mapImageWidth 208, viewWidth 176, offsetX 32, scrollX 4: left width 208-32-16-4 = 156,
      // right width 32-16+4 = 20, together exactly 176.
      int topRightX = x + (mapImageWidth - offsetX) - (mapImageWidth - viewWidth) / 2 - scrollX;
      int topRightY = y;
      int topRightWidth = offsetX - (mapImageWidth - viewWidth) / 2 + scrollX;
      int topRightHeight = mapImageHeight - offsetY - (mapImageHeight - viewHeight) / 2 - scrollY;
      if (topRightX < x) {
         topRightX = x;
      }

      if (topRightY < y) {
         topRightY = y;
      }

      if (topRightWidth > viewWidth) {
         topRightWidth = viewWidth;
      }

      if (topRightHeight > viewHeight) {
         topRightHeight = viewHeight;
      }

      graphics.setClip(topRightX, topRightY, topRightWidth, topRightHeight);
      graphics.drawImage(mapImage, imageX + (mapImageWidth - offsetX), imageY - offsetY, 0);
      // Bottom pieces repeat this with physical rows 0 to offsetY drawn below the rest.
      int bottomLeftX = x;
      int bottomLeftY = y + (mapImageHeight - offsetY) - (mapImageHeight - viewHeight) / 2 - scrollY;
      int bottomLeftWidth = mapImageWidth - offsetX - (mapImageWidth - viewWidth) / 2 - scrollX;
      int bottomLeftHeight = offsetY - (mapImageHeight - viewHeight) / 2 + scrollY;
      if (bottomLeftX < x) {
         bottomLeftX = x;
      }

      if (bottomLeftY < y) {
         bottomLeftY = y;
      }

      if (bottomLeftWidth > viewWidth) {
         bottomLeftWidth = viewWidth;
      }

      if (bottomLeftHeight > viewHeight) {
         bottomLeftHeight = viewHeight;
      }

      graphics.setClip(bottomLeftX, bottomLeftY, bottomLeftWidth, bottomLeftHeight);
      graphics.drawImage(mapImage, imageX - offsetX, imageY + (mapImageHeight - offsetY), 0);
      int bottomRightX = x + (mapImageWidth - offsetX) - (mapImageWidth - viewWidth) / 2 - scrollX;
      int bottomRightY = y + (mapImageHeight - offsetY) - (mapImageHeight - viewHeight) / 2 - scrollY;
      int bottomRightWidth = offsetX - (mapImageWidth - viewWidth) / 2 + scrollX;
      int bottomRightHeight = offsetY - (mapImageHeight - viewHeight) / 2 + scrollY;
      if (bottomRightX < x) {
         bottomRightX = x;
      }

      if (bottomRightY < y) {
         bottomRightY = y;
      }

      if (bottomRightWidth > viewWidth) {
         bottomRightWidth = viewWidth;
      }

      if (bottomRightHeight > viewHeight) {
         bottomRightHeight = viewHeight;
      }

      graphics.setClip(bottomRightX, bottomRightY, bottomRightWidth, bottomRightHeight);
      graphics.drawImage(mapImage, imageX + (mapImageWidth - offsetX), imageY + (mapImageHeight - offsetY), 0);
   }

   // Redraws the row or column of tiles that scrolled into the wrapped map buffer.
   public static void scrollMap(byte dir) {
      int firstSrcX;
      int secondSrcX;
      int firstSrcY;
      int secondSrcY;
      int firstWidth;
      int secondWidth;
      int firstHeight;
      int secondHeight;
      int firstDestX;
      int secondDestX;
      int firstDestY;
      int secondDestY;
      // Each shift repaints one 16 px strip in two pieces, because the wrapped buffer holds it in
      // two physical spans: [0, offset) takes the logical tail and [offset, end) the logical head.
      if (dir == 1) {
         // Scrolling up moves the origin back before painting, so the new top row lands just
         // before the old top; e.g. offsetY 0 with mapImageHeight 208 wraps to 192.
         offsetY -= 16;
         if (offsetY < 0) {
            offsetY = mapImageHeight - 16;
         }

         // Source x for the piece at physical 0: the buffer's logical left edge plus the span from
         // offsetX to the image end.
         firstSrcX = (cameraX - scrollX - (mapImageWidth - viewWidth) / 2 + (mapImageWidth - offsetX)) / 16 * 16;
         secondSrcX = (cameraX - scrollX - (mapImageWidth - viewWidth) / 2) / 16 * 16;
         // The +16 and -16 cancel: the source row is the camera's tile row minus the margin, the
         // buffer's new top.
         firstSrcY = (cameraY / 16 * 16 + 16 - (mapImageHeight - viewHeight) / 2 - 16) / 16 * 16;
         secondSrcY = (cameraY / 16 * 16 + 16 - (mapImageHeight - viewHeight) / 2 - 16) / 16 * 16;
         firstWidth = offsetX;
         secondWidth = mapImageWidth - offsetX;
         firstHeight = 16;
         secondHeight = 16;
         firstDestX = 0;
         secondDestX = offsetX;
         firstDestY = offsetY;
         secondDestY = offsetY;
      } else if (dir == 2) {
         firstSrcX = (cameraX - scrollX - (mapImageWidth - viewWidth) / 2 + (mapImageWidth - offsetX)) / 16 * 16;
         secondSrcX = (cameraX - scrollX - (mapImageWidth - viewWidth) / 2) / 16 * 16;
         // Scrolling down paints the slot at the current origin, the oldest top row, with the map
         // row below the view and margin, and only then advances the origin so that slot becomes
         // the bottom.
         firstSrcY = (cameraY / 16 * 16 + viewHeight - 16 + (mapImageHeight - viewHeight) / 2) / 16 * 16;
         secondSrcY = (cameraY / 16 * 16 + viewHeight - 16 + (mapImageHeight - viewHeight) / 2) / 16 * 16;
         firstWidth = offsetX;
         secondWidth = mapImageWidth - offsetX;
         firstHeight = 16;
         secondHeight = 16;
         firstDestX = 0;
         secondDestX = offsetX;
         firstDestY = offsetY;
         secondDestY = offsetY;
         offsetY += 16;
         if (offsetY >= mapImageHeight) {
            offsetY = 0;
         }
      } else if (dir == 3) {
         // Column shifts mirror the row cases: left moves offsetX back before painting, and the
         // else branch (dir 4) paints and then advances.
         offsetX -= 16;
         if (offsetX < 0) {
            offsetX = mapImageWidth - 16;
         }

         firstSrcX = (cameraX / 16 * 16 + 16 - (mapImageWidth - viewWidth) / 2 - 16) / 16 * 16;
         secondSrcX = (cameraX / 16 * 16 + 16 - (mapImageWidth - viewWidth) / 2 - 16) / 16 * 16;
         firstSrcY = (cameraY - scrollY - (mapImageHeight - viewHeight) / 2 + (mapImageHeight - offsetY)) / 16 * 16;
         secondSrcY = (cameraY - scrollY - (mapImageHeight - viewHeight) / 2) / 16 * 16;
         firstWidth = 16;
         secondWidth = 16;
         firstHeight = offsetY;
         secondHeight = mapImageHeight - offsetY;
         firstDestX = offsetX;
         secondDestX = offsetX;
         firstDestY = 0;
         secondDestY = offsetY;
      } else {
         firstSrcX = (cameraX + viewWidth - 16 + (mapImageWidth - viewWidth) / 2) / 16 * 16;
         secondSrcX = (cameraX + viewWidth - 16 + (mapImageWidth - viewWidth) / 2) / 16 * 16;
         firstSrcY = (cameraY - scrollY - (mapImageHeight - viewHeight) / 2 + (mapImageHeight - offsetY)) / 16 * 16;
         secondSrcY = (cameraY - scrollY - (mapImageHeight - viewHeight) / 2) / 16 * 16;
         firstWidth = 16;
         secondWidth = 16;
         firstHeight = offsetY;
         secondHeight = mapImageHeight - offsetY;
         firstDestX = offsetX;
         secondDestX = offsetX;
         firstDestY = 0;
         secondDestY = offsetY;
         offsetX += 16;
         if (offsetX >= mapImageWidth) {
            offsetX = 0;
         }
      }

      drawLayer(mapGraphics, 0, firstSrcX, firstSrcY, firstWidth, firstHeight, firstDestX, firstDestY);
      drawLayer(mapGraphics, 0, secondSrcX, secondSrcY, secondWidth, secondHeight, secondDestX, secondDestY);
      // Layer 0 is repainted first so blank layer-1 tiles keep the fresh ground beneath.
      if (mapId == 0) {
         drawLayer(mapGraphics, 1, firstSrcX, firstSrcY, firstWidth, firstHeight, firstDestX, firstDestY);
         drawLayer(mapGraphics, 1, secondSrcX, secondSrcY, secondWidth, secondHeight, secondDestX, secondDestY);
      }

   }

   public static boolean canMoveTo(int x, int y) {
      // Takes map pixel coordinates; anything outside the map is not walkable.
      if (x >= 0 && x < pixelWidth && y >= 0 && y < pixelHeight) {
         int col = x / 16;
         int row = y / 16;
         // A cell index of 0 or below is never walkable.
         if (tileGrid[0][row][col] <= 0) {
            return false;
         } else {
            // Spawn cells block movement; because unused slots hold (0,0), the top-left cell is
            // also blocked while fewer than ten spawns are stored.
            for(int i = 0; i < chestCells.length; ++i) {
               if (col == chestCells[i][0] && row == chestCells[i][1]) {
                  return false;
               }
            }

            // An NPC blocks its box, offset from its tile position by blockMap[0] and blockMap[1] and
            // sized blockMap[2] by blockMap[3], only on its own map, while isBird is false, visible
            // is true and its name differs from the literal.
            for(int i = 0; i < GameMap.npcs.length; ++i) {
               if (GameMap.npcs[i].mapId == mapId && col >= GameMap.npcs[i].tileX + GameMap.npcs[i].blockMap[0] && col < GameMap.npcs[i].tileX + GameMap.npcs[i].blockMap[0] + GameMap.npcs[i].blockMap[2] && row >= GameMap.npcs[i].tileY + GameMap.npcs[i].blockMap[1] && row < GameMap.npcs[i].tileY + GameMap.npcs[i].blockMap[1] + GameMap.npcs[i].blockMap[3] && !GameMap.npcs[i].isBird && !GameMap.npcs[i].name.equals("\u6c90\u5a1c") && GameMap.npcs[i].visible) {
                  return false;
               }
            }

            // Otherwise flag bit 0 of the tile decides: set means blocked.
            return !tiles[getTile(0, col, row)].flags.isBitSet(0);
         }
      } else {
         return false;
      }
   }

   public static void updateMapTransition() {
      // Exits fire only on ordinary maps and not in screen state 5; map 0 instead tracks which
      // region the player is in.
      if (mapId != 0 && mapId != -1 && MainCanvas.screenState != MainCanvas.SCREEN_BATTLESCENE) {
         checkExit();
      } else if (mapId == 0) {
         updateCurrentMapIndex();
      }

      // Only screen state 4 moves the camera toward its target.
      switch(MainCanvas.screenState) {
      case 4 :
         updateCameraMove();
      default:
      }
   }

   public static void checkExit() {
      byte tileX = MainCanvas.players[0].tileX;
      byte tileY = MainCanvas.players[0].tileY;
      byte exitDir = -1;
      // Same classification as readMapArray, applied to the player's current tile.
      if (tiles[getTile(0, tileX, tileY)].slots[1] == exitKindIds[0] + 1) {
         if (!tiles[getTile(0, tileX, tileY)].flags.isBitSet(7)) {
            exitDir = 0;
         } else {
            exitDir = 1;
         }
      } else if (tiles[getTile(0, tileX, tileY)].slots[1] == exitKindIds[1] + 1) {
         if (!tiles[getTile(0, tileX, tileY)].flags.isBitSet(6)) {
            exitDir = 3;
         } else {
            exitDir = 2;
         }
      }

      if (exitDir > -1) {
         int[] targets;
         switch(exitDir) {
         case 0 :
            targets = MainCanvas.tacticInfo.getIntArray("map" + mapId + ".up");
            break;
         case 1 :
            targets = MainCanvas.tacticInfo.getIntArray("map" + mapId + ".down");
            break;
         case 2 :
            targets = MainCanvas.tacticInfo.getIntArray("map" + mapId + ".left");
            break;
         default:
            targets = MainCanvas.tacticInfo.getIntArray("map" + mapId + ".right");
         }

         // One value is a map id passed with the exit side to enterSceneFaded; two values go to
         // enterSceneAt as a pair with 0 in its byte argument; any other length does nothing.
         if (targets.length == 1) {
            GameFlow.enterSceneFaded(7, mapId, 7, (byte)targets[0], exitDir);
         } else if (targets.length == 2) {
            GameFlow.enterSceneAt(7, mapId, 7, (byte)0, targets[0], targets[1]);
         }
      }

   }

   private static void updateCurrentMapIndex() {
      // Regions are scanned in order and the first whose x,y pairs include the player's tile wins;
      // lists shorter than two values are skipped.
      for(byte region = 0; region < 26; ++region) {
         if (regionCells[region].length > 1) {
            for(int i = 0; i < regionCells[region].length / 2; ++i) {
               if (MainCanvas.players[0].tileX == regionCells[region][i * 2] && MainCanvas.players[0].tileY == regionCells[region][i * 2 + 1]) {
                  // The name lookup runs only when the region changes; when nothing matches, the
                  // id drops to 0 but the old name is kept.
                  if (currentMapId != region) {
                     currentMapName = MainCanvas.tacticInfo.getString("map" + region + ".name");
                  }

                  currentMapId = region;
                  return;
               }
            }
         }
      }

      currentMapId = 0;
   }

   private static void updateCameraMove() {
      if (isMoving) {
         // Each axis steps by cameraSpeed toward the target, and the scroll counters take the same
         // step so drawScrolling shifts the buffer along with the camera.
         if (cameraX < targetX) {
            cameraX += cameraSpeed;
            scrollX += cameraSpeed;
         }

         if (cameraX > targetX) {
            cameraX -= cameraSpeed;
            scrollX -= cameraSpeed;
         }

         if (cameraY < targetY) {
            cameraY += cameraSpeed;
            scrollY += cameraSpeed;
         }

         if (cameraY > targetY) {
            cameraY -= cameraSpeed;
            scrollY -= cameraSpeed;
         }

         // Stops once both axes are within 3 px; e.g. speed 4 from x 10 toward 0 goes 6, then 2,
         // and stops there if y is also close.
         if (cameraY > targetY - 4 && cameraY < targetY + 4 && cameraX > targetX - 4 && cameraX < targetX + 4) {
            isMoving = false;
         }
      }

   }

   public static void readDirection() {
      // Checked in priority order, so with several keys down the first bit wins; bits 3, 4, 5, 6
      // give 1, 3, 2, 4, and no key leaves direction unchanged.
      if (MainCanvas.pressedKeys.isBitSet(3)) {
         direction = 1;
      } else if (MainCanvas.pressedKeys.isBitSet(4)) {
         direction = 3;
      } else if (MainCanvas.pressedKeys.isBitSet(5)) {
         direction = 2;
      } else if (MainCanvas.pressedKeys.isBitSet(6)) {
         direction = 4;
      }

   }

   public static void resetDirection() {
      // Releasing any of the four keys clears direction, even if another is still held.
      if (MainCanvas.releasedKeys.isBitSet(3)) {
         direction = 0;
      } else if (MainCanvas.releasedKeys.isBitSet(4)) {
         direction = 0;
      } else if (MainCanvas.releasedKeys.isBitSet(5)) {
         direction = 0;
      } else if (MainCanvas.releasedKeys.isBitSet(6)) {
         direction = 0;
      }

   }

   public static void centerOnPlayer() {
      // Does nothing until the first player exists.
      if (MainCanvas.players != null && MainCanvas.players[0] != null) {
         // Centers the view on the player, clamped to the map edges; e.g. pixelWidth 320 and
         // viewWidth 176 give 0 for player x 50, 144 for x 300 and 62 for x 150.
         if (MainCanvas.players[0].pixelX < viewWidth / 2) {
            cameraX = 0;
         } else if (MainCanvas.players[0].pixelX > pixelWidth - viewWidth / 2) {
            cameraX = pixelWidth - viewWidth;
         } else {
            cameraX = MainCanvas.players[0].pixelX - viewWidth / 2;
         }

         if (MainCanvas.players[0].pixelY < viewHeight / 2) {
            cameraY = 0;
         } else if (MainCanvas.players[0].pixelY > pixelHeight - viewHeight / 2) {
            cameraY = pixelHeight - viewHeight;
         } else {
            cameraY = MainCanvas.players[0].pixelY - viewHeight / 2;
         }

      }
   }
}
