/*
 * Mock display module that shows nothing: text, idle screen and PIN update requests each start a
 * background task that at once reports success to the listener, echoing back the message and PIN
 * information it was given. Listeners may be null, in which case the task does nothing, and the
 * two idle screen timeout methods have no effect.
 */
package io.mpos.mock.modules;

import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.GenericNotificationDisplayModule;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.DisplayPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

import java.util.concurrent.Callable;

public class MockDisplayModule extends GenericNotificationDisplayModule{

    public MockDisplayModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void displayText(final String[] message, final GenericOperationSuccessFailureListener<Accessory, String[]> listener) {
        // The callback runs from a background task rather than on the caller's thread, so the
        // listener must not assume it is called before or after this method returns.
        Task.callInBackground(new Callable<Void>() {
                @Override
                public Void call() throws InterruptedException {
                    if (listener != null) {
                        listener.onOperationSuccess(mAccessory, message);
                    }

                    return null;
                }
            }
        );
    }

    @Override
    public void displayIdleScreen(final DisplayIdleScreenListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                if (listener != null) {
                    listener.success(mAccessory);
                }

                return null;
            }
        });
    }

    @Override
    public void displayIdleScreenAfterTimeout() {
        // do nothing
    }

    @Override
    public void cancelDisplayIdleScreenAfterTimeout() {
        // do nothing
    }

    /**
     * The PIN information is passed through unchanged; nothing here counts or shows PIN digits.
     */
    @Override
    public void displayPinUpdate(final PinInformation pinInformation, final String[] message, final DisplayPinUpdateListener listener) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws InterruptedException {
                if (listener != null) {
                    listener.success(mAccessory, pinInformation, message);
                }

                return null;
            }
        });
    }
}
