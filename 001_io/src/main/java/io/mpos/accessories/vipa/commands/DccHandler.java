/*
 * Sends the transaction data command that tells the device which amount and currency to use after
 * the DCC decision. If DCC was not applied, only the offline flag is sent; if it was, the
 * converted amount and currency are sent with it. Responses and errors are ignored.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.commands2.TransactionDataCommand;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.DccStatus;
import io.mpos.transactions.TransactionMode;

import java.util.Collection;
import java.util.Collections;

public final class DccHandler implements VipaHandler {
    private DefaultTransaction transaction;
    private VipaCommandSender sender;

    public DccHandler(DefaultTransaction transaction, VipaCommandSender sender) {
        this.transaction = transaction;
        this.sender = sender;
    }

    @Override
    public final Collection getInitialMessages() {
        return Collections.emptyList();
    }

    @Override
    public final void start() {
        // The offline flag is passed in both branches.
        final boolean isOffline = this.transaction.getMode() == TransactionMode.OFFLINE;
        // getDccDetails must not return null here; otherwise start throws NullPointerException.
        if (transaction.getDccDetails().getStatus() != DccStatus.APPLIED) {
            TransactionDataCommand cmd = TransactionDataCommand.withOffline(isOffline);
            sender.send(cmd);
        } else {
            TransactionDataCommand cmd = TransactionDataCommand.withAmount(transaction.getDccDetails().getConvertedAmount(), new CurrencyWrapper(transaction.getDccDetails().getConvertedCurrency()),  isOffline);
            sender.send(cmd);
        }
    }

    @Override
    public final void onMessage(VipaResponse encryptedResponse, TlvSpec tagSpec) {
        // ignore
    }

    @Override
    public final void onError(VipaResponse responseWrapper) {
        // ignore
    }
}
