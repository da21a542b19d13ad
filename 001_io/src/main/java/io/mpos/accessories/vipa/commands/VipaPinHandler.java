/*
 * Shows the transaction amount on the terminal for PIN entry and reports the result to an
 * ApduListener. start wraps the transaction currency and sends an AmountCommand. A tag-group
 * response carries the online PIN data and its KSN, which go to onResponse. An error with status
 * 9F41 carries a return-code tag that selects success, continue or failure; any other status word
 * fails with the hex status.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.operations.callbacks.ApduListener;
import io.mpos.accessories.vipa.flow.processing.PinRequestCallback;
import io.mpos.accessories.vipa.helpers.CurrencyWrapperFactory;
import io.mpos.accessories.vipa.commands2.AmountCommand;
import io.mpos.accessories.vipa.responses.TagGroupSpec;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.accessories.vipa.tags.VipaOnlinePinData;
import io.mpos.accessories.vipa.tags.VipaOnlinePinDataAlt;
import io.mpos.accessories.vipa.tags.VipaOnlinePinKsn;
import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.helper.ByteHelper;

import java.util.Collection;
import java.util.Collections;

public final class VipaPinHandler implements VipaHandler {

    private CurrencyWrapperFactory currencyConverter;
    private PinRequestCallback pinRequestCallback;
    private ApduListener pinResultCallback;
    private DefaultTransaction transaction;
    private VipaCommandSender accessoryConnection;

    /**
     * Only the transaction, currency converter, sender and the two callbacks are stored; the
     * boolean argument is not kept.
     */
    public VipaPinHandler(DefaultTransaction transaction, boolean usePendingTransactionCallback, CurrencyWrapperFactory currencyConverter, VipaCommandSender accessoryConnection, PinRequestCallback pinRequestCallback, ApduListener pinResultCallback) {
        this.transaction = transaction;
        this.currencyConverter = currencyConverter;
        this.accessoryConnection = accessoryConnection;
        this.pinRequestCallback = pinRequestCallback;
        this.pinResultCallback = pinResultCallback;
    }

    @Override
    public Collection getInitialMessages() {
        return Collections.singleton(new TagGroupSpec());
    }

    @Override
    public void start() {
        // The currency is wrapped on each start, so a transaction changed before start is read in
        // its current state.
        CurrencyWrapper currency = this.currencyConverter.wrap(transaction.getCurrency());

        AmountCommand amountCommand = new AmountCommand(this.transaction.getAmount(), currency, false);
        this.accessoryConnection.send(amountCommand);
    }

    @Override
    public void onMessage(VipaResponse message, TlvSpec tlvSpec) {
        if (tlvSpec instanceof TagGroupSpec) {
            // Both PIN tags are looked up in the response's top-level TLV rather than inside a
            // nested template, and their raw values go to onResponse unchanged.
            VipaOnlinePinData pinData = VipaOnlinePinData.fromTlv(VipaAccessoryHandlerChain.findPrimitiveTlv(VipaOnlinePinData.tag, message.getTlv()));
            VipaOnlinePinKsn pinKsn = VipaOnlinePinKsn.fromTlv(VipaAccessoryHandlerChain.findPrimitiveTlv(VipaOnlinePinKsn.tag, message.getTlv()));
            this.pinResultCallback.onResponse(this, pinData.getValue(), pinKsn.getValue());
        }
    }

    @Override
    public void onError(VipaResponse errorMessage) {
        // SW1 needs the byte cast because 0x9F is above the signed byte range, while 0x41 fits as
        // it is; both bytes must match for the return-code path.
        if (errorMessage.getSw1() == (byte) 0x9F && errorMessage.getSw2() == 0x41) {
            PrimitiveTlv pinReturnData = VipaAccessoryHandlerChain.findPrimitiveTlv(VipaOnlinePinDataAlt.tag, errorMessage.getTlv());
            // A missing tag or missing value fails at once and returns, so the return code is
            // never read from it.
            if (pinReturnData == null || pinReturnData.getValue() == null) {
                this.pinResultCallback.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "PIN return code tag data not even found"));
                return;
            }

            // Only the first byte of the return code counts. For example, 0x02 and 0x14 both give
            // onSuccess, 0x15 gives onContinue, and 0x03 gives a failure.
            byte returnCode = pinReturnData.getValue()[0];
            switch (returnCode) {
                case (byte) 0x02:
                case (byte) 0x14:
                    this.pinResultCallback.onSuccess(this);
                    break;
                case (byte) 0x15:
                    this.pinResultCallback.onContinue(this);
                    break;
                default:
                    this.pinResultCallback.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "PIN return code tag data unknown"));
                    break;
            }
        } else {
            // Every status word other than 9F41 fails, with SW1 and SW2 in hex joined with no
            // separator.
            this.pinResultCallback.onFailure(this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Vipa message SW: " + ByteHelper.toHexString(errorMessage.getSw1())+ByteHelper.toHexString(errorMessage.getSw2())));
        }
    }

}
