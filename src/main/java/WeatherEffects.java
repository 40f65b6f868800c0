/*
 * Runs one screen-wide ambient effect at a time, chosen by an integer type and held in static
 * state. configure stores the spawn and clip rectangles and allocates the arrays for that type,
 * update advances the effect one tick, and draw paints it. The effects are sprite particles that
 * fall or rise, horizontal colored streaks, slanted lines that appear in timed flash bursts, and
 * three light sprites gliding along the top and right screen edges. Pooled entries are int rows
 * whose first slot is zero when free: update respawns free rows by chance inside the spawn
 * rectangle and zeroes rows that leave the clip rectangle, so configure must run before update or
 * draw.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so only one effect configuration exists at a time and calling configure
 * again replaces it.
 */
public class WeatherEffects {
   private static int type;
   private static int count;
   private static boolean randomizeStart;
   private static boolean followCamera;
   /**
    * Screen offset added to world coordinates when drawing: the negated Camera position when
    * followCamera is set, otherwise zero.
    */
   private static int cameraX;
   private static int cameraY;
   /**
    * Rectangle in world coordinates where free rows are respawned during update.
    */
   private static int spawnX;
   private static int spawnY;
   private static int spawnW;
   private static int spawnH;
   /**
    * Bounds used to free rows that leave them; bolts and particles also use them when setting the
    * drawing clip.
    */
   private static int clipX;
   private static int clipY;
   private static int clipW;
   private static int clipH;
   private static ImageCache sprite;
   // per particle: frame (0 = inactive), x, y, dx, dy
   private static int[][] particles;
   private static int velocityX;
   private static int velocityY;
   /**
    * Percent threshold per tick for respawning a free particle row; every particle type sets it to
    * 10.
    */
   private static int spawnChance;
   public static boolean flashing;
   public static int flashTime;
   public static int flashDuration;
   /**
    * Number of leading bolt rows allowed to respawn; it ramps up during a flash and decays to zero
    * afterwards.
    */
   private static int visibleBolts;
   // per bolt: color index (0 = inactive), x, y, length, speed, end y
   private static int[][] bolts;
   private static final int[] smokeColors = new int[]{5592405, 11184810, 16777215};
   private static final int[] boltColors = new int[]{5069401, 6911861, 9017751};
   /**
    * Countdown set at the start of a flash and re-armed by chance during it; it is public, so code
    * outside this class can read it.
    */
   public static int flashTimer;
   // per streak: color index (0 = inactive), x, y, length, speed
   private static int[][] flakes;
   private static final int[] leafColors = new int[]{7749658, 14725483, 16182202};
   /**
    * Corners of the light path: the left end of the top run, the top-right corner, and the lower
    * end of the right-edge run.
    */
   public static Point[] anchorPoints;
   // per light: x, y, step
   public static short[][] lightStates;
   public static ImageCache[] lightSprites;
   public static Point[] lightOffsets;
   /**
    * Width of one particle animation frame and the sheet height, both set in initParticles.
    */
   public static byte spriteWidth;
   public static byte spriteHeight;

   public static void configure(int type, int count, boolean randomizeStart, boolean followCamera, int spawnX, int spawnY, int spawnW, int spawnH, int clipX, int clipY, int clipW, int clipH) {
      WeatherEffects.type = type;
      WeatherEffects.count = count;
      WeatherEffects.randomizeStart = randomizeStart;
      WeatherEffects.followCamera = followCamera;
      // Captures the camera offset at once, so anything drawn before the first update is already
      // offset.
      if (followCamera) {
         cameraX = -Camera.cameraX;
         cameraY = -Camera.cameraY;
      } else {
         cameraX = 0;
         cameraY = 0;
      }

      WeatherEffects.spawnX = spawnX;
      WeatherEffects.spawnY = spawnY;
      WeatherEffects.spawnW = spawnW;
      WeatherEffects.spawnH = spawnH;
      WeatherEffects.clipX = clipX;
      WeatherEffects.clipY = clipY;
      WeatherEffects.clipW = clipW;
      WeatherEffects.clipH = clipH;
      // Cases 1, 3, 5, 8 and 9 have no break, so after initParticles they also run initBolts and
      // initSmokeStreaks, and type 2 also runs initSmokeStreaks; update and draw only use the
      // arrays that match the type.
      switch(type) {
      case 1:
      case 3:
      case 5:
      case 8:
      case 9:
         initParticles();
      case 2:
         initBolts();
      case 4:
         initSmokeStreaks();
         break;
      case 6:
         initLeafStreaks();
         break;
      case 7:
         initLights();
         break;
      case 10:
         initLights();
         initParticles();
         break;
      case 11:
         initLights();
         initLeafStreaks();
         break;
      default:
         break;
      }

   }

