package com.torroren.avas.dtos;

/**
 * This class holds the name, version and commit of a software component
 */
public class Version {
    public Version(String product, String version, String commit) {
        this.product = product;
        this.version = version;
        this.commit = commit;
    }

    /**
     * These fields have no accessors. The object is passed to native code, so field names and
     * types must match what that code expects.
     */
    String product;
    String version;
    String commit;
}
