// Stand-in for the Open Measurement SDK (partner build): com.iab.omid.library.cloudxio.adsession.Partner.
package com.iab.omid.library.cloudxio.adsession;

/**
 * Unlike OMID's Partner, this stub offers no getName or getVersion.
 */
public final class Partner {
    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        if (name == null || name.isEmpty() || version == null || version.isEmpty()) {
            throw new IllegalArgumentException("Partner name and version are required");
        }
        return new Partner(name, version);
    }
}
