package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;
import java.util.Map;

public class ChargeBuilder {

    TransactionType type;
    BigDecimal amount;
    Currency currency;
    /**
     * Charges are captured automatically unless autoCapture(false) is called. Tip adjustment stays
     * off unless it is enabled.
     */
    boolean autoCapture = true;
    String subject;
    String customIdentifier;
    String statementDescriptor;
	BigDecimal applicationFee;
	BigDecimal includedTipAmount;
	Map<String, String> metadata;
	boolean tipAdjustable = false;

    private ChargeBuilder() {
    }

    ChargeBuilder(final BigDecimal amount, final Currency currency) {
        this.type = TransactionType.CHARGE;
        this.amount = amount;
        this.currency = currency;
    }

    /**
     * Defines if this Charge should be automatically captured.
     * @param autoCapture boolean defining if Charge should be automatically captured
     * @return ourselves, for fluent use.
     */
    public ChargeBuilder autoCapture(final boolean autoCapture) {
        this.autoCapture = autoCapture;
        return this;
    }

    /**
     * Set the subject of this Charge or override it.
     * @param subject subject of the Charge
     * @return ourselves, for fluent use.
     */
    public ChargeBuilder subject(final String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * Set a custom identifier for this Charge or override it.
     * @param customIdentifier custom identifier for the Charge
     * @return ourselves, for fluent use.
     */
    public ChargeBuilder customIdentifier(final String customIdentifier) {
        this.customIdentifier = customIdentifier;
        return this;
    }

    /**
     * Set the statement descriptor for this Charge or override it.
     * @param statementDescriptor statement descriptor of the Charge
     * @return ourselves, for fluent use.
     */
    public ChargeBuilder statementDescriptor(final String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
        return this;
    }

	/**
	 * Set the application fee portion of this Charge.
	 * @param applicationFee application fee portion of the amount
	 * @return ourselves, for fluent use.
	 */
	public ChargeBuilder applicationFee(BigDecimal applicationFee) {
		this.applicationFee = applicationFee;
		return this;
	}

	/**
	 * If tip amount was already included in the Amount of the Transaction Parameter set that portion here.
	 * @param includedTipAmount Portion of the amount, which constitutes a tip.
	 * @return ourselves, for fluent use.
	 */
	public ChargeBuilder includedTipAmount(BigDecimal includedTipAmount) {
		// Stored as given and never added to amount. For example, amount 10.00 with
		// includedTipAmount 2.00 is a total of 10.00, of which 2.00 is tip.
		this.includedTipAmount = includedTipAmount;
		return this;
	}

	/**
	 * Custom Metadata for this Charge.
	 * @param metadata Metadata as specified
	 * @return ourselves, for fluent use.
	 */
	public ChargeBuilder metadata(Map<String, String> metadata) {
		// The map is kept by reference and passed into the built parameters as is, so later
		// changes to it show up there.
		this.metadata = metadata;
		return this;
	}

	/**
	 * Lets the tip capture flow add a tip to this charge later. Defaults to false.
	 */
	public ChargeBuilder tipAdjustable(final boolean tipAdjustable) {
		this.tipAdjustable = tipAdjustable;
		return this;
	}

    /**
     * Builds the actual charge TransactionParameters object.
     * @return built TransactionParameters object
     */
    public TransactionParameters build() {
        // Each call reads the current fields into a new object. A reused builder shares its
        // metadata map with every result.
        return new DefaultTransactionParameters(this);
    }
}
