/*
 * Callback interface receiving settings as JSON, a usability id, network busy changes, label
 * detections and state changes with a data flag.
 */
package com.torroren.avcore.legacy;

import com.torroren.avcore.legacy.dtos.StateLegacy;

public interface ICoreDelegateLegacy
{
	void writeSettings(String configJsonStr);

	void setUsabilityId(long usabilityId);

	void networkBusyStateChanged(boolean isBusy);

	void labelDetected();

	void stateChanged(StateLegacy state, boolean containsData);
}
