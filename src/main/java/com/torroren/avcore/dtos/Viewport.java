/*
 * Turns a viewport given by centre and size into a corner position and size, each clamped to 0..1.
 * The size is scaled by 1.8 and y is flipped. For example, centre (0.5, 0.5) with size 0.2×0.3
 * gives width 0.36, height 0.54, x 0.32, y 0.23.
 */
package com.torroren.avcore.dtos;

public class Viewport
{
	public double xCore;
	public double yCore;
	public double widthCore;
	public double heightCore;

	private double viewPortFactor = 1.8;

	public Viewport(double xPosition, double yPosition, double viewportWidth, double viewportHeight)
	{
		widthCore = viewportWidth * viewPortFactor;
		heightCore = viewportHeight * viewPortFactor;

		if (widthCore > 1)
		{
			widthCore = 1;
		}
		if (heightCore > 1)
		{
			heightCore = 1;
		}

		xCore = (float)(xPosition - widthCore / 2);
		yCore = (float)((1 - yPosition - heightCore / 2));

		if (xCore > 1)
		{
			xCore = 1;
		}
		if (xCore < 0)
		{
			xCore = 0;
		}
		if (yCore > 1)
		{
			yCore = 1;
		}
		if (yCore < 0)
		{
			yCore = 0;
		}
	}
}
