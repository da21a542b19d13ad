/*
 * Receives the result of the transport connect started by ConnectCallable and reports only failure
 * to the accessory as a failed connect.
 */
package io.mpos.accessories.miura;

import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

final class CommunicationConnectListener implements SuccessFailureListener
{

    /**
     * Success is deliberately empty; within this code the connect completes through the setup
     * chain started by connectionStateChanged(CONNECTED).
     */
    public void onSuccess(Object extraInfo)
    {
    }

    public void onFailure(MposError error)
    {
        connectCallable.accessory.completeConnect(error);
    }

    private ConnectCallable connectCallable;

    CommunicationConnectListener(ConnectCallable callable)
    {
        connectCallable = callable;
    }
}
