package com.tordabex;

/**
 * The SSL protocol choices of a connection, per platform level: Oreo and later have no SSLv3,
 * releases before Lollipop no TLSv1.3. The entries are the values stored as the protocol.
 */
public class SslProtocols {

    public static final String[] OREO_PROTOCOLS = {"Auto", "TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1", "no SSL"};

    public static final String[] LOLLIPOP_PROTOCOLS = {"Auto", "TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3", "no SSL"};

    public static final String[] LEGACY_PROTOCOLS = {"Auto", "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3", "no SSL"};
}
