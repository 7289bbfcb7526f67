// Stand-in for the licence library's ValidationException: a stored value failed to unobfuscate.
package com.android.vending.licensing;

public class ValidationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ValidationException(String message)
	{
		super(message);
	}
}
