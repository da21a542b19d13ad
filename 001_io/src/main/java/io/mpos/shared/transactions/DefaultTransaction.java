/*
 * DefaultTransaction holds the changing state of one payment: amount, currency, type, status and a
 * set of detail objects. The constructor creates most of these detail objects up front, so readers
 * can use them without null checks. Updates come either through the setters or through
 * mergeWithTransaction. The merge copies only the non-null or non-zero values of another
 * transaction onto this one and hands nested details to their own merge methods.
 * propagateStateChange records a new state and posts it on the event bus.
 * isCustomerIdentificationRequired reads the authorisation response code from the ARPC data of an
 * ICC MasterCard payment. Equality and hashing depend only on the identifier.
 */
package io.mpos.shared.transactions;

import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.receipt.impl.ClearingDetailsImpl;
import io.mpos.receipt.impl.EmvTransactionData;
import io.mpos.accessory.workflow.AbortableWorkflow;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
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
import io.mpos.transactions.DccDetails;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.ProcessingDetails;
import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.ShopperDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionDetails;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionVerificationResults;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;

import java.math.BigDecimal;
import java.util.TimeZone;

public class DefaultTransaction implements Transaction {

    /**
     * Log tag passed to every Log.t call in this class.
     */
    private static final String TAG = "Transaction";

    /**
     * Authorisation response code that isCustomerIdentificationRequired compares against. The
     * comparison is made on the hex string forms of both values, not on the raw bytes.
     */
    private static final byte[] HONOR_WITH_IDENTIFICATION_CODE = EnDecodeHelper.toHex("30:38");
    // general
    private BigDecimal mAmount;
    private Currency mCurrency;
    private String mSubject;
    private String mStatementDescriptor;
    private TransactionType mType;
    private TransactionMode mMode;
    /**
     * Starts as UNKNOWN. It is changed only through its setter; mergeWithTransaction never copies
     * it.
     */
    private TransactionType mInternalTypeOverride;
    private boolean mAutoCapture;
    /**
     * Null until setState or propagateStateChange is called, because the constructor does not set
     * it.
     */
    private TransactionState mState;
    private TransactionStatus mStatus;
    private DefaultTransactionStatusDetails mStatusDetails;
    /**
     * Stays null until setError is called or getError builds one lazily. Because of this, toString
     * can show null here even when getError would return an error.
     */
    private MposError mError;
    private String mSessionIdentifier;
    private String mIdentifier;
    private String mGroupIdentifier;
    private String mReferencedTransactionIdentifier;
    private String mCustomIdentifier;
    /**
     * Zero means the timestamp is unset. mergeWithTransaction takes a new timestamp only when it
     * is positive, so a zero or negative incoming value never clears a known time.
     */
    private long mCreatedTimestamp;
    private TimeZone mCreatedTimeZone;
    /**
     * Copied on every merge, because a primitive has no null state that could signal "no value".
     */
    private boolean mCaptured;

    // details
    private TransactionDetails mDetails;
    private PaymentDetails mPaymentDetails;
    private EmvTransactionData mReceiptDetails;
    private ProcessingDetails mProcessingDetails;
    private RefundDetails mRefundDetails;
    private ClearingDetails mClearingDetails;
    private CardDetails mCardDetails;
    private ShopperDetails mShopperDetails;
    private DccDetails mDccDetails;
    /**
     * The only detail object here that the constructor leaves null. The merge replaces it by
     * reference instead of merging it.
     */
    private DefaultGiftCardDetails mGiftCardDetails;
    private TransactionVerificationResults mVerificationResults;

    private Receipt mMerchantReceipt;
    private Receipt mCustomerReceipt;

    /**
     * Starts as INTERNAL. mergeWithTransaction does not copy it, so only setExecuteRoute changes
     * it.
     */
    private TransactionExecuteRoute mExecuteRoute;
    private Provider mProvider;

    private AccessoryDetails mAccessoryDetails;

    private String mConfigurationToken;

    private WorkflowInteraction mWorkflowInteraction;
    /**
     * canBeAborted asks this workflow, so the value posted by propagateStateChange depends on it
     * being set.
     */
    private AbortableWorkflow mWorkflowAbort;

