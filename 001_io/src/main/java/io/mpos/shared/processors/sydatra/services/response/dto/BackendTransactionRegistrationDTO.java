/*
 * Describes a transaction to register: amount, currency, type, capture and mode settings,
 * identifiers, a descriptor and an optional nested details object. The class-level NON_NULL rule
 * writes only the fields that were set. autoCapture is a Boolean, so unlike a primitive it can
 * stay null and be omitted. hashCode folds all ten fields in declaration order.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.mpos.shared.processors.sydatra.services.response.AmountJsonSerializer;

import java.math.BigDecimal;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendTransactionRegistrationDTO {

    /**
     * A null amount is dropped by NON_NULL before AmountJsonSerializer is called. Because
     * BigDecimal equality includes scale, amounts of 10.0 and 10.00 make two registrations
     * unequal.
     */
    @JsonSerialize(using = AmountJsonSerializer.class)
    private BigDecimal amount;
    private String currency;
    private String type;
    /**
     * Has three states: TRUE, FALSE and null. Only null is left out of the JSON.
     */
    private Boolean autoCapture;
    private String mode;
    private String customIdentifier;
    private String subject;
    private String statementDescriptor;
    private String referencedTransactionIdentifier;
    /**
     * The nested object applies its own NON_NULL rule. A details instance with nothing set still
     * serializes as {"tipAdjustable":false}, because that flag is primitive.
     */
    private BackendTransactionDetailsDTO details;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the wrapper, so unboxing the result throws a NullPointerException when autoCapture
     * was never set.
     */
    public Boolean isAutoCapture() {
        return autoCapture;
    }

    public void setAutoCapture(Boolean autoCapture) {
        this.autoCapture = autoCapture;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getCustomIdentifier() {
        return customIdentifier;
    }

    public void setCustomIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getStatementDescriptor() {
        return statementDescriptor;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
    }

    public String getReferencedTransactionIdentifier() {
        return referencedTransactionIdentifier;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        this.referencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public BackendTransactionDetailsDTO getDetails() {
        return details;
    }

    public void setDetails(BackendTransactionDetailsDTO details) {
        this.details = details;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendTransactionRegistrationDTO dto = (BackendTransactionRegistrationDTO) o;

        if (autoCapture != dto.autoCapture) return false;
        // Each reference field matches only when both sides are null or equal by its own equals.
        if (amount != null ? !amount.equals(dto.amount) : dto.amount != null) return false;
        if (currency != null ? !currency.equals(dto.currency) : dto.currency != null) return false;
        if (type != null ? !type.equals(dto.type) : dto.type != null) return false;
        if (mode != null ? !mode.equals(dto.mode) : dto.mode != null) return false;
        if (customIdentifier != null ? !customIdentifier.equals(dto.customIdentifier) : dto.customIdentifier != null)
            return false;
        if (subject != null ? !subject.equals(dto.subject) : dto.subject != null) return false;
        if (statementDescriptor != null ? !statementDescriptor.equals(dto.statementDescriptor) : dto.statementDescriptor != null)
            return false;
        if (referencedTransactionIdentifier != null ? !referencedTransactionIdentifier.equals(dto.referencedTransactionIdentifier) : dto.referencedTransactionIdentifier != null)
            return false;
        return details != null ? details.equals(dto.details) : dto.details == null;

    }

    @Override
    public int hashCode() {
        int result = amount != null ? amount.hashCode() : 0;
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        // Boolean.TRUE.equals makes both null and FALSE contribute 0, so an unset autoCapture and
        // a false one hash alike. With only autoCapture TRUE, the 1 is multiplied by 31 once for
        // each of the six later fields, giving 31^6 = 887503681.
        result = 31 * result + (Boolean.TRUE.equals(autoCapture) ? 1 : 0);
        result = 31 * result + (mode != null ? mode.hashCode() : 0);
        result = 31 * result + (customIdentifier != null ? customIdentifier.hashCode() : 0);
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        result = 31 * result + (statementDescriptor != null ? statementDescriptor.hashCode() : 0);
        result = 31 * result + (referencedTransactionIdentifier != null ? referencedTransactionIdentifier.hashCode() : 0);
        result = 31 * result + (details != null ? details.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String fields are wrapped in quotes, so a null one prints as 'null'. The amount,
        // autoCapture and details print unquoted through their own toString.
        return "BackendTransactionRegistrationDTO{" +
                "amount=" + amount +
                ", currency='" + currency + '\'' +
                ", type='" + type + '\'' +
                ", autoCapture=" + autoCapture +
                ", mode='" + mode + '\'' +
                ", customIdentifier='" + customIdentifier + '\'' +
                ", subject='" + subject + '\'' +
                ", statementDescriptor='" + statementDescriptor + '\'' +
                ", referencedTransactionIdentifier='" + referencedTransactionIdentifier + '\'' +
                ", details=" + details +
                '}';
    }
}
