// Stand-in for the licence library's AESObfuscator, as com.dalvarel.LicenseChecker uses it. Not a
// service: it really encrypts. The AES key is derived (PBKDF2WithHmacSHA1) from the package name
// and device id with the salt, so a value obfuscated for one package and device does not
// unobfuscate for another. AES/GCM authenticates the value, so a tampered one is refused.
package com.android.vending.licensing;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator
{
	private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final String CIPHER = "AES/GCM/NoPadding";
	// Put before the plain text and checked after decrypting.
	private static final String HEADER = "AESObfuscator-1|";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private final SecretKey key;
	private final SecureRandom random = new SecureRandom();

	public AESObfuscator(byte[] salt, String packageName, String deviceId)
	{
		try
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
			PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
			this.key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
	}

	/** Encrypts the text with a fresh IV; returns Base64 of IV and cipher text. */
	public String obfuscate(String original)
	{
		if (original == null)
			return null;
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			this.random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, this.key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal((HEADER + original).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
	}

	/** Decrypts a value obfuscate made with the same salt, package and device id. */
	public String unobfuscate(String obfuscated) throws ValidationException
	{
		if (obfuscated == null)
			return null;
		String result;
		try
		{
			byte[] data = Base64.getDecoder().decode(obfuscated);
			if (data.length < IV_LENGTH + TAG_BITS / 8)
				throw new ValidationException("Value too short: " + obfuscated);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, this.key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			result = new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			throw new ValidationException(e.getMessage() + ": " + obfuscated);
		}
		catch (GeneralSecurityException e)
		{
			throw new ValidationException(e.getMessage() + ": " + obfuscated);
		}
		if (!result.startsWith(HEADER))
			throw new ValidationException("Header not found (invalid data or key): " + obfuscated);
		return result.substring(HEADER.length());
	}
}
