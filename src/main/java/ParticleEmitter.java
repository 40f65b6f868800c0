/*
 * Keeps a fixed pool of Particle slots and spawns each one with a random sprite column, start and
 * end point, speed and lifetime drawn from the configured ranges. init fills up to maxAlive slots
 * and sets state 1; start or reset switch to state 2, the only state in which updateParticles and
 * Particle.update do anything. loadAnimation has to come after init, because init clears the
 * per-slot animation array; each slot then gets its Animation when it is next spawned. The static
 * getters let Particle read the sheet, the frame size and the coordinate mode.
 */
import javax.microedition.lcdui.Graphics;

public class ParticleEmitter
{
  public byte state;
  private Animation[] animations;
  /**
   * Template whose data path is used to create each slot's own Animation.
   */
  private Animation animation;
  private ImageCache picture;
  private byte frameWidth;
  private byte frameHeight;
  private byte columns;
  private short capacity;
  private Rect spawnArea;
  private boolean spawnRandom;
  private Rect targetArea;
  private boolean targetRandom;
  private byte speed;
  private byte speedVariance;
  private boolean removeOnArrive;
  /**
   * Caps the spawns made in one init or updateParticles call, not the number of live particles.
   */
  private short maxAlive;
  private short lifeTime;
  private byte lifeVariance;
  private Particle[] particles;
  private boolean mapCoords;

  public ParticleEmitter(ImageCache picture, int columns, int capacity, Rect spawnArea, boolean spawnRandom, Rect targetArea, boolean targetRandom, int speed, int speedVariance, int lifeTime, int lifeVariance, boolean removeOnArrive, int maxAlive, boolean mapCoords)
  {
    init(picture, columns, capacity, spawnArea, spawnRandom, targetArea, targetRandom, speed, speedVariance, lifeTime, lifeVariance, removeOnArrive, maxAlive, mapCoords);
  }

  public void release() {
    if (animations != null) {
      int i = 0;
      while (i < animations.length) {
        if (animations[i] != null) {
          animations[i] = Animation.release(animations[i]);
        }

        i = (short)(i + 1);
        continue;
      }
    }
    if (animation != null) {
      animation = Animation.release(animation);
    }
    if (picture != null)
      picture = ImageCache.release(picture); 
  }

  public void loadAnimation(String path) {
    // One empty animation per slot; existing particles draw nothing until their slot respawns.
    animations = new Animation[capacity];
    animation = new Animation(path);
  }

  public void init(ImageCache picture, int columns, int capacity, Rect spawnArea, boolean spawnRandom, Rect targetArea, boolean targetRandom, int speed, int speedVariance, int lifeTime, int lifeVariance, boolean removeOnArrive, int maxAlive, boolean mapCoords) {
    this.picture = picture;
    this.columns = ((byte)columns);
    // Frames are equal-width columns of a single image row, e.g. a 64-pixel-wide image with 4
    // columns gives 16-pixel frames.
    this.frameWidth = ((byte)(picture.image.getWidth() / columns));
    this.frameHeight = ((byte)picture.image.getHeight());
    this.capacity = ((short)capacity);
    particles = new Particle[capacity];
    this.spawnArea = spawnArea;
    this.spawnRandom = spawnRandom;
    this.targetArea = targetArea;
    this.targetRandom = targetRandom;
    this.speed = ((byte)speed);
    this.speedVariance = ((byte)speedVariance);
    this.lifeTime = ((short)lifeTime);
    this.lifeVariance = ((byte)lifeVariance);
    this.removeOnArrive = removeOnArrive;
    this.maxAlive = ((short)maxAlive);
    this.mapCoords = mapCoords;
    short count = 0;
    short i = 0;
    // The first maxAlive empty slots are filled at once, so particles exist before the first
    // update.
    while ((i < particles.length) && (count < maxAlive)) {
      if (particles[i] == null) {
        spawnParticle(i);
        count = (short)(count + 1);
      }
      i = (short)(i + 1);
    }
    animations = null;
    state = 1;
  }

  public void setSpeed(int speed, int speedVariance) {
    this.speed = ((byte)speed);
    this.speedVariance = ((byte)speedVariance);
  }

  public void setArea(Rect spawnArea, boolean spawnRandom, Rect targetArea, boolean targetRandom) {
    this.spawnArea = spawnArea;
    this.spawnRandom = spawnRandom;
    this.targetArea = targetArea;
    this.targetRandom = targetRandom;
  }