    /**
     * A fresh random UUID for each instance. It takes no part in equals or hashCode.
     */
    private String mSdkUniqueIdentifier;
    /**
     * Created once in the constructor and never replaced, because there is no setter. Callers
     * therefore change this same object in place.
     */
    private TransactionFlags mFlags;
    private AbstractPaymentAccessory mAccessory;

    /**
     * Replaced by reference during a merge. toString prints this transaction's toString inside its
     * own, so the whole chain of previous transactions is printed.
     */
    private DefaultTransaction mPreviousTransaction;

    private boolean mUnableToGoOnline = false;
    private boolean mOverwriteTypeToRefund = false;

    /**
     * Sets the defaults that later code relies on: status INITIALIZED, mode ONLINE, auto capture
     * on, route INTERNAL, internal type UNKNOWN. Payment details come from the factory for the
     * UNKNOWN scheme, and accessory details are built from four nulls. State, error, provider,
     * gift card details, verification results and both receipts stay null. mergeWithTransaction
     * casts the detail fields to their Default implementations, so objects created here must not
     * be swapped for other implementations if merging is still needed.
     */
    public DefaultTransaction(BigDecimal amount, Currency currency, TransactionType type) {
        this.mAmount = amount;
        this.mCurrency = currency;
        this.mStatus = TransactionStatus.INITIALIZED;
        this.mMode = TransactionMode.ONLINE;
        this.mStatusDetails = new DefaultTransactionStatusDetails();
        this.mType = type;
        this.mInternalTypeOverride = TransactionType.UNKNOWN;
        this.mAutoCapture = true;
        this.mIdentifier = null;
        this.mCustomIdentifier = null;
        this.mStatementDescriptor = null;
        this.mCreatedTimestamp = 0;
        this.mDetails = new DefaultTransactionDetails();
        this.mReceiptDetails = new DefaultReceiptDetails();
        this.mProcessingDetails = new DefaultProcessingDetails();
        this.mPaymentDetails = new DefaultPaymentDetailsFactory().createPaymentDetails(PaymentDetailsScheme.UNKNOWN);
        this.mRefundDetails = new DefaultRefundDetails();
        this.mClearingDetails = new ClearingDetailsImpl();
        this.mCardDetails = new DefaultCardDetails();
        this.mShopperDetails = new DefaultShopperDetails();
        this.mExecuteRoute = TransactionExecuteRoute.INTERNAL;
        this.mDccDetails = new DefaultDccDetails();
        this.mAccessoryDetails = new DefaultAccessoryDetails(null, null, null, null);
        this.mError = null;
        this.mSdkUniqueIdentifier = Helper.createRandomUUID();
        this.mFlags = new TransactionFlags();
    }

