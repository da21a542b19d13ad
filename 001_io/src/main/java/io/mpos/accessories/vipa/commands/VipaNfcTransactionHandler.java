/*
 * Drives a contactless transaction on a VIPA terminal and turns its responses into
 * CardProcessingListener callbacks. start enables the interfaces named in the supported features,
 * then sends a transaction start with amount, currency, date and live flag. onMessage branches on
 * the spec type. Chip responses and magstripe-mode responses write the AID and cryptogram data
 * into the transaction and mark the card data complete. After that, an empty response settles
 * approval or decline from the transaction status. Once both a typed card status and a ready
 * response have arrived, one abort is sent. handleOnlineResult maps the gateway outcome to the
 * final callback.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.operations.callbacks.CardProcessingListener;
import io.mpos.accessories.vipa.flow.processing.CardDataParser;
import io.mpos.accessories.vipa.flow.processing.CardDataWriter;
import io.mpos.accessories.vipa.flow.processing.CardProcessingResult;
import io.mpos.accessories.vipa.flow.processing.SwErrorRouter;
import io.mpos.accessories.vipa.helpers.CurrencyWrapperFactory;
import io.mpos.accessories.vipa.commands2.AbortCommand;
import io.mpos.accessories.vipa.commands2.ActiveInterfaceCommand;
import io.mpos.accessories.vipa.commands2.TransactionStartCommand;
import io.mpos.accessories.vipa.responses.AdditionalDataSpec;
import io.mpos.accessories.vipa.responses.ApprovedSpec;
import io.mpos.accessories.vipa.responses.CardStatusSpec;
import io.mpos.accessories.vipa.responses.DeclinedSpec;
import io.mpos.accessories.vipa.responses.DisplayDataSpec;
import io.mpos.accessories.vipa.responses.EmptyResponseSpec;
import io.mpos.accessories.vipa.responses.EmptyTagSpec;
import io.mpos.accessories.vipa.responses.OnlineAuthorisationSpec;
import io.mpos.accessories.vipa.responses.PinEntrySpec;
import io.mpos.accessories.vipa.responses.PinKey;
import io.mpos.accessories.vipa.responses.ReferenceTagSpec;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.accessories.vipa.tags.VipaNfcMagstripeRefundTransactionTemplate;
import io.mpos.accessories.vipa.tags.VipaNfcMagstripeTransactionTemplate;
import io.mpos.errors.ErrorType;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateOnlineAuthorisationRequired;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateTransactionApproved;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateTransactionDeclined;
import io.mpos.transactions.TransactionStatus;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;

public final class VipaNfcTransactionHandler implements VipaHandler {

    private CurrencyWrapperFactory currencyConverter;
    private CardDataParser cardDataParser;
    private CardDataWriter transactionDataWriter;
    private SwErrorRouter statusWordErrorHandler;
    private Date transactionDate;
    private DefaultTransaction transaction;
    private EnumSet supportedFeatures;
    private VipaCommandSender accessoryConnection;
    private CardProcessingListener transactionCallback;
    /**
     * Set by the empty-tag response. Together with startSent and cardData, it gates the single
     * abort in sendStartIfReady.
     */
    private boolean readyReceived = false;
    /**
     * Keeps the abort from being sent more than once per handler instance.
     */
    private boolean startSent = false;
    /**
     * The last card status result that had a typed card. It is kept for the alternative-card
     * report and for the abort gate.
     */
    private CardProcessingResult cardData;
    /**
     * Set once card data has gone to the listener for authorisation. It decides whether a decline
     * still has to write source and AID, and whether an empty response settles the outcome.
     */
    private boolean cardDataComplete;

    public VipaNfcTransactionHandler(CurrencyWrapperFactory currencyConverter, CardDataParser cardDataParser, CardDataWriter transactionDataWriter, SwErrorRouter statusWordErrorHandler, Date transactionDate, DefaultTransaction transaction, EnumSet supportedFeatures, VipaCommandSender accessoryConnection, CardProcessingListener transactionCallback) {
        this.currencyConverter = currencyConverter;
        this.cardDataParser = cardDataParser;
        this.transactionDataWriter = transactionDataWriter;
        this.statusWordErrorHandler = statusWordErrorHandler;
        this.transactionDate = transactionDate;
        this.transaction = transaction;
        this.supportedFeatures = supportedFeatures;
        this.accessoryConnection = accessoryConnection;
        this.transactionCallback = transactionCallback;
    }

    @Override
    public Collection getInitialMessages() {
        // Each spec listed here has its own branch in onMessage; EmptyTagSpec and
        // EmptyResponseSpec are handled differently, the first as a ready signal and the second as
        // an outcome trigger.
        return Arrays.asList(
                new EmptyTagSpec(),
                new CardStatusSpec(),
                new ReferenceTagSpec(),
                new PinEntrySpec(),
                new OnlineAuthorisationSpec(),
                new ApprovedSpec(),
                new DeclinedSpec(),
                new DisplayDataSpec(),
                new AdditionalDataSpec(),
                new EmptyResponseSpec()
        );
    }

    @Override
    public void start() {
        // The interface setup goes out before the transaction start, so the terminal knows which
        // readers to enable before it waits for a card.
        ActiveInterfaceCommand activeInterfaceCommand = new ActiveInterfaceCommand(this.supportedFeatures);
        accessoryConnection.send(activeInterfaceCommand);

        CurrencyWrapper currency = this.currencyConverter.wrap(transaction.getCurrency());
        // The live flag comes from the provider mode and is passed as the last argument of the
        // start command.
        boolean isLiveMode = this.transaction.getProvider().getProviderMode().isLive();

        TransactionStartCommand transactionStartCommand = new TransactionStartCommand(transaction.getType(), transaction.getAmount(), currency, transactionDate, isLiveMode);
        this.accessoryConnection.send(transactionStartCommand);
    }

    @Override
    public void onMessage(VipaResponse message, TlvSpec tlvSpec) {
        if (tlvSpec instanceof CardStatusSpec) {
            CardProcessingResult currentswipe = this.cardDataParser.parseCardData(message.getTlv(), ((CardStatusSpec) tlvSpec));
            // A swipe without track data returns early: it neither replaces cardData nor attempts
            // the abort.
            if(currentswipe.isMissingTrackData()) {
                Log.i("VipaNfcTransactionHandler", "received incomplete swipe, ignoring it");
                return;
            }
            // Only a typed result replaces cardData. An untyped result still reaches
            // sendStartIfReady, but it cannot meet the null check unless an earlier typed card was
            // stored.
            if (currentswipe.isCardTyped()) {
                this.cardData = currentswipe;
            }
            sendStartIfReady();
        } else if (tlvSpec instanceof EmptyTagSpec) {
            // The ready response and a typed card may arrive in either order; whichever comes
            // second triggers the abort.
            this.readyReceived = true;
            sendStartIfReady();
        } else if (tlvSpec instanceof ReferenceTagSpec) {
            // The alternative-card report needs stored card type and magstripe information;
            // without them only a warning is logged and the listener gets no callback.
            if (cardData != null) {
                this.transactionCallback.onAlternativeCard(this, transaction, cardData.getCardType(), cardData.getMagstripeInformation());
            } else {
                Log.w("VipaNfcTransactionHandler", "Got a VipaCancelNfcTransactionResponseDef message without having received card data prior.");
            }
        } else if (tlvSpec instanceof PinEntrySpec) {
            PinKey pinKey = PinEntrySpec.parsePinKey(message.getTlv());
            // Only a cancel key is reported, as a user cancel; every other key press is ignored.
            if (pinKey == PinKey.CANCEL) {
                this.transactionCallback.onCancel(this, transaction, AbstractCardProcessingModule.CancelReason.USER_CANCELED);
            }
            // ignore all other callbacks
        } else if (tlvSpec instanceof OnlineAuthorisationSpec) {
            ((DefaultPaymentDetails)transaction.getPaymentDetails()).setSource(PaymentDetailsSource.NFC_ICC);
            // The AID is taken from the online-authorisation-required template of this response
            // and written before the ARQC data.
            byte[] aid = VipaAccessoryHandlerChain.extractAppIdentifier(message.getTlv(), TagMpiVipaTemplateOnlineAuthorisationRequired.TAG_BYTES);
            this.transactionDataWriter.applyAid(transaction, aid);
            this.transactionDataWriter.applyArqc(transaction, message.getTlv(), (OnlineAuthorisationSpec) tlvSpec);

            // Without online PIN the listener goes straight to online authorisation; with online
            // PIN it is asked for the PIN first. Both paths mark card data complete, so the next
            // empty response settles the outcome.
            if (((DefaultPaymentDetails)transaction.getPaymentDetails()).getCustomerVerificationDetailed() != PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE) {
                this.cardDataComplete = true;
                this.transactionCallback.onlineAuthorization(transaction);
            } else {
                this.cardDataComplete = true;
                this.transactionCallback.requestPin(transaction);
            }
        } else if (tlvSpec instanceof DeclinedSpec) {
            // A decline after an online-authorisation response already has source and AID set, so
            // only the AAC is written. A decline without prior card data sets the NFC_ICC source
            // and the AID from the declined template first.
            if (!this.cardDataComplete) {
                ((DefaultPaymentDetails)transaction.getPaymentDetails()).setSource(PaymentDetailsSource.NFC_ICC);
                byte[] aid = VipaAccessoryHandlerChain.extractAppIdentifier(message.getTlv(), TagMpiVipaTemplateTransactionDeclined.TAG_BYTES);
                this.transactionDataWriter.applyAid(transaction, aid);
            }
            this.transactionDataWriter.applyAac(transaction, message.getTlv(), (DeclinedSpec) tlvSpec);
            this.transactionCallback.onDeclined(this, transaction);
        } else if (tlvSpec instanceof ApprovedSpec) {
            // For a refund, approval carries the card data rather than the final result. It is
            // written like an ARQC, verification is forced to NONE, and the listener gets
            // onlineAuthorization instead of onApproved.
            switch (transaction.getType()) {
                case REFUND:
                    ((DefaultPaymentDetails)transaction.getPaymentDetails()).setSource(PaymentDetailsSource.NFC_ICC);
                    byte[] aid = VipaAccessoryHandlerChain.extractAppIdentifier(message.getTlv(), TagMpiVipaTemplateTransactionApproved.TAG_BYTES);
                    this.transactionDataWriter.applyAid(transaction, aid);
                    this.transactionDataWriter.applyArqc(transaction, message.getTlv(), (ApprovedSpec) tlvSpec);
                    ((DefaultPaymentDetails)transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);
                    this.cardDataComplete = true;
                    this.transactionCallback.onlineAuthorization(transaction);
                    break;
                // For these types approval is final: the TC data is written and onApproved is
                // called, with cardDataComplete left unchanged. Any other type falls to default
                // and gets no callback.
                case CHARGE:
                case CREDIT:
                case PREAUTHORIZE:
                case UNKNOWN:
                    this.transactionDataWriter.applyTc(transaction, message.getTlv(), (ApprovedSpec) tlvSpec);
                    this.transactionCallback.onApproved(this, transaction);
                    break;
                default:
                    break;
            }
        } else if (tlvSpec instanceof DisplayDataSpec) {
            ((DefaultPaymentDetails)transaction.getPaymentDetails()).setSource(PaymentDetailsSource.NFC_MAGSTRIPE);
            byte[] aid = VipaAccessoryHandlerChain.extractAppIdentifier(message.getTlv(), VipaNfcMagstripeTransactionTemplate.tag);
            this.transactionDataWriter.applyAid(transaction, aid);
            this.transactionDataWriter.applyArqc(transaction, message.getTlv(), (DisplayDataSpec) tlvSpec);

            this.cardDataComplete = true;
            this.transactionCallback.onlineAuthorization(transaction);
        } else if (tlvSpec instanceof AdditionalDataSpec) {
            ((DefaultPaymentDetails)transaction.getPaymentDetails()).setSource(PaymentDetailsSource.NFC_MAGSTRIPE);
            byte[] aid = VipaAccessoryHandlerChain.extractAppIdentifier(message.getTlv(), VipaNfcMagstripeRefundTransactionTemplate.tag);
            this.transactionDataWriter.applyAid(transaction, aid);
            this.transactionDataWriter.applyArqc(transaction, message.getTlv(), (AdditionalDataSpec) tlvSpec);
            ((DefaultPaymentDetails)transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

            this.cardDataComplete = true;
            this.transactionCallback.onlineAuthorization(transaction);
        } else if (tlvSpec instanceof EmptyResponseSpec && this.cardDataComplete) {
            // The status set on the transaction by then decides the outcome. For example, PENDING,
            // APPROVED or ACCEPTED give onApproved, while DECLINED, ERROR or a null status give
            // onDeclined.
            if (this.transaction.getStatus() == TransactionStatus.PENDING || this.transaction.getStatus() == TransactionStatus.APPROVED || this.transaction.getStatus() == TransactionStatus.ACCEPTED) {
                this.transactionCallback.onApproved(this, this.transaction);
            } else {
                this.transactionCallback.onDeclined(this, transaction);
            }
        }
    }

    /**
     * Sends an AbortCommand, not a start command, once both the ready response and a typed card
     * have been seen; startSent makes this happen at most once.
     */
    private void sendStartIfReady() {
        if (!startSent && readyReceived && cardData != null) {
            startSent = true;
            accessoryConnection.send(new AbortCommand());
        }
    }

    @Override
    public void onError(VipaResponse errorMessage) {
        // Status-word errors go through SwErrorRouter together with this handler, the current
        // transaction and the listener, which then choose the callback.
        SwErrorRouter.route(errorMessage.getSw1(), errorMessage.getSw2(), this, transaction, this.transactionCallback);
    }

    /**
     * Replaces the transaction that later messages and errors work on; handleOnlineResult uses its
     * own argument instead.
     */
    public void setTransaction(DefaultTransaction transaction) {
        this.transaction = transaction;
    }

    public void handleOnlineResult(DefaultTransaction transaction, boolean success) {
        // A failed online call always ends in a decline, whatever status the transaction holds.
        if (!success) {
            this.transactionCallback.onDeclined(this, transaction);
        }
        else {
            // After a successful call only APPROVED or DECLINED is a valid final status. For
            // example, success with PENDING gives onFailure with a server-invalid-response error.
            switch (transaction.getStatus()) {
                case APPROVED: this.transactionCallback.onApproved(this, transaction); break;
                case DECLINED: this.transactionCallback.onDeclined(this, transaction); break;
                case PENDING:
                case ABORTED:
                case ACCEPTED:
                case ERROR:
                case INCONCLUSIVE:
                case INITIALIZED:
                case UNKNOWN:
                    this.transactionCallback.onFailure(this, transaction, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "The gateway return with an invalid transaction state"));
                    break;
                default:
                    break;
            }
        }
    }

}
