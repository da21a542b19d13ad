/*
 * Drives card detection, card-removal waits, EMV and NFC transactions, PIN entry and aborts on a
 * VIPA payment accessory for the shared card-processing flow. Most operations build a handler with
 * a callback and add it to the handler chain. The callback removes the handler again before
 * forwarding the outcome to the caller's listener. Online results and DCC selection instead build
 * a handler, call start directly and report success at once. The module remembers whether the last
 * transaction ran over EMV or NFC, its type and date, and a weak reference to the NFC handler so
 * that later calls can reach it.
 */
package io.mpos.accessories.vipa.modules;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.VipaPaymentAccessory;
import io.mpos.accessories.vipa.commands.ArpcHandler;
import io.mpos.accessories.vipa.commands.CardDetectHandler;
import io.mpos.accessories.vipa.commands.DccHandler;
import io.mpos.accessories.vipa.commands.InterfaceActivationStep;
import io.mpos.accessories.vipa.commands.IssuerScriptHandler;
import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.accessories.vipa.commands.VipaNfcTransactionHandler;
import io.mpos.accessories.vipa.commands.VipaOnlineAuthorisationHandler;
import io.mpos.accessories.vipa.commands.VipaPinHandler;
import io.mpos.accessories.vipa.commands.VipaTransactionFlow;
import io.mpos.accessories.vipa.operations.callbacks.ApduListener;
import io.mpos.accessories.vipa.operations.callbacks.CardProcessingCallbacks;
import io.mpos.accessories.vipa.operations.callbacks.CancelStepListener;
import io.mpos.accessories.vipa.operations.callbacks.CardReadListener;
import io.mpos.accessories.vipa.operations.callbacks.StepListener;
import io.mpos.accessories.vipa.flow.processing.ArpcParser;
import io.mpos.accessories.vipa.flow.processing.CardDataParser;
import io.mpos.accessories.vipa.flow.processing.CardDataWriter;
import io.mpos.accessories.vipa.flow.processing.PinDisplayHandler;
import io.mpos.accessories.vipa.flow.processing.PinRequestCallback;
import io.mpos.accessories.vipa.flow.processing.SwErrorRouter;
import io.mpos.accessories.vipa.flow.processing.TlvEnricher;
import io.mpos.accessories.vipa.helpers.CurrencyWrapperFactory;
import io.mpos.accessories.vipa.helpers.EmvDataExtractor;
import io.mpos.accessories.vipa.helpers.MagstripeInformationFactory;
import io.mpos.accessories.vipa.commands2.ProbeCommand;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionType;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.EnumSet;

public class VipaCardProcessingModule extends AbstractCardProcessingModule {
    private VipaCommandSender accessoryIo;
    /**
     * Held weakly, so the module does not keep the NFC handler alive. It is set by
     * startNFCTransaction and cleared by startTransaction and after every online result, so
     * readers must allow for both a null field and a cleared reference.
     */
    private WeakReference<VipaNfcTransactionHandler> nfcHandler = new WeakReference<>(null);
    /**
     * Read only on the NFC path of continueTransactionWithOnlineAuthorization, to pick which
     * handler receives the online result.
     */
    private TransactionType transactionType;
    /**
     * Captured once per start call and passed to both the flow or handler and its TlvEnricher, so
     * both use the same timestamp.
     */
    private Date transactionDate;
    /**
     * Set to EMV or NFC by the two start methods; it decides which path
     * continueTransactionWithOnlineAuthorization takes.
     */
    private CardInterfaceType processingMode;
    VipaAccessoryHandlerChain handlerChain;

    public VipaCardProcessingModule(final VipaPaymentAccessory paymentAccessory, final VipaAccessoryHandlerChain handlerChain, final VipaCommandSender accessoryIo) {
        super(paymentAccessory);
        this.handlerChain = handlerChain;
        this.accessoryIo = accessoryIo;
    }

    @Override
    public void detectCardOnInterface(final EnumSet allowedTypes, final boolean allowOptOut, final CardProcessingDetectCardListener listener) {
        // Magstripe tracks are parsed through a CardDataParser. Whichever of read, cancel or
        // failure fires, the handler leaves the chain before the listener is told.
        final CardDetectHandler cardDetectHandler = new CardDetectHandler(accessoryIo, new CardDataParser(new MagstripeInformationFactory()), allowedTypes, new CardReadListener() {

            @Override
            public void onCardRead(final VipaHandler handler, final CardType cardType, final MagstripeInformation magstripeInformation) {
                handlerChain.removeHandler(handler);
                listener.success(mAccessory, cardType, magstripeInformation);
            }

            @Override
            public void onCancel(final VipaHandler handler, final CancelReason cancelReason) {
                handlerChain.removeHandler(handler);
                listener.cancel(mAccessory, cancelReason);
            }

            @Override
            public void onFailure(final VipaHandler handler, final MposError error) {
                handlerChain.removeHandler(handler);
                listener.failure(mAccessory, error);
            }
        });


        handlerChain.addHandler(cardDetectHandler);

    }

