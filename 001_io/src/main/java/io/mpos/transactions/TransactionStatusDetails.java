package io.mpos.transactions;

/**
 * Why a transaction has its status: a code, a description and a developer description.
 */
public interface TransactionStatusDetails {

	TransactionStatusDetailsCodes getCode();

	String getDescription();

	String getDeveloperDescription();
}
