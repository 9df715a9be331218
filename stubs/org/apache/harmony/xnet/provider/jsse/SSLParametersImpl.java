package org.apache.harmony.xnet.provider.jsse;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Stand-in for Android 4.0-4.3's hidden org.apache.harmony.xnet.provider.jsse.SSLParametersImpl:
 * the key and trust managers a TLS socket is made with, here held in a JSSE SSLContext.
 */
public class SSLParametersImpl {

    private final SSLContext context;

    public SSLParametersImpl(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
            throws GeneralSecurityException {
        context = SSLContext.getInstance("TLS");
        context.init(keyManagers, trustManagers, random);
    }

    SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }
}