    @Override
    public void detectCardRemoval(final CardProcessingRemoveCardListener listener) {
        // Success of the interface activation step is reported to the removal listener as a
        // completed removal.
        final InterfaceActivationStep handler = new InterfaceActivationStep(accessoryIo, new CancelStepListener() {

            @Override
            public void onSuccess(final VipaHandler handler) {
                handlerChain.removeHandler(handler);
                listener.success(mAccessory);
            }

            // A cancel key pressed while waiting for the card removal ends the wait as aborted.
            @Override
            public void onCancel(final VipaHandler handler, final CancelReason cancelReason) {
                handlerChain.removeHandler(handler);
                listener.failure(mAccessory, new DefaultMposError(ErrorType.TRANSACTION_ABORTED));
            }

            @Override
            public void onFailure(final VipaHandler handler, final MposError error) {
                handlerChain.removeHandler(handler);
                listener.failure(mAccessory, error);
            }
        });
        handlerChain.addHandler(handler);
    }


    @Override
    public void startTransaction(final DefaultTransaction transaction, final CardProcessingStartTransactionListener listener, final Integer transactionCountBeforeReset) {
        // Marks the run as EMV, so a later online result goes to an IssuerScriptHandler.
        processingMode = CardInterfaceType.EMV;
        transactionDate = new Date();
        transactionType = transaction.getType();
        // Drops any reference to an earlier NFC handler. After this, setNewTransaction logs an
        // error instead of updating a handler.
        nfcHandler = null;

        // A single extractor is shared by the flow and by its CardDataWriter.
        final EmvDataExtractor emvDataExtractor = new EmvDataExtractor();

        // The TlvEnricher gets the accessory serial number and the same date as the flow. The
        // callbacks object carries this module, the listener, the chain and a PIN display handler
        // tied to the event bus instance, and reports on the flow's behalf.
        final VipaTransactionFlow transactionFlow = new VipaTransactionFlow(
                new CurrencyWrapperFactory(),
                emvDataExtractor,
                new CardDataWriter(emvDataExtractor, new TlvEnricher(mAccessory.getAccessoryDetails().getSerialNumber(), transactionDate)),
                new SwErrorRouter(),
                transactionDate,
                transaction,
                accessoryIo,
                new CardProcessingCallbacks(this, listener, (VipaPaymentAccessory) mAccessory, handlerChain, new PinDisplayHandler((VipaPaymentAccessory) mAccessory, BusProvider.getInstance()))
                );

        // No callback is created by the module here, unlike detection, removal, abort and PIN
        // entry; outcomes reach the listener through CardProcessingCallbacks.
        handlerChain.addHandler(transactionFlow);
    }


    @Override
    public void startNFCTransaction(final DefaultTransaction transaction, final EnumSet allowedInterfaces, final CardProcessingStartTransactionListener listener) {
        processingMode = CardInterfaceType.NFC;
        transactionDate = new Date();
        transactionType = transaction.getType();

        // Unlike the EMV flow, this handler also gets a CardDataParser and the allowed interfaces,
        // and its CardDataWriter gets its own extractor.
        final VipaNfcTransactionHandler nfcTransactionHandler = new VipaNfcTransactionHandler(
                new CurrencyWrapperFactory(),
                new CardDataParser(new MagstripeInformationFactory()),
                new CardDataWriter(new EmvDataExtractor(), new TlvEnricher(mAccessory.getAccessoryDetails().getSerialNumber(), transactionDate)),
                new SwErrorRouter(),
                transactionDate,
                transaction,
                allowedInterfaces,
                accessoryIo,
                new CardProcessingCallbacks(this, listener, (VipaPaymentAccessory) mAccessory, handlerChain, new PinDisplayHandler((VipaPaymentAccessory) mAccessory, BusProvider.getInstance()))
        );

        handlerChain.addHandler(nfcTransactionHandler);
        // The reference is stored after the handler is added, so refund online results and
        // setNewTransaction can reach this handler later.
        nfcHandler = new WeakReference<>(nfcTransactionHandler);

    }

