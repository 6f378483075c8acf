package com.torroren.avas.dtos;

import com.torroren.avcore.dtos.AuthenticationResult;

/**
 * This class holds the data AVAS reports for the label being authenticated
 */
public class LabelData {
    /**
     * The URL to show for one authentication result
     */
    public static class ResultUrl {
        public ResultUrl(AuthenticationResult authenticationResult, String url) {
            this.authenticationResult = authenticationResult;
            this.url = url;
        }

        public final AuthenticationResult authenticationResult;
        public final String url;
    }

    public LabelData(long slid, ResultUrl[] resultUrls, String campaignUrl, IncidentSection[] incidentSections) {
        this.slid = slid;
        this.resultUrls = resultUrls;
        this.campaignUrl = campaignUrl;
        this.incidentSections = incidentSections;
    }

    public final long slid;
    public final ResultUrl[] resultUrls;
    public final String campaignUrl;
    public final IncidentSection[] incidentSections;
}
