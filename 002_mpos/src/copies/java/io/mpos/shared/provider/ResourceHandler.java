/*
 * Tracks which accessories are connected, which transaction is bound to which accessory, and which
 * workflows are attached to each accessory, and uses that state to decide whether a transaction
 * may start or an accessory may disconnect. attachTransaction and detachTransaction keep two
 * mirrored maps and the ongoing set in step, and canTransaction and canAccessoryDisconnect read
 * them. It also holds the server-supplied whitelist, which updateWhitelist fills and
 * getWhitelistAccessoryForAccessory searches, plus a whitelist cache and processing options.
 * invalidateBecauseProviderOptionsChanged resets all three together. Collections are wrapped with
 * the synchronized wrappers from java.util.Collections.
 */
package io.mpos.shared.provider;

import io.mpos.transactions.helper.ProcessingOptionsContainer;
import io.mpos.workflow.AccessoryWorkflow;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.provider.Provider;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.cache.WhitelistMemoryCache;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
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

    private Set<Accessory> mConnectedAccessories = Collections.synchronizedSet(new HashSet<Accessory>());

    private Set<Transaction> mOngoingTransactions = Collections.synchronizedSet(new HashSet<Transaction>());

    /**
     * Two maps kept as inverses of each other: attachTransaction writes both and detachTransaction
     * removes from both, so lookups work from the accessory side or the transaction side.
     */
    private Map<Accessory, Transaction> mAccessoryToTransaction = Collections.synchronizedMap(new HashMap<Accessory, Transaction>());
    private Map<Transaction, Accessory> mTransactionToAccessory = Collections.synchronizedMap(new HashMap<Transaction, Accessory>());


    // mapping accessory => attached workflows
    private Map<Accessory, ArrayList<AccessoryWorkflow>> mAccessoryToWorkflow = Collections.synchronizedMap(new HashMap<Accessory, ArrayList<AccessoryWorkflow>>());

    /**
     * Stays null until the first updateWhitelist. Null means no whitelist has been received yet,
     * while an empty list means one was received or cleared and matches nothing.
     */
    private List<WhitelistAccessory> mWhitelist = null;
    private WhitelistCache mWhitelistCache;
    
    private final Provider mProvider;
    private ProcessingOptionsContainer mProcessingOptionsContainer;

    public ResourceHandler(Provider provider) {
        mProvider = provider;
        // The preferred time-to-live is twenty times Helper.MILLISECONDS_PER_MINUTE, and the cache
        // is created once here.
        long preferredTtl = 20L * Helper.MILLISECONDS_PER_MINUTE;
        mWhitelistCache = new WhitelistMemoryCache(preferredTtl);
    }

    public void addConnectedAccessory(Accessory accessory) {
        mConnectedAccessories.add(accessory);
    }

    public void removeConnectedAccessory(Accessory accessory) {
        mConnectedAccessories.remove(accessory);
    }

    /**
     * Returns <code>true</code> if accessory is connected, otherwise <code>false</code>.
     */
    public boolean isConnected(Accessory accessory) {
        return mConnectedAccessories.contains(accessory);
    }

    /**
     * An accessory may disconnect only while it is registered as connected and no transaction is
     * attached to it.
     */
    public boolean canAccessoryDisconnect(Accessory accessory) {
        if(isAccessoryUsedForTransaction(accessory)) {
            return false;
        }
        if(!isConnected(accessory)) {
            return false;
        }
        return true;
    }

    /**
     * Checks run in this order and the first one that fails is logged. Any ongoing transaction on
     * any accessory blocks a new one, so at most one transaction runs at a time; after that the
     * accessory must be connected and free.
     */
    public boolean canTransaction(Transaction transaction, Accessory accessory) {
        if (isAnyTransactionOngoing()) {
            Log.t(TAG, "transaction is already ongoing");
            return false;
        }
        if (!isConnected(accessory)) {
            Log.t(TAG, "accessory is not registered as connected");
            return false;
        }
        if(isAccessoryUsedForTransaction(accessory)) {
            Log.t(TAG, "accessory is currently utilized");
            return false;
        }

        return true;
    }

    public boolean isOngoing(Transaction transaction) {
        return mOngoingTransactions.contains(transaction);
    }

    public boolean isAnyTransactionOngoing() {
        return mOngoingTransactions.size() > 0;
    }
    
    /**
     * Both attach and detach first create the accessory's list if it is missing, so get never
     * returns null here. Detaching therefore can leave an empty list behind, which
     * isAccessoryInWorkflow treats the same as no workflow.
     */
    public void attachWorkflow(AccessoryWorkflow workflow, Accessory accessory) {
        internalInitForWorkflowAndAccessory(workflow, accessory);
        mAccessoryToWorkflow.get(accessory).add(workflow);
    }

    public void detachWorkflow(AccessoryWorkflow workflow, Accessory accessory) {
        internalInitForWorkflowAndAccessory(workflow, accessory);
        mAccessoryToWorkflow.get(accessory).remove(workflow);
    }

    public boolean isAccessoryInWorkflow(Accessory accessory) {
        ArrayList<AccessoryWorkflow> accessoryWorkflows = mAccessoryToWorkflow.get(accessory);
        return (accessoryWorkflows != null) && (accessoryWorkflows.size() != 0);
    }

    private void internalInitForWorkflowAndAccessory(AccessoryWorkflow workflow, Accessory accessory) {
        ArrayList<AccessoryWorkflow> accessoryWorkflow = mAccessoryToWorkflow.get(accessory);
        if (accessoryWorkflow == null) {
            accessoryWorkflow = new ArrayList<>();
            mAccessoryToWorkflow.put(accessory, accessoryWorkflow);
        }
    }

    /**
     * Refuses to rebind either side and throws IllegalArgumentException before writing anything,
     * so each accessory maps to at most one transaction and each transaction to at most one
     * accessory.
     */
    public void attachTransaction(Transaction transaction, Accessory accessory) {
        if (isAccessoryUsedForTransaction(accessory)) {
            throw new IllegalArgumentException("This accessory is already attached: " + accessory);
        }
        if (isTransactionAttached(transaction)) {
            throw new IllegalArgumentException("This transaction is already attached: " + transaction);
        }
        mAccessoryToTransaction.put(accessory, transaction);
        mTransactionToAccessory.put(transaction, accessory);

        mOngoingTransactions.add(transaction);
    }

    /**
     * Removes entries by the given keys without checking that they were paired, so callers should
     * pass the same pair they gave to attachTransaction to keep both maps and the ongoing set
     * consistent.
     */
    public void detachTransaction(Transaction transaction, Accessory accessory) {
        mAccessoryToTransaction.remove(accessory);
        mTransactionToAccessory.remove(transaction);

        mOngoingTransactions.remove(transaction);
        Log.d(TAG, "ongoing transactions count: "+mOngoingTransactions.size());
    }
    
    public boolean isAccessoryUsedForTransaction(Accessory accessory) {
        return mAccessoryToTransaction.containsKey(accessory);
    }

    public Transaction getTransactionRunningOnAccessory(Accessory accessory) {
        return mAccessoryToTransaction.get(accessory);
    }

    public boolean isTransactionAttached(Transaction transaction) {
        return mTransactionToAccessory.containsKey(transaction);
    }

    public boolean isWhitelistAvailable() {
        return mWhitelist != null;
    }

    public void updateWhitelist(Set<WhitelistAccessory> whitelistAccessories) {
        // The list is created once and afterwards only has its contents replaced under its own
        // lock, so a scan in getWhitelistAccessoryForAccessory sees either the old or the new
        // contents.
        if (mWhitelist == null) {
            mWhitelist = Collections.synchronizedList(new ArrayList<WhitelistAccessory>());
        }
        synchronized (mWhitelist) {
            mWhitelist.clear();
            mWhitelist.addAll(whitelistAccessories);
        }
    }

    public void invalidateBecauseProviderOptionsChanged() {
        // This clears the whitelist instead of nulling it, so isWhitelistAvailable still returns
        // true, but every lookup throws ACCESSORY_NOT_WHITELISTED until updateWhitelist refills
        // the list.
        if (mWhitelist != null) {
            mWhitelist.clear();
        }
        mWhitelistCache.invalidate();
        mProcessingOptionsContainer = null;
    }
    
    /**
     * Turns the exception path into a boolean: both the not-whitelisted and the deactivated
     * outcomes yield false. The lookup can still change the accessory's type as a side effect.
     */
    public boolean isAccessoryOnWhiteList(PaymentAccessory accessory) {
        try {
            getWhitelistAccessoryForAccessory(accessory);
            return true;
        } catch (MposRuntimeException e) {
            return false;
        }
    }
    
    /**
     * Returns the first entry whose serial number ends with the accessory's serial number and
     * whose type matches; the whole scan runs while holding the list's lock.
     */
    public WhitelistAccessory getWhitelistAccessoryForAccessory(PaymentAccessory paymentAccessory) {
        if(!isWhitelistAvailable()) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED));
        }

        String accessorySerialNumber = paymentAccessory.getAccessoryDetails().getSerialNumber();
        // An empty serial number has to be rejected here because every string ends with the empty
        // string, so it would match any entry below.
        if (accessorySerialNumber == null || accessorySerialNumber.isEmpty()) {
            Log.e(TAG, "accessory serial number is missing");
            throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED));
        }

        synchronized (mWhitelist) {
        for (WhitelistAccessory item : mWhitelist) {
            if (item.getSerialNumber() == null) {
                Log.d(TAG, "skipping: whitelist serial number is null");
                continue;
            }
            Log.d(TAG, "comparing serial of item:" + item.getSerialNumber() + " to accessory:" + accessorySerialNumber);
            // The match is on a suffix. For example, an entry serial "XY0012345" matches an
            // accessory that reports "12345".
            if(!item.getSerialNumber().endsWith(accessorySerialNumber)) {
                Log.d(TAG, "skipping: mismatch in serial number");
                continue;
            }

            Log.d(TAG, "pre comparing type of item:" + item.getType() + " to accessory:" + paymentAccessory.getType());
            // This runs before the type check. When the accessory did not report its own type, it
            // takes on this entry's type, so the check below then passes for the serial-matched
            // entry.
            conditionallyUpdateAccessory(paymentAccessory, item);

            Log.d(TAG, "post comparing type of item:" + item.getType() + " to accessory:" + paymentAccessory.getType());
            if(item.getType() != paymentAccessory.getType()) {
                Log.d(TAG, "skipping: mismatch in type");
                continue;
            }
            // A deactivated match throws at once instead of going on to later entries, and the
            // status comparison ignores case.
            if (item.getStatus().equalsIgnoreCase("DEACTIVATED")) {
                Log.e(TAG, "accessory is deactivated.");
                throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_DEACTIVATED));
            }

            Log.d(TAG, "found a match");

            return item;
        }
        }
        
        // Reached when no entry matched on both serial number and type.
        throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED));
    }

    private void conditionallyUpdateAccessory(PaymentAccessory paymentAccessory, WhitelistAccessory item) {
        // A type that the accessory itself reports always wins over the server's value.
        if(paymentAccessory.isTypeProvidedByAccessory()){
            return;
        }

        if (paymentAccessory.getType() != item.getType()) {
            paymentAccessory.setType(item.getType());
            Log.d(TAG, "server indicates different accessory type:" + item.getType() + " applying this now");
        }
    }

    public void setProcessingOptionsContainer(
            ProcessingOptionsContainer processingOptionsContainer) {
        mProcessingOptionsContainer = processingOptionsContainer;
    }

    public ProcessingOptionsContainer getProcessingOptionsContainer() {
        return mProcessingOptionsContainer;
    }
    
    public WhitelistCache getWhitelistCache() {
        return mWhitelistCache;
    }
}
