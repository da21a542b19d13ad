package io.mpos.transactions.receipts;

import java.util.Date;

/**
 * How a transaction was cleared: institute, identifiers, authorization code, merchant and
 * terminal ids, completion time and status text.
 */
public interface ClearingDetails {

    String getInstitute();

    String getTransactionIdentifier();

    String getOriginalTransactionIdentifier();

    Date getCompleted();

    String getAuthorizationCode();

    String getMerchantId();

    String getTerminalId();

    String getStatusText();
}
