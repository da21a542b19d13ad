/*
 * Shows the dynamic currency conversion choice on the device and reports what the cardholder
 * picked. start checks that the transaction and its DCC details exist and then sends a
 * DccDisplayCommand with the original and converted amounts. The selection response is decoded and
 * turned into one of the listener's outcome callbacks. A device error with status 9F43 is handled
 * the same way as a user abort; any other error becomes an ACCESSORY_ERROR failure.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.commands2.DccDisplayCommand;
import io.mpos.accessories.vipa.operations.callbacks.TransactionOutcomeListener;
import io.mpos.accessories.vipa.responses.CurrencySelection;
import io.mpos.accessories.vipa.responses.CurrencySelectionSpec;
import io.mpos.accessories.vipa.responses.EmptyTagSpec;
import io.mpos.accessories.vipa.responses.PinEntrySpec;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.DccDetails;
import io.mpos.transactions.Transaction;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

public final class CurrencySelectionHandler implements VipaHandler {
    private DefaultTransaction transaction;
    private VipaCommandSender sender;
    private Locale locale;
    private TransactionOutcomeListener callback;

    public CurrencySelectionHandler(Transaction dccTransaction, VipaCommandSender sender, final Locale locale, TransactionOutcomeListener listener) {
        // Accepts the public Transaction type but requires a DefaultTransaction; any other
        // implementation throws ClassCastException here.
        this.transaction = (DefaultTransaction) dccTransaction;
        this.sender = sender;
        this.locale = locale;
        this.callback = listener;
    }

    @Override
    public final Collection getInitialMessages() {
        // Listing PinEntrySpec and EmptyTagSpec lets those responses be matched to this handler,
        // but onMessage acts only on CurrencySelectionSpec.
        return Arrays.asList(new TlvSpec[]{
                new CurrencySelectionSpec(),
                new PinEntrySpec(),
                new EmptyTagSpec()});
    }

    @Override
    public final void start() {
        // Both checks run before anything is sent, so a missing transaction or missing DCC details
        // fails with IllegalArgumentException and nothing is sent to the device.
        if (transaction != null) {
            if (transaction.getDccDetails() != null) {
                final DccDetails dccDetails = transaction.getDccDetails();
                DccDisplayCommand cmd = new DccDisplayCommand("Please Select Currency", transaction.getCurrency(), transaction.getAmount(), dccDetails.getConvertedCurrency(), dccDetails.getConvertedAmount(), -1, dccDetails.getConversionHint(), locale);
                sender.send(cmd);
            } else {
                throw new IllegalArgumentException("DCC details cannot be null");
            }
        } else {
            throw new IllegalArgumentException("Transaction cannot be null");
        }
    }

    @Override
    public final void onMessage(VipaResponse encryptedResponse, TlvSpec tagSpec) {
        if (tagSpec instanceof CurrencySelectionSpec) {
            final CurrencySelection dccCurrencySelection = CurrencySelectionSpec.parseSelection(encryptedResponse.getTlv());

            if (dccCurrencySelection != null) {
                // Each selection maps to a different listener method. The receiver learns the
                // choice only from which method is called, not from a selection value.
                switch (dccCurrencySelection) {
                    case USER_ABORTED:
                        this.callback.onAlternativeCard(CurrencySelectionHandler.this, transaction);
                        break;
                    case TIMEOUT_OCCURRED:
                        this.callback.onIdentified(CurrencySelectionHandler.this, transaction);
                        break;
                    case ORIGINAL_SELECTED:
                        this.callback.onApproved(CurrencySelectionHandler.this, transaction);
                        break;
                    case CONVERSION_SELECTED:
                        this.callback.onDeclined(CurrencySelectionHandler.this, transaction);
                        break;
                    default:
                        this.callback.onFailure(CurrencySelectionHandler.this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Status not found"));
                }
            } else {
                // When parseSelection returns null, the response is reported as a failure instead
                // of being silently dropped.
                this.callback.onFailure(CurrencySelectionHandler.this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Handle message aborted as extracted status is null"));
            }
        }
    }

    @Override
    public final void onError(VipaResponse responseWrapper) {
        // The (byte) cast is needed because SW1 is a signed byte: 0x9F as an int is 159, and
        // without the cast it would never equal the byte value -97. SW2 needs no cast because 0x43
        // fits in a positive byte.
        if (responseWrapper.getSw1() == (byte) 0x9F && responseWrapper.getSw2() == 0x43) {
            this.callback.onAlternativeCard(CurrencySelectionHandler.this, transaction);
        } else {
            this.callback.onFailure(CurrencySelectionHandler.this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Vipa message SW: " + ByteHelper.toHexString(responseWrapper.getSw1()) + ByteHelper.toHexString(responseWrapper.getSw2())));
        }
    }
}
