/*
 * Runs one card-reader transaction. start sends a transaction command built from the transaction's
 * type, amount, wrapped currency and start date. Reader replies then come to onMessage, which
 * handles each of the four response specs that getInitialMessages lists. An application-list reply
 * stores card data and the selected AID, then either asks for transaction data or hands off to the
 * listener. Online-authorisation, declined and approved replies write their cryptogram data into
 * the payment details before notifying the listener, and error status words go through
 * SwErrorRouter.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.operations.callbacks.CardProcessingListener;
import io.mpos.accessories.vipa.flow.processing.CardDataWriter;
import io.mpos.accessories.vipa.flow.processing.SwErrorRouter;
import io.mpos.accessories.vipa.helpers.CurrencyWrapperFactory;
import io.mpos.accessories.vipa.helpers.EmvDataExtractor;
import io.mpos.accessories.vipa.commands2.ProbeCommand;
import io.mpos.accessories.vipa.commands2.TransactionCommand;
import io.mpos.accessories.vipa.commands2.TransactionDataCommand;
import io.mpos.accessories.vipa.responses.ApplicationListSpec;
import io.mpos.accessories.vipa.responses.ApprovedSpec;
import io.mpos.accessories.vipa.responses.DeclinedSpec;
import io.mpos.accessories.vipa.responses.OnlineAuthorisationSpec;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.errors.ErrorType;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionMode;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class VipaTransactionFlow implements VipaHandler {
    /**
     * Read only in start, where it goes into the transaction command.
     */
    private Date startDate;
    /**
     * Changed in place by each step: ICC data, AID, scheme, source and cryptogram data are written
     * into its payment details as replies arrive.
     */
    private DefaultTransaction transaction;

    private VipaCommandSender messageSender;
    private CurrencyWrapperFactory currencyFactory;
    /**
     * Used only for the application-list reply; the other replies are written through dataWriter.
     */
    private EmvDataExtractor iccWriter;
    private CardDataWriter dataWriter;
    private SwErrorRouter errorRouter;
    /**
     * Listener that decides whether to continue after identification, handles DCC and PIN, and
     * receives the outcome. Each onMessage branch ends with a call to it, with a command sent, or
     * with both.
     */
    private CardProcessingListener flowController;

    public VipaTransactionFlow(CurrencyWrapperFactory currencyWrapperFactory, EmvDataExtractor iccInformationParser, CardDataWriter dataWriter, SwErrorRouter errorRouter, Date startDate, DefaultTransaction transaction, VipaCommandSender messageSender, CardProcessingListener callback) {
        this.currencyFactory = currencyWrapperFactory;
        this.iccWriter = iccInformationParser;
        this.dataWriter = dataWriter;
        this.errorRouter = errorRouter;
        this.startDate = startDate;
        this.transaction = transaction;
        this.messageSender = messageSender;
        this.flowController = callback;
    }

    @Override
    public Collection getInitialMessages() {
        // onMessage acts only on these four spec types; a spec of any other type is ignored
        // without a callback.
        return Arrays.asList(new ApplicationListSpec(), new OnlineAuthorisationSpec(), new ApprovedSpec(), new DeclinedSpec());
    }

    @Override
    public void start() {
        // The transaction's currency is converted to the form the command expects before the
        // command is built.
        CurrencyWrapper currency = this.currencyFactory.wrap(transaction.getCurrency());

        TransactionCommand command = new TransactionCommand(this.transaction.getType(), this.transaction.getAmount(), currency, startDate);
        messageSender.send(command);
    }

    @Override
    public void onMessage(VipaResponse response, TlvSpec spec) {
        if (spec instanceof ApplicationListSpec) {
            ApplicationListSpec applicationListSpec = (ApplicationListSpec) spec;

            // The payment details may not carry ICC information yet, so an empty one is created
            // first and the extractor always has a target.
            PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
            if (iccWrapper.getIccInformation() == null) {
                iccWrapper.setIccInformation(new IccInformation());
            }

            IccInformation iccInformation = iccWrapper.getIccInformation();

            // Card fields from this reply are stored before the AID is applied, so applyAid's
            // scheme lookup sees the masked account number and track 2 they fill in.
            List tlvs = applicationListSpec.parseItems(response.getTlv());
            iccWriter.extractIccInformation(iccInformation, tlvs);

            // The value of the map entry is used below as the AID bytes.
            Map aidList = ApplicationListSpec.toAidLabelMap(response.getTlv());

            // Only a single application is handled here. With zero or several entries, a probe
            // command is sent and the flow fails with ACCESSORY_ERROR.
            if (aidList.size() == 1) {
                Map.Entry aid = (Map.Entry) aidList.entrySet().iterator().next();

                dataWriter.applyAid(transaction, (byte[]) aid.getValue());
                ((DefaultPaymentDetails) transaction.getPaymentDetails()).setSource(PaymentDetailsSource.ICC);

                // If the listener lets the flow go on, a true return from dccSelection hands
                // control to DCC and stops here. Otherwise transaction data is requested, flagged
                // offline only when the mode is OFFLINE.
                if(this.flowController.continueAfterIdentification(this.transaction)) {
                    if (this.flowController.dccSelection(this.transaction)) {
                        return;
                    }
                    TransactionDataCommand command = TransactionDataCommand.withOffline(this.transaction.getMode() == TransactionMode.OFFLINE);
                    this.messageSender.send(command);
                } else {
                    // When the listener stops after identification, a probe is sent, this reply is
                    // stored as ARQC data and the listener is told the card was identified.
                    this.messageSender.send(new ProbeCommand());
                    this.dataWriter.applyArqcResponse(this.transaction, response.getTlv(), applicationListSpec);
                    this.flowController.onIdentified(this, this.transaction);
                }
            } else {
                this.messageSender.send(new ProbeCommand());
                this.flowController.onFailure(this, this.transaction, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
            }
        } else if (spec instanceof OnlineAuthorisationSpec) {
            OnlineAuthorisationSpec onlineAuthorisationSpec = (OnlineAuthorisationSpec) spec;
            // applyArqc also applies the customer verification result, so the check below reads
            // the method the card reported.
            dataWriter.applyArqc(transaction, response.getTlv(), onlineAuthorisationSpec);

            // Online PIN leads to a PIN request; any other verification method goes straight to
            // online authorisation.
            if(((DefaultPaymentDetails)transaction.getPaymentDetails()).getCustomerVerificationDetailed() == PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE) {
                flowController.requestPin(transaction);
            }
            else {
                flowController.onlineAuthorization(transaction);
            }

        } else if (spec instanceof DeclinedSpec) {
            DeclinedSpec decliendSpec = (DeclinedSpec)spec;
            // The decline data is stored before the listener is told, so the listener sees it on
            // the transaction.
            dataWriter.applyAac(transaction, response.getTlv(), decliendSpec);
            flowController.onDeclined(this, transaction);
        } else if (spec instanceof ApprovedSpec) {
            ApprovedSpec approvedSpec = (ApprovedSpec) spec;
            // The approval data is stored before the listener is told, as with a decline.
            dataWriter.applyTc(transaction, response.getTlv(), approvedSpec);
            flowController.onApproved(this, transaction);
        }
    }

    @Override
    public void onError(VipaResponse response) {
        // Passes the reply's two status bytes to the router, which decides between failure,
        // cancellation, EMV error or no action.
        errorRouter.route(response.getSw1(), response.getSw2(), this, transaction, flowController);
    }
}
