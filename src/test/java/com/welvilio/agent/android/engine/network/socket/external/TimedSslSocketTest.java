/*
 * Runs a real TLS exchange between TimedSslSocket and a loopback server and checks the record left
 * in SocketStatsRegistry: host, handshake time, plaintext byte counts, request details from an
 * event listener, and nothing when the handshake is refused. Each test layers TimedSslSocket over
 * a plain socket to the server started in startServer. Conscrypt is switched off, so the JDK's TLS
 * provider serves both ends.
 */
package com.welvilio.agent.android.engine.network.socket.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvilio.agent.metrics.MetricsListener;
import com.welvilio.agent.socketstats.SocketStats;
import com.welvilio.agent.socketstats.SocketStatsRegistry;

import org.apache.harmony.xnet.provider.jsse.SSLParametersImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/** TLS to a server on 127.0.0.1 with a self-signed key (tls-test.p12) through TimedSslSocket. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TimedSslSocketTest {

    private static final char[] PASS = "testpass".toCharArray();

    private KeyStore keys;
    private ServerSocket server;
    private Thread serverThread;

    @Before
    public void startServer() throws Exception {
        // The keystore serves twice: as the server's key material here and, through
        // trusting(keys), as the client's trust store, so the client accepts exactly this
        // self-signed certificate.
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("tls-test.p12")) {
            keys.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back with getLocalPort; a backlog of 1
        // fits the one client per test.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Once the client hello has begun, the clock moves 250 ms before the server answers it;
        // then the server reads "hello" and answers "world!".
        serverThread = new Thread(() -> {
            try (Socket plain = server.accept()) {
                // Reading the first byte blocks until the client has begun its hello, so the clock
                // advance below falls inside the handshake.
                int first = plain.getInputStream().read();
                // Robolectric's clock moves 250 ms without real waiting; the first test expects
                // exactly this as handshakeMs.
                ShadowSystemClock.advanceBy(Duration.ofMillis(250));
                // The byte already read is handed back through the stream argument so the TLS
                // layer sees the whole hello; autoClose closes the plain socket together with the
                // TLS one.
                SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(plain,
                        new ByteArrayInputStream(new byte[]{(byte) first}), true);
                byte[] hello = new byte[5];
                int n = 0;
                // A read may return fewer bytes than asked, so the loop gathers all five bytes of
                // "hello" before answering.
                while (n < 5 && (n += tls.getInputStream().read(hello, n, 5 - n)) > 0) {
                }
                tls.getOutputStream().write("world!".getBytes("UTF-8"));
                tls.getOutputStream().flush();
                tls.close();
            } catch (IOException e) {
                // a refused handshake ends the exchange
            }
        });
        serverThread.start();
        // Empties the registry of records left by earlier tests, so each test sees only its own.
        SocketStatsRegistry.drainRecords();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        serverThread.join(5000);
    }

    private SSLParametersImpl trusting(KeyStore trusted) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        return new SSLParametersImpl(null, tmf.getTrustManagers(), null);
    }

    /**
     * Handshakes, sends five bytes, then reads into a 64-byte buffer until end-of-stream, which
     * the server causes by closing; the reply must fit in the buffer.
     */
    private static String exchange(TimedSslSocket socket) throws IOException {
        socket.startHandshake();
        socket.getOutputStream().write("hello".getBytes("UTF-8"));
        socket.getOutputStream().flush();
        byte[] answer = new byte[64];
        int n = 0;
        for (int r; (r = socket.getInputStream().read(answer, n, answer.length - n)) > 0; ) {
            n += r;
        }
        return new String(answer, 0, n, "UTF-8");
    }

    @Test
    public void handshakeRecordsHostTimeAndBytes() throws Exception {
        Socket plain = new Socket("127.0.0.1", server.getLocalPort());
        TimedSslSocket socket = new TimedSslSocket(plain, "127.0.0.1", server.getLocalPort(), true, trusting(keys));

        assertEquals("world!", exchange(socket));
        socket.close();

        List<Map<String, Object>> records = SocketStatsRegistry.drainRecords();
        assertEquals(1, records.size());
        Map<String, Object> record = records.get(0);
        assertEquals("127.0.0.1", record.get("host"));
        assertEquals(250, record.get("handshakeMs"));
        // Five bytes sent is the length of "hello" and six received the length of "world!": the
        // counts are of application data, not of TLS records.
        assertEquals(5L, record.get("bytesSent"));
        assertEquals(6L, record.get("bytesReceived"));
    }

    @Test
    public void tlsLayerAddsToTheSocketsRecordForItsRequest() throws Exception {
        Socket plain = new Socket("127.0.0.1", server.getLocalPort());
        SocketStats plainStats = new SocketStats();
        // The record is expected to show 105 bytes sent, these 100 plus the 5 of "hello", so the
        // TLS layer adds to the plain socket's registered stats rather than opening a record of
        // its own.
        plainStats.addBytesSent(100);
        SocketStatsRegistry.register(plain, plainStats);
        TimedSslSocket socket = new TimedSslSocket(plain, "127.0.0.1", server.getLocalPort(), true, trusting(keys));
        // The listener's URL and status code are expected to be copied into the record.
        socket.setEventListener(new Request());

        exchange(socket);
        socket.close();

        Map<String, Object> record = SocketStatsRegistry.drainRecords().get(0);
        assertEquals(105L, record.get("bytesSent"));
        assertEquals("https://127.0.0.1/h", record.get("url"));
        assertEquals(200, record.get("statusCode"));
    }

    @Test
    public void refusedHandshakeRethrowsAndRecordsNothing() throws Exception {
        Socket plain = new Socket("127.0.0.1", server.getLocalPort());
        // The JDK's default trust store does not hold the self-signed key.
        TimedSslSocket socket = new TimedSslSocket(plain, "127.0.0.1", server.getLocalPort(), true, trusting(null));
        try {
            socket.startHandshake();
            fail("untrusted key accepted");
        } catch (IOException expected) {
            assertTrue(expected.toString(), expected instanceof javax.net.ssl.SSLException);
        }
        socket.close();
        // A refused handshake leaves no record, even after close.
        assertTrue(SocketStatsRegistry.drainRecords().isEmpty());
    }

    /**
     * Only getUrl and getStatusCode return values that the test checks.
     */
    private static final class Request implements MetricsListener {
        public String getLoadUrl() {
            return null;
        }

        public String getUrl() {
            return "https://127.0.0.1/h";
        }

        public String getUuid() {
            return "u1";
        }

        public int getStatusCode() {
            return 200;
        }

        public long getBytesSent() {
            return 0;
        }

        public long getEndTimeMs() {
            return 0;
        }
    }
}
