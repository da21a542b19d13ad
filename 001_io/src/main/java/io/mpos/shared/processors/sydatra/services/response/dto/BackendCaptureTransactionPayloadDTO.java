/*
 * Builds the capture request body from an amount and a currency. When both are null the body is
 * written as {}. A set amount goes out in plain notation, so 99.90 stays 99.90 and 1E+2 becomes
 * 100.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.mpos.shared.processors.sydatra.services.response.AmountJsonSerializer;

import java.math.BigDecimal;

/**
 * Body of a capture. Amount and currency are both set or both left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendCaptureTransactionPayloadDTO {
    /**
     * Keeps the scale of the BigDecimal as given, so the caller decides how many decimals are
     * sent.
     */
    @JsonSerialize(using = AmountJsonSerializer.class)
    private BigDecimal amount;
    private String currency;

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

    @Override
    public String toString() {
        return "BackendCaptureTransactionPayloadDTO{" +
                "amount=" + amount +
                ", currency=" + currency +
                '}';
    }
}
