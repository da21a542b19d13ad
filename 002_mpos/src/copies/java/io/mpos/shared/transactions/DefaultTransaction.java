/*
 * Holds the data of one payment transaction: amount, currency, type, identifiers, status, and
 * detail objects for payment, processing, refund, clearing, card, shopper and receipts. The
 * constructor fills most detail objects with empty defaults and leaves clearing details, receipts,
 * state and the linked transaction null. mergeWithTransaction later folds in a second transaction:
 * it copies only the values that transaction has set and hands each detail object to that object's
 * own merge method. isCustomerIdentificationRequired reads the authorisation response code from
 * the payment details' ARPC data. propagateStateChange stores a new state and posts it on the
 * event bus, while equals and hashCode look only at the identifier.
 */
package io.mpos.shared.transactions;

import io.mpos.core.transactions.receipts.DefaultClearingDetails;
import io.mpos.core.transactions.receipts.EmvTransactionData;
import io.mpos.workflow.Workflow;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.CardDetails;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.ProcessingDetails;
import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.ShopperDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionDetails;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;

import java.math.BigDecimal;

public class DefaultTransaction implements Transaction {
    private static final String TAG = "Transaction";

    /**
     * Authorisation response code in the ARPC data that asks for the customer's identification.
     */
    private static final byte[] HONOR_WITH_IDENTIFICATION_CODE = EnDecodeHelper.toHex("30:38");

    private BigDecimal mAmount;
    private Currency mCurrency;
    private String mSubject;
    private String mStatementDescriptor;
    private TransactionType mType;
    /**
     * Starts as UNKNOWN and is kept apart from mType; mergeWithTransaction never copies it, so
     * only setInternalTypeOverride changes it.
     */
    private TransactionType mInternalTypeOverride;
    private boolean mAutoCapture;
    /**
     * Left null by the constructor and not copied by mergeWithTransaction; it changes only through
     * setState or propagateStateChange.
     */
    private TransactionState mState;
    private TransactionStatus mStatus;
    /**
     * Besides holding status details, this object supplies the message for the error that getError
     * builds when none has been set.
     */
    private DefaultTransactionStatusDetails mStateDetails;
    /**
     * Once getError builds an error from the status details, it is cached here. Later changes to
     * the status details do not alter the returned error unless setError replaces it.
     */
    private MposError mError;
    private String mSessionIdentifier;
    private String mIdentifier;
    private String mGroupIdentifier;
    private String mReferencedTransactionIdentifier;
    private String mCustomIdentifier;
    /**
     * Zero means not yet known. mergeWithTransaction takes the other transaction's timestamp only
     * when it is above zero, so a zero never overwrites a real value.
     */
    private long mCreatedTimestamp;
    private boolean mCaptured;

    private TransactionDetails mDetails;
    private PaymentDetails mPaymentDetails;
    private EmvTransactionData mReceiptDetails;
    private ProcessingDetails mProcessingDetails;
    private RefundDetails mRefundDetails;
    /**
     * Null until setClearingDetails is called or the first merge brings clearing details.
     */
    private ClearingDetails mClearingDetails;
    private CardDetails mCardDetails;
    private ShopperDetails mShopperDetails;

    private Receipt mMerchantReceipt;
    private Receipt mCustomerReceipt;

    private TransactionExecuteRoute mExecuteRoute;
    private Provider mProvider;

    private WorkflowInteraction mWorkflowInteraction;
    private Workflow mWorkflowAbort;
    /**
     * A random UUID made once per instance. No setter or merge touches it, so it stays fixed for
     * the object's lifetime.
     */
    private String mSdkUniqueIdentifier;
    private TransactionFlags mFlags;
    private AbstractPaymentAccessory mAccessory;
    /**
     * Holds a reference to another DefaultTransaction object, so changes made through one holder
     * are seen by every holder.
     */
    private DefaultTransaction mPreviousTransaction;
    private boolean mUnableToGoOnline = false;

