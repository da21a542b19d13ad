/*
 * Represents a refund booked against an offline transaction: identifier, amount, currency, status
 * details and creation time as text. The amount goes through AmountJsonSerializer, so it is
 * written without exponent notation. equals and hashCode cover the same five fields, so instances
 * behave consistently in hash sets and as map keys.
 */
package io.mpos.shared.processors.sydatra.services.offline.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.mpos.shared.processors.sydatra.services.response.AmountJsonSerializer;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendStatusDetailsDTO;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * A refund of an offline transaction. created is an ISO 8601 date.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendOfflineRefundTransactionDTO {
    private String identifier;
    /**
     * toPlainString keeps the scale, so 2.5E+2 is written as 250 and 12.50 stays 12.50.
     */
    @JsonSerialize(using = AmountJsonSerializer.class)
    private BigDecimal amount;
    private String currency;
    private BackendStatusDetailsDTO statusDetails;
    /**
     * Kept as text, so no date parsing happens here, and equality compares the strings character
     * by character.
     */
    private String created;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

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

    public BackendStatusDetailsDTO getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(BackendStatusDetailsDTO statusDetails) {
        this.statusDetails = statusDetails;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        BackendOfflineRefundTransactionDTO that = (BackendOfflineRefundTransactionDTO) o;
        // BigDecimal.equals also compares scale, so amounts of 10.0 and 10.00 make two refunds
        // unequal even when every other field matches.
        return Objects.equals(identifier, that.identifier)
                && Objects.equals(amount, that.amount)
                && Objects.equals(currency, that.currency)
                && Objects.equals(statusDetails, that.statusDetails)
                && Objects.equals(created, that.created);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, amount, currency, statusDetails, created);
    }

    @Override
    public String toString() {
        return "BackendOfflineRefundTransactionDTO{" +
                "identifier=" + identifier +
                ", amount=" + amount +
                ", currency=" + currency +
                ", statusDetails=" + statusDetails +
                ", created=" + created +
                '}';
    }
}