   private static void initLights() {
      anchorPoints = new Point[3];
      anchorPoints[0] = new Point(Screen.width - 30, 0);
      anchorPoints[1] = new Point(Screen.width, 0);
      anchorPoints[2] = new Point(Screen.width, 20);
      // Each light row is x, y, step; a light starts either on the top run or on the right edge,
      // picked by a random draw.
      lightStates = new short[3][3];

      for(int i = 0; i < lightStates.length; ++i) {
         if (MainCanvas.randomInt(0, 100) < 50) {
            lightStates[i][0] = (short)MainCanvas.randomInt(anchorPoints[0].x, anchorPoints[1].x);
            lightStates[i][1] = 0;
         } else {
            lightStates[i][0] = (short)Screen.width;
            lightStates[i][1] = (short)MainCanvas.randomInt(anchorPoints[1].y, anchorPoints[2].y);
         }

         // A zero step is rejected because updateLights moves a light only by its step, so a light
         // with step 0 would never move.
         do {
            lightStates[i][2] = (short)MainCanvas.randomInt(-3, 3);
         } while(lightStates[i][2] == 0);
      }

      lightSprites = new ImageCache[3];
      lightSprites[0] = ImageCache.loadRecolored("/lightS.png");
      lightSprites[1] = ImageCache.loadRecolored("/lightM.png");
      lightSprites[2] = ImageCache.loadRecolored("/lightL.png");
      // Per-size offsets added to a light's path position when drawing.
      lightOffsets = new Point[3];
      lightOffsets[0] = new Point(7, -5);
      lightOffsets[1] = new Point(12, -8);
      lightOffsets[2] = new Point(22, -13);
   }

   /**
    * Allocates count streak rows; with randomizeStart they are prefilled across the clip area,
    * otherwise all rows start free and updateLeafStreaks spawns them over time. Length is twice
    * the color index plus a random term minus 3, and speed is about 18.
    */
   public static void initLeafStreaks() {
      flakes = new int[count][5];
      if (randomizeStart) {
         for(int i = 0; i < count; ++i) {
            flakes[i][0] = MainCanvas.randomInt(1, 3);
            flakes[i][1] = MainCanvas.randomInt(clipX, clipW);
            flakes[i][2] = MainCanvas.randomInt(clipY, clipH);
            flakes[i][3] = flakes[i][0] * 2 + (MainCanvas.randomInt(0, flakes[i][0] * 2) - 3);
            flakes[i][4] = 18 + (MainCanvas.randomInt(0, 2) - 1);
         }
      }

   }

   /**
    * Same layout as initLeafStreaks, but the random length term spans four times the color index
    * and the speed is about -24, which update subtracts from x, so smoke drifts right.
    */
   public static void initSmokeStreaks() {
      flakes = new int[count][5];
      if (randomizeStart) {
         for(int i = 0; i < count; ++i) {
            flakes[i][0] = MainCanvas.randomInt(1, 3);
            flakes[i][1] = MainCanvas.randomInt(clipX, clipW);
            flakes[i][2] = MainCanvas.randomInt(clipY, clipH);
            flakes[i][3] = flakes[i][0] * 2 + (MainCanvas.randomInt(0, flakes[i][0] * 4) - 3);
            flakes[i][4] = -24 + (MainCanvas.randomInt(0, 2) - 1);
         }
      }

   }

   /**
    * Rows start all zero, so every bolt is free until updateBolts spawns it.
    */
   public static void initBolts() {
      bolts = new int[count][6];
   }

