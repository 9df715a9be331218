/*
 * Builds the TLS layer in the constructor through the parameters' socket factory and sets it to
 * client mode. Each overridden SSLSocket call then goes straight to that layer. Socket methods not
 * overridden here, such as timeouts or addresses, act instead on this object's own base socket,
 * which the constructor leaves unconnected.
 */
package org.apache.harmony.xnet.provider.jsse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for Android 4.0-4.3's hidden org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImplWrapper:
 * a client TLS socket layered over an already connected socket. The TLS work is done by a real JSSE
 * socket made from the parameters; this class hands each call to it.
 */
public class OpenSSLSocketImplWrapper extends SSLSocket {

    private final SSLSocket ssl;

    protected OpenSSLSocketImplWrapper(Socket socket, String host, int port, boolean autoClose,
            SSLParametersImpl sslParameters) throws IOException {
        ssl = (SSLSocket) sslParameters.getSocketFactory().createSocket(socket, host, port, autoClose);
        ssl.setUseClientMode(true);
    }

    @Override
    public void startHandshake() throws IOException {
        ssl.startHandshake();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return ssl.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return ssl.getOutputStream();
    }

    @Override
    public synchronized void close() throws IOException {
        ssl.close();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return ssl.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return ssl.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        ssl.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return ssl.getSupportedProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return ssl.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        ssl.setEnabledProtocols(protocols);
    }

    @Override
    public SSLSession getSession() {
        return ssl.getSession();
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        ssl.addHandshakeCompletedListener(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        ssl.removeHandshakeCompletedListener(listener);
    }

    @Override
    public void setUseClientMode(boolean mode) {
        ssl.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return ssl.getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        ssl.setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return ssl.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        ssl.setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return ssl.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        ssl.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return ssl.getEnableSessionCreation();
    }
}
