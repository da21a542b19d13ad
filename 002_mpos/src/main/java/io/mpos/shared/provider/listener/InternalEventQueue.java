/*
 * Collects the results of provider and accessory operations and passes them to registered
 * listeners of each kind, holding back events that arrive while no listener of that kind is
 * registered. Each callback wraps its arguments in an internal event and calls fire, which hands a
 * runnable to the event dispatcher. When that runnable runs, internalFire either caches the event
 * in that kind's queue or delivers it to a copy of the listener set. Adding a listener drains its
 * queue by firing each cached event again. Component events come from the shared bus, and this
 * object is registered on the bus only while a component listener exists; reset empties every set
 * and queue.
 */
package io.mpos.shared.provider.listener;

import com.squareup.otto.Subscribe;

import io.mpos.internal.event.InternalEvent;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.AccessoryProvisionListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.CaptureTransactionListener;
import io.mpos.provider.listener.MposListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.QueryTransactionsListener;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TipAdjustTransactionListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.accessorycomponent.AccessoryComponentEvent;
import io.mpos.shared.events.providercomponent.ProviderComponentEvent;
import io.mpos.shared.helper.Log;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionsupport.TransactionActionSupport;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * Implements every result listener interface itself, so it can be handed to providers as a single
 * listener and fan each result out to any number of outside listeners. Raw and unchecked warnings
 * are suppressed because the generic fire methods are called with event and listener types that
 * the compiler cannot match up.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class InternalEventQueue implements AccessoryConnectionStateListener,
        AccessoryProvisionListener, AccessoryUpdateListener,
        CaptureTransactionListener, QueryTransactionsListener,
        RefundTransactionListener, SendCustomerReceiptListener,
        TransactionListener, TransactionLookupWithSessionIdentifierListener,
        TransactionLookupWithTransactionIdentifierListener,
        TransactionRegisterListener, TipAdjustTransactionListener {

    private static final String TAG = "InternalEventQueueImpl";

    // One thread-safe set per listener kind, each wrapped with Collections.synchronizedSet. Being
    // sets, they ignore adding the same listener twice, so a listener that is added again still
    // gets each event once. Two of these sets, the accessory component and provider component
    // sets, have no cache queue.
    private Set<AccessoryConnectionStateListener> mAccessoryConnectionStateListener;
    private Set<AccessoryUpdateListener> mAccessoryUpdateListener;
    private Set<AccessoryProvisionListener> mAccessoryProvisionListener;
    private Set<TransactionListener> mTransactionListener;
    private Set<TransactionRegisterListener> mTransactionRegisterListener;
    private Set<TransactionLookupWithSessionIdentifierListener> mTransactionLookupWithSessionIdentifierListener;
    private Set<TransactionLookupWithTransactionIdentifierListener> mTransactionLookupWithTransactionIdentifierListener;
    private Set<RefundTransactionListener> mRefundTransactionListener;
    private Set<CaptureTransactionListener> mCaptureTransactionListeners;
    private Set<AccessoryComponentListener> mAccessoryComponentListeners;
    private Set<ProviderComponentListener> mProviderComponentListeners;
    private Set<SendCustomerReceiptListener> mSendCustomerReceiptListeners;
    private Set<QueryTransactionsListener> mQueryTransactionsListeners;
    private Set<TipAdjustTransactionListener> mTipAdjustTransactionListeners;

    // One cache per event kind, filled in arrival order while that kind has no listener and
    // drained when the first listener of that kind is added. These are plain LinkedLists, so any
    // locking around them is left to the callers.
    private Queue<AccessoryConnectionStateChangedInternalEvent> mAccessoryConnectionStateEvents;
    private Queue<AccessoryUpdateStateChangedInternalEvent> mAccessoryUpdateEvents;
    private Queue<AccessoryProvisionInternalEvent> mAccessoryProvisionEvents;
    private Queue<TransactionInternalEvent> mTransactionEvents;
    private Queue<RefundTransactionInternalEvent> mRefundTransactionEvents;
    private Queue<CaptureTransactionInternalEvent> mCaptureTransactionEvents;
    private Queue<TransactionRegisterInternalEvent> mTransactionRegisterEvents;
    private Queue<TransactionLookupWithSessionIdentifierInternalEvent> mTransactionLookupWithSessionIdentifierEvents;
    private Queue<TransactionLookupWithTransactionIdentifierInternalEvent> mTransactionLookupWithTransactionIdentifierEvents;
    private Queue<SendCustomerReceiptInternalEvent> mSendCustomerReceiptEvents;
    private Queue<QueryTransactionsInternalEvent> mQueryTransactionsEvents;
    private Queue<TipAdjustTransactionInternalEvent> mTipAdjustTransactionEvents;

    // Receives every delivery as a Runnable; when and on which thread it runs is up to the
    // dispatcher.
    private EventDispatcher mEventDispatcher;

    // Creates empty listener sets and empty queues, so every field is non-null from the start and
    // no method checks for null.
    public InternalEventQueue(EventDispatcher eventDispatcher) {
        mAccessoryConnectionStateListener = Collections.synchronizedSet(new HashSet<AccessoryConnectionStateListener>());
        mAccessoryUpdateListener = Collections.synchronizedSet(new HashSet<AccessoryUpdateListener>());
        mAccessoryProvisionListener = Collections.synchronizedSet(new HashSet<AccessoryProvisionListener>());
        mTransactionListener = Collections.synchronizedSet(new HashSet<TransactionListener>());
        mTransactionRegisterListener = Collections.synchronizedSet(new HashSet<TransactionRegisterListener>());
        mTransactionLookupWithSessionIdentifierListener = Collections.synchronizedSet(new HashSet<TransactionLookupWithSessionIdentifierListener>());
        mTransactionLookupWithTransactionIdentifierListener = Collections.synchronizedSet(new HashSet<TransactionLookupWithTransactionIdentifierListener>());
        mRefundTransactionListener = Collections.synchronizedSet(new HashSet<RefundTransactionListener>());
        mCaptureTransactionListeners = Collections.synchronizedSet(new HashSet<CaptureTransactionListener>());
        mAccessoryComponentListeners = Collections.synchronizedSet(new HashSet<AccessoryComponentListener>());
        mProviderComponentListeners = Collections.synchronizedSet(new HashSet<ProviderComponentListener>());
        mSendCustomerReceiptListeners = Collections.synchronizedSet(new HashSet<SendCustomerReceiptListener>());
        mQueryTransactionsListeners = Collections.synchronizedSet(new HashSet<QueryTransactionsListener>());
        mTipAdjustTransactionListeners = Collections.synchronizedSet(new HashSet<TipAdjustTransactionListener>());

        mAccessoryConnectionStateEvents = new LinkedList<AccessoryConnectionStateChangedInternalEvent>();
        mAccessoryUpdateEvents = new LinkedList<AccessoryUpdateStateChangedInternalEvent>();
        mAccessoryProvisionEvents = new LinkedList<AccessoryProvisionInternalEvent>();
        mTransactionEvents = new LinkedList<TransactionInternalEvent>();
        mRefundTransactionEvents = new LinkedList<RefundTransactionInternalEvent>();
        mCaptureTransactionEvents = new LinkedList<CaptureTransactionInternalEvent>();
        mTransactionRegisterEvents = new LinkedList<TransactionRegisterInternalEvent>();
        mTransactionLookupWithSessionIdentifierEvents = new LinkedList<TransactionLookupWithSessionIdentifierInternalEvent>();
        mTransactionLookupWithTransactionIdentifierEvents = new LinkedList<TransactionLookupWithTransactionIdentifierInternalEvent>();
        mSendCustomerReceiptEvents = new LinkedList<SendCustomerReceiptInternalEvent>();
        mQueryTransactionsEvents = new LinkedList<QueryTransactionsInternalEvent>();
        mTipAdjustTransactionEvents = new LinkedList<TipAdjustTransactionInternalEvent>();

        mEventDispatcher = eventDispatcher;
    }

    // Does not deliver straight away: it wraps the delivery in a Runnable for the dispatcher. The
    // event, the cache and the listener set are captured as finals, so the choice between caching
    // and delivering is made when the runnable runs, not when fire is called. Callers pass null as
    // cachedEvents for events that must never be cached.
    public <T extends InternalEvent, L extends MposListener> void fire(
            final T event, final Queue<T> cachedEvents, final Set<L> listeners) {
        Runnable handler = new Runnable() {
            @Override
            public void run() {
                internalFire(event, cachedEvents, listeners);
            }
        };

        mEventDispatcher.fire(handler);
    }

    // Does the actual work for fire. If the set is empty and a cache was given, the event is
    // queued. Example: two approvals arrive with no transaction listener, so both land in
    // mTransactionEvents in order. The snapshot loop that follows then does nothing, because there
    // are no listeners to copy.
    public <T extends InternalEvent, L extends MposListener> void internalFire(
            T event, Queue<T> cachedEvents, Set<L> listeners) {
        // Emptiness is checked here, at run time, so an event is re-queued if its last listener
        // was removed between fire and run. With a null cache, as for component events, an event
        // with no listeners is simply dropped.
        if (listeners.isEmpty() && cachedEvents != null) {

            Log.t(TAG, "Caching event: " + event.getClass());
            cachedEvents.add(event);
        }

        List<L> snapshot;
        // The copy is taken while holding the set's own lock, which is the lock the synchronized
        // wrapper uses. Listeners can then add or remove themselves during dispatch without
        // breaking this loop, and removals made mid-loop do not stop the current round.
        synchronized (listeners) {
            snapshot = new ArrayList<L>(listeners);
        }
        for (L listener : snapshot) {
            Log.t(TAG, "Dispatching event: " + event.getClass() + " to: " + listener.getClass());
            // The event object chooses which callback of the listener to invoke, so this loop
            // stays the same for every event kind.
            event.dispatch(listener);
        }
    }

    // Replays cached transaction events to the set that now holds the new listener. Each poll
    // removes one event and schedules it through fire with the same queue, so an event is cached
    // again if the listener has gone by the time it runs.
    public void addTransactionListener(TransactionListener transactionListener) {
        mTransactionListener.add(transactionListener);

        // The loop ends once the queue is empty. Because fire only schedules delivery, nothing
        // re-enters this queue during the loop unless the dispatcher runs the runnable inline with
        // no listeners present.
        while (!mTransactionEvents.isEmpty()) {
            fire(mTransactionEvents.poll(), mTransactionEvents,
                    mTransactionListener);
        }
    }

    // Removing a listener that is not present has no effect. Events of this kind start being
    // cached again only once the set is empty.
    public void removeTransactionListener(
            TransactionListener transactionListener) {
        mTransactionListener.remove(transactionListener);
    }

    // Adds the listener, then replays any registration results cached while no registration
    // listener existed, oldest first.
    public void addTransactionRegisterListener(TransactionRegisterListener transactionRegisterListener) {
        mTransactionRegisterListener.add(transactionRegisterListener);

        while (!mTransactionRegisterEvents.isEmpty()) {
            fire(mTransactionRegisterEvents.poll(), mTransactionRegisterEvents,
                    mTransactionRegisterListener);
        }
    }

    public void removeTransactionRegisterListener(TransactionRegisterListener transactionRegisterListener) {
        mTransactionRegisterListener.remove(transactionRegisterListener);
    }

    // Works the same way for session-identifier lookups: the listener is added first, so the
    // replayed events find a non-empty set and are delivered rather than cached again.
    public void addTransactionLookupWithSessionIdentifierListener(
            TransactionLookupWithSessionIdentifierListener transactionLookupListener) {
        mTransactionLookupWithSessionIdentifierListener.add(transactionLookupListener);

        while (!mTransactionLookupWithSessionIdentifierEvents.isEmpty()) {
            fire(mTransactionLookupWithSessionIdentifierEvents.poll(),
                    mTransactionLookupWithSessionIdentifierEvents,
                    mTransactionLookupWithSessionIdentifierListener);
        }
    }

    public void removeTransactionLookupWithSessionIdentifierListener(
            TransactionLookupWithSessionIdentifierListener transactionLookupListener) {
        mTransactionLookupWithSessionIdentifierListener.remove(transactionLookupListener);
    }

    // Lookups by transaction identifier keep their own set and queue, separate from session
    // lookups, so a listener of one kind never drains the other's cache.
    public void addTransactionLookupWithTransactionIdentifierListener(
            TransactionLookupWithTransactionIdentifierListener transactionLookupListener) {
        mTransactionLookupWithTransactionIdentifierListener.add(transactionLookupListener);

        while (!mTransactionLookupWithTransactionIdentifierEvents.isEmpty()) {
            fire(mTransactionLookupWithTransactionIdentifierEvents.poll(),
                    mTransactionLookupWithTransactionIdentifierEvents,
                    mTransactionLookupWithTransactionIdentifierListener);
        }
    }

    public void removeTransactionLookupWithTransactionIdentifierListener(
            TransactionLookupWithTransactionIdentifierListener transactionLookupListener) {
        mTransactionLookupWithTransactionIdentifierListener.remove(transactionLookupListener);
    }

    // Adds a refund listener and then replays refund results cached while none was registered, in
    // the order they arrived.
    public void addTransactionRefundListener(
            RefundTransactionListener transactionRefundListener) {
        mRefundTransactionListener.add(transactionRefundListener);

        while (!mRefundTransactionEvents.isEmpty()) {
            fire(mRefundTransactionEvents.poll(), mRefundTransactionEvents,
                    mRefundTransactionListener);
        }
    }

    public void removeTransactionRefundListener(RefundTransactionListener transactionRefundListener) {
        mRefundTransactionListener.remove(transactionRefundListener);
    }

    // Adds a capture listener and replays cached capture results. The listener must be added
    // before the loop runs; otherwise each replayed event would find an empty set and go straight
    // back into the queue.
    public void addCaptureTransactionListener(CaptureTransactionListener transactionCaptureListener) {
        mCaptureTransactionListeners.add(transactionCaptureListener);
        while (!mCaptureTransactionEvents.isEmpty()) {
            fire(mCaptureTransactionEvents.poll(), mCaptureTransactionEvents,
                    mCaptureTransactionListeners);
        }

    }

    public void removeCaptureTransactionListener(CaptureTransactionListener transactionCaptureListener) {
        mCaptureTransactionListeners.remove(transactionCaptureListener);
    }

    // Connection, disconnection and cancel events all share this single queue, so a new listener
    // receives them in the order they happened.
    public void addAccessoryConnectionStateListener(
            AccessoryConnectionStateListener accessoryConnectionStateListener) {
        mAccessoryConnectionStateListener.add(accessoryConnectionStateListener);

        while (!mAccessoryConnectionStateEvents.isEmpty()) {
            fire(mAccessoryConnectionStateEvents.poll(),
                    mAccessoryConnectionStateEvents,
                    mAccessoryConnectionStateListener);
        }
    }

    public void removeAccessoryConnectionStateListener(
            AccessoryConnectionStateListener accessoryConnectionStateListener) {
        mAccessoryConnectionStateListener.remove(accessoryConnectionStateListener);
    }

    // The queue holds update results and check-update results mixed together, and the new listener
    // receives them in order.
    public void addAccessoryUpdateListener(AccessoryUpdateListener accessoryUpdateListener) {
        mAccessoryUpdateListener.add(accessoryUpdateListener);
        while (!mAccessoryUpdateEvents.isEmpty()) {
            fire(mAccessoryUpdateEvents.poll(), mAccessoryUpdateEvents,
                    mAccessoryUpdateListener);
        }
    }

    public void removeAccessoryUpdateListener(AccessoryUpdateListener accessoryUpdateListener) {
        mAccessoryUpdateListener.remove(accessoryUpdateListener);
    }

    // Adds a provision listener and replays provision results cached while none was registered.
    public void addAccessoryProvisionListener(
            AccessoryProvisionListener accessoryProvisionListener) {
        mAccessoryProvisionListener.add(accessoryProvisionListener);

        while (!mAccessoryProvisionEvents.isEmpty()) {
            fire(mAccessoryProvisionEvents.poll(), mAccessoryProvisionEvents,
                    mAccessoryProvisionListener);
        }
    }

    public void removeAccessoryProvisionListener(
            AccessoryProvisionListener accessoryProvisionListener) {
        mAccessoryProvisionListener.remove(accessoryProvisionListener);
    }

    // Adds a receipt listener and replays cached receipt send results, successes and failures
    // alike, since both use this one queue.
    public void addReceiptSendListener(
            SendCustomerReceiptListener sendReceiptListener) {
        mSendCustomerReceiptListeners.add(sendReceiptListener);

        while (!mSendCustomerReceiptEvents.isEmpty()) {
            fire(mSendCustomerReceiptEvents.poll(),
                    mSendCustomerReceiptEvents, mSendCustomerReceiptListeners);
        }
    }

    public void removeReceiptSendListener(
            SendCustomerReceiptListener sendReceiptListener) {
        mSendCustomerReceiptListeners.remove(sendReceiptListener);
    }

    // Adds a query listener and replays cached query results, each still carrying its page and
    // page size values.
    public void addQueryTransactionsListener(
            QueryTransactionsListener queryTransactionsListener) {
        mQueryTransactionsListeners.add(queryTransactionsListener);

        while (!mQueryTransactionsEvents.isEmpty()) {
            fire(mQueryTransactionsEvents.poll(), mQueryTransactionsEvents,
                    mQueryTransactionsListeners);
        }
    }

    public void removeQueryTransactionsListener(
            QueryTransactionsListener queryTransactionsListener) {
        mQueryTransactionsListeners.remove(queryTransactionsListener);
    }

    // Adds a tip adjustment listener and then drains any cached tip adjustment events to it.
    public void addTipAdjustTransactionListener(TipAdjustTransactionListener tipAdjustTransactionListener) {
        mTipAdjustTransactionListeners.add(tipAdjustTransactionListener);

        // Replays cached tip adjustment results in order.
        while (!mTipAdjustTransactionEvents.isEmpty()) {
            fire(mTipAdjustTransactionEvents.poll(), mTipAdjustTransactionEvents,
                    mTipAdjustTransactionListeners);
        }
    }

    public void removeTipAdjustTransactionListener(TipAdjustTransactionListener tipAdjustTransactionListener) {
        mTipAdjustTransactionListeners.remove(tipAdjustTransactionListener);
    }

    // registerOnBus runs before the add, so it sees the counts from before this listener joined.
    // The bus registration happens only on the move from zero component listeners, of either kind,
    // to one. The method is synchronized on this, the same lock reset uses for this work.
    public synchronized void addProviderComponentListener(
            ProviderComponentListener providerComponentListener) {
        registerOnBus();
        mProviderComponentListeners.add(providerComponentListener);
    }

    // Removes the listener first, so unregisterFromBus sees the new counts and leaves the bus only
    // when no component listener of either kind remains.
    public synchronized void removeProviderComponentListener(
            ProviderComponentListener providerComponentListener) {
        mProviderComponentListeners.remove(providerComponentListener);
        unregisterFromBus();
    }

    // Registers on the bus only if neither component set had a listener before. Example: with one
    // provider listener present, adding an accessory listener makes no second registration.
    public synchronized void addAccessoryComponentListener(
            AccessoryComponentListener accessoryComponentListener) {
        registerOnBus();
        mAccessoryComponentListeners.add(accessoryComponentListener);
    }

    // The listener is removed before the bus check. With one accessory and one provider listener,
    // removing the accessory listener keeps the bus registration.
    public synchronized void removeAccessoryComponentListener(
            AccessoryComponentListener accessoryComponentListener) {
        mAccessoryComponentListeners.remove(accessoryComponentListener);
        unregisterFromBus();
    }

    // The first argument appears to mark connect events as true and disconnect or cancel events as
    // false, judging by how the connection callbacks below use it.
    @Override
    public void onAccessoryConnectSuccess(final Accessory accessory) {
        fire(new AccessoryConnectionStateChangedInternalEvent(true, accessory),
                mAccessoryConnectionStateEvents,
                mAccessoryConnectionStateListener);
    }

    // A cancelled connect is built as a false event, then flagged with setCancelConnect, so
    // listeners can tell it apart from a normal disconnect of the same accessory.
    @Override
    public void onAccessoryCancelConnectSuccess(final Accessory accessory) {
        AccessoryConnectionStateChangedInternalEvent e = new AccessoryConnectionStateChangedInternalEvent(
                false, accessory);
        e.setCancelConnect(true);
        fire(e, mAccessoryConnectionStateEvents,
                mAccessoryConnectionStateListener);
    }

    // Same as a successful cancel, but the error is attached; the cancel flag is still set.
    @Override
    public void onAccessoryCancelConnectFailure(final Accessory accessory,
                                                final MposError error) {
        AccessoryConnectionStateChangedInternalEvent e = new AccessoryConnectionStateChangedInternalEvent(
                false, accessory, error);
        e.setCancelConnect(true);
        fire(e, mAccessoryConnectionStateEvents,
                mAccessoryConnectionStateListener);
    }

    // No accessory is available here, so the event is built from the connect flag and the error
    // alone.
    @Override
    public void onAccessoryConnectFailure(final MposError error) {
        fire(new AccessoryConnectionStateChangedInternalEvent(true,
                error), mAccessoryConnectionStateEvents,
                mAccessoryConnectionStateListener);
    }

    @Override
    public void onAccessoryDisconnectSuccess(final Accessory accessory) {
        fire(new AccessoryConnectionStateChangedInternalEvent(false,
                accessory), mAccessoryConnectionStateEvents,
                mAccessoryConnectionStateListener);
    }

    // A failed disconnect keeps both the accessory and the error, marked false like a successful
    // disconnect.
    @Override
    public void onAccessoryDisconnectFailure(final Accessory accessory,
                                             final MposError error) {
        fire(new AccessoryConnectionStateChangedInternalEvent(false, accessory,
                error), mAccessoryConnectionStateEvents,
                mAccessoryConnectionStateListener);
    }

    // Update results and check-update results below share one event type and queue; the
    // constructor's arguments tell the cases apart.
    @Override
    public void onAccessoryUpdateSuccess(final Accessory accessory) {
        fire(new AccessoryUpdateStateChangedInternalEvent(accessory),
                mAccessoryUpdateEvents, mAccessoryUpdateListener);
    }

    @Override
    public void onAccessoryUpdateFailure(final Accessory accessory,
                                         final MposError error) {
        fire(new AccessoryUpdateStateChangedInternalEvent(accessory, error),
                mAccessoryUpdateEvents, mAccessoryUpdateListener);
    }

    // Note the argument order: the requirement comes first, then the accessory, unlike the update
    // constructors above.
    @Override
    public void onAccessoryCheckUpdateSuccess(final Accessory accessory,
                                              final AccessoryUpdateRequirement accessoryUpdateRequirement) {
        fire(new AccessoryUpdateStateChangedInternalEvent(
                accessoryUpdateRequirement, accessory), mAccessoryUpdateEvents,
                mAccessoryUpdateListener);
    }

    // A new DefaultAccessoryUpdateRequirement with two null values is supplied together with the
    // error, so the event holds a requirement object even when the check failed.
    @Override
    public void onAccessoryCheckUpdateFailure(final Accessory accessory,
                                              final MposError error) {
        fire(new AccessoryUpdateStateChangedInternalEvent(
                        new DefaultAccessoryUpdateRequirement(null, null), accessory,
                        error), mAccessoryUpdateEvents,
                mAccessoryUpdateListener);
    }

    @Override
    public void onAccessoryProvisionSuccess(final Accessory accessory) {
        fire(new AccessoryProvisionInternalEvent(accessory),
                mAccessoryProvisionEvents, mAccessoryProvisionListener);
    }

    @Override
    public void onAccessoryProvisionFailure(final Accessory accessory,
                                            final MposError error) {
        fire(new AccessoryProvisionInternalEvent(accessory, error),
                mAccessoryProvisionEvents, mAccessoryProvisionListener);
    }

    // A registration success carries only the transaction, and a failure below carries only the
    // error.
    @Override
    public void onTransactionRegisterSuccess(final Transaction transaction) {
        fire(new TransactionRegisterInternalEvent(transaction), mTransactionRegisterEvents, mTransactionRegisterListener);
    }

    @Override
    public void onTransactionRegisterFailure(final MposError error) {
        fire(new TransactionRegisterInternalEvent(error), mTransactionRegisterEvents, mTransactionRegisterListener);
    }

    // Approved, declined and aborted results each pass their own state with the transaction and no
    // error.
    @Override
    public void onTransactionApproved(final Transaction transaction) {
        fire(new TransactionInternalEvent(
                        TransactionInternalEvent.TransactionState.APPROVED, transaction), mTransactionEvents,
                mTransactionListener);
    }

    @Override
    public void onTransactionDeclined(final Transaction transaction) {
        fire(new TransactionInternalEvent(
                        TransactionInternalEvent.TransactionState.DECLINED, transaction), mTransactionEvents,
                mTransactionListener);
    }

    @Override
    public void onTransactionAborted(final Transaction transaction) {
        fire(new TransactionInternalEvent(
                        TransactionInternalEvent.TransactionState.ABORTED, transaction), mTransactionEvents,
                mTransactionListener);

    }

    // Built without a state argument, from the transaction and the error only.
    @Override
    public void onTransactionFailure(final Transaction transaction,
                                     final MposError error) {
        fire(new TransactionInternalEvent(transaction, error),
                mTransactionEvents, mTransactionListener);
    }

    // Carries the requested action and its support object along with the transaction, so the
    // listener can respond to the request.
    @Override
    public void onTransactionActionRequired(final Transaction transaction,
                                            final TransactionAction action,
                                            final TransactionActionSupport actionSupport) {
        fire(new TransactionInternalEvent(TransactionInternalEvent.TransactionState.ACTION_REQUIRED,
                        transaction, action, actionSupport), mTransactionEvents,
                mTransactionListener);
    }

    // Success and failure of an abort request both use the ABORT state; only the failure carries
    // an error. This is separate from ABORTED, which reports the transaction result.
    @Override
    public void onTransactionAbortSuccess(final Transaction transaction) {

        fire(new TransactionInternalEvent(TransactionInternalEvent.TransactionState.ABORT,
                transaction), mTransactionEvents, mTransactionListener);
    }

    @Override
    public void onTransactionAbortFailure(final Transaction transaction,
                                          final MposError error) {
        fire(new TransactionInternalEvent(TransactionInternalEvent.TransactionState.ABORT,
                        transaction, error), mTransactionEvents,
                mTransactionListener);
    }

    // Refund results go to the refund set and queue, using the refund event's own state values.
    @Override
    public void onRefundTransactionApproved(final Transaction transaction) {
        fire(new RefundTransactionInternalEvent(RefundTransactionInternalEvent.TransactionState.APPROVED,
                transaction), mRefundTransactionEvents,
                mRefundTransactionListener);
    }

    @Override
    public void onRefundTransactionDeclined(final Transaction transaction) {
        fire(new RefundTransactionInternalEvent(RefundTransactionInternalEvent.TransactionState.DECLINED,
                transaction), mRefundTransactionEvents,
                mRefundTransactionListener);

    }

    // The failure keeps the request parameters and the transaction, with arguments in the order
    // the event takes them, not the order the callback receives them.
    @Override
    public void onRefundTransactionFailure(final TransactionParameters params,
                                           final MposError error, final Transaction transaction) {
        fire(new RefundTransactionInternalEvent(params, error, transaction),
                mRefundTransactionEvents, mRefundTransactionListener);

    }

    // Capture results keep the request parameters with either the transaction or the error.
    @Override
    public void onCaptureTransactionApproved(TransactionParameters params,
											 final Transaction transaction) {

        fire(new CaptureTransactionInternalEvent(params, transaction), mCaptureTransactionEvents,
                mCaptureTransactionListeners);
    }

    @Override
    public void onCaptureTransactionFailure(TransactionParameters params,
                                            final MposError error) {
        fire(new CaptureTransactionInternalEvent(params, error), mCaptureTransactionEvents,
                mCaptureTransactionListeners);
    }

    // Lookup results keep the identifier used for the lookup, so a listener can match a result to
    // its request.
    @Override
    public void onTransactionLookupWithSessionIdentifierSuccess(
            final String identifier, final Transaction transaction) {
        fire(new TransactionLookupWithSessionIdentifierInternalEvent(identifier,
                        transaction), mTransactionLookupWithSessionIdentifierEvents,
                mTransactionLookupWithSessionIdentifierListener);
    }

    // A null transaction is passed on failure, so listeners get the identifier and the error only.
    @Override
    public void onTransactionLookupWithSessionIdentifierFailure(
            final String identifier, final MposError error) {
        fire(new TransactionLookupWithSessionIdentifierInternalEvent(identifier, null, error),
                mTransactionLookupWithSessionIdentifierEvents,
                mTransactionLookupWithSessionIdentifierListener);
    }

    @Override
    public void onTransactionLookupWithTransactionIdentifierSuccess(final String identifier, final Transaction transaction) {
        fire(new TransactionLookupWithTransactionIdentifierInternalEvent(identifier, transaction),
                mTransactionLookupWithTransactionIdentifierEvents,
                mTransactionLookupWithTransactionIdentifierListener);
    }

    // Mirrors the session lookup failure: the identifier is kept, the transaction is null, and the
    // error is attached.
    @Override
    public void onTransactionLookupWithTransactionIdentifierFailure(final String identifier, final MposError error) {
        fire(new TransactionLookupWithTransactionIdentifierInternalEvent(identifier, null, error),
                mTransactionLookupWithTransactionIdentifierEvents,
                mTransactionLookupWithTransactionIdentifierListener);
    }

    // Success is signalled by a null error, and failure by the error passed below.
    @Override
    public void onCustomerReceiptSendSuccess(final String transactionIdentifier) {
        fire(new SendCustomerReceiptInternalEvent(transactionIdentifier, null), mSendCustomerReceiptEvents,
                mSendCustomerReceiptListeners);
    }

    @Override
    public void onCustomerReceiptSendFailure(final String transactionIdentifier, final MposError error) {
        fire(new SendCustomerReceiptInternalEvent(transactionIdentifier, error), mSendCustomerReceiptEvents,
                mSendCustomerReceiptListeners);
    }

    // Success and failure both carry the filter and paging values, so a listener can tell which
    // page a result or error belongs to.
    @Override
    public void onQueryTransactionsSuccess(FilterParameters parameters, boolean hasMore, int page, int pageSize, List<Transaction> transactions) {
        fire(new QueryTransactionsInternalEvent(parameters, hasMore, page, pageSize, transactions),
                mQueryTransactionsEvents,
                mQueryTransactionsListeners);
    }

    @Override
    public void onQueryTransactionsFailure(FilterParameters parameters, boolean hasMore, int page, int pageSize, MposError error) {
        fire(new QueryTransactionsInternalEvent(parameters, hasMore, page, pageSize, error),
                mQueryTransactionsEvents,
                mQueryTransactionsListeners);
    }

    // Tip adjustment results keep the request parameters with either the transaction or the error.
    @Override
    public void onTipAdjustTransactionApproved(TransactionParameters params, final Transaction transaction) {
        fire(new TipAdjustTransactionInternalEvent(params, transaction), mTipAdjustTransactionEvents,
                mTipAdjustTransactionListeners);
    }

    @Override
    public void onTipAdjustTransactionFailure(TransactionParameters params, final MposError error) {
        fire(new TipAdjustTransactionInternalEvent(params, error), mTipAdjustTransactionEvents,
                mTipAdjustTransactionListeners);
    }

    // Called by the bus only while this object is registered on it. A null cache is passed, so
    // with no accessory component listeners these events are dropped, not kept for later.
    @Subscribe
    public void onAccessoryComponentEvent(AccessoryComponentEvent event) {
        fire(event, null, mAccessoryComponentListeners);
    }

    // Provider component events are handled the same way, and are likewise never cached.
    @Subscribe
    public void onProviderComponentEvent(ProviderComponentEvent event) {
        fire(event, null, mProviderComponentListeners);
    }

    // True only while both component sets are empty, which is the state just before the first
    // component listener is added.
    void registerOnBus() {
        if (mAccessoryComponentListeners.size() == 0 && mProviderComponentListeners.size() == 0) {
            BusProvider.getInstance().register(this);
        }
    }

    // Called after a removal, so it unregisters exactly when the last component listener of either
    // kind has gone.
    void unregisterFromBus() {
        if (mAccessoryComponentListeners.size() == 0 && mProviderComponentListeners.size() == 0) {
            BusProvider.getInstance().unregister(this);
        }
    }

    // Clears listeners and caches so the object can be reused with no stale subscribers or pending
    // events. Events already handed to the dispatcher are not recalled.
    public void reset() {
        mAccessoryConnectionStateListener.clear();
        mAccessoryUpdateListener.clear();
        mAccessoryProvisionListener.clear();
        mTransactionListener.clear();
        mTransactionRegisterListener.clear();
        mTransactionLookupWithSessionIdentifierListener.clear();
        mTransactionLookupWithTransactionIdentifierListener.clear();
        mRefundTransactionListener.clear();
        mCaptureTransactionListeners.clear();
        // Holds the same lock as the component add and remove methods, so a concurrent add cannot
        // register on the bus between the check and the clear.
        synchronized (this) {
            // Taken before the clear, because afterwards both sets are empty and the code could no
            // longer tell whether it was registered. Example: one provider listener makes this
            // true, and the bus registration is removed.
            boolean registeredOnBus = !mAccessoryComponentListeners.isEmpty() || !mProviderComponentListeners.isEmpty();
            mAccessoryComponentListeners.clear();
            mProviderComponentListeners.clear();
            if (registeredOnBus) {
                // The sets were just cleared, so unregisterFromBus's empty check passes and the
                // bus unregister is called.
                unregisterFromBus();
            }
        }
        mSendCustomerReceiptListeners.clear();
        mQueryTransactionsListeners.clear();
        mTipAdjustTransactionListeners.clear();

        // Dropping the caches means later listeners will not see events that were held before the
        // reset.
        mAccessoryConnectionStateEvents.clear();
        mAccessoryUpdateEvents.clear();
        mAccessoryProvisionEvents.clear();
        mTransactionEvents.clear();
        mRefundTransactionEvents.clear();
        mCaptureTransactionEvents.clear();
        mTransactionRegisterEvents.clear();
        mTransactionLookupWithSessionIdentifierEvents.clear();
        mTransactionLookupWithTransactionIdentifierEvents.clear();
        mSendCustomerReceiptEvents.clear();
        mQueryTransactionsEvents.clear();
        mTipAdjustTransactionEvents.clear();
    }
}