    /**
     * Overlays another transaction's data onto this one in place. Most scalars are taken only when
     * the incoming value is non-null. Nested details are merged into the existing objects. Gift
     * card details, the previous transaction and both receipts are replaced by reference. The
     * argument must be a DefaultTransaction, or the casts throw ClassCastException. A null
     * argument throws NullPointerException on the first line. These fields are never touched here
     * and keep their current values: state, error, execute route, provider, accessory, flags,
     * workflow links, verification results, internal type override and both boolean flags.
     */
    public void mergeWithTransaction(Transaction transaction) {
        if (((DefaultTransaction)transaction).getConfigurationToken() != null) {
            this.mConfigurationToken = ((DefaultTransaction)transaction).getConfigurationToken();
        }
        if (transaction.getMode() != null) {
            this.mMode = transaction.getMode();
        }

        if (transaction.getSessionIdentifier() != null) {
            this.mSessionIdentifier = transaction.getSessionIdentifier();
        }
        if (transaction.getIdentifier() != null) {
            this.mIdentifier = transaction.getIdentifier();
        }

        // compareTo ignores scale, so 0.00 also counts as zero. For example, if this transaction
        // holds 10.00 and the incoming one holds 0.00, the result stays 10.00. If the incoming one
        // holds 5.00, the result becomes 5.00.
        if (transaction.getAmount() != null && transaction.getAmount().compareTo(BigDecimal.ZERO) != 0) {
            this.mAmount = transaction.getAmount();
        }
        if (transaction.getGroupIdentifier() != null) {
            this.mGroupIdentifier = transaction.getGroupIdentifier();
        }
        if (transaction.getReferencedTransactionIdentifier() != null) {
            this.mReferencedTransactionIdentifier = transaction.getReferencedTransactionIdentifier();
        }

        if (transaction.getCurrency() != null) {
            this.mCurrency = transaction.getCurrency();
        }

        if (transaction.getCreatedTimestamp() > 0) {
            this.mCreatedTimestamp = transaction.getCreatedTimestamp();
        }
        this.mCaptured = transaction.isCaptured();

        if (transaction.getStatus() != null) {
            this.mStatus = transaction.getStatus();
        }
        if (transaction.getType() != null) {
            this.mType = transaction.getType();
        }

        // Copied without a check, so an incoming false turns off auto capture even if it was on
        // here.
        this.mAutoCapture = ((DefaultTransaction)transaction).isAutoCapture();
        if (transaction.getCustomIdentifier() != null) {
            this.mCustomIdentifier = transaction.getCustomIdentifier();
        }
        if (transaction.getSubject() != null) {
            this.mSubject = transaction.getSubject();
        }
        if (transaction.getStatementDescriptor() != null) {
            this.mStatementDescriptor = transaction.getStatementDescriptor();
        }

        if (transaction.getPaymentDetails() != null) {
            ((DefaultPaymentDetails)this.mPaymentDetails).mergeWithPaymentDetails(transaction.getPaymentDetails());
        }
        // Runs after the session identifier is merged above. The boolean passed here therefore
        // reflects a session identifier that came from either transaction.
        if (transaction.getProcessingDetails() != null) {
            ((DefaultProcessingDetails) this.mProcessingDetails).mergeWithProcessingDetails(transaction.getProcessingDetails(), this.mSessionIdentifier != null);
        }
        // Uses copyFrom on ClearingDetailsImpl rather than a merge method, which is why the field
        // must hold a ClearingDetailsImpl.
        if (transaction.getClearingDetails() != null) {
            ((ClearingDetailsImpl)this.mClearingDetails).copyFrom(transaction.getClearingDetails());
        }
        if (transaction.getCardDetails() != null) {
            ((DefaultCardDetails)this.mCardDetails).mergeWithCardDetails(transaction.getCardDetails());
        }
        if (transaction.getShopperDetails() != null) {
            ((DefaultShopperDetails)this.mShopperDetails).mergeWithShopperDetails(transaction.getShopperDetails());
        }
        if (transaction.getDccDetails() != null) {
            ((DefaultDccDetails)this.mDccDetails).mergeWithDccDetails(transaction.getDccDetails());
        }
        if (transaction.getGiftCardDetails() != null) {
            this.mGiftCardDetails = transaction.getGiftCardDetails();
        }
        if (((DefaultTransaction)transaction).getReceiptDetails() != null) {
            ((DefaultReceiptDetails)this.mReceiptDetails).mergeWithReceiptDetails(((DefaultTransaction)transaction).getReceiptDetails());
        }

        // Merges into the existing status details object. getError builds its error from that
        // object later, so a merge before the first getError call affects the error text.
        if (transaction.getStatusDetails() != null) {
            this.mStatusDetails.mergeWithStatusDetails(transaction.getStatusDetails());
        }

        if (transaction.getRefundDetails() != null) {
            ((DefaultRefundDetails)this.mRefundDetails).mergeWithRefundDetails(transaction.getRefundDetails());
        }

        if (((DefaultTransaction)transaction).getPreviousTransaction() != null) {
            this.mPreviousTransaction = ((DefaultTransaction)transaction).getPreviousTransaction();
        }

        if (transaction.getMerchantReceipt() != null) {
            this.mMerchantReceipt = transaction.getMerchantReceipt();
        }

        if (transaction.getCustomerReceipt() != null) {
            this.mCustomerReceipt = transaction.getCustomerReceipt();
        }

        if (transaction.getDetails() != null) {
            ((DefaultTransactionDetails)this.mDetails).mergeWithTransactionDetails(transaction.getDetails());
        }

        // Both sides are cast to DefaultAccessoryDetails, including the incoming transaction's
        // value.
        if (transaction.getAccessoryDetails() != null) {
            ((DefaultAccessoryDetails)this.mAccessoryDetails).mergeWithAccessoryDetails(((DefaultAccessoryDetails) transaction.getAccessoryDetails()));
        }
    }

