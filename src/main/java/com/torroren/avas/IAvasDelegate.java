/*
 * Set of callbacks for client events; an implementation is given to the AvasClient constructor,
 * which passes it on to native code.
 */
package com.torroren.avas;

import com.torroren.avas.dtos.AvasState;
import com.torroren.avas.dtos.DynamicConfiguration;
import com.torroren.avas.dtos.ErrorCode;
import com.torroren.avas.dtos.LabelData;
import com.torroren.avas.dtos.ParticipantResult;
import com.torroren.avas.dtos.UrlUpdate;
import com.torroren.commons.dtos.PieceOfIntelligence;

public interface IAvasDelegate {
    /**
     * Receives an ErrorCode value together with two free-text strings.
     */
    void avasError(ErrorCode error, final String description, final String details);
    void avasParticipantResultReceived(ParticipantResult participantResult);
    void avasLabelDataReceived(LabelData labelData);
    void avasSessionStarted(final String project, final String groupId, final String participantId);
    void avasPoiReceived(PieceOfIntelligence poi);
    /**
     * The session arrives as raw bytes, along with a UrlUpdate.
     */
    void avasSessionEnded(byte[] CMSEncodedSession, UrlUpdate urlUpdate);
    void avasDynamicConfigReceived(DynamicConfiguration dynamicConfiguration);
    /**
     * Only the participant's id is given, not a ParticipantResult.
     */
    void avasParticipantLeftReceived(final String participantId);
    void avasTccReceived(final String tcc);
    /**
     * Receives each new AvasState.
     */
    void avasStateChanged(AvasState s);
}
