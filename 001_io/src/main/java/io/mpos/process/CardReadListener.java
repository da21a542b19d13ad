/*
 * Receives the outcome of the card read that UpdateAccessoryListener starts and passes it back to
 * DefaultCardProcess. Each of the three outcomes first records a state: completed, aborted or
 * failed. It then goes through disconnect, which either keeps the connection alive or disconnects,
 * and in both paths ends the process.
 */
package io.mpos.process;

import io.mpos.accessories.components.card.ReadCardListener;
import io.mpos.errors.MposError;
import io.mpos.shared.helper.Log;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;
import io.mpos.transactions.CardDetails;

final class CardReadListener implements ReadCardListener {

    private DefaultCardProcess cardProcess;

    CardReadListener(final DefaultCardProcess cardProcess) {
        this.cardProcess = cardProcess;
    }

    @Override
    public final void success(CardDetails details) {
        Log.i("CardProcess", "read card success");

        cardProcess.stateTracker.updateStateDetails(CardProcessDetailsStateDetails.COMPLETED);
        // Set before disconnect, so the details are already in place when finish completes the
        // state tracker.
        cardProcess.cardDetails = details;
        cardProcess.disconnect();
    }

    @Override
    public final void aborted() {
        Log.i("CardProcess", "read card aborted");
        cardProcess.abort(true);
    }

    @Override
    public final void failure(MposError error) {
        Log.i("CardProcess", "read card failure:" + error);
        cardProcess.stateTracker.fail(error);
        
        // disconnect in case AccessoryParameters.isKeepAlive() is false
        cardProcess.disconnect();
    }

}