   public static void initParticles() {
      switch(type) {
      case 1:
      case 10:
         velocityX = -2;
         velocityY = 2;
         spawnChance = 10;
         sprite = ImageCache.load("/leaf.png");
         break;
      case 3:
         velocityX = 1;
         velocityY = -3;
         spawnChance = 10;
         sprite = ImageCache.load("/flame.png");
         break;
      case 5:
         velocityX = -2;
         velocityY = 2;
         spawnChance = 10;
         sprite = ImageCache.load("/snow.png");
         break;
      case 8:
         velocityX = 1;
         velocityY = -3;
         spawnChance = 10;
         sprite = ImageCache.load("/bubbleWater.png");
         break;
      case 9:
         velocityX = 1;
         velocityY = -3;
         spawnChance = 10;
         sprite = ImageCache.load("/bubbleEarth.png");
         break;
      default:
         break;
      }

      // the sprite sheet holds five frames side by side
      spriteWidth = (byte)(sprite.image.getWidth() / 5);
      spriteHeight = (byte)sprite.image.getHeight();
      particles = new int[count][5];
      if (randomizeStart) {
         for(int i = 0; i < count; ++i) {
            // The frame index is set only at spawn; update never changes it, so each particle
            // keeps one frame for its whole life.
            particles[i][0] = MainCanvas.randomInt(1, 5);
            particles[i][1] = MainCanvas.randomInt(clipX, clipW);
            particles[i][2] = MainCanvas.randomInt(clipY, clipH);
            particles[i][3] = velocityX + (MainCanvas.randomInt(0, 2) - 1);
            particles[i][4] = velocityY + (MainCanvas.randomInt(0, 2) - 1);
         }
      }

   }

   /**
    * Setting type to zero makes draw paint nothing and update only refresh the camera offset; each
    * loaded sprite is handed to ImageCache.release and the result stored back.
    */
   public static void reloadImages() {
      type = 0;
      if (lightSprites != null) {
         for(byte i = 0; i < lightSprites.length; ++i) {
            if (lightSprites[i] != null) {
               lightSprites[i] = ImageCache.release(lightSprites[i]);
            }
         }
      }

      if (sprite != null) {
         sprite = ImageCache.release(sprite);
      }

   }

   /**
    * Uses the same type values as update; types 10 and 11 paint the lights last so they sit above
    * the particles or streaks.
    */
   public static void draw(Graphics g) {
      switch(type) {
      case 1:
      case 3:
      case 5:
      case 8:
      case 9:
         paintParticles(g);
         break;
      case 2:
         paintBolts(g);
         break;
      case 4:
         paintSmokeStreaks(g);
         break;
      case 6:
         paintLeafStreaks(g);
         break;
      case 7:
         paintLights(g);
         break;
      case 10:
         paintParticles(g);
         paintLights(g);
         break;
      case 11:
         paintLeafStreaks(g);
         paintLights(g);
         break;
      default:
         break;
      }

   }

   private static void paintLights(Graphics g) {
      // Resets the clip to the whole screen, because paintParticles and paintBolts leave a
      // narrower clip set.
      g.setClip(0, 0, Screen.width, Screen.height);

      for(int i = 0; i < lightSprites.length; ++i) {
         // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the offset point becomes the sprite's
         // top-right corner; lights ignore the camera offset.
         g.drawImage(lightSprites[i].image, lightStates[i][0] + lightOffsets[i].x, lightStates[i][1] + lightOffsets[i].y, 24);
      }

   }

   private static void paintLeafStreaks(Graphics g) {
      g.setClip(0, 0, Screen.width, Screen.height);

      for(int i = 0; i < count; ++i) {
         if (flakes[i][0] > 0) {
            g.setColor(leafColors[flakes[i][0] - 1]);
            // Horizontal line from the streak's position rightward by its length, shifted by the
            // camera offset; the color index minus one picks the palette entry.
            g.drawLine(flakes[i][1] + cameraX, flakes[i][2] + cameraY, flakes[i][1] + cameraX + flakes[i][3], flakes[i][2] + cameraY);
         }
      }

   }

   private static void paintSmokeStreaks(Graphics g) {
      g.setClip(0, 0, Screen.width, Screen.height);

      for(int i = 0; i < count; ++i) {
         if (flakes[i][0] > 0) {
            g.setColor(smokeColors[flakes[i][0] - 1]);
            g.drawLine(flakes[i][1] + cameraX, flakes[i][2] + cameraY, flakes[i][1] + cameraX + flakes[i][3], flakes[i][2] + cameraY);
         }
      }

   }

