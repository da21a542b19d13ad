/*
 * Sends the terminal's decision command to the device once an online authorization result exists.
 * start chooses between a bare DecisionCommand and one carrying the response code parsed from the
 * transaction's ARPC TLVs. The handler acts on no responses, so its message and error callbacks do
 * nothing.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.commands2.DecisionCommand;
import io.mpos.accessories.vipa.flow.processing.ArpcParser;
import io.mpos.accessories.vipa.flow.processing.ArpcResult;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.TlvObject;

import java.util.Collection;
import java.util.Collections;

public final class ArpcHandler implements VipaHandler {
    private ArpcParser responder;
    private DefaultTransaction transaction;
    private VipaCommandSender sender;
    private boolean includeArpc;

    public ArpcHandler(ArpcParser responder, DefaultTransaction transaction, VipaCommandSender sender, final boolean includeArpc) {
        this.responder = responder;
        this.transaction = transaction;
        this.sender = sender;
        this.includeArpc = includeArpc;
    }

    @Override
    public final Collection getInitialMessages() {
        return Collections.emptyList();
    }

    @Override
    public final void start() {
        // Without ARPC data the decision is sent with no payload, and the transaction is not read
        // at all.
        if (!includeArpc) {
            final DecisionCommand decisionCommand = DecisionCommand.create();
            sender.send(decisionCommand);

            return;
        }

        // Requires the transaction's payment details to be a DefaultPaymentDetails; any other type
        // throws ClassCastException here.
        final PaymentDetailsIccWrapper detailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails)this.transaction.getPaymentDetails());
        final TlvObject[] dataArpc = detailsIccWrapper.getDataArpc();

        // Only the response code is taken from the parsed ARPC result and put into the command.
        final ArpcResult arpcResult = ArpcParser.parseArpc(dataArpc);
        final DecisionCommand decisionCommand = DecisionCommand.withPayload(arpcResult.getResponseCode());

        sender.send(decisionCommand);
    }

    @Override
    public final void onMessage(VipaResponse encryptedResponse, TlvSpec tagSpec) {

    }

    @Override
    public final void onError(VipaResponse responseWrapper) {

    }
}
