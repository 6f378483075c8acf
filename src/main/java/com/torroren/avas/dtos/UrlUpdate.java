package com.torroren.avas.dtos;

/**
 * This class holds the URLs AVAS sends at the end of a session, replacing those of the label data
 */
public class UrlUpdate {
    public UrlUpdate(LabelData.ResultUrl[] resultUrls, String campaignUrl) {
        this.resultUrls = resultUrls;
        this.campaignUrl = campaignUrl;
    }

    public final LabelData.ResultUrl[] resultUrls;
    public final String campaignUrl;
}
