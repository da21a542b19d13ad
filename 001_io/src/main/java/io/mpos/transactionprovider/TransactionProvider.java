/*
 * Declares the entry point for payment work. Callers set merchant credentials and locale, start or
 * amend transactions, print receipts and read cards. It also exposes the transaction, accessory,
 * offline and localization modules. Each process-starting method takes a listener for that process
 * and returns a handle to it.
 */
package io.mpos.transactionprovider;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.provider.ProviderMode;
import io.mpos.transactionprovider.configuration.SynchronizeConfigurationProcessListener;
import io.mpos.transactionprovider.offline.OfflineModule;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;

public interface TransactionProvider {

	/**
	 * Takes no ProviderMode, unlike the overload below, which names the mode explicitly.
	 */
	@Deprecated
	void setMerchantCredentials(String merchantIdentifier, String merchantSecret);

	void setMerchantCredentials(ProviderMode mode, String merchantIdentifier, String merchantSecret);
	
	void synchronizeConfiguration(SynchronizeConfigurationProcessListener listener);
	
	String getMerchantIdentifier();

	void setLocale(Locale locale);

	/**
	 * The startTransaction overloads differ in two ways: whether the transaction is given by an
	 * identifier string or by TransactionParameters, and whether TransactionProcessParameters are
	 * passed for the process steps.
	 */
	TransactionProcess startTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters,
			TransactionProcessListener listener);

	TransactionProcess startTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters,
			TransactionProcessParameters transactionProcessParameters, TransactionProcessListener listener);

	TransactionProcess startTransaction(TransactionParameters transactionParameters,
			AccessoryParameters accessoryParameters, TransactionProcessWithRegistrationListener listener);

	TransactionProcess startTransaction(TransactionParameters transactionParameters,
			AccessoryParameters accessoryParameters, TransactionProcessParameters transactionProcessParameters,
			TransactionProcessWithRegistrationListener listener);

	/**
	 * Takes AccountParameters in place of AccessoryParameters, so no accessory is named for this
	 * call.
	 */
	TransactionProcess startTransaction(TransactionParameters transactionParameters,
			AccountParameters accountParameters, BasicTransactionProcessWithRegistrationListener listener);

	/**
	 * Gets only transaction parameters and a basic listener, with no accessory or process
	 * parameters.
	 */
	TransactionProcess amendTransaction(TransactionParameters transactionParameters,
			BasicTransactionProcessListener listener);

	TransactionModule getTransactionModule();

	AccessoryModule getAccessoryModule();

	OfflineModule getOfflineModule();

	LocalizationToolbox getLocalizationToolbox();

	PrintingProcess printCustomerReceiptForTransaction(String transactionIdentifier,
			AccessoryParameters accessoryParameters, PrintingProcessListener listener);

	/**
	 * Returns a CardProcess, not a TransactionProcess, and takes no transaction parameters.
	 */
	CardProcess readCard(AccessoryParameters accessoryParameters, ReadCardProcessListener listener);
	
}
