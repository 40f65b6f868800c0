/*
 * Moves one particle in a straight line from origin toward target, using per-axis steps fixed at
 * creation, and draws it from its emitter's sprite sheet or per-slot animation. The emitter calls
 * update each frame, but movement and ageing happen only while the emitter's state is 2. The
 * emitter then reads age, lifeTime and arrived to decide when to replace the particle.
 */
import javax.microedition.lcdui.Graphics;

public class Particle
{
  public short id;
  public byte column;
  public Point origin;
  public Point pos;
  public Point target;
  public byte speed;
  public byte stepX;
  public byte stepY;
  public short distance;
  public short lifeTime;
  public short age;
  public boolean arrived;
  public byte frameIndex;
  private final ParticleEmitter emitter;

  public Particle(ParticleEmitter emitter, short id, byte column, Point origin, Point target, byte speed, short lifeTime)
  {
    this.emitter = emitter;
    this.id = id;
    this.column = column;
    this.origin = origin;
    this.target = target;
    this.speed = speed;
    this.lifeTime = lifeTime;
    pos = new Point(origin.x, origin.y);
    distance = (short)MainCanvas.approxDistance(origin.x, origin.y, target.x, target.y);
    short dx = (short)(target.x - origin.x);
    short dy = (short)(target.y - origin.y);
    if (distance == 0) {
      stepX = 0;
      stepY = 0;
    } else {
      // Each step is the axis distance scaled to speed and truncated: dx 30, dy 40, distance 50
      // and speed 5 give steps 3 and 4.
      stepX = (byte)(dx * speed / distance);
      stepY = (byte)(dy * speed / distance);
    }
    // Make sure the particle still moves when the step rounds down to zero.
    if (stepX == 0) {
      if (target.x > origin.x)
        stepX = 1;
      else if (target.x < origin.x)
        stepX = -1;
    }
    if (stepY == 0)
      if (target.y > origin.y)
        stepY = 1;
      else if (target.y < origin.y)
        stepY = -1;
  }

  public void paint(Graphics graphics)
  {
    // The frame is centred on pos; map-coordinate emitters also subtract the camera position and
    // the map offset.
    short x = (short)(pos.x - ParticleEmitter.getFrameWidth(emitter) / 2);
    short y = (short)(pos.y - ParticleEmitter.getFrameHeight(emitter) / 2);
    if (ParticleEmitter.usesMapCoords(emitter)) {
      x = (short)(x - Camera.cameraX);
      y = (short)(y - (Camera.cameraY + GameMap.offsetY));
    }
    if (ParticleEmitter.getAnimations(emitter) != null) {
      if (ParticleEmitter.getAnimations(emitter)[id] != null)
        ParticleEmitter.getAnimations(emitter)[id].drawAt(graphics, ParticleEmitter.getPicture(emitter).image, x, y);
    }
    else {
      // Without animations, the particle's column of the sheet is clipped out and drawn.
      graphics.setClip(x, y, ParticleEmitter.getFrameWidth(emitter), ParticleEmitter.getFrameHeight(emitter));
      graphics.drawImage(ParticleEmitter.getPicture(emitter).image, x - column * ParticleEmitter.getFrameWidth(emitter), y, 0);
    }
  }

  public void update()
  {
    switch (emitter.state)
    {
    case 2:
      // A lifeTime of 0 never expires, and age keeps growing after arrival.
      if ((age < lifeTime) || (lifeTime == 0)) {
        if (!arrived)
          moveTowardTarget();
        age = (short)(age + 1);
      }
    }
  }

  private void moveTowardTarget()
  {
    boolean refX = false;
    boolean refY = false;
    // Each axis snaps to the target once its remaining distance is within one step, so the
    // particle never overshoots; arrived is set only when both axes snap in the same call.
    if (stepX > 0) {
      if (target.x - pos.x < stepX)
        refX = true;
    }
    else if (pos.x - target.x <= -stepX) {
      refX = true;
    }
    if (refX)
      pos.x = target.x;
    else {
      pos.x += stepX;
    }
    if (stepY > 0) {
      if (target.y - pos.y < stepY)
        refY = true;
    }
    else if (pos.y - target.y <= -stepY) {
      refY = true;
    }
    if (refY)
      pos.y = target.y;
    else {
      pos.y += stepY;
    }
    if ((refX) && (refY))
      arrived = true;
  }
}
