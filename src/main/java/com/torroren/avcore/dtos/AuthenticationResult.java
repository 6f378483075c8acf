/*
 * Authentication outcomes, each carrying a fixed integer code from 1 to 8. fromInteger maps a code
 * back by scanning values() and returns null for an unknown code such as 0 or 9.
 */
package com.torroren.avcore.dtos;

public enum AuthenticationResult
{
	AUTHENTIC(1),
	COUNTERFEIT(2),
	CONTRADICTING_EVIDENCE(3),
	STANDARD_2D_CODE(4),
	UNSUPPORTED_LABEL(5),
	TIME_OUT(6),
	ERROR(7),
	CANCELED(8);

	private int intValue;

	private AuthenticationResult(int value)
	{
		intValue = value;
	}

	public static AuthenticationResult fromInteger(int value)
	{
		for (AuthenticationResult t : values())
		{
			if (t.getIntegerValue() == value)
			{
				return t;
			}
		}
		return null;
	}

	public int getIntegerValue()
	{
		return this.intValue;
	}
}
