package io.mpos.shared.provider;

import io.mpos.accessory.workflow.AbstractWorkflow;
import io.mpos.accessories.Accessory;
import io.mpos.internal.collections.BidiMap;
import io.mpos.shared.helper.Log;
import io.mpos.transactions.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>Takes care of attaching accessories to transactions and workflows</p>
 */
public class ResourceHandler {

    private static final String TAG = ResourceHandler.class.getSimpleName();

    private Set<Accessory> mConnectedAccessories;
    private Set<Transaction> mOngoingTransactions;
    private BidiMap<Transaction, Accessory> mTransactionAccessoryBidiMap;
    private Map<Accessory, ArrayList<AbstractWorkflow>> mAccessoryToWorkflow;
    private boolean mMetricsSubmissionOngoing;

    /**
     * <p>Initializes private fields</p>
     */
    public ResourceHandler() {
        // The two sets and the workflow map are wrapped so each single call on them is
        // synchronized. The BidiMap and the workflow lists stored in the map are used without
        // wrapping.
        mConnectedAccessories = Collections.synchronizedSet(new HashSet<Accessory>());
        mOngoingTransactions = Collections.synchronizedSet(new HashSet<Transaction>());
        mTransactionAccessoryBidiMap = new BidiMap<>();
        mAccessoryToWorkflow = Collections.synchronizedMap(new HashMap<Accessory, ArrayList<AbstractWorkflow>>());
    }

    /**
     * <p>Adds the accessory to the connected accessories list.</p>
     */
    public void addConnectedAccessory(Accessory accessory) {
        mConnectedAccessories.add(accessory);
    }

    /**
     * <p>Removes the accessory from the connected accessories list.</p>
     */
    public void removeConnectedAccessory(Accessory accessory) {
        mConnectedAccessories.remove(accessory);
    }

    /**
     * <p>Returns true if the accessory is registered as connected.</p>
     */
    public boolean isConnected(Accessory accessory) {
        return mConnectedAccessories.contains(accessory);
    }

    /**
     * <p>Checks if this transaction can start. Is there another transaction
     * ongoing? Is the accessory connected? Is the
     * accessory in use for a different transaction?</p>
     *
     * @return boolean is true if the use of the accessory is permitted.
     */
    public boolean canTransaction(Transaction transaction, Accessory accessory) {
        // Checks run in this order, and the first one that fails logs and returns false. Any
        // ongoing transaction blocks a new one, including a transaction attached without an
        // accessory.
        if (isAnyTransactionOngoing()) {
            Log.t(TAG, "transaction is already ongoing");
            return false;
        }
         if (!isConnected(accessory)) {
            Log.t(TAG, "accessory is not registered as connected");
            return false;
        }
         if (isAccessoryUsedForTransaction(accessory)) {
            Log.t(TAG, "accessory is currently utilized");
            return false;
        }
        return true;
    }

    /**
     * <p>Returns true if the transaction is in a list of ongoing transactions.
     * </p>
     */
    public boolean isOngoing(Transaction transaction) {
        return mOngoingTransactions.contains(transaction);
    }

    /**
     * <p>Returns true if there is any transaction ongoing.</p>
     *
     * @return boolean containing the status if any transaction is ongoing or not.
     */
    public boolean isAnyTransactionOngoing() {
        return mOngoingTransactions.size() > 0;
    }

    /**
     * <p>Attaches a workflow to an accessory.</p>
     */
    public void attachWorkflow(AbstractWorkflow workflow, Accessory accessory) {
        // Creates the list on first use so the get below never returns null. The same workflow can
        // be added twice, and it then needs two detach calls, because ArrayList.remove drops one
        // occurrence at a time.
        internalInitForWorkflowAndAccessory(accessory);
        mAccessoryToWorkflow.get(accessory).add(workflow);
    }

    /**
     * <p>Detaches a workflow from an accessory.</p>
     */
    public void detachWorkflow(AbstractWorkflow workflow, Accessory accessory) {
        // May leave an empty list for an accessory that had none. isAccessoryInWorkflow treats a
        // missing list and an empty one alike.
        internalInitForWorkflowAndAccessory(accessory);
        mAccessoryToWorkflow.get(accessory).remove(workflow);
    }

