/*
 * Writes a string map to the file held in the receiver's field b when run. Each key and value goes
 * out in map iteration order as its own writeUTF record, with separate "=" and "&" records between
 * them, and a zero short ends the file. Any failure, including a parent directory that can't be
 * made, is logged and stops the write.
 */
package com.flurry.android;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;

final class o
  implements Runnable
{
  private InstallReceiver b;
  private Map a;

  o(InstallReceiver receiver, Map map)
  {
    this.b = receiver;
    this.a = map;
  }

  @Override
  public final void run()
  {
    DataOutputStream stream = null;
    try
    {
      File parentFile = this.b.b.getParentFile();
      // mkdirs returns false when the directory already exists, so the exists check tells that
      // case apart from a real failure.
      if ((!parentFile.mkdirs()) && (!parentFile.exists()))
      {
        am.b("InstallReceiver", "Unable to create persistent dir: " + parentFile);
        return;
      }
      FileOutputStream fileStream = new FileOutputStream(this.b.b);
      stream = new DataOutputStream(fileStream);
      Iterator iterator = this.a.entrySet().iterator();
      int first = 1;
      while (iterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)iterator.next();
        // entries are written as key=value pairs joined by '&'
        if (first == 1)
          first = 0;
        else
          stream.writeUTF("&");
        stream.writeUTF((String)entry.getKey());
        stream.writeUTF("=");
        stream.writeUTF((String)entry.getValue());
      }
      stream.writeShort(0);
    }
    catch (Throwable ex)
    {
      am.b("InstallReceiver", "", ex);
    }
    finally
    {
      m.a(stream);
    }
  }
}
