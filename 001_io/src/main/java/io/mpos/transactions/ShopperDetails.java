package io.mpos.transactions;

/**
 * The shopper of a transaction: email and identifier.
 */
public interface ShopperDetails {

	String getEmail();

	String getIdentifier();
}
