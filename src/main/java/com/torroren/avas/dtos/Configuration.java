/*
 * Holds the client's settings in package-private fields with no getters, so code outside this
 * package cannot read them back; AvasClient hands it to its native constructor.
 */
package com.torroren.avas.dtos;

/**
 * This class holds the configuration for the AVAS client
 */
public class Configuration {
    /**
     * Each abbreviated parameter is stored in the field of the same position; arrays and objects
     * are kept by reference, not copied, so later changes by the caller show through.
     */
    public Configuration(DebugFlags df, String[] tc, String[] eps, String ii, String ak, String r,
                         Version cv, Version sv, DeviceMap[] dm, AttestationMode m, String cms) {
        this.debugFlags = df;
        this.trustedCerts = tc;
        this.endpoints = eps;
        this.installId = ii;
        this.apiKey = ak;
        this.role = r;
        this.coreVersion = cv;
        this.sdkVersion = sv;
        this.deviceMap = dm;
        this.attestationMode = m;
        this.cmsRecipientCert = cms;
    }

    DebugFlags debugFlags;
    String[] trustedCerts;
    String[] endpoints;
    String installId;
    String apiKey;
    String role;
    Version coreVersion;
    Version sdkVersion;
    DeviceMap[] deviceMap;
    AttestationMode attestationMode;
    String cmsRecipientCert;
}
