/*
 * Simulates the accessory display. Requests for text, the idle screen and PIN updates draw
 * nothing: each reports success on a bolts background thread and passes back the same lines and
 * PIN information it received. The timed idle-screen methods are no-ops. A null listener is
 * accepted everywhere here; the task then ends without a callback.
 */
package io.mpos.mock.accessory.cardprocessing;

import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.GenericNotificationDisplayModule;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.DisplayPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

import java.util.concurrent.Callable;

public final class MockNotificationDisplayModule extends GenericNotificationDisplayModule {
    public MockNotificationDisplayModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void displayText(final String[] lines, final GenericOperationSuccessFailureListener<Accessory, String[]> listener) {
        // The callback runs on a background thread, not on the caller's thread.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                if(listener != null) {
                    listener.onOperationSuccess(mAccessory, lines);
                }
                return null;
            }
        });
    }

    @Override
    public void displayIdleScreen(final DisplayIdleScreenListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                if(listener != null) {
                    listener.success(mAccessory);
                }
                return null;
            }
        });
    }

    @Override
    public void displayIdleScreenAfterTimeout() {

    }

    @Override
    public void cancelDisplayIdleScreenAfterTimeout() {

    }

    @Override
    public void displayPinUpdate(final PinInformation information, final String[] lines, final DisplayPinUpdateListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                if(listener != null) {
                    // The information and lines are echoed back unchanged.
                    listener.success(mAccessory, information, lines);
                }
                return null;
            }
        });
    }
}
