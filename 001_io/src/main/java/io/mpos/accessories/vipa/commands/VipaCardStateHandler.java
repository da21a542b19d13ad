/*
 * Watches processing-options responses and runs a WaitingForPinCallback when the terminal reports
 * that it is waiting for a PIN. onMessage finds the transaction-status tag inside the 0xe6
 * template, takes its first byte and maps it through CardState.fromCode. Every other state, and
 * every error, is ignored.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.operations.callbacks.WaitingForPinCallback;
import io.mpos.accessories.vipa.responses.CardState;
import io.mpos.accessories.vipa.responses.ProcessingOptionsSpec;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.accessories.vipa.tags.VipaTransactionStatus;
import io.mpos.specs.bertlv.ConstructedTlv;

import java.util.Collection;
import java.util.Collections;

public final class VipaCardStateHandler implements VipaHandler {

    private WaitingForPinCallback callback;

    public VipaCardStateHandler(WaitingForPinCallback callback) {
        this.callback = callback;
    }

    @Override
    public Collection getInitialMessages() {
        return Collections.singleton(new ProcessingOptionsSpec());
    }

    @Override
    public void start() {
        // nothing to do
    }

    @Override
    public void onMessage(VipaResponse message, TlvSpec tlvSpec) {
        ConstructedTlv transactionStatus = VipaAccessoryHandlerChain.findConstructedTlvByTag(0xe6, message.getTlv());
        // Only the first byte of the status value decides the state; any further bytes are not
        // read.
        byte stateByte = VipaTransactionStatus.fromTlv(VipaAccessoryHandlerChain.findPrimitiveTlv(VipaTransactionStatus.tag, transactionStatus)).getValue()[0];
        CardState state = CardState.fromCode(stateByte);

        // The callback can run more than once if several responses report this state.
        if (state == CardState.WAITING_FOR_PIN) {
            this.callback.run();
        }
    }

    /**
     * Errors give no callback at all, so a failed step is never reported from here.
     */
    @Override
    public void onError(VipaResponse errorMessage) {
        // not used here
    }
}
