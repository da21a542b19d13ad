/*
 * Each test uses an InternalEventQueue whose executor runs every task on the calling thread, so
 * each delivery has happened by the time the call returns. Listeners are dynamic proxies that
 * record "name:method" for each callback. The first test fires results before any listener is
 * added and expects them replayed, in order, to the first listener only. The second expects
 * results delivered to a listener not to be kept for one added later.
 */
package io.mpos.shared.provider.listener;

import static org.junit.Assert.assertEquals;

import io.mpos.provider.listener.TransactionListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Every provider callback of a charge, refund or abort reaches the process through this queue. */
public class InternalEventQueueTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Runnable::run executes tasks at once on the caller's thread, so assertions need no waiting.
     */
    private final InternalEventQueue queue = new InternalEventQueue(Runnable::run);

    private TransactionListener listener(String name) {
        return (TransactionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TransactionListener.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // The Object methods are answered here, so they are not logged and the
                        // proxy has identity equality and a hash code. This lets add and remove
                        // find the same proxy again.
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return name;
                        default: calls.add(name + ":" + method.getName()); return null;
                    }
                });
    }

    @Test
    public void resultsFiredBeforeAnyListenerAreReplayedInOrderOnce() {
        queue.onTransactionApproved(null);
        queue.onTransactionAbortSuccess(null);
        queue.addTransactionListener(listener("first"));
        queue.addTransactionListener(listener("second"));

        // The second listener receives nothing, so the queued results are handed out once and then
        // dropped.
        assertEquals(List.of("first:onTransactionApproved", "first:onTransactionAbortSuccess"), calls);
    }

    @Test
    public void resultsFiredWhileListeningAreDeliveredAndNotKept() {
        TransactionListener first = listener("first");
        queue.addTransactionListener(first);
        queue.onTransactionDeclined(null);
        queue.onTransactionFailure(null, null);
        queue.removeTransactionListener(first);
        queue.addTransactionListener(listener("second"));

        assertEquals(List.of("first:onTransactionDeclined", "first:onTransactionFailure"), calls);
    }
}
