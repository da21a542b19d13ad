package io.mpos.transactions.account;

import io.mpos.paymentdetails.PaymentDetailsScheme;

/**
 * Chooses the wallet scheme of the account parameters being built.
 */
public class WalletBuilder {

    WalletBuilder() {
    }

    public DefaultWalletBuilder alipay() {
        return new DefaultWalletBuilder(PaymentDetailsScheme.ALIPAY);
    }
}
