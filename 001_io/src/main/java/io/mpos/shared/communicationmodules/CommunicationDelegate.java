package io.mpos.shared.communicationmodules;

import io.mpos.accessories.AccessoryConnectionState;

/**
 * Receives what a communication module reads from its accessory and its connection state changes.
 */
public interface CommunicationDelegate {

    void onIncomingData(byte[] incomingData);

    void connectionStateChanged(AccessoryConnectionState connectionState);
}