   private static void paintBolts(Graphics g) {
      // Bolts are clipped to the clip rectangle as given, without the camera offset.
      g.setClip(clipX, clipY, clipW, clipH);

      for(int i = 0; i < count; ++i) {
         if (bolts[i][0] > 0) {
            g.setColor(boltColors[bolts[i][0] - 1]);
            // Draws from the bolt's head up and to the right: the tail is length pixels higher and
            // half the length to the right, so length 8 at (40, 60) ends at (44, 52).
            g.drawLine(bolts[i][1] + cameraX, bolts[i][2] + cameraY, bolts[i][1] + cameraX + bolts[i][3] / 2, bolts[i][2] + cameraY - bolts[i][3]);
         }
      }

   }

   private static void paintParticles(Graphics g) {
      for(int i = 0; i < count; ++i) {
         // Only particles wholly inside the clip rectangle in world coordinates are drawn; the
         // comparisons are strict, so a sprite touching an edge is skipped.
         if (particles[i][1] > clipX && particles[i][1] + spriteWidth < clipX + clipW && particles[i][2] > clipY && particles[i][2] + spriteHeight < clipY + clipH) {
            // The clip is one frame wide, so only one column of the five-frame sheet shows.
            g.setClip(particles[i][1] + cameraX, particles[i][2] + cameraY, spriteWidth, spriteHeight);
            // Shifting the sheet left by (frame - 1) frame widths puts the wanted frame under the
            // clip: with frame 3 and width 8 the sheet starts 16 pixels left of the particle.
            g.drawImage(sprite.image, particles[i][1] - (particles[i][0] - 1) * spriteWidth + cameraX, particles[i][2] + cameraY, 0);
         }
      }

   }

   /**
    * Refreshes the camera offset first so this tick's drawing uses the current camera, then
    * advances the active effect; types 10 and 11 also move the lights.
    */
   public static void update() {
      updateCamera();
      switch(type) {
      case 1:
      case 3:
      case 5:
      case 8:
      case 9:
         updateParticles();
         break;
      case 2:
         updateBolts();
         break;
      case 4:
         updateSmokeStreaks();
         break;
      case 6:
         updateLeafStreaks();
         break;
      case 7:
         updateLights();
         break;
      case 10:
         updateLights();
         updateParticles();
         break;
      case 11:
         updateLights();
         updateLeafStreaks();
         break;
      default:
         break;
      }

   }

   /**
    * Moves each light one step along an L-shaped path, left along the top from the corner to
    * anchorPoints[0].x and down the right edge to anchorPoints[2].y; positive steps travel
    * clockwise (right along the top, then down), negative steps counter-clockwise.
    */
   private static void updateLights() {
      for(int i = 0; i < lightStates.length; ++i) {
         // At the corner the step's sign picks the edge: positive starts down the right edge,
         // negative starts left along the top.
         if (lightStates[i][0] == Screen.width && lightStates[i][1] == 0) {
            if (lightStates[i][2] > 0) {
               lightStates[i][1] = (short)(lightStates[i][1] + lightStates[i][2]);
            } else {
               lightStates[i][0] = (short)(lightStates[i][0] + lightStates[i][2]);
            }
         } else if (lightStates[i][0] == Screen.width) {
            lightStates[i][1] = (short)(lightStates[i][1] + lightStates[i][2]);
            if (lightStates[i][2] > 0) {
               // Going down, reaching the lower anchor swaps in a random negative step so the
               // light climbs back.
               if (lightStates[i][1] >= anchorPoints[2].y) {
                  lightStates[i][2] = (short)MainCanvas.randomInt(-3, -1);
               }
            } else if (lightStates[i][1] < 0) {
               // Going up, overshooting y = 0 snaps to 0, which puts the light back in the corner
               // case; step -2 from y = 1 gives -1, then 0.
               lightStates[i][1] = 0;
            }
         } else if (lightStates[i][1] == 0) {
            lightStates[i][0] = (short)(lightStates[i][0] + lightStates[i][2]);
            if (lightStates[i][2] < 0) {
               // Going left, reaching the left anchor swaps in a random positive step.
               if (lightStates[i][0] <= anchorPoints[0].x) {
                  lightStates[i][2] = (short)MainCanvas.randomInt(1, 3);
               }
            } else if (lightStates[i][0] > Screen.width) {
               // Overshooting the right edge snaps x to Screen.width, which is the corner.
               lightStates[i][0] = (short)Screen.width;
            }
         }
      }

   }

