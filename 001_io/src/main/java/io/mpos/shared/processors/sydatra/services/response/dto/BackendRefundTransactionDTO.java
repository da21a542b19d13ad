/*
 * Describes one refund within a transaction's refund details: its identifier, its type with a
 * nested type code, amount, currency, status with status details, and creation time. Jackson fills
 * it through the setters, and NON_NULL drops null fields on output. toString prints every field
 * and delegates to the nested objects, so a null nested object shows as the text null.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A refund of a transaction.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendRefundTransactionDTO {
    private String identifier;
    private String type;
    private TypeDetailsDTO typeDetails;
    private BigDecimal amount;
    /**
     * Typed as the SDK's Currency rather than the String that BackendTransactionDTO uses, so the
     * JSON value must map onto that type when it is read.
     */
    private Currency currency;
    private String status;
    private BackendStatusDetailsDTO statusDetails;
    /**
     * How the JSON date text becomes a Date depends on the ObjectMapper's date settings, not on
     * this class.
     */
    private Date created;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public TypeDetailsDTO getTypeDetails() {
        return typeDetails;
    }

    public void setTypeDetails(TypeDetailsDTO typeDetails) {
        this.typeDetails = typeDetails;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BackendStatusDetailsDTO getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(BackendStatusDetailsDTO statusDetails) {
        this.statusDetails = statusDetails;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    @Override
    public String toString() {
        return "BackendRefundTransactionDTO{" +
                "identifier=" + identifier +
                ", type=" + type +
                ", typeDetails=" + typeDetails +
                ", amount=" + amount +
                ", currency=" + currency +
                ", status=" + status +
                ", statusDetails=" + statusDetails +
                ", created=" + created +
                '}';
    }

    /**
     * Wraps the single code string that goes with the refund type; in the JSON it appears as a
     * nested object under typeDetails.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class TypeDetailsDTO {
        private String code;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return "TypeDetailsDTO{" +
                    "code=" + code +
                    '}';
        }
    }
}
