/*
 * Receives host calls, answering each with a boolean, and published pieces of intelligence.
 */
package com.torroren.avcore;

import com.torroren.avcore.dtos.HostCall;
import com.torroren.commons.dtos.PieceOfIntelligence;

public interface ICoreDelegate
{
	boolean coreHostCall(HostCall hostCall);

	void corePoiPublished(PieceOfIntelligence poi);
}
