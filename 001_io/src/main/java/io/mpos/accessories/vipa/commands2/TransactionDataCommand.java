/*
 * Builds a template of optional transaction TLVs for an APDU with class 0xDE and instruction 0xD2.
 * Four static factories each set a different subset of the fields. toApdu adds items in a fixed
 * order: amount and currency code, an offline terminal capabilities item, a decision set to true,
 * then the four extra TLVs.
 */
package io.mpos.accessories.vipa.commands2;

import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAmountAuthorized;
import io.mpos.specs.emv.TagTerminalCapabilities;
import io.mpos.specs.emv.TagTransactionCurrencyCode;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.mpivipa.TagMpiVipaDecision;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateCommand;

import java.math.BigDecimal;

/**
 * This command sends the transaction data to VIPA; the authorized amount and currency code are attached when both are set.
 */
public final class TransactionDataCommand implements VipaCommand {

    /**
     * All fields stay at their defaults, so the template gets the decision item and four null
     * extras are passed to addItems.
     */
    public static TransactionDataCommand create() {
        return new TransactionDataCommand();
    }

    /**
     * Only this factory sets amount and currency. A null for either drops both TLVs, because
     * toApdu checks the two together.
     */
    public static TransactionDataCommand withAmount(BigDecimal amount, CurrencyWrapper currency, boolean offlineTx) {
        TransactionDataCommand result = new TransactionDataCommand();
        result.amount = amount;
        result.currency = currency;
        result.offline = offlineTx;
        return result;
    }

    /**
     * The extras follow the decision item in argument order; commands from this factory carry no
     * amount and no offline item.
     */
    public static TransactionDataCommand withExtras(TlvObject extra1, TlvObject extra2, TlvObject extra3, TlvObject extra4) {
        TransactionDataCommand result = new TransactionDataCommand();
        result.extraTlv1 = extra1;
        result.extraTlv2 = extra2;
        result.extraTlv3 = extra3;
        result.extraTlv4 = extra4;
        return result;
    }

    /**
     * Only the offline flag is set, so the template gets the offline capabilities item and the
     * decision, with no amount.
     */
    public static TransactionDataCommand withOffline(boolean offlineTx) {
        TransactionDataCommand result = new TransactionDataCommand();
        result.offline = offlineTx;
        return result;
    }

    @Override
    public final ApduCommand toApdu() {
        TagMpiVipaTemplateCommand commandTlv = new TagMpiVipaTemplateCommand();

        if (this.amount != null && this.currency != null) {
            String formattedAmount = this.currency.formatAmount(this.amount);
            // The currency code is decimal text with no padding, e.g. ISO number 840 becomes
            // "840". No exponent item is sent by this command.
            String currencyCode = String.format("%d", this.currency.getIsoNumber());
            commandTlv.addItem(TagAmountAuthorized.create(formattedAmount));
            commandTlv.addItem(TagTransactionCurrencyCode.create(currencyCode));
        }

        // A true flag adds the offline capabilities item; false adds nothing in its place.
        if (this.offline) {
            commandTlv.addItem(TagTerminalCapabilities.createForOfflineTransaction());
        }

        // The decision item is added in every case, after any amount and offline items and before
        // the extras.
        commandTlv.addItem(new TagMpiVipaDecision(true));

        commandTlv.addItems(
                this.extraTlv1,
                this.extraTlv2,
                this.extraTlv3,
                this.extraTlv4
        );

        return new ApduCommand(CLA, INS, P1, P2, commandTlv.serialize());
    }

    private static final byte CLA = (byte) 0xDE;
    private static final byte INS = (byte) 0xD2;
    private static final byte P1 = (byte) 0x00;
    private static final byte P2 = (byte) 0x00;

    private BigDecimal amount;
    private CurrencyWrapper currency;
    private TlvObject extraTlv1;
    private TlvObject extraTlv2;
    private TlvObject extraTlv3;
    private TlvObject extraTlv4;
    private boolean offline;

    /**
     * The constructor is private, so the static factories are the only way to create the command.
     */
    private TransactionDataCommand() {
    }

}