    /**
     * Returns true only when all three checks pass: the card was read from the chip (ICC), the
     * scheme is MASTERCARD, and the ARPC data holds an authorisation response code equal to
     * HONOR_WITH_IDENTIFICATION_CODE. The payment details must be a DefaultPaymentDetails, or the
     * wrapper cast fails.
     */
    public boolean isCustomerIdentificationRequired() {
        if (this.getPaymentDetails().getSource() != PaymentDetailsSource.ICC) {
            Log.t(TAG, "no identification required, not a ICC transaction");
            return false;
        }
        // Is this MasterCard?
        if (this.getPaymentDetails().getScheme() != PaymentDetailsScheme.MASTERCARD) {
            Log.t(TAG, "no identification required, not mastercard");
            return false;
        }
        // the arc is taken from the arpc data
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(((DefaultPaymentDetails) this.getPaymentDetails()));
        // The ARPC TLV list is scanned in order. An empty list falls through to the false at the
        // end.
        TlvObject[] tlvs = iccWrapper.getDataArpc();

        // lookup the arc. if we find it, we are done
        for (TlvObject tlv : tlvs) {
            if (tlv instanceof PrimitiveTlv) {
                PrimitiveTlv primitiveTlv = (PrimitiveTlv) tlv;
                // The first primitive TLV with the authorisation response code tag decides the
                // result, whichever way it goes. Any later TLVs are not examined.
                if (primitiveTlv.hasThisTag(TagAuthorisationResponseCode.TAG_BYTES)) {
                    TagAuthorisationResponseCode tag = TagAuthorisationResponseCode.wrap(primitiveTlv);
                    byte[] actualArc = tag.getValue();

                    Log.t(TAG, "comparing: actualArc=" + EnDecodeHelper.fromHex(actualArc) + " with honorArc=" + EnDecodeHelper.fromHex(HONOR_WITH_IDENTIFICATION_CODE));

                    // is this a honor with identification arc?
                    if (EnDecodeHelper.fromHex(actualArc).equals(EnDecodeHelper.fromHex(HONOR_WITH_IDENTIFICATION_CODE))) {
                        Log.t(TAG, "identification required");
                        return true;
                    }
                    return false;
                }
            }
        }
        // Reached when no primitive TLV carries the authorisation response code tag.
        return false;
    }

    @Override
    public BigDecimal getAmount() {
        return this.mAmount;
    }

    @Override
    public Currency getCurrency() {
        return this.mCurrency;
    }

    @Override
    public String getSubject() {
        return this.mSubject;
    }

    @Override
    public TransactionType getType() {
        return this.mType;
    }

    @Override
    public TransactionMode getMode() {
        return this.mMode;
    }

    public void setMode(TransactionMode mode) {
        this.mMode = mode;
    }

    public TransactionType getInternalTypeOverride() {
        return this.mInternalTypeOverride;
    }

    @Override
    public boolean isCaptured() {
        return this.mCaptured;
    }

    @Override
    public TransactionDetails getDetails() {
        return this.mDetails;
    }

    @Override
    public PaymentDetails getPaymentDetails() {
        return this.mPaymentDetails;
    }

    @Override
    public RefundDetails getRefundDetails() {
        return this.mRefundDetails;
    }

    @Override
    public ClearingDetails getClearingDetails() {
        return this.mClearingDetails;
    }

    @Override
    public CardDetails getCardDetails() {
        return this.mCardDetails;
    }

    @Override
    public ShopperDetails getShopperDetails() {
        return this.mShopperDetails;
    }

    @Override
    public DccDetails getDccDetails() {
        return this.mDccDetails;
    }