    public DefaultTransaction(BigDecimal amount, Currency currency, TransactionType type) {
        mAmount = amount;
        mCurrency = currency;

        // Every new transaction starts INITIALIZED; mergeWithTransaction replaces the status only
        // with a non-null one.
        mStatus = TransactionStatus.INITIALIZED;
        mStateDetails = new DefaultTransactionStatusDetails();

        mType = type;
        mInternalTypeOverride = TransactionType.UNKNOWN;
        mAutoCapture = true;

        mIdentifier = null;
        mCustomIdentifier = null;
        mStatementDescriptor = null;
        mCreatedTimestamp = 0L;

        mDetails = new DefaultTransactionDetails();
        mReceiptDetails = new DefaultReceiptDetails();

        mProcessingDetails = new DefaultProcessingDetails();
        mPaymentDetails = new DefaultPaymentDetailsFactory().createPaymentDetails(PaymentDetailsScheme.UNKNOWN);    // updated later through mergeWithPaymentDetails(...) in mergeWithTransaction
        mRefundDetails = new DefaultRefundDetails();
        mCardDetails = new DefaultCardDetails();
        mShopperDetails = new DefaultShopperDetails();

        mExecuteRoute = TransactionExecuteRoute.INTERNAL;
        mError = null;
        // Each instance gets its own identifier here, even before the server identifier is known.
        mSdkUniqueIdentifier = Helper.createRandomUUID();
        mFlags = new TransactionFlags();
    }

    /**
     * Copies the other transaction's values into this one field by field. In most cases a null,
     * zero or unset value in the argument leaves the current value in place, so repeated merges
     * only add information. The argument must be a DefaultTransaction, because the method casts it
     * to that type.
     */
    public void mergeWithTransaction(Transaction transaction) {
        if (transaction.getIdentifier() != null) {
            mIdentifier = transaction.getIdentifier();
        }

        // A null amount or one equal to 0.0 keeps the current amount. For example, merging a
        // result with amount 0.0 into a transaction of 10.00 leaves 10.00.
        if (transaction.getAmount() != null && !transaction.getAmount().equals(new BigDecimal("0.0"))) {
            mAmount = transaction.getAmount();
        }

        if (transaction.getGroupIdentifier() != null) {
            mGroupIdentifier = transaction.getGroupIdentifier();
        }

        if (transaction.getReferencedTransactionIdentifier() != null) {
            mReferencedTransactionIdentifier = transaction.getReferencedTransactionIdentifier();
        }

        if (transaction.getCurrency() != null) {
            mCurrency = transaction.getCurrency();
        }

        if (transaction.getCreatedTimestamp() > 0L) {
            mCreatedTimestamp = transaction.getCreatedTimestamp();
        }

        // Unlike most fields, the captured flag is always overwritten, so a false in the argument
        // clears a true here.
        mCaptured = transaction.isCaptured();

        if (transaction.getStatus() != null) {
            mStatus = transaction.getStatus();
        }

        if (transaction.getType() != null) {
            mType = transaction.getType();
        }

        // The auto-capture flag is also always overwritten, and reaching it needs the cast to
        // DefaultTransaction.
        mAutoCapture = ((DefaultTransaction) transaction).isAutoCapture();

        if (transaction.getCustomIdentifier() != null) {
            mCustomIdentifier = transaction.getCustomIdentifier();
        }

        if (transaction.getSubject() != null) {
            mSubject = transaction.getSubject();
        }

        if (transaction.getStatementDescriptor() != null) {
            mStatementDescriptor = transaction.getStatementDescriptor();
        }

        // This and the following detail merges cast this object's own detail fields to their
        // default implementations. Any value passed to the matching setters must therefore be of
        // those types, or the merge fails with a ClassCastException.
        if (transaction.getPaymentDetails() != null) {
            ((DefaultPaymentDetails) mPaymentDetails).mergeWithPaymentDetails(transaction.getPaymentDetails());
        }

        // The second argument tells the processing details whether this transaction already has a
        // session identifier.
        if (transaction.getProcessingDetails() != null) {
            ((DefaultProcessingDetails) mProcessingDetails).mergeWithProcessingDetails(transaction.getProcessingDetails(), mSessionIdentifier != null);
        }

        if (transaction.getClearingDetails() != null) {
            // Clearing details are the only detail object created lazily, on the first merge that
            // carries them.
            if (mClearingDetails == null) {
                mClearingDetails = new DefaultClearingDetails();
            }
            ((DefaultClearingDetails) mClearingDetails).copyFrom(transaction.getClearingDetails());
        }

        if (transaction.getCardDetails() != null) {
            ((DefaultCardDetails) mCardDetails).mergeWithCardDetails(transaction.getCardDetails());
        }

        if (transaction.getShopperDetails() != null) {
            ((DefaultShopperDetails) mShopperDetails).mergeWithShopperDetails(transaction.getShopperDetails());
        }

        if (((DefaultTransaction) transaction).getReceiptDetails() != null) {
            ((DefaultReceiptDetails) mReceiptDetails).mergeWithReceiptDetails(((DefaultTransaction) transaction).getReceiptDetails());
        }

        if (transaction.getStatusDetails() != null) {
            // Status details are merged into the existing object, not replaced.
            mStateDetails.mergeWithStateDetails(transaction.getStatusDetails());
        }

        if (transaction.getRefundDetails() != null) {
            ((DefaultRefundDetails) mRefundDetails).mergeWithRefundDetails(transaction.getRefundDetails());
        }

        // The linked transaction is taken by reference, not merged field by field.
        if (((DefaultTransaction) transaction).getPreviousTransaction() != null) {
            mPreviousTransaction = ((DefaultTransaction) transaction).getPreviousTransaction();
        }

        // Receipts are replaced as whole objects when the argument has them; a null receipt keeps
        // the current one.
        if (transaction.getMerchantReceipt() != null) {
            mMerchantReceipt = transaction.getMerchantReceipt();
        }

        if (transaction.getCustomerReceipt() != null) {
            mCustomerReceipt = transaction.getCustomerReceipt();
        }
    }