    /**
     * <p>Returns a {@link Boolean} whether already a workflow is assigned to the accessory.</p>
     * 
     * @return boolean {@code true} if in any workflow; {@code false} otherwise.
     */
    public boolean isAccessoryInWorkflow(Accessory accessory) {
        ArrayList<AbstractWorkflow> workflows = mAccessoryToWorkflow.get(accessory);
        return workflows != null && workflows.size() != 0;
    }

    /**
     * <p>Attaches a transaction to the resource handler without an accessory.</p>
     */
    public void attachTransaction(Transaction transaction) {
        // Only the transaction-to-accessory map is consulted here. A transaction already in the
        // ongoing set without an accessory is not reported as attached.
        if (isTransactionAttached(transaction)) {
            throw new IllegalArgumentException("This transaction is already attached: " + transaction);
        }
        mOngoingTransactions.add(transaction);
    }

    /**
     * <p>Attaches a new transaction to an accessory.</p>
     *
     * @param transaction - the transaction
     */
    public void attachTransaction(Transaction transaction, Accessory accessory) {
        // Both checks run before any change, so a throw leaves the map and the ongoing set
        // untouched.
        if (isAccessoryUsedForTransaction(accessory)) {
            throw new IllegalArgumentException("This accessory is already attached: " + accessory);
        }
        if (isTransactionAttached(transaction)) {
            throw new IllegalArgumentException("This transaction is already attached: " + transaction);
        }
        mTransactionAccessoryBidiMap.put(transaction, accessory);
        mOngoingTransactions.add(transaction);
    }

    /**
     * <p>Removes a transaction from the ongoing transactions.</p>
     */
    public void detachTransaction(Transaction transaction) {
        // Any accessory mapping for this transaction stays in place. That accessory keeps counting
        // as in use until the two-argument overload removes the mapping.
        mOngoingTransactions.remove(transaction);
        Log.d(TAG, "ongoing transactions count: " + mOngoingTransactions.size());
    }

    /**
     * <p>Detaches a transaction from an accessory.</p>
     */
    public void detachTransaction(Transaction transaction, Accessory accessory) {
        // Removal is by transaction key, which also frees the accessory the transaction was mapped
        // to.
        mTransactionAccessoryBidiMap.removeKey(transaction);
        mOngoingTransactions.remove(transaction);
        Log.d(TAG, "ongoing transactions count: " + mOngoingTransactions.size());
    }

    /**
     * <p>Returns a {@link Boolean} whether already a transaction is assigned to the accessory.</p>
     *
     * @return boolean {@code true} if in any transaction; {@code false} otherwise.
     */
    public boolean isAccessoryUsedForTransaction(Accessory accessory) {
        return mTransactionAccessoryBidiMap.containsValue(accessory);
    }

    /**
     * <p>Returns a {@link Transaction} object running on the {@link Accessory} object.</p>
     *
     * @param accessory to look for in the BidiMap.
     * @return transaction if set on the accessory, otherwise {@code null}
     */
    public Transaction getTransactionRunningOnAccessory(Accessory accessory) {
        return mTransactionAccessoryBidiMap.getKeyByValue(accessory);
    }

    /**
     * <p>Returns a {@link Boolean} whether a transaction is attached.</p>
     *
     * @return boolean {@code true} if attached; {@code false} otherwise.
     */
    public boolean isTransactionAttached(Transaction transaction) {
        return mTransactionAccessoryBidiMap.containsKey(transaction);
    }

    /**
     * <p>Initializes the workflow-accessory mapping.</p>
     */
    private void internalInitForWorkflowAndAccessory(Accessory accessory) {
        if (!mAccessoryToWorkflow.containsKey(accessory)) {
            mAccessoryToWorkflow.put(accessory, new ArrayList<AbstractWorkflow>());
        }
    }

    public boolean isMetricsSubmissionOngoing() {
        return mMetricsSubmissionOngoing;
    }

    public void setMetricsSubmissionOngoing(boolean mMetricsSubmissionOngoing) {
        this.mMetricsSubmissionOngoing = mMetricsSubmissionOngoing;
    }
}
