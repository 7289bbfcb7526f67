/*
 * Base for particle emitters. It keeps the live particles in a list that subclasses read, advances
 * them in update, and maps their coordinates to the screen through an origin and a scale.
 * Particles come from the ObjectPool it extends and go back through recycle once their life runs
 * out.
 */
package com.game.particles;

import com.game.model.Particle;
import com.game.util.ObjectPool;

import java.util.ArrayList;

public abstract class ParticleSystem extends ObjectPool
{
  ArrayList particles = new ArrayList();
  private int originX = 0;
  private int originY = 0;
  private float scaleX = 1.0F;
  private float scaleY = 1.0F;
  private double growthRate;
  private double damping;
  final long lifetime;

  public ParticleSystem(long lifetime, double growthRate, double damping)
  {
    this.particles.ensureCapacity(100);
    this.growthRate = growthRate;
    this.damping = damping;
    this.lifetime = lifetime;
  }

  protected final int toScreenX(int x)
  {
    // Origin 100, scaleX 2 and x 15 give 100 + 30 = 130.
    return (int)(this.originX + x * this.scaleX);
  }

  public final void setScale(float scaleX, float scaleY)
  {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
  }

  public final void setOrigin(int x, int y)
  {
    this.originX = x;
    this.originY = y;
  }

  /**
   * elapsed is in milliseconds. With growthRate 0.8 and elapsed
   * 50, growth is 0.04, so a scale of 1.0 becomes 1.04.
   */
  public final void update(long elapsed)
  {
    double growth = this.growthRate * elapsed / 1000.0D;
    int count = this.particles.size();
    for (int j = 0; j < count; j++)
    {
      Particle particle = (Particle)this.particles.get(j);
      // The comparison is strict, so a particle whose life equals elapsed expires on this call.
      if (particle.life > elapsed)
      {
        particle.life -= elapsed;
        // Velocity is in units per second, so a velocity of 100 over 50 ms moves the particle 5.
        particle.position.x += particle.velocity.x * elapsed / 1000L;
        particle.position.y += particle.velocity.y * elapsed / 1000L;
        particle.scale.x = (float)(growth * particle.scale.x + particle.scale.x);
        particle.scale.y = (float)(growth * particle.scale.y + particle.scale.y);
        // Damping is applied once per call, whatever the value of elapsed.
        particle.velocity.scale(1.0D - this.damping);
      }
      else
      {
        // expired: take it out of the list and hand it back to the pool
        particle.life = 0L;
        this.particles.remove(j);
        // Stepping j and count back makes the loop visit the particle that shifted into slot j.
        j--;
        count--;
        recycle(particle);
      }
    }
  }

  protected final int toScreenY(int y)
  {
    return (int)(this.originY + y * this.scaleY);
  }

  public final void clear()
  {
    // Particles removed here are not passed to recycle.
    this.particles.clear();
  }
}
