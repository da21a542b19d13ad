package io.mpos.transactions.account;

import io.mpos.paymentdetails.PaymentDetailsScheme;

/**
 * First step of building wallet account parameters: chooses the wallet scheme.
 */
public class WalletBuilder {

    WalletBuilder() {
    }

    public DefaultWalletBuilder alipay() {
        return new DefaultWalletBuilder(PaymentDetailsScheme.ALIPAY);
    }
}
