/*
 * Tracks runtime resources shared by a provider: connected accessories, ongoing transactions, the
 * accessory each transaction is bound to, the workflows on each accessory, the whitelist and the
 * processing options. canTransaction combines the connected set, the ongoing set and the
 * transaction–accessory map to decide whether a new transaction may start. attachTransaction and
 * detachTransaction keep the ongoing set and the map in step. getWhitelistAccessoryForAccessory
 * matches a payment accessory against the whitelist by serial suffix and type, and may rewrite the
 * accessory's type along the way.
 */
package io.mpos.shared.provider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessory.workflow.AccessoryWorkflowBase;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.internal.callback.BidirectionalMap;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.transactions.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceHandler {
    private static final String TAG = "ResourceHandler";

    /**
     * The connected and ongoing sets and the workflow map are synchronized wrappers, so each
     * single call on them may come from any thread.
     */
    private Set<Accessory> mConnectedAccessories = Collections.synchronizedSet(new HashSet<Accessory>());
    private Set<Transaction> mOngoingTransactions = Collections.synchronizedSet(new HashSet<Transaction>());
    /**
     * Maps each bound transaction to its accessory and back, so lookups work from either side.
     */
    private BidirectionalMap<Transaction, Accessory> mTransactionAccessoryBidiMap = new BidirectionalMap<>();
    private Map<Accessory, ArrayList<AccessoryWorkflowBase>> mAccessoryToWorkflow = Collections.synchronizedMap(new HashMap<Accessory, ArrayList<AccessoryWorkflowBase>>());
    private boolean mMetricsSubmissionOngoing;

    /**
     * Whitelist and processing options of the part 002 processors (io.mpos.accessory.processor)
     * and payment workflows, which keep them here.
     */
    private volatile List<WhitelistAccessory> mWhitelist = null;
    private ProcessingOptionsContainer mProcessingOptionsContainer;

    public void addConnectedAccessory(Accessory accessory) {
        mConnectedAccessories.add(accessory);
    }

    public void removeConnectedAccessory(Accessory accessory) {
        mConnectedAccessories.remove(accessory);
    }

    public boolean isConnected(Accessory accessory) {
        return mConnectedAccessories.contains(accessory);
    }

    /**
     * Checks run in order: no transaction may be ongoing anywhere, the accessory must be
     * registered as connected, and it must not be bound to a transaction. The first check that
     * fails logs its reason and returns false.
     */
    public boolean canTransaction(Transaction transaction, Accessory accessory) {
        if (isAnyTransactionOngoing()) {
            Log.t(TAG, "transaction is already ongoing");
            return false;
        }
        boolean isConnected = isConnected(accessory);
        if (!isConnected) {
            Log.t(TAG, "accessory is not registered as connected");
            return false;
        }
        boolean isAccessoryUsedForTransaction = isAccessoryUsedForTransaction(accessory);
        if (isAccessoryUsedForTransaction) {
            Log.t(TAG, "accessory is currently utilized");
            return false;
        }
        return true;
    }

    public boolean isOngoing(Transaction transaction) {
        return mOngoingTransactions.contains(transaction);
    }

    public boolean isAnyTransactionOngoing(){
        if(mOngoingTransactions.size() > 0)
            return true;
        return false;
    }

    /**
     * Makes sure the accessory has a list, then appends. The same workflow can be added twice, and
     * detachWorkflow removes one occurrence per call.
     */
    public void attachWorkflow(AccessoryWorkflowBase workflow, Accessory accessory) {
        internalInitForWorkflowAndAccessory(workflow, accessory);
        mAccessoryToWorkflow.get(accessory).add(workflow);
    }

    /**
     * Also creates an empty list for an accessory it has not seen, so after the call the map holds
     * an entry that isAccessoryInWorkflow reports as false.
     */
    public void detachWorkflow(AccessoryWorkflowBase workflow, Accessory accessory) {
        internalInitForWorkflowAndAccessory(workflow, accessory);
        mAccessoryToWorkflow.get(accessory).remove(workflow);
    }

    /**
     * True only when the accessory has at least one attached workflow; a missing or empty list
     * both give false.
     */
    public boolean isAccessoryInWorkflow(Accessory accessory) {
        ArrayList<AccessoryWorkflowBase> workflows = mAccessoryToWorkflow.get(accessory);
        if (workflows != null && workflows.size() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds the transaction without binding an accessory. isTransactionAttached consults only the
     * transaction–accessory map, so this check rejects a transaction that is already bound to an
     * accessory.
     */
    public void attachTransaction(Transaction transaction) {
        if (isTransactionAttached(transaction)) {
            throw new IllegalArgumentException("This transaction is already attached: " + transaction);
        }
        mOngoingTransactions.add(transaction);
    }

    /**
     * Both checks run before any write, so a rejected call leaves the map and the ongoing set
     * unchanged. On success the binding is recorded before the transaction counts as ongoing.
     */
    public void attachTransaction(Transaction transaction, Accessory accessory) {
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
     * Removing a transaction that is not present does nothing; the log line shows how many remain.
     */
    public void detachTransaction(Transaction transaction) {
        mOngoingTransactions.remove(transaction);
        Log.d(TAG, "ongoing transactions count: " + mOngoingTransactions.size());
    }

    /**
     * Drops the binding by transaction key, then the ongoing entry.
     */
    public void detachTransaction(Transaction transaction, Accessory accessory) {
        mTransactionAccessoryBidiMap.remove(transaction);
        mOngoingTransactions.remove(transaction);
        Log.d(TAG, "ongoing transactions count: " + mOngoingTransactions.size());
    }

    public boolean isAccessoryUsedForTransaction(Accessory accessory) {
        return mTransactionAccessoryBidiMap.containsValue(accessory);
    }

    public Transaction getTransactionRunningOnAccessory(Accessory accessory) {
        return mTransactionAccessoryBidiMap.getKey(accessory);
    }

    /**
     * A transaction counts as attached only if it is bound to an accessory in the map.
     */
    public boolean isTransactionAttached(Transaction transaction) {
        return mTransactionAccessoryBidiMap.containsKey(transaction);
    }

    /**
     * Creates an empty list for an accessory seen for the first time, so callers can use the map
     * result directly.
     */
    private void internalInitForWorkflowAndAccessory(AccessoryWorkflowBase workflow, Accessory accessory) {
        ArrayList<AccessoryWorkflowBase> workflows = mAccessoryToWorkflow.get(accessory);
        if (workflows == null) {
            mAccessoryToWorkflow.put(accessory, new ArrayList<AccessoryWorkflowBase>());

        }
    }


    public boolean isMetricsSubmissionOngoing() {
        return mMetricsSubmissionOngoing;
    }

    public void setMetricsSubmissionOngoing(boolean metricsSubmissionOngoing) {
        this.mMetricsSubmissionOngoing = metricsSubmissionOngoing;
    }

    public boolean isWhitelistAvailable() {
        return mWhitelist != null;
    }

    /**
     * Copies the set into a new list and swaps the volatile reference, so readers see either the
     * old list or the complete new one. From then on isWhitelistAvailable is true, even for an
     * empty set.
     */
    public void updateWhitelist(Set<WhitelistAccessory> whitelistAccessories) {
        mWhitelist = Collections.synchronizedList(new ArrayList<WhitelistAccessory>(whitelistAccessories));
    }

    /**
     * Throws not-whitelisted when no whitelist was loaded, when the accessory has no serial, or
     * when no entry matches. Entries are scanned in order, and an entry matches when its serial
     * ends with the accessory serial and its type equals the accessory's type after a possible
     * update; for example, entry "XY0012345" matches accessory "12345". The first match is
     * returned, unless its status is DEACTIVATED in any letter case, which throws instead.
     */
    public WhitelistAccessory getWhitelistAccessoryForAccessory(PaymentAccessory paymentAccessory) {
        if(!isWhitelistAvailable()) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED));
        }

        String accessorySerialNumber = paymentAccessory.getAccessoryDetails().getSerialNumber();
        if (accessorySerialNumber == null || accessorySerialNumber.isEmpty()) {
            Log.e(TAG, "accessory serial number is missing");
            throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED));
        }

        for (WhitelistAccessory item : mWhitelist) {
            if (item.getSerialNumber() == null) {
                Log.d(TAG, "skipping: whitelist serial number is null");
                continue;
            }
            Log.d(TAG, "comparing serial of item:" + item.getSerialNumber() + " to accessory:" + accessorySerialNumber);
            if(!item.getSerialNumber().endsWith(accessorySerialNumber)) {
                Log.d(TAG, "skipping: mismatch in serial number");
                continue;
            }

            Log.d(TAG, "pre comparing type of item:" + item.getType() + " to accessory:" + paymentAccessory.getType());
            // Runs before the type check, so an accessory that does not report its own type takes
            // the entry's type and then passes that check. The change stays on the accessory even
            // if the scan later throws.
            conditionallyUpdateAccessory(paymentAccessory, item);

            Log.d(TAG, "post comparing type of item:" + item.getType() + " to accessory:" + paymentAccessory.getType());
            if(item.getType() != paymentAccessory.getType()) {
                Log.d(TAG, "skipping: mismatch in type");
                continue;
            }
            if (item.getStatus().equalsIgnoreCase("DEACTIVATED")) {
                Log.e(TAG, "accessory is deactivated.");
                throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_DEACTIVATED));
            }

            Log.d(TAG, "found a match");

            return item;
        }

        throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED));
    }

    /**
     * Makes no change when the accessory reports its own type; otherwise it overwrites the
     * accessory's type with the entry's whenever the two differ.
     */
    private void conditionallyUpdateAccessory(PaymentAccessory paymentAccessory, WhitelistAccessory item) {
        if(paymentAccessory.isTypeProvidedByAccessory()){
            return;
        }

        if (paymentAccessory.getType() != item.getType()) {
            paymentAccessory.setType(item.getType());
            Log.d(TAG, "server indicates different accessory type:" + item.getType() + " applying this now");
        }
    }

    /**
     * Stored as given and returned by the getter; no other code here reads it.
     */
    public void setProcessingOptionsContainer(ProcessingOptionsContainer processingOptionsContainer) {
        mProcessingOptionsContainer = processingOptionsContainer;
    }

    public ProcessingOptionsContainer getProcessingOptionsContainer() {
        return mProcessingOptionsContainer;
    }
}
