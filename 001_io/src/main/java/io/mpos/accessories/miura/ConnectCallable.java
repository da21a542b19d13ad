/*
 * Background task that starts the transport connect for the accessory and turns any exception
 * thrown while starting it into a failed connect.
 */
package io.mpos.accessories.miura;

import io.mpos.shared.errors.DefaultMposError;

import java.util.concurrent.Callable;

final class ConnectCallable implements Callable
{
    /**
     * Package-visible so CommunicationConnectListener can reach the accessory to report a failure.
     */
    final MiuraPaymentAccessory accessory;

    ConnectCallable(MiuraPaymentAccessory paymentAccessory)
    {
        accessory = paymentAccessory;
    }

    public final Object call()
    {
        try
        {
            accessory.mCommunicationModule.connect(accessory, new CommunicationConnectListener(this));
        }
        catch(Exception exception)
        {
            DefaultMposError mposError = new DefaultMposError(exception);
            accessory.completeConnect(mposError);
        }
        // The task has no value to return; results go through completeConnect.
        return null;
    }


}
