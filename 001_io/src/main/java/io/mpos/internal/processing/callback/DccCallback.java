/*
 * Receives DCC details with their transaction, or a skipped signal; it has no error path.
 */
package io.mpos.internal.processing.callback;

import io.mpos.transactions.DccDetails;
import io.mpos.transactions.Transaction;

public interface DccCallback {
    void success(Transaction transaction, DccDetails details);
    void skipped();
}
