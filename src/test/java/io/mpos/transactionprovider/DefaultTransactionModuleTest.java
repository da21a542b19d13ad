/*
 * Drives the transaction module's look-up against a proxied provider that does nothing but record
 * the look-up listeners the module registers, so each test can fire provider results by hand. A
 * shared process tracker shows whether the module counts a non-card process as running before and
 * after a result.
 */
package io.mpos.transactionprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** GET_TRANSACTION and the SDK's look-up go through the transaction module. */
public class DefaultTransactionModuleTest {
    private final List<TransactionLookupWithTransactionIdentifierListener> lookups = new ArrayList<>();
    private final List<String> completed = new ArrayList<>();
    private final ProcessTracker tracker = new ProcessTracker();
    /**
     * Every provider method returns null. Only listener registrations are kept, in the order they
     * arrive.
     */
    private final DefaultTransactionModule module = new DefaultTransactionModule((Provider) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{Provider.class}, (proxy, method, args) -> {
                if (method.getName().equals("addTransactionLookupWithTransactionIdentifierListener")) {
                    lookups.add((TransactionLookupWithTransactionIdentifierListener) args[0]);
                }
                return null;
            }), tracker);

    @Test
    public void lookupCompletesOnlyWithTheResultForItsIdentifier() {
        // Starting a look-up marks a non-card process as ongoing on the tracker.
        module.lookupTransaction("tx-1", (identifier, transaction, error) -> completed.add(identifier + ":" + transaction.getIdentifier()));
        assertTrue(tracker.isNonCardProcessOngoing());

        DefaultTransaction found = new DefaultTransaction(BigDecimal.ONE, Currency.EUR, TransactionType.CHARGE);
        found.setIdentifier("tx-1");
        // The tx-1 look-up ignores a result for tx-2. Only the tx-1 result completes it and clears
        // the tracker.
        lookups.get(0).onTransactionLookupWithTransactionIdentifierSuccess("tx-2", found);
        assertEquals(List.of(), completed);
        lookups.get(0).onTransactionLookupWithTransactionIdentifierSuccess("tx-1", found);
        assertEquals(List.of("tx-1:tx-1"), completed);
        assertFalse(tracker.isNonCardProcessOngoing());
    }

    @Test
    public void lookupWithoutIdentifierIsRejectedBeforeAnythingStarts() {
        try {
            // An empty identifier throws PARAMETER_INVALID synchronously. Afterwards the tracker
            // is clear and no listener was registered, so the check runs before the look-up
            // starts.
            module.lookupTransaction("", (identifier, transaction, error) -> completed.add(identifier));
            fail("an empty identifier must be rejected");
        } catch (MposRuntimeException e) {
            assertEquals(ErrorType.PARAMETER_INVALID, e.getError().getErrorType());
        }
        assertFalse(tracker.isNonCardProcessOngoing());
        assertEquals(List.of(), lookups);
    }
}
