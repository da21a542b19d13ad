/*
 * Holds the embedded section of a transaction response: a merchant receipt, a customer receipt and
 * a logging object, any of which may be null. Equality and hashing cover all three fields, so two
 * parsed responses with equal parts compare equal.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

public class BackendTransactionResponseEmbeddedDTO {
    BackendTransactionReceiptDTO merchantReceipt;
    BackendTransactionReceiptDTO customerReceipt;
    BackendLoggingDTO logging;

    public BackendTransactionReceiptDTO getMerchantReceipt() {
        return merchantReceipt;
    }

    public void setMerchantReceipt(BackendTransactionReceiptDTO merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }

    public BackendTransactionReceiptDTO getCustomerReceipt() {
        return customerReceipt;
    }

    public void setCustomerReceipt(BackendTransactionReceiptDTO customerReceipt) {
        this.customerReceipt = customerReceipt;
    }

    public void setLogging(BackendLoggingDTO logging) {
        this.logging = logging;
    }

    public BackendLoggingDTO getLogging() {
        return this.logging;
    }

    /**
     * The getClass check means a subclass instance never equals a base instance. A null field
     * matches only another null field, and a non-null field defers to that type's own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendTransactionResponseEmbeddedDTO that = (BackendTransactionResponseEmbeddedDTO) o;

        if (merchantReceipt != null ? !merchantReceipt.equals(that.merchantReceipt) : that.merchantReceipt != null)
            return false;
        if (customerReceipt != null ? !customerReceipt.equals(that.customerReceipt) : that.customerReceipt != null)
            return false;
        return logging != null ? logging.equals(that.logging) : that.logging == null;
    }

    /**
     * This uses the usual multiply-by-31 fold, and a null field counts as 0. With all fields null
     * the result is 0. With only logging set, whose hash is h, the result is h. The hash reads the
     * same three fields as equals, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        int result;
        result = (merchantReceipt != null ? merchantReceipt.hashCode() : 0);
        result = 31 * result + (customerReceipt != null ? customerReceipt.hashCode() : 0);
        result = 31 * result + (logging != null ? logging.hashCode() : 0);
        return result;
    }

    /**
     * Each nested object is embedded through its own toString, so the output is only as readable
     * as those methods make it.
     */
    @Override
    public String toString() {
        return "BackendTransactionResponseEmbeddedDTO{" +
                "merchantReceipt=" + merchantReceipt +
                ", customerReceipt=" + customerReceipt +
                ", logging=" + logging +
                '}';
    }
}