    @Override
    public void continueTransactionWithOnlineAuthorization(final DefaultTransaction transaction, final boolean onlineApproved, final CardProcessingContinueTransactionListener listener) {
        // EMV runs hand the online result to an IssuerScriptHandler that is started directly,
        // outside the handler chain.
        if (processingMode == CardInterfaceType.EMV) {
            IssuerScriptHandler handler = new IssuerScriptHandler(new ArpcParser(), transaction, accessoryIo, onlineApproved);
            handler.start();
        } else {
            // On NFC, charges, preauthorizations, credits and unknown types go through an ARPC
            // handler started directly. Refunds are passed to the stored NFC handler, and any
            // other type does nothing further.
            switch (transactionType) {
                case CHARGE:
                case PREAUTHORIZE:
                case CREDIT:
                case UNKNOWN:
                    ArpcHandler handler = new ArpcHandler(new ArpcParser(), transaction, accessoryIo, onlineApproved);
                    handler.start();
                    break;
                case REFUND:
                    // Relies on startNFCTransaction having stored a handler that is still
                    // reachable through the weak reference.
                    nfcHandler.get().handleOnlineResult(transaction, onlineApproved);
                    break;
                default:
                    //Ignore
                    break;
            }
        }
        // Cleared after every online result, whatever the mode, so setNewTransaction fails from
        // here until the next NFC start.
        nfcHandler = null;
        // Success is reported as soon as the chosen handler's start returns; no completion
        // callback from that handler is awaited.
        listener.success(mAccessory, transaction);

    }

    @Override
    public void continueTransactionWithDccSelection(final DefaultTransaction transaction, final CardProcessingContinueTransactionListener catListener) {
        // Follows the same pattern as online results: the DCC handler is started directly and
        // success is reported immediately, without touching the chain.
        DccHandler handler = new DccHandler(transaction, accessoryIo);
        handler.start();
        catListener.success(mAccessory, transaction);
    }

    @Override
    public void abortTransaction(final DefaultTransaction transaction, final CardProcessingAbortTransactionListener listener) {
        // Aborts by running a ProbeCommand through an online-authorisation handler. Either outcome
        // removes that handler from the chain and reports to the abort listener together with the
        // transaction.
        final VipaOnlineAuthorisationHandler abortHandler = new VipaOnlineAuthorisationHandler(new ProbeCommand(), accessoryIo, new StepListener() {
            @Override
            public void onSuccess(final VipaHandler handler) {
                handlerChain.removeHandler(handler);
                listener.success(mAccessory, transaction);
            }

            @Override
            public void onFailure(final VipaHandler handler, final MposError error) {
                handlerChain.removeHandler(handler);
                listener.failure(mAccessory, transaction, error);
            }
        });
        handlerChain.addHandler(abortHandler);
    }

    @Override
    public void setNewTransaction(DefaultTransaction transaction) {
        // Guards against both a null field and a weak reference that has already been cleared.
        VipaNfcTransactionHandler nfcHandler = this.nfcHandler != null ? this.nfcHandler.get() : null;
        if (nfcHandler != null) {
            nfcHandler.setTransaction(transaction);
        } else {
            Log.e("VipaCardProcessingModule", "cannot set new transaction, no handler found");
        }
    }

    @Override
    public void requestPIN(final DefaultTransaction transaction, boolean forceSkipSupport, final CardProcessingRequestPINListener listener) {
            // Maps handler outcomes onto the PIN listener. A response carries the PIN block and
            // KSN, plain success means cancel, continue means bypass, and failure passes the error
            // through. In every case the handler is removed from the chain first.
            VipaPinHandler pinHandler = new VipaPinHandler(transaction, forceSkipSupport, new CurrencyWrapperFactory(), accessoryIo, new PinRequestCallback(), new ApduListener() {
                @Override
                public void onResponse(VipaHandler handler, byte[] pinBlock, byte[] ksn) {
                    handlerChain.removeHandler(handler);
                    listener.success(mAccessory, transaction, pinBlock, ksn, null, null);
                }

                @Override
                public void onSuccess(VipaHandler handler) {
                    handlerChain.removeHandler(handler);
                    listener.cancel(mAccessory, transaction);
                }

                @Override
                public void onContinue(VipaHandler handler) {
                    handlerChain.removeHandler(handler);
                    listener.bypass(mAccessory, transaction);
                }

                @Override
                public void onFailure(VipaHandler handler, MposError error) {
                    handlerChain.removeHandler(handler);
                    listener.failure(mAccessory, transaction, error);
                }
            });
            handlerChain.addHandler(pinHandler);
    }
}
