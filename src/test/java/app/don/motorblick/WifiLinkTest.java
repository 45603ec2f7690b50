package app.don.motorblick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A ServerSocket on 127.0.0.1 plays the adapter. */
@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest implements Link.Listener {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private ServerSocket adapter;
    private WifiLink link;

    /**
     * Synchronized on the test object, so while a test holds that monitor, state reports from
     * other threads wait until it lets go.
     */
    @Override public synchronized void onState(String state, String detail) { events.add(state + " " + detail); }
    @Override public void onData(String data) { events.add("data " + data); }

    @Before
    public void listen() throws Exception {
        adapter = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        link = newLink();
    }

    @After
    public void stop() throws Exception {
        link.close();
        adapter.close();
    }

    private WifiLink newLink() {
        return new WifiLink(RuntimeEnvironment.getApplication(), "127.0.0.1", adapter.getLocalPort(), this);
    }

    private void connect() throws Exception {
        link.connect();
        assertEquals("connecting null", next());
        assertEquals("connected 127.0.0.1:" + adapter.getLocalPort(), next());
    }

    private String next() throws InterruptedException {
        // Returns null after five seconds, so a missing event fails the following assertEquals
        // instead of hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void connectPrefersWifiFallsBackToDefaultRoutingAndReportsFailure() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        connect();
        // With a Wi-Fi network present, each Wi-Fi network must have exactly one bound socket and
        // every other network none.
        for (Network n : cm.getAllNetworks()) {
            boolean wifi = cm.getNetworkCapabilities(n).hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            assertEquals(wifi ? 1 : 0, shadowOf(n).boundSocketCount());
        }
        link.close();
        // With no networks left, the connection must still succeed over default routing.
        shadowOf(cm).clearAllNetworks();
        link = newLink();
        connect();
        link.close();
        adapter.close();
        link = newLink();
        link.connect();
        assertEquals("connecting null", next());
        // With the server closed, the exception message is reported as the failed detail.
        assertEquals("failed Connection refused", next());
    }

    @Test
    public void receivesLatin1TextAndReportsLostWhenPeerEndsStream() throws Exception {
        connect();
        try (Socket peer = adapter.accept()) {
            // Byte 0xE9 must arrive as é, so received bytes are decoded as ISO-8859-1.
            peer.getOutputStream().write(new byte[] {'4', '1', ' ', (byte) 0xE9});
            assertEquals("data 41 \u00e9", next());
        }
        assertEquals("lost null", next());
    }

    @Test
    public void writesInCallOrderAndDropsWritesBeforeConnect() throws Exception {
        link.write(new byte[] {'x'});
        connect();
        link.write(new byte[] {'A', 'T'});
        link.write(new byte[] {'Z', '\r'});
        try (Socket peer = adapter.accept()) {
            // Exactly "ATZ\r" with no leading x shows the write before connect was dropped.
            assertEquals("ATZ\r", new String(peer.getInputStream().readNBytes(4), StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void closeEndsPeerStreamAndReportsNoState() throws Exception {
        synchronized (this) {
            link.connect();
            link.close();
        }
        assertEquals("connecting null", next());
        link = newLink();
        connect();
        try (Socket peer = adapter.accept()) {
            link.close();
            link.write(new byte[] {'x'});
            peer.setSoTimeout(5000);
            // A read of -1 means the peer saw end of stream, and the write after close added
            // nothing.
            assertEquals(-1, peer.getInputStream().read());
        }
        // Neither close should report any state, such as "lost".
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }
}
