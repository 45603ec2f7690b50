package app.don.motorblick;

/**
 * A link to the adapter.
 * States reported to the listener: "connecting", "connected", "failed" and "lost".
 */
public interface Link {

    /**
     * Reports "connecting", then "connected" or "failed", to the listener.
     */
    void connect();

    void write(byte[] data);

    void close();

    interface Listener {
        void onState(String state, String detail);

        void onData(String data);
    }
}
