/*
 * Holds the remote and port given at construction for reaching a TCP accessory; neither can be
 * changed afterwards.
 */
package io.mpos.shared.accessories;

public class TcpAccessoryOptionsFilters extends AccessoryOptionsFilters {
    private String mRemote;
    private int mPort;

    public TcpAccessoryOptionsFilters(String remote, int port) {
        this.mRemote = remote;
        this.mPort = port;
    }

    public String getRemote() {
        return mRemote;
    }

    public int getPort() {
        return mPort;
    }
}