    @Override
    public DefaultGiftCardDetails getGiftCardDetails() {
        return this.mGiftCardDetails;
    }

    @Override
    public String getStatementDescriptor() {
        return this.mStatementDescriptor;
    }

    @Override
    public TransactionState getState() {
        return this.mState;
    }

    public void setState(TransactionState state) {
        this.mState = state;
    }

    @Override
    public TransactionStatus getStatus() {
        return this.mStatus;
    }

    @Override
    public DefaultTransactionStatusDetails getStatusDetails() {
        return this.mStatusDetails;
    }

    /**
     * Builds a TRANSACTION_ERROR from the status details' developer description, whatever the
     * status is, the first time it is called while no error is set. The result is cached in
     * mError, so later changes to the status details do not change the returned error unless
     * setError is called.
     */
    @Override
    public MposError getError() {
        if (this.mError==null && this.mStatusDetails!=null) {
            this.mError = new DefaultMposError(ErrorType.TRANSACTION_ERROR, this.mStatusDetails.getDeveloperDescription());
        }
        return this.mError;
    }

    public void setError(MposError error) {
        this.mError = error;
    }

    @Override
    public String getSessionIdentifier() {
        return this.mSessionIdentifier;
    }

    @Override
    public String getIdentifier() {
        return this.mIdentifier;
    }

    @Override
    public String getGroupIdentifier() {
        return this.mGroupIdentifier;
    }

    @Override
    public String getReferencedTransactionIdentifier() {
        return this.mReferencedTransactionIdentifier;
    }

    @Override
    public String getCustomIdentifier() {
        return this.mCustomIdentifier;
    }

    @Override
    public long getCreatedTimestamp() {
        return this.mCreatedTimestamp;
    }

    public EmvTransactionData getReceiptDetails() {
        return mReceiptDetails;
    }

    @Override
    public ProcessingDetails getProcessingDetails() {
        return this.mProcessingDetails;
    }

    /**
     * Returns false when no abortable workflow is attached. Otherwise it passes on that workflow's
     * own answer.
     */
    @Override
    public boolean canBeAborted() {
        if (getWorkflowAbort()!=null && getWorkflowAbort().canBeAborted()) {
            return true;
        }

        return false;
    }

    @Override
    public Receipt getMerchantReceipt() {
        return this.mMerchantReceipt;
    }

    @Override
    public Receipt getCustomerReceipt() {
        return this.mCustomerReceipt;
    }


    public Provider getProvider() {
        return mProvider;
    }

    //--------------------------------------------------------------
    // SETTERS
    //--------------------------------------------------------------

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public void setCustomIdentifier(String customIdentifier) {
        this.mCustomIdentifier = customIdentifier;
    }

    public TransactionExecuteRoute getExecuteRoute() {
        return mExecuteRoute;
    }

    public boolean isAutoCapture() {
        return this.mAutoCapture;
    }

    public void setAutoCapture(boolean autoCapture) {
        this.mAutoCapture = autoCapture;
    }

    public void setGroupIdentifier(String transactionGroupIdentifier) {
        this.mGroupIdentifier = transactionGroupIdentifier;
    }

    public void setIdentifier(String identifier) {
        this.mIdentifier = identifier;
    }

    public void setAmount(BigDecimal amount) {
        this.mAmount = amount;
    }

    public void setStatus(TransactionStatus status) {
        this.mStatus = status;
    }

    public void setSessionIdentifier(String sessionIdentifier) {
        this.mSessionIdentifier = sessionIdentifier;
    }

    public void setCaptured(boolean captured) {
        this.mCaptured = captured;
    }

    public void setDetails(TransactionDetails details) {
        this.mDetails = details;
    }

    public void setPaymentDetails(PaymentDetails paymentDetails) {
        this.mPaymentDetails = paymentDetails;
    }

    public void setProcessingDetails(ProcessingDetails processingDetails) {
        this.mProcessingDetails = processingDetails;
    }

    public void setRefundDetails(RefundDetails refundDetails) {
        this.mRefundDetails = refundDetails;
    }

