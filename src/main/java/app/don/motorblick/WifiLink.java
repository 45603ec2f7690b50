/*
 * Opens a TCP connection to a fixed host and port on a background thread, reports progress through
 * the listener's onState and received text through onData, and sends bytes through one writer
 * thread. The volatile closed flag, set by close(), silences state reports and ends the read loop,
 * and write() sends nothing until connect() has opened the stream.
 */
package app.don.motorblick;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain TCP link over wifi.
 * Prefers a socket bound to the wifi Network over default routing.
 */
public class WifiLink implements Link {

    private final Context ctx;
    private final String host;
    private final int port;
    private final Listener listener;
    private volatile Socket socket;
    private volatile OutputStream out;
    private volatile boolean closed;
    /**
     * One thread runs every write, so queued writes reach the socket in call order and callers
     * never block on the network.
     */
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor();

    public WifiLink(Context ctx, String host, int port, Listener listener) {
        this.ctx = ctx; this.host = host; this.port = port; this.listener = listener;
    }

    @Override
    public void connect() {
        new Thread(() -> {
            listener.onState("connecting", null);
            try {
                // Prefer a socket bound to the wifi network
                ConnectivityManager cm = (ConnectivityManager)
                        ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                Socket s = null;
                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                    if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        s = n.getSocketFactory().createSocket();
                        break;
                    }
                }
                if (s == null) s = new Socket(); // fallback: default routing
                s.setTcpNoDelay(true);
                // Waits up to 6000 ms for the TCP handshake; a timeout throws and is reported as
                // failed below.
                s.connect(new InetSocketAddress(host, port), 6000);
                // If close() ran during the handshake, socket was still null then, so it is closed
                // here; the next call throws and the catch stays quiet because closed is set.
                socket = s; if (closed) s.close();
                out = s.getOutputStream();
                listener.onState("connected", host + ":" + port);

                InputStream in = s.getInputStream();
                byte[] buf = new byte[1024];
                int n;
                while (!closed && (n = in.read(buf)) > 0) {
                    // ISO-8859-1 maps each byte to one char, so byte values 0 to 255 pass through
                    // unchanged.
                    listener.onData(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                }
                if (!closed) listener.onState("lost", null);
            } catch (Exception ex) {
                // socket is set only after the handshake succeeds, so null means the connection
                // never opened, otherwise an open link broke.
                if (!closed) listener.onState(socket == null ? "failed" : "lost", ex.getMessage());
            }
        }, "wifi-link").start();
    }

    @Override
    public void write(byte[] data) {
        // The stream is captured before queuing, so a task keeps the stream it was given. Writes
        // made before connecting or after close() are dropped silently.
        OutputStream o = out; if (o == null || closed) return;
        writer.execute(() -> { try { o.write(data); o.flush(); } catch (Exception ex) {
            if (!closed) listener.onState("lost", ex.getMessage()); } });
    }

    @Override
    public void close() {
        closed = true;
        // Drops queued writes and tries to interrupt the running one before the socket is closed.
        writer.shutdownNow();
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
    }
}