   private static void updateCamera() {
      if (followCamera) {
         cameraX = -Camera.cameraX;
         cameraY = -Camera.cameraY;
      }

   }

   private static void updateLeafStreaks() {
      for(int i = 0; i < count; ++i) {
         if (flakes[i][0] == 0) {
            // Free rows respawn only by chance, so after a row is freed it comes back gradually
            // rather than on the next tick.
            if (MainCanvas.randomInt(0, 99) < 50) {
               flakes[i][0] = MainCanvas.randomInt(1, 3);
               flakes[i][1] = MainCanvas.randomInt(spawnX, spawnX + spawnW);
               flakes[i][2] = MainCanvas.randomInt(spawnY, spawnY + spawnH);
               flakes[i][3] = flakes[i][0] * 2 + (MainCanvas.randomInt(0, flakes[i][0] * 2) - 3);
               flakes[i][4] = 18 + (MainCanvas.randomInt(0, 2) - 1);
            }
         } else {
            // Speed is subtracted, so a leaf streak moves left by about 18 pixels per tick.
            flakes[i][1] -= flakes[i][4];
            // The row is freed once its midpoint (x plus half the length) has passed left of
            // clipX; leaf streaks are checked against the left edge only.
            if (flakes[i][1] + flakes[i][3] / 2 < clipX) {
               flakes[i][0] = 0;
               flakes[i][1] = 0;
               flakes[i][2] = 0;
               flakes[i][3] = 0;
               flakes[i][4] = 0;
            }
         }
      }

   }

   private static void updateSmokeStreaks() {
      for(int i = 0; i < count; ++i) {
         if (flakes[i][0] == 0) {
            if (MainCanvas.randomInt(0, 99) < 50) {
               flakes[i][0] = MainCanvas.randomInt(1, 3);
               flakes[i][1] = MainCanvas.randomInt(spawnX, spawnX + spawnW);
               flakes[i][2] = MainCanvas.randomInt(spawnY, spawnY + spawnH);
               flakes[i][3] = flakes[i][0] * 2 + (MainCanvas.randomInt(0, flakes[i][0] * 4) - 3);
               flakes[i][4] = -24 + (MainCanvas.randomInt(0, 2) - 1);
            }
         } else {
            // With a negative speed the subtraction moves smoke right: x 100 with speed -24
            // becomes 124.
            flakes[i][1] -= flakes[i][4];
            // Smoke is freed when it leaves the clip rectangle on either side horizontally.
            if (flakes[i][1] + flakes[i][3] / 2 < clipX || flakes[i][1] > clipX + clipW) {
               flakes[i][0] = 0;
               flakes[i][1] = 0;
               flakes[i][2] = 0;
               flakes[i][3] = 0;
               flakes[i][4] = 0;
            }
         }
      }

   }

