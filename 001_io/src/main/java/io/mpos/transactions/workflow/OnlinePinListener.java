/*
 * Receives the result of the PIN request started by OnlinePinFragment. On success it writes
 * pinData, ksn, macData and macKsn as hex strings into the magstripe information of the
 * transaction passed to the callback, then reports success. Cancel and failure go to the
 * fragment's notify methods. Bypass goes to the workflow listener.
 */
package io.mpos.transactions.workflow;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.helper.ByteHelper;

final class OnlinePinListener implements CardProcessingRequestPINListener {

    private OnlinePinFragment mmFragment;

    OnlinePinListener(OnlinePinFragment fragment) {
        this.mmFragment = fragment;
    }

    @Override
    public final void success(PaymentAccessory paymentAccessory, DefaultTransaction transaction, byte[] pinData, byte[] ksn, byte[] macData, byte[] macKsn) {

        Log.t("OnlinePinFragment", "having a pin, ksn=" + ByteHelper.toHexShortString(ksn));
        // The magstripe information comes from the transaction given to this callback. All four
        // values are set before notifySuccess, so the success report follows a complete update.
        PaymentDetailsMagstripeWrapper wrapper = new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails());
        MagstripeInformation information = wrapper.getMagstripeInformation();
        information.setPinData(ByteHelper.toHexShortString(pinData));
        information.setPinKSN(ByteHelper.toHexShortString(ksn));
        information.setMacData(ByteHelper.toHexShortString(macData));
        information.setMacKSN(ByteHelper.toHexShortString(macKsn));
        mmFragment.notifySuccess();
    }

    @Override
    public final void cancel(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
        // A cancel from the accessory is passed on as the fragment's own cancel, without checking
        // state here.
        mmFragment.notifyCancel();
    }

    @Override
    public final void bypass(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
        // A bypass goes straight to the workflow listener. It is dropped when state is NOT_SET or
        // no listener is set.
        if (mmFragment.state != WorkflowFlags.NOT_SET) {
            if (mmFragment.listener != null) {
                mmFragment.listener.bypass();
            }
        }
    }

    @Override
    public final void failure(PaymentAccessory paymentAccessory, DefaultTransaction transaction, MposError error) {
        // The accessory's error is passed through unchanged.
        mmFragment.notifyFailure(error);
    }

}
