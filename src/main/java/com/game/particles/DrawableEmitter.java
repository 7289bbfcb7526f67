/*
 * Emits particles that each carry a Drawable, launched at a given angle and speed. emit gets a
 * particle through obtain, sets it up and adds it to the shared list. update in ParticleSystem
 * then moves, grows and ages the particles, and draw paints each one as a resized image centred on
 * its position that fades as its life runs out.
 */
package com.game.particles;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.game.model.Particle;

public final class DrawableEmitter extends ParticleSystem
{
  private final Drawable placeholder = null;
  private final int originX2 = 0;
  private final int originY2 = 0;

  public final class DrawableParticle extends Particle
  {
    public Drawable drawable;
    public int width;
    public int height;

    public final void init(Drawable drawable, int width, int height, int x, int y, int velocityX, int velocityY, long life)
    {
      configure(x, y, velocityX, velocityY, life);
      this.drawable = drawable;
      this.width = width;
      this.height = height;
    }
  }

  public DrawableEmitter(long lifetime, double growthRate, double damping)
  {
    super(lifetime, growthRate, damping);
  }

  @Override
  protected final Object newObject()
  {
    return new DrawableParticle();
  }

  public final void draw(Canvas canvas)
  {
    int count = this.particles.size();
    for (int j = 0; ; j++)
      if (j < count)
      {
        DrawableParticle particle = (DrawableParticle)this.particles.get(j);
        // Size follows the particle's growing scale: width 40 with scale.x 1.5 gives w = 60, so
        // the image spans 30 pixels on either side of the centre.
        int w = (int)(particle.width * particle.scale.x);
        int h = (int)(particle.height * particle.scale.y);
        int left = toScreenX(particle.position.x) - (w >> 1);
        int top = toScreenY(particle.position.y) - (h >> 1);
        // With life 500 out of a lifetime of 1000, alpha is 255*500/1000 = 127.
        Drawable drawable = particle.drawable;
        // fade out with the remaining life
        drawable.setAlpha((int)(255L * particle.life / this.lifetime));
        drawable.setBounds(left, top, left + w, top + h);
        drawable.draw(canvas);
      }
      else
      {
        return;
      }
  }

  public final void emit(Drawable drawable, int width, int height, int x, int y, int angle, int speed)
  {
    // The angle is in degrees measured from the y axis: 0 gives velocity (0, speed) and 90 gives
    // (speed, 0). Both components are truncated to int.
    double radians = Math.toRadians(angle);
    double velocityX = speed * Math.sin(radians);
    double velocityY = speed * Math.cos(radians);
    DrawableParticle particle = (DrawableParticle)obtain();
    particle.init(drawable, width, height, x, y, (int)velocityX, (int)velocityY, this.lifetime);
    this.particles.add(particle);
  }
}