  private void spawnParticle(short index) {
    byte column = (byte)MainCanvas.randomInt(0, this.columns - 1);
    Point from = randomPoint(spawnArea, spawnRandom);
    Point to = randomPoint(targetArea, targetRandom);
    // Speed and life are drawn from value ± variance, e.g. speed 4 with variance 2 gives 2 to 6.
    byte particleSpeed = (byte)MainCanvas.randomInt(this.speed - this.speedVariance, this.speed + this.speedVariance);
    short particleLife = (short)MainCanvas.randomInt(this.lifeTime - this.lifeVariance, this.lifeTime + this.lifeVariance);
    this.particles[index] = new Particle(this, index, column, from, to, particleSpeed, particleLife);

    if (animations != null) {
      // A slot's Animation is made only once, with a random action and starting tick, and later
      // particles in that slot reuse it.
      if (animations[index] == null) {
        animations[index] = new Animation(animation.data.path);
        particles[index].frameIndex = (byte)MainCanvas.randomInt(0, animations[index].data.actions.length - 1);
        animations[index].setAction(particles[index].frameIndex);
        animations[index].tick = (byte)MainCanvas.randomInt(0, animations[index].totalFrames - 1);
      }
    }
  }

  // Picks a point inside the area, or on one of its edges when not random.
  private Point randomPoint(Rect area, boolean random)
  {
    byte edge;
    Point point;
    if (random) {
      // Both ranges include the last pixel, e.g. x 10 and width 20 give 10 to 29.
      point = new Point(MainCanvas.randomInt(area.x, area.x + area.width - 1), MainCanvas.randomInt(area.y, area.y + area.height - 1));
    }
    else {
      // Edge 0 is the top row, 1 the bottom row, 2 the left column and 3 the right column, each
      // with equal chance.
      edge = (byte)MainCanvas.randomInt(0, 3);
      switch (edge)
      {
      case 0:
        point = new Point(MainCanvas.randomInt(area.x, area.x + area.width - 1), area.y);
        break;
      case 1:
        point = new Point(MainCanvas.randomInt(area.x, area.x + area.width - 1), area.y + area.height - 1);
        break;
      case 2:
        point = new Point(area.x, MainCanvas.randomInt(area.y, area.y + area.height - 1));
        break;
      default:
        point = new Point(area.x + area.width - 1, MainCanvas.randomInt(area.y, area.y + area.height - 1));
      }
    }
    return point;
  }

  public void start()
  {
    state = 2;
  }

  public void reset() {
    // Drops every particle but keeps the per-slot animations; the next updateParticles call
    // respawns up to maxAlive particles.
    particles = null;
    particles = new Particle[capacity];
    state = 2;
  }

  public void paint(Graphics graphics) {
    for (short i = 0; i < particles.length; i = (short)(i + 1)) {
      if (particles[i] == null)
        continue;
      particles[i].paint(graphics);
    }
  }

  public void updateParticles()
  {
    switch (state)
    {
    case 2:
      short count = 0;
      for (short i = 0; i < particles.length; i = (short)(i + 1)) {
        if (particles[i] != null) {
          particles[i].update();
          boolean reset = false;
          // A particle ends when it outlives a non-zero lifeTime or, with removeOnArrive, when it
          // reaches its target; its slot is refilled on a later call, not in this one.
          if ((particles[i].age >= particles[i].lifeTime) && (particles[i].lifeTime != 0))
            reset = true;
          if (removeOnArrive)
          {
            if (particles[i].arrived)
              reset = true;
          }
          if (reset)
            particles[i] = null;
        } else {
          // count holds only the spawns made in this pass, so live particles can build up past
          // maxAlive over several calls, up to capacity.
          if (count >= maxAlive) {
            continue;
          }
          spawnParticle(i);
          count = (short)(count + 1);
        }
      }

      if (animations != null) {
        for (short i = 0; i < animations.length; i = (short)(i + 1)) {
          // Each slot's animation advances and is switched back to its particle's action whenever
          // it has moved to another one.
          if (animations[i] != null) {
            animations[i].advance();
            if ((particles[i] != null) && 
              (animations[i].animIndex != particles[i].frameIndex))
              animations[i].setAction(particles[i].frameIndex);
          }
        }
      }
    }
  }

  public static byte getFrameWidth(ParticleEmitter emitter) {
    return emitter.frameWidth;
  }

  public static byte getFrameHeight(ParticleEmitter emitter) {
    return emitter.frameHeight;
  }

  public static boolean usesMapCoords(ParticleEmitter emitter) {
    return emitter.mapCoords;
  }

  public static Animation[] getAnimations(ParticleEmitter emitter) {
    return emitter.animations;
  }

  public static ImageCache getPicture(ParticleEmitter emitter) {
    return emitter.picture;
  }
}
