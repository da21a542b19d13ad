/*
 * Gives typed access to the wallet account number, which is stored under a private key in the data
 * map of a DefaultPaymentDetails. Merging copies the account number from another wrapper into this
 * one.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;

/**
 * Reads and writes the wallet data (the shopper's account number) kept in the data map of
 * {@link DefaultPaymentDetails}.
 */
public class PaymentDetailsWalletWrapper {

    private static final String KEY_WALLET_ACCOUNT_NUMBER = "wallet_payment_details_wrapper_account_number";

    /**
     * Package-private and not final; the constructors leave it non-null.
     */
    DefaultPaymentDetails wrappedDetails;

    public PaymentDetailsWalletWrapper(PaymentDetails wrappedDetails) {
        // A PaymentDetails of another type makes the cast throw ClassCastException; null passes
        // the cast and is rejected by the other constructor.
        this((DefaultPaymentDetails) wrappedDetails);
    }

    public PaymentDetailsWalletWrapper(DefaultPaymentDetails wrappedDetails) {
        if (wrappedDetails == null) {
            throw new IllegalArgumentException("wrappedDetails must not be null");
        }
        this.wrappedDetails = wrappedDetails;
    }

    public void mergeWithPaymentDetailsWalletWrapper(PaymentDetailsWalletWrapper walletWrapper) {
        if (walletWrapper == null) {
            return;
        }
        // Only a non-null account number is copied, so merging a wrapper without one leaves the
        // current number in place, while a wrapper holding one replaces it.
        if (walletWrapper.getAccountNumber() != null) {
            this.setAccountNumber(walletWrapper.getAccountNumber());
        }
    }

    public String getAccountNumber() {
        return (String) wrappedDetails.getData().get(KEY_WALLET_ACCOUNT_NUMBER);
    }

    public void setAccountNumber(String accountNumber) {
        wrappedDetails.getData().put(KEY_WALLET_ACCOUNT_NUMBER, accountNumber);
    }
}
