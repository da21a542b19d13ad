/*
 * Carries a refund, capture or tip-adjust request that amends an earlier transaction, moving its
 * values between the SDK's TransactionParameters and a mutable bean. The copying constructor takes
 * the fields out of SDK parameters, while the no-argument constructor plus setters fill them some
 * other way. asSdkTransactionParameters turns the stored fields back into SDK parameters and picks
 * the builder call from the stored type.
 */
package io.sydatra.payserver.bridge.model.message.request.amendtransaction;

import io.mpos.transactions.Currency;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

public class AmendTransactionRequestParameters {

    /**
     * Bean Validation constraints here and below are only checked when a validator runs; neither
     * constructor enforces them, so a setter-filled instance can hold a null type or a blank
     * identifier until it is validated.
     */
    @NotNull
    private TransactionParameters.Type type;

    @NotBlank
    private String referencedTransactionIdentifier;

    private BigDecimal amount;

    private Currency currency;

    private String subject;

    private String customIdentifier;

    /**
     * Leaves every field null; callers must set at least type and referencedTransactionIdentifier
     * before asSdkTransactionParameters, which throws IllegalArgumentException when type is still
     * null.
     */
    AmendTransactionRequestParameters() {
    }

    public AmendTransactionRequestParameters(TransactionParameters transactionParameters) {
        // Rejects every type but the three amend kinds before any field is copied, so a CHARGE
        // input throws IllegalArgumentException and no instance is created.
        if (transactionParameters.getParametersType() != TransactionParameters.Type.REFUND
                && transactionParameters.getParametersType() != TransactionParameters.Type.CAPTURE
                && transactionParameters.getParametersType() != TransactionParameters.Type.TIP_ADJUST) {
            throw new IllegalArgumentException("Amend transaction request can only be created with REFUND, CAPTURE or TIP_ADJUST transaction parameters.");
        }
        this.type = transactionParameters.getParametersType();
        // All six fields are copied whatever the type, so a capture or tip adjust still keeps
        // subject and customIdentifier here even though asSdkTransactionParameters does not pass
        // them on for those types.
        this.referencedTransactionIdentifier = transactionParameters.getReferencedTransactionIdentifier();
        this.amount = transactionParameters.getAmount();
        this.currency = transactionParameters.getCurrency();
        this.subject = transactionParameters.getSubject();
        this.customIdentifier = transactionParameters.getCustomIdentifier();
    }

    /**
     * Picks the builder call from type: refund forwards all five values, capture forwards the
     * referenced identifier with amount and currency, and tip adjust hands identifier, amount and
     * currency to adjustTip.
     */
    public TransactionParameters asSdkTransactionParameters() {
        if (type == TransactionParameters.Type.REFUND) {
            return new TransactionParameters.Builder()
                    .refund(referencedTransactionIdentifier)
                    .amountAndCurrency(amount, currency)
                    .subject(subject)
                    .customIdentifier(customIdentifier)
                    .build();
        } else if (type == TransactionParameters.Type.CAPTURE) {
            return new TransactionParameters.Builder()
                    .capture(referencedTransactionIdentifier)
                    .amountAndCurrency(amount, currency)
                    .build();
        } else if (type == TransactionParameters.Type.TIP_ADJUST) {
            return new TransactionParameters.Builder()
                    .adjustTip(referencedTransactionIdentifier, amount, currency)
                    .build();

        } else {
            // Reached for any other type, null included, which can only arrive through setType or
            // the no-argument constructor because the copying constructor rejects the rest.
            throw new IllegalArgumentException("Cannot create transaction parameters for SDK for amend transaction request of type " + type);
        }
    }


    public TransactionParameters.Type getType() {
        return type;
    }

    public void setType(TransactionParameters.Type type) {
        this.type = type;
    }

    public String getReferencedTransactionIdentifier() {
        return referencedTransactionIdentifier;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        this.referencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getCustomIdentifier() {
        return customIdentifier;
    }

    public void setCustomIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
    }
}
