/*
 * Captures the inputs an offline transaction was created with: amount and currency, type, subject,
 * custom identifier, statement descriptor and nested details. The amount is written by
 * AmountJsonSerializer, and equals and hashCode use all seven fields, so two parameter sets
 * compare by content. Every field is optional and none is validated here; null fields are omitted
 * from the JSON.
 */
package io.mpos.shared.processors.sydatra.services.offline.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.mpos.shared.processors.sydatra.services.response.AmountJsonSerializer;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionDetailsDTO;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * The parameters an offline transaction was created with.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendTransactionParametersDTO {
    /**
     * Jackson's default output uses BigDecimal.toString, which can give exponent form; with this
     * serializer a value such as 1.5E+3 goes out as 1500.
     */
    @JsonSerialize(using = AmountJsonSerializer.class)
    private BigDecimal amount;
    private String currency;
    /**
     * Both type and currency are free text; nothing in this class limits them to a set of values.
     */
    private String type;
    private String subject;
    private String customIdentifier;
    private String statementDescriptor;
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

    public String getStatementDescriptor() {
        return statementDescriptor;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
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
        BackendTransactionParametersDTO that = (BackendTransactionParametersDTO) o;
        // Fields are compared one by one with the null-safe Objects.equals. amount follows
        // BigDecimal.equals, so 5.0 and 5.00 differ where compareTo would call them equal, and
        // details uses whatever equality BackendTransactionDetailsDTO defines.
        return Objects.equals(amount, that.amount)
                && Objects.equals(currency, that.currency)
                && Objects.equals(type, that.type)
                && Objects.equals(subject, that.subject)
                && Objects.equals(customIdentifier, that.customIdentifier)
                && Objects.equals(statementDescriptor, that.statementDescriptor)
                && Objects.equals(details, that.details);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields as equals, which keeps the hash contract; BigDecimal's hash
        // also depends on scale, matching its equals.
        return Objects.hash(amount, currency, type, subject, customIdentifier, statementDescriptor, details);
    }

    @Override
    public String toString() {
        return "BackendTransactionParametersDTO{" +
                "amount=" + amount +
                ", currency=" + currency +
                ", type=" + type +
                ", subject=" + subject +
                ", customIdentifier=" + customIdentifier +
                ", statementDescriptor=" + statementDescriptor +
                ", details=" + details +
                '}';
    }
}
