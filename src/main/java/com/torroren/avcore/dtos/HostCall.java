/*
 * Holds the name of a host call and its arguments as JSON text.
 */
package com.torroren.avcore.dtos;

public class HostCall
{
	public final String name;
	public final String argumentsJson;

	public HostCall(String name, String argumentsJson)
	{
		this.name = name;
		this.argumentsJson = argumentsJson;
	}
}