    /**
     * Returns true only for a chip (ICC) payment with the MASTERCARD scheme whose ARPC data holds
     * an authorisation response code equal to HONOR_WITH_IDENTIFICATION_CODE. Every other case
     * returns false, including missing ARPC data.
     */
    public boolean isCustomerIdentificationRequired() {
        if (getPaymentDetails().getSource() != PaymentDetailsSource.ICC) {
            Log.t(TAG, "no identification required, not a ICC transaction");
            return false;
        }
        if (getPaymentDetails().getScheme() != PaymentDetailsScheme.MASTERCARD) {
            Log.t(TAG, "no identification required, not mastercard");
            return false;
        }

        // The cast means the payment details must be a DefaultPaymentDetails.
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) getPaymentDetails());
        // Only the first primitive TLV carrying the authorisation response code tag decides the
        // result. Later TLVs are never looked at, because both branches return.
        for (TlvObject tlvObject : wrapper.getDataArpc()) {
            if (tlvObject instanceof PrimitiveTlv && ((PrimitiveTlv) tlvObject).hasThisTag(TagAuthorisationResponseCode.TAG_BYTES)) {
                byte[] actualArc = TagAuthorisationResponseCode.wrap((PrimitiveTlv) tlvObject).getValue();
                Log.t(TAG, "comparing: actualArc=" + EnDecodeHelper.fromHex(actualArc) + " with " +
                        "honorArc=" + EnDecodeHelper.fromHex(HONOR_WITH_IDENTIFICATION_CODE));
                // Both values are turned into hex strings before comparing, because equals on byte
                // arrays compares references and not contents.
                if (!EnDecodeHelper.fromHex(actualArc).equals(EnDecodeHelper.fromHex(HONOR_WITH_IDENTIFICATION_CODE))) {
                    return false;
                } else {
                    Log.t(TAG, "identification required");
                    return true;
                }
            }
        }
        // Reached when no ARPC TLV carries the authorisation response code.
        return false;
    }

    @Override
    public BigDecimal getAmount() {
        return mAmount;
    }

    @Override
    public Currency getCurrency() {
        return mCurrency;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    @Override
    public TransactionType getType() {
        return mType;
    }

    public TransactionType getInternalTypeOverride() {
        return mInternalTypeOverride;
    }

    @Override
    public boolean isCaptured() {
        return mCaptured;
    }

    @Override
    public TransactionDetails getDetails() {
        return mDetails;
    }

    @Override
    public PaymentDetails getPaymentDetails() {
        return mPaymentDetails;
    }

    @Override
    public RefundDetails getRefundDetails() {
        return mRefundDetails;
    }

    @Override
    public ClearingDetails getClearingDetails() {
        return mClearingDetails;
    }

    @Override
    public CardDetails getCardDetails() {
        return mCardDetails;
    }

    @Override
    public ShopperDetails getShopperDetails() {
        return mShopperDetails;
    }

    @Override
    public String getStatementDescriptor() {
        return mStatementDescriptor;
    }

    @Override
    public TransactionState getState() {
        return mState;
    }

    public void setState(TransactionState state) {
        mState = state;
    }

    @Override
    public TransactionStatus getStatus() {
        return mStatus;
    }

    @Override
    public DefaultTransactionStatusDetails getStatusDetails() {
        return mStateDetails;
    }

    /**
     * Returns the error given to setError if there is one. Otherwise it builds a TRANSACTION_ERROR
     * from the status details' developer description and caches it. Since the constructor always
     * creates status details, the result is null only when setStatusDetails(null) was called and
     * no error was set.
     */
    @Override
    public MposError getError() {
        if (mError == null && mStateDetails != null) {
            mError = new DefaultMposError(ErrorType.TRANSACTION_ERROR, mStateDetails.getDeveloperDescription());
        }
        return mError;
    }

    public void setError(MposError error) {
        mError = error;
    }

    @Override
    public String getSessionIdentifier() {
        return mSessionIdentifier;
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String getGroupIdentifier() {
        return mGroupIdentifier;
    }

    @Override
    public String getReferencedTransactionIdentifier() {
        return mReferencedTransactionIdentifier;
    }

    @Override
    public String getCustomIdentifier() {
        return mCustomIdentifier;
    }

    @Override
    public long getCreatedTimestamp() {
        return mCreatedTimestamp;
    }

    public EmvTransactionData getReceiptDetails() {
        return mReceiptDetails;
    }

    @Override
    public ProcessingDetails getProcessingDetails() {
        return mProcessingDetails;
    }

    @Override
    public boolean canBeAborted() {
        // True only when an abort workflow has been set and it reports itself complete; with no
        // abort workflow the answer is false.
        return getWorkflowAbort() != null && getWorkflowAbort().isComplete();
    }

    @Override
    public Receipt getMerchantReceipt() {
        return mMerchantReceipt;
    }

    @Override
    public Receipt getCustomerReceipt() {
        return mCustomerReceipt;
    }

    public Provider getProvider() {
        return mProvider;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public void setCustomIdentifier(String customIdentifier) {
        mCustomIdentifier = customIdentifier;
    }

    public TransactionExecuteRoute getExecuteRoute() {
        return mExecuteRoute;
    }

    public boolean isAutoCapture() {
        return mAutoCapture;
    }

    public void setAutoCapture(boolean autoCapture) {
        mAutoCapture = autoCapture;
    }

    public void setGroupIdentifier(String groupIdentifier) {
        mGroupIdentifier = groupIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setStatus(TransactionStatus status) {
        mStatus = status;
    }

    public void setSessionIdentifier(String sessionIdentifier) {
        mSessionIdentifier = sessionIdentifier;
    }

    public void setCaptured(boolean captured) {
        mCaptured = captured;
    }

    public void setDetails(TransactionDetails details) {
        mDetails = details;
    }

    /**
     * Callers should pass a DefaultPaymentDetails, since mergeWithTransaction and
     * isCustomerIdentificationRequired cast this field to that type.
     */
    public void setPaymentDetails(PaymentDetails paymentDetails) {
        mPaymentDetails = paymentDetails;
    }

    public void setProcessingDetails(ProcessingDetails processingDetails) {
        mProcessingDetails = processingDetails;
    }

    public void setRefundDetails(RefundDetails refundDetails) {
        mRefundDetails = refundDetails;
    }

    public void setClearingDetails(ClearingDetails clearingDetails) {
        mClearingDetails = clearingDetails;
    }

    public void setCardDetails(CardDetails cardDetails) {
        mCardDetails = cardDetails;
    }

    public void setShopperDetails(ShopperDetails shopperDetails) {
        mShopperDetails = shopperDetails;
    }

    public void setAccessory(AbstractPaymentAccessory accessory) {
        mAccessory = accessory;
    }

    public void setProvider(Provider provider) {
        mProvider = provider;
    }

    public void setReceiptDetails(EmvTransactionData receiptDetails) {
        mReceiptDetails = receiptDetails;
    }

    /**
     * The status details feed both mergeWithTransaction and getError's fallback message, and
     * getError keeps any error it has already cached.
     */
    public void setStatusDetails(DefaultTransactionStatusDetails stateDetails) {
        mStateDetails = stateDetails;
    }

    public void setMerchantReceipt(Receipt merchantReceipt) {
        mMerchantReceipt = merchantReceipt;
    }

    public void setCustomerReceipt(Receipt customerReceipt) {
        mCustomerReceipt = customerReceipt;
    }

    public void setInternalTypeOverride(TransactionType transactionTypeInternal) {
        mInternalTypeOverride = transactionTypeInternal;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        mCreatedTimestamp = createdTimestamp;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        mReferencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        mStatementDescriptor = statementDescriptor;
    }

    public void setExecuteRoute(TransactionExecuteRoute executeRoute) {
        mExecuteRoute = executeRoute;
    }

    public boolean isUnableToGoOnline() {
        return mUnableToGoOnline;
    }

    public void setUnableToGoOnline(boolean unableToGoOnline) {
        mUnableToGoOnline = unableToGoOnline;
    }

    @Override
    public boolean equals(Object o) {
        // Two transactions are equal when their identifiers are equal. Two transactions that both
        // have a null identifier count as equal even if every other field differs.
        if (this == o) return true;
        if (!(o instanceof DefaultTransaction)) return false;

        DefaultTransaction that = (DefaultTransaction) o;

        if (mIdentifier != null ? !mIdentifier.equals(that.mIdentifier) : that.mIdentifier != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the identifier, with zero for null. Setting the
        // identifier after the object is placed in a hash-based collection changes its hash.
        return mIdentifier != null ? mIdentifier.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Prints the scalar fields and most detail objects. The accessory, provider, workflows,
        // card and shopper details and the linked transaction are not printed.
        return "DefaultTransaction{" +
                "mAmount=" + mAmount +
                ", mCurrency=" + mCurrency +
                ", mSubject='" + mSubject + '\'' +
                ", mStatementDescriptor='" + mStatementDescriptor + '\'' +
                ", mType=" + mType +
                ", mInternalTypeOverride=" + mInternalTypeOverride +
                ", mState=" + mState +
                ", mStatus=" + mStatus +
                ", mStateDetails=" + mStateDetails +
                ", mError=" + mError +
                ", mSessionIdentifier='" + mSessionIdentifier + '\'' +
                ", mIdentifier='" + mIdentifier + '\'' +
                ", mGroupIdentifier='" + mGroupIdentifier + '\'' +
                ", mReferencedTransactionIdentifier='" + mReferencedTransactionIdentifier + '\'' +
                ", mCustomIdentifier='" + mCustomIdentifier + '\'' +
                ", mCreatedTimestamp=" + mCreatedTimestamp +
                ", mCaptured=" + mCaptured +
                ", mDetails=" + mDetails +
                ", mPaymentDetails=" + mPaymentDetails +
                ", mReceiptDetails=" + mReceiptDetails +
                ", mProcessingDetails=" + mProcessingDetails +
                ", mRefundDetails=" + mRefundDetails +
                ", mClearingDetails=" + mClearingDetails +
                ", mMerchantReceipt=" + mMerchantReceipt +
                ", mCustomerReceipt=" + mCustomerReceipt +
                ", mSdkUniqueIdentifier='" + mSdkUniqueIdentifier + '\'' +
                ", mFlags=" + mFlags +
                ", mUnableToGoOnline" + mUnableToGoOnline +
                '}';
    }

    public AbstractPaymentAccessory getAccessory() {
        return mAccessory;
    }

    public Workflow getWorkflowAbort() {
        return mWorkflowAbort;
    }

    public void setWorkflowAbort(Workflow workflowAbort) {
        mWorkflowAbort = workflowAbort;
    }

    public TransactionFlags getFlags() {
        return mFlags;
    }

    public DefaultTransaction getPreviousTransaction() {
        return mPreviousTransaction;
    }

    public void setPreviousTransaction(DefaultTransaction previousTransaction) {
        mPreviousTransaction = previousTransaction;
    }

    public WorkflowInteraction getWorkflowInteraction() {
        return mWorkflowInteraction;
    }

    public void setWorkflowInteraction(WorkflowInteraction workflowInteraction) {
        mWorkflowInteraction = workflowInteraction;
    }

    public void propagateStateChange(TransactionState state) {
        // The state is stored before the event is posted, so subscribers that call getState see
        // the new value. The event also carries canBeAborted as it stands at posting time.
        setState(state);
        BusProvider.getInstance().post(new TransactionStateChangedBusEvent(this, state, canBeAborted()));
    }
}