    public void setClearingDetails(ClearingDetails clearingDetails) {
        this.mClearingDetails = clearingDetails;
    }

    public void setCardDetails(CardDetails cardDetails) {
        this.mCardDetails = cardDetails;
    }

    public void setShopperDetails(ShopperDetails shopperDetails) {
        this.mShopperDetails = shopperDetails;
    }

    public void setDccDetails(DccDetails dccDetails) {
        this.mDccDetails = dccDetails;
    }

    public void setGiftCardDetails(DefaultGiftCardDetails giftCardDetails) {
        this.mGiftCardDetails = giftCardDetails;
    }

    /**
     * A non-null accessory replaces mAccessoryDetails with a new DefaultAccessoryDetails built
     * from the accessory's details. Passing null clears the accessory but keeps the accessory
     * details that were set before.
     */
    public void setAccessory(AbstractPaymentAccessory accessory) {
        this.mAccessory = accessory;

        if (accessory!=null) {
            this.mAccessoryDetails = new DefaultAccessoryDetails(accessory.getAccessoryDetails());
        }
    }

    public void setProvider(Provider provider) {
        this.mProvider = provider;
    }

    public void setReceiptDetails(EmvTransactionData receiptDetails) {
        this.mReceiptDetails = receiptDetails;
    }

    public void setStatusDetails(DefaultTransactionStatusDetails statusDetails) {
        this.mStatusDetails = statusDetails;
    }

    public void setMerchantReceipt(Receipt merchantReceipt) {
        this.mMerchantReceipt = merchantReceipt;
    }

    public void setCustomerReceipt(Receipt customerReceipt) {
        this.mCustomerReceipt = customerReceipt;
    }

    public void setInternalTypeOverride(TransactionType internalTypeOverride) {
        this.mInternalTypeOverride = internalTypeOverride;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.mCreatedTimestamp = createdTimestamp;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        this.mReferencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        this.mStatementDescriptor = statementDescriptor;
    }

    public void setExecuteRoute(TransactionExecuteRoute executeRoute) {
        this.mExecuteRoute = executeRoute;
    }

    public boolean isUnableToGoOnline() {
        return mUnableToGoOnline;
    }

    public void setUnableToGoOnline(boolean unableToGoOnline) {
        mUnableToGoOnline = unableToGoOnline;
    }

    public boolean isOverwriteTypeToRefund() {
        return mOverwriteTypeToRefund;
    }

    public void setOverwriteTypeToRefund(boolean overwriteTypeToRefund) {
        mOverwriteTypeToRefund = overwriteTypeToRefund;
    }

    public void setAccessoryDetails(AccessoryDetails accessoryDetails) {
        this.mAccessoryDetails = accessoryDetails;
    }

    @Override
    public AccessoryDetails getAccessoryDetails() {
        return this.mAccessoryDetails;
    }

    public String getConfigurationToken() {
        return this.mConfigurationToken;
    }

    public void setConfigurationToken(String configurationToken) {
        this.mConfigurationToken = configurationToken;
    }

    /**
     * Compares only mIdentifier. Two transactions that both lack an identifier are therefore
     * equal, whatever their amounts or other fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultTransaction)) return false;

        DefaultTransaction that = (DefaultTransaction) o;

        // When mIdentifier is null, the other transaction's identifier must also be null.
        // Otherwise the string contents must match.
        if (mIdentifier != null ? !mIdentifier.equals(that.mIdentifier) : that.mIdentifier != null)
            return false;

        return true;
    }

    public AbstractPaymentAccessory getAccessory() {
        return mAccessory;
    }

    public AbortableWorkflow getWorkflowAbort() {
        return mWorkflowAbort;
    }

    public void setWorkflowAbort(AbortableWorkflow abortable) {
        mWorkflowAbort = abortable;
    }

    public TransactionFlags getFlags() {
        return mFlags;
    }

    public DefaultTransaction getPreviousTransaction() {
        return mPreviousTransaction;
    }

    public void setPreviousTransaction(DefaultTransaction previousDefaultTransaction) {
        mPreviousTransaction = previousDefaultTransaction;
    }

    public WorkflowInteraction getWorkflowInteraction() {
        return mWorkflowInteraction;
    }

    public void setWorkflowInteraction(WorkflowInteraction workflowInteraction) {
        mWorkflowInteraction = workflowInteraction;
    }

    /**
     * The state is stored first, so subscribers that call getState see the new value. canBeAborted
     * is evaluated when the event is built, so it reflects the abortable workflow attached at that
     * moment.
     */
    public void propagateStateChange(TransactionState state) {
        setState(state);
        BusProvider.getInstance().post(new TransactionStateChangedBusEvent(this, state, canBeAborted()));
    }

