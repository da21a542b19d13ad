/*
 * Declares the read-side backend calls a provider must supply: an accessory capability lookup for
 * a merchant terminal, a filtered and paged transaction query, and receipt retrieval. Each returns
 * void and reports through the callback passed with it, and the constructor only hands the
 * provider on to ProviderOperations.
 */
package io.mpos.core;

import io.mpos.internal.processing.ProviderOperations;
import io.mpos.provider.Provider;
import io.mpos.provider.service.callback.TransactionCapabilitiesCallback;
import io.mpos.provider.service.callback.ReceiptCallback;
import io.mpos.provider.service.callback.TransactionQueryCallback;
import io.mpos.transactionprovider.FilterParameters;

import java.util.Locale;

public abstract class TransactionQueryService extends ProviderOperations {

	public TransactionQueryService(Provider provider) {
		super(provider);
	}
	
	/**
	 * Answers through the same TransactionCapabilitiesCallback type as the capability lookups in
	 * TransactionService.
	 */
	public abstract void fetchAccessoryInfo(String merchantIdentifier, String terminalIdentifier, Locale locale, TransactionCapabilitiesCallback callback);
	
	public abstract void queryFilteredTransactions(FilterParameters filterParameters, boolean includeRelatedChildTransactions
			, int offset, int limit, Locale locale, TransactionQueryCallback callback);
	
	public abstract void fetchReceipt(String paymentDetailsIdentifier, String authToken, Locale locale, ReceiptCallback callback);

}
