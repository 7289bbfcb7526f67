/*
 * Holds a name, a string map and a timestamp and turns them, on the first call to a(), into one
 * byte array that later calls reuse. The array holds the name as modified UTF-8, a short entry
 * count, each key and value passed through m.a with 255, then c and e as longs.
 */
package com.flurry.android;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

final class d
{
  private long e;
  private byte[] f;
  private String a;
  private Map b;
  private long c;
  private boolean d;

  public d(String name, Map params, long timestamp, boolean flag)
  {
    this.a = name;
    this.b = params;
    this.c = timestamp;
    this.d = false;
  }

  public final byte[] a()
  {
    // The bytes are built only once. f is set even when writing fails, so later calls return the
    // same array without writing again.
    if (this.f == null)
    {
      DataOutputStream stream = null;
      try
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        stream = new DataOutputStream(bytes);
        stream.writeUTF(this.a);
        if (this.b == null)
        {
          // A null map is written as a count of zero, giving the same layout as an empty map.
          stream.writeShort(0);
        }
        else
        {
          stream.writeShort(this.b.size());
          Iterator iterator = this.b.entrySet().iterator();
          while (iterator.hasNext())
          {
            Map.Entry entry = (Map.Entry)iterator.next();
            stream.writeUTF(m.a((String)entry.getKey(), 255));
            stream.writeUTF(m.a((String)entry.getValue(), 255));
          }
        }
        stream.writeLong(this.c);
        stream.writeLong(this.e);
        stream.flush();
        this.f = bytes.toByteArray();
      }
      catch (IOException ex)
      {
        this.f = new byte[0];
      }
      finally
      {
        m.a(stream);
      }
    }
    return this.f;
  }
}