    /**
     * Kept consistent with equals: a null identifier hashes to 0, and any other identifier hashes
     * like its string. Changing the identifier while this object sits in a hash-based collection
     * moves it to a different bucket.
     */
    @Override
    public int hashCode() {
        if (mIdentifier != null) {
            return mIdentifier.hashCode();
        }

        return 0;
    }

    @Override
    public String toString() {
        // Prints each field's own toString, including the previous transaction's full text.
        return "DefaultTransaction{" +
                "mAmount=" + mAmount +
                ", mCurrency=" + mCurrency +
                ", mSubject='" + mSubject + '\'' +
                ", mStatementDescriptor='" + mStatementDescriptor + '\'' +
                ", mType=" + mType +
                ", mMode=" + mMode +
                ", mInternalTypeOverride=" + mInternalTypeOverride +
                ", mAutoCapture=" + mAutoCapture +
                ", mState=" + mState +
                ", mStatus=" + mStatus +
                ", mStatusDetails=" + mStatusDetails +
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
                ", mCardDetails=" + mCardDetails +
                ", mShopperDetails=" + mShopperDetails +
                ", mDccDetails=" + mDccDetails +
                ", mMerchantReceipt=" + mMerchantReceipt +
                ", mCustomerReceipt=" + mCustomerReceipt +
                ", mExecuteRoute=" + mExecuteRoute +
                ", mProvider=" + mProvider +
                ", mAccessoryDetails=" + mAccessoryDetails +
                ", mWorkflowInteraction=" + mWorkflowInteraction +
                ", mWorkflowAbort=" + mWorkflowAbort +
                ", mSdkUniqueIdentifier='" + mSdkUniqueIdentifier + '\'' +
                ", mFlags=" + mFlags +
                ", mAccessory=" + mAccessory +
                ", mPreviousTransaction=" + mPreviousTransaction +
                ", mUnableToGoOnline=" + mUnableToGoOnline +
                '}';
    }

    /**
     * The workflow travels with the payment details; null while the transaction has none.
     */
    public TransactionWorkflowType getWorkflow() {
        // The workflow is stored on the payment details, so setPaymentDetails with a new object
        // also changes what this returns. The cast requires a DefaultPaymentDetails.
        return mPaymentDetails != null ? ((DefaultPaymentDetails) mPaymentDetails).getWorkflowType() : null;
    }

    /**
     * Static helper that returns null for a null transaction. Any non-null argument must be a
     * DefaultTransaction, or the cast fails.
     */
    public static TransactionWorkflowType getWorkflowOrNull(Transaction transaction) {
        return transaction != null ? ((DefaultTransaction) transaction).getWorkflow() : null;
    }

    /**
     * Sets the workflow on the payment details, where getWorkflow reads it.
     */
    public void setWorkflow(TransactionWorkflowType workflow) {
        // When the payment details are null, the workflow is dropped without any error, and
        // getWorkflow keeps returning null.
        if (mPaymentDetails != null) {
            ((DefaultPaymentDetails) mPaymentDetails).setWorkflowType(workflow);
        }
    }

    public void setCurrency(Currency currency) {
        this.mCurrency = currency;
    }

    public TransactionVerificationResults getVerificationResults() {
        return mVerificationResults;
    }

    public void setVerificationResults(TransactionVerificationResults verificationResults) {
        this.mVerificationResults = verificationResults;
    }

    public void setCreatedTimeZone(TimeZone createdTimeZone) {
        this.mCreatedTimeZone = createdTimeZone;
    }
}