   /**
    * Runs a flash cycle that gates how many bolt rows may spawn, then moves or respawns each bolt
    * row.
    */
   private static void updateBolts() {
      if (!flashing) {
         if (visibleBolts > 8) {
            // Between flashes the allowed bolt count shrinks by an eighth per tick, 40 to 35 for
            // example, and drops to zero once it is 8 or less.
            visibleBolts -= visibleBolts / 8;
         } else {
            visibleBolts = 0;
         }

         // A new flash can only begin after the bolt count has wound down to zero.
         if (MainCanvas.randomInt(0, 99) < 1 && visibleBolts == 0) {
            flashing = true;
            flashTimer = 3;
            flashTime = 0;
            // Flash length is 1024 ticks plus randomInt(0, 512) minus 256.
            flashDuration = 1024 + (MainCanvas.randomInt(0, 512) - 256);
         }
      } else {
         // Bolts stay off for the first ten ticks of a flash; growth starts from 8 because adding
         // an eighth of zero would never grow.
         if (flashTime == 10) {
            visibleBolts = 8;
         }

         if (visibleBolts < count) {
            // Grows by an eighth per tick with integer division, 8, 9, 10 up to 16, then 18, until
            // it reaches count and is clamped.
            visibleBolts += visibleBolts / 8;
         } else {
            visibleBolts = count;
         }

         if (flashTime < flashDuration) {
            ++flashTime;
         } else {
            flashTime = 0;
            flashing = false;
            flashTimer = 0;
         }

         // While flashing, an idle timer is re-armed by chance with randomInt(1, 3); otherwise it
         // counts down and is held at zero.
         if (flashTimer == 0) {
            if (MainCanvas.randomInt(0, 99) < 2) {
               flashTimer = MainCanvas.randomInt(1, 3);
            }
         } else {
            --flashTimer;
            if (flashTimer < 0) {
               flashTimer = 0;
            }
         }
      }

      for(int i = 0; i < count; ++i) {
         if (bolts[i][0] == 0) {
            // Only rows below visibleBolts can respawn, so it limits how many new bolts appear;
            // rows already live keep moving after it drops.
            if (i < visibleBolts && MainCanvas.randomInt(0, 99) < 50) {
               bolts[i][0] = MainCanvas.randomInt(1, 3);
               bolts[i][1] = MainCanvas.randomInt(spawnX, spawnX + spawnW);
               bolts[i][2] = MainCanvas.randomInt(spawnY, spawnY + spawnH);
               // Length grows with the color index: for index 2 it is 3 + 4 + randomInt(0, 8) - 3.
               bolts[i][3] = 3 + bolts[i][0] * 2 + (MainCanvas.randomInt(0, bolts[i][0] * 4) - 3);
               bolts[i][4] = 12 + (MainCanvas.randomInt(0, 2) - 1);
               // Each bolt gets its own random stop height within the clip rectangle's vertical
               // span.
               bolts[i][5] = MainCanvas.randomInt(clipY, clipY + clipH);
            }
         } else {
            // Moves down by the speed and left by half of it, the same slope as the drawn line, so
            // the bolt slides along its own direction.
            bolts[i][1] -= bolts[i][4] / 2;
            bolts[i][2] += bolts[i][4];
            // Freed when its midpoint passes left of clipX or its upper end has dropped below its
            // stop height.
            if (bolts[i][1] + bolts[i][3] / 2 < clipX || bolts[i][2] - bolts[i][3] > bolts[i][5]) {
               bolts[i][0] = 0;
               bolts[i][1] = 0;
               bolts[i][2] = 0;
               bolts[i][3] = 0;
               bolts[i][4] = 0;
               bolts[i][5] = 0;
            }
         }
      }

   }

   private static void updateParticles() {
      for(int i = 0; i < count; ++i) {
         if (particles[i][0] == 0) {
            if (MainCanvas.randomInt(0, 99) < spawnChance) {
               particles[i][0] = MainCanvas.randomInt(1, 5);
               particles[i][1] = MainCanvas.randomInt(spawnX, spawnX + spawnW);
               particles[i][2] = MainCanvas.randomInt(spawnY, spawnY + spawnH);
               particles[i][3] = velocityX + (MainCanvas.randomInt(0, 2) - 1);
               particles[i][4] = velocityY + (MainCanvas.randomInt(0, 2) - 1);
            }
         } else {
            particles[i][1] += particles[i][3];
            particles[i][2] += particles[i][4];
            boolean destroy = false;
            // Types 1, 5 and 10 are freed past the left or bottom edge, and types 3, 8 and 9 past
            // the right or top edge; the first group falls into default's break, so each type runs
            // one check.
            switch(type) {
            case 1:
            case 5:
            case 10:
               if (particles[i][1] < clipX || particles[i][2] > clipY + clipH) {
                  destroy = true;
               }
            default:
               break;
            case 3:
            case 8:
            case 9:
               if (particles[i][1] > clipX + clipW || particles[i][2] < clipY) {
                  destroy = true;
               }
            }

            // A freed row is zeroed entirely, so frame 0 marks it free for the next spawn check.
            if (destroy) {
               particles[i][0] = 0;
               particles[i][1] = 0;
               particles[i][2] = 0;
               particles[i][3] = 0;
               particles[i][4] = 0;
            }
         }
      }

   }
}
