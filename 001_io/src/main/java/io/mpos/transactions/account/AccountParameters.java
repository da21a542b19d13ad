/*
 * Holds wallet account parameters as a serializable value with getters only. The package-private
 * constructor copies the payment details scheme, source and shopper account identifier from a
 * DefaultWalletBuilder and always sets the type to WALLET, so the builder's state is read once,
 * when the object is built.
 */
package io.mpos.transactions.account;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

import java.io.Serializable;

public class AccountParameters implements Serializable {

	public enum Type {
		WALLET
	}

	private Type mType;
	private String mShopperAccountIdentifier;
	private PaymentDetailsScheme mScheme;
	private PaymentDetailsSource mSource;

	private AccountParameters() {
    }

	AccountParameters(final DefaultWalletBuilder builder) {
		// Type has a single constant, so every instance built from a builder reports WALLET
		// whatever the builder held.
		mType = Type.WALLET;
		mScheme = builder.scheme;
		mSource = builder.source;
		mShopperAccountIdentifier = builder.shopperAccountIdentifier;
	}

	public Type getType() {
		return mType;
	}

	public String getShopperAccountIdentifier() {
		return mShopperAccountIdentifier;
	}

    public PaymentDetailsScheme getScheme() {
        return mScheme;
    }

    public PaymentDetailsSource getSource() {
        return mSource;
    }

	public static class Builder {
        /**
         * Starts building wallet account parameters.
         * @return Created WalletBuilder
         */
		public WalletBuilder wallet() {
			return new WalletBuilder();
		}
	}
}
