/*
 * Keeps string values in a Properties file in the app's private files directory, with keys in
 * plain text and each value AES-encrypted and hex-encoded. The constructor loads the named file if
 * present. setValue, remove and getValue work only on the in-memory Properties, and nothing
 * reaches disk until save is called; clear deletes the file and empties memory at once.
 */
package com.belmetix.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SecureStorage
{
  /**
   * Always overwritten by the constructor, so this initial name is never the file used.
   */
  private String fileName = "belmetix_keys";
  private Properties properties;
  /**
   * Source of the AES key in crypt; values saved under a different secret no longer decrypt to
   * their original text.
   */
  private String secretKey = "STORAGE_SECRET_PLACEHOLDER";

  /**
   * A missing file only logs and leaves an empty Properties; a read error is logged and
   * construction still succeeds.
   */
  public SecureStorage(Context paramContext, String paramString)
  {
    this.fileName = paramString;
    resetProperties();
    InputStream localInputStream = null;
    try
    {
      localInputStream = paramContext.openFileInput(this.fileName);
      if (localInputStream != null)
      {
        resetProperties();
        this.properties.load(localInputStream);
      }
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      Log.i("Belmetix SDK", "No storage file found");
    }
    catch (IOException localIOException1)
    {
      Log.e("Belmetix SDK", "Error reading storage", localIOException1);
    }
    if (localInputStream != null)
    {
      try
      {
        localInputStream.close();
      }
      catch (IOException localIOException2)
      {
        Log.e("Belmetix SDK", "Error closing storage file", localIOException2);
      }
    }
  }

  /**
   * Deletes the file immediately, so unlike remove it needs no save afterwards.
   */
  public final void clear(Context paramContext)
  {
    if (paramContext == null)
      throw new IllegalArgumentException();
    paramContext.deleteFile(this.fileName);
    this.properties = new Properties();
  }

  /**
   * Encrypting takes the string's default-charset bytes and returns uppercase hex. Decrypting
   * parses hex, decrypts and builds a String with the default charset. Key and cipher are rebuilt
   * on every call.
   */
  private String crypt(String paramString, boolean paramBoolean)
    throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    // the 128-bit key is a digest of the secret: a seeded SHA1PRNG gives a new key on each call
    // from Android 9 on, so a saved value could not be read back
    byte[] arrayOfByte1 = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(this.secretKey.getBytes()), 16);
    SecretKeySpec localSecretKeySpec = new SecretKeySpec(arrayOfByte1, "AES");
    Cipher localCipher = Cipher.getInstance("AES");
    localCipher.init(paramBoolean ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, localSecretKeySpec);
    byte[] arrayOfByte2 = localCipher.doFinal(paramBoolean ? paramString.getBytes() : fromHex(paramString));
    return paramBoolean ? toHex(arrayOfByte2) : new String(arrayOfByte2);
  }

  /**
   * Reads two hex digits per byte: "7F" gives 127, and "80" gives 128, which byteValue narrows to
   * -128. An odd trailing character is ignored, and a non-hex pair throws NumberFormatException.
   */
  private static byte[] fromHex(String paramString)
  {
    byte[] arrayOfByte = new byte[paramString.length() / 2];
    for (int j = 0; j < arrayOfByte.length; j++)
    {
      String str = paramString.substring(j * 2, j * 2 + 2);
      arrayOfByte[j] = Integer.valueOf(str, 16).byteValue();
    }
    return arrayOfByte;
  }

  /**
   * Returns null on any failure, so callers never see an exception. That covers null input for an
   * absent key, malformed hex and a wrong key.
   */
  private String decryptValue(String paramString)
  {
    String str2 = null;
    try
	{
      str2 = crypt(paramString, false);
	}
	catch (Exception localException)
	{
	}
    return str2;
  }

  /**
   * Returns null when encryption throws, as decryptValue does.
   */
  private String encryptValue(String paramString)
  {
    String str2 = null;
    try
	{
      str2 = crypt(paramString, true);
	}
	catch (Exception localException)
	{
	}
    return str2;
  }

  /**
   * Returns null when the key is missing or its stored text does not decrypt.
   */
  public final String getValue(String paramString)
  {
    return decryptValue(this.properties.getProperty(paramString));
  }

  /**
   * Returns a new set holding the current key names, so editing it does not change the storage.
   */
  public final Set keys()
  {
    HashSet localHashSet = new HashSet();
    Enumeration localEnumeration = this.properties.propertyNames();
    while (true)
    {
      if (!localEnumeration.hasMoreElements())
        return localHashSet;
      localHashSet.add((String)localEnumeration.nextElement());
    }
  }

  /**
   * Writes the whole Properties in private mode (0), replacing the file. Returns true only when
   * the stream opened and store finished. On FileNotFoundException it creates an empty file and
   * returns false, so that save's second attempt can open it.
   */
  private boolean saveToFile(Context paramContext)
  {
    Boolean localBoolean = Boolean.valueOf(false);
    OutputStream localOutputStream = null;
    try
    {
      localOutputStream = paramContext.openFileOutput(this.fileName, 0);
      if (localOutputStream != null)
      {
    	this.properties.store(localOutputStream, "");
        localBoolean = Boolean.valueOf(true);
      }
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      File localFile = new File(paramContext.getFilesDir(), this.fileName);
      try
      {
        localFile.createNewFile();
      }
      catch (IOException localIOException1)
      {
        Log.e("Belmetix SDK", "Error creating storage file", localIOException1);
      }
    }
    catch (IOException localIOException2)
    {
      Log.e("Belmetix SDK", "Error opening storage file", localIOException2);
    }
    if (localOutputStream != null)
    {
      try
      {
        localOutputStream.close();
      }
      catch (IOException localIOException3)
      {
        Log.e("Belmetix SDK", "Error closing storage file", localIOException3);
      }
    }
    return localBoolean.booleanValue();
  }

  /**
   * Tries saveToFile at most twice and reports whether either attempt succeeded.
   */
  public final boolean save(Context paramContext)
  {
    if (paramContext == null)
      throw new IllegalArgumentException();
    if (!saveToFile(paramContext))
    {
      boolean bool = saveToFile(paramContext);
      if (!bool)
        return false;
    }
    return true;
  }

  /**
   * Trims the value before encrypting it, so " abc " reads back as "abc"; a null value throws
   * NullPointerException here.
   */
  public final void setValue(String paramString1, String paramString2)
  {
    this.properties.setProperty(paramString1, encryptValue(paramString2.trim()));
  }

  /**
   * Emits two uppercase hex digits per byte, high nibble first. Masking after the shift drops sign
   * extension, so byte -1 gives "FF" and 0x3C gives "3C".
   */
  private static String toHex(byte[] paramArrayOfByte)
  {
    if (paramArrayOfByte == null)
        return "";
    int j = paramArrayOfByte.length;
    StringBuffer localStringBuffer = new StringBuffer(j * 2);
    for (int k = 0; k < paramArrayOfByte.length; k++)
    {
      localStringBuffer.append("0123456789ABCDEF".charAt(0xF & paramArrayOfByte[k] >> 4));
      localStringBuffer.append("0123456789ABCDEF".charAt(0xF & paramArrayOfByte[k]));
    }
      return localStringBuffer.toString();
  }

  /**
   * Removes the key only from memory; call save to drop it from the file.
   */
  public final void remove(String paramString)
  {
    this.properties.remove(paramString);
  }

  private void resetProperties()
  {
    this.properties = new Properties();
  }
}
