/*
 * Emits text particles that rise, grow and fade over one second, all drawn with one Paint whose
 * alpha, size and horizontal scale are reset for each particle. The constructor fixes lifetime
 * 1000, growth rate 0.8 and damping 0.05, and sets up centred black text.
 */
package com.game.particles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.game.model.Particle;

public final class TextEmitter extends ParticleSystem
{
  private Paint paint = new Paint();
  private float textSize;

  public TextEmitter(float textSize)
  {
    super(1000L, 0.8F, 0.05F);
    this.textSize = textSize;
    this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
    this.paint.setColor(Color.BLACK);
    this.paint.setStrokeWidth(1.0F);
    this.paint.setTextSize(textSize);
    this.paint.setTextAlign(Paint.Align.CENTER);
  }

  @Override
  protected final Object newObject()
  {
    return new TextParticle();
  }

  public final void draw(Canvas canvas)
  {
    int count = this.particles.size();
    for (int j = 0; ; j++)
      if (j < count)
      {
        TextParticle particle = (TextParticle)this.particles.get(j);
        if (particle.text != null)
        {
          this.paint.setAlpha((int)(255L * particle.life / this.lifetime));
          this.paint.setTextSize(this.textSize * particle.scale.y);
          // Text size follows scale.y, and the horizontal text scale is scale.x relative to it, so
          // unequal scales stretch the text.
          this.paint.setTextScaleX(particle.scale.x / particle.scale.y);
          float x = toScreenX(particle.position.x);
          float y = toScreenY(particle.position.y);
          canvas.drawText(particle.text, x, y, this.paint);
        }
      }
      else
      {
        return;
      }
  }

  public final void setPaint(Paint paint)
  {
    // The new Paint replaces the constructor's setup, and draw still overwrites its alpha, text
    // size and text scale.
    this.paint = paint;
  }

  public final void emit(String text, int x, int y)
  {
    // The angle is fixed at 0, which gives velocity (0, -100): the text moves toward smaller y at
    // 100 units per second.
    int velocityX = (int)(Math.sin(Math.toRadians(0.0D)) * -100.0D);
    int velocityY = (int)(-100.0D * Math.cos(Math.toRadians(0.0D)));
    TextParticle particle = (TextParticle)obtain();
    particle.configure(x, y, velocityX, velocityY, this.lifetime);
    particle.text = text;
    this.particles.add(particle);
  }

  public final class TextParticle extends Particle
  {
    public String text;

    public TextParticle()
    {
      super();
    }
  }
}
