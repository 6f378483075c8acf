/*
 * Holds a role, a settings string that starts empty, and three exposure PID gains. The constructor
 * copies the gains out of a PidController into flat primitive fields.
 */
package com.torroren.avcore.dtos;

public class InitializationData
{
	public static class PidController
	{
		public double exposureP;
		public double exposureI;
		public double exposureD;

		public PidController(double p, double i, double d)
		{
			exposureP = p;
			exposureI = i;
			exposureD = d;
		}
	}

	public String settings;
	public String role;
	public double exposureP;
	public double exposureI;
	public double exposureD;

	public InitializationData(String role, PidController pid)
	{
		this.role = role;
		this.settings = "";

		exposureP = pid.exposureP;
		exposureI = pid.exposureI;
		exposureD = pid.exposureD;
	}
}
