package io.mpos.transactions;

/**
 * The results of checking the card-not-present data of a transaction.
 */
public interface TransactionVerificationResults {

	TransactionVerificationResult getAvsStreetResult();

	TransactionVerificationResult getAvsZipCodeResult();

	TransactionVerificationResult getCvvResult();
}
