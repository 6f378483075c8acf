/*
 * Receives a single callback that applies an exposure value given as a double.
 */
package com.torroren.avcore.legacy;

public interface ICoreCameraDelegateLegacy
{
	void setExposure(double exposure);
}
