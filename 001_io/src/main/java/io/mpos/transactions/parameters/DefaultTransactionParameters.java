/*
 * Holds the values of one transaction request, filled in by one package-private constructor per
 * builder, each of which records the kind of request (charge, refund, capture, tip adjust, gift
 * card activation, balance inquiry or cash out) in the parameters type. Fields that a constructor
 * does not copy keep Java defaults, null or false, and the getters return them as they are. The
 * public copy constructor rebuilds an instance from any TransactionParameters through its getters,
 * and the public setters let callers change most fields later. equals and hashCode compare the
 * same fields, which cover every field except the workflow.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DefaultTransactionParameters implements TransactionParameters {

	//
	// *** PROTECTED FIELDS ***
	//

	protected Type mParametersType;
	/**
	 * Null for balance inquiry and cash out, and for a capture or referenced refund whose builder
	 * never had amountAndCurrency called.
	 */
	protected BigDecimal mAmount;
	protected Currency mCurrency;
	protected TransactionType mType;
	/**
	 * Only the charge path (builder default true) and the capture path (forced true) can set this
	 * to true; refunds, tip adjusts and the gift card paths leave it false.
	 */
	protected boolean mAutoCapture;
	protected String mSubject;
	protected String mCustomIdentifier;
	/**
	 * Set only by the referenced refund, capture and tip adjust constructors; the charge
	 * constructor sets it to null explicitly, and the other paths leave it null.
	 */
	protected String mReferencedTransactionIdentifier;
	protected String mStatementDescriptor;
	protected BigDecimal mApplicationFee;
	protected BigDecimal mIncludedTipAmount;
	/**
	 * The builder constructors store the builder's own map, so later changes to that map show
	 * here; only the copy constructor makes a separate HashMap.
	 */
	protected Map<String, String> mMetadata;
	/**
	 * Only the charge builder supplies this, and it defaults to false there; every other path
	 * leaves it false.
	 */
	protected boolean mTipAdjustable;
	/**
	 * Only the gift card constructors, the copy constructor and setWorkflow fill this in.
	 */
	protected TransactionWorkflowType mWorkflow;

	//
	// *** PROTECTED CONSTRUCTOR ***
	//

	protected DefaultTransactionParameters() {
	}

	/**
	 * Reads each value through the other object's getters, so it works for any
	 * TransactionParameters implementation, not just this class.
	 */
	public DefaultTransactionParameters(TransactionParameters other) {
		this.mType = other.getType();
		this.mParametersType = other.getParametersType();
		this.mAutoCapture = other.isAutoCapture();
		this.mAmount = other.getAmount();
		this.mCurrency = other.getCurrency();
		this.mSubject = other.getSubject();
		this.mCustomIdentifier = other.getCustomIdentifier();
		this.mReferencedTransactionIdentifier = other.getReferencedTransactionIdentifier();
		this.mStatementDescriptor = other.getStatementDescriptor();
		this.mApplicationFee = other.getApplicationFee();
		this.mIncludedTipAmount = other.getIncludedTipAmount();
		this.mTipAdjustable = other.isTipAdjustable();
		this.mWorkflow = other.getWorkflow();
		
		// A null map stays null. Any other map is copied into a new HashMap, so later edits to the
		// source's map do not reach this instance.
		if(other.getMetadata() != null) {
			this.mMetadata = new HashMap<>(other.getMetadata());
		}
	}

	//
	// *** PACKAGE CONSTRUCTOR ***
	//

	DefaultTransactionParameters(final ChargeBuilder builder) {
		// builder.type is always CHARGE, because the ChargeBuilder constructor sets it.
		// autoCapture arrives as true unless the caller turned it off.
		mParametersType = Type.CHARGE;
		mType = builder.type;
		mAutoCapture = builder.autoCapture;
		mAmount = builder.amount;
		mCurrency = builder.currency;
		mSubject = builder.subject;
		mCustomIdentifier = builder.customIdentifier;
		mStatementDescriptor = builder.statementDescriptor;
		mApplicationFee = builder.applicationFee;
		mIncludedTipAmount = builder.includedTipAmount;
		mMetadata = builder.metadata;
		mTipAdjustable = builder.tipAdjustable;
		mReferencedTransactionIdentifier = null;
	}

	/**
	 * A refund that points at an earlier transaction. It carries no statement descriptor,
	 * application fee, metadata or tip fields, and auto capture stays false.
	 */
	DefaultTransactionParameters(final RefundBuilder builder) {
		mParametersType = Type.REFUND;
		mType = builder.type;
		mAmount = builder.amount;
		mCurrency = builder.currency;
		mSubject = builder.subject;
		mCustomIdentifier = builder.customIdentifier;
		mReferencedTransactionIdentifier = builder.transactionIdentifier;
	}

	/**
	 * A refund with no referenced transaction. It has the same parameters type as a referenced
	 * refund, and only getReferencedTransactionIdentifier being null tells the two apart.
	 */
	DefaultTransactionParameters(final StandaloneRefundBuilder builder) {
		mParametersType = Type.REFUND;
		mType = builder.type;
		mAmount = builder.amount;
		mCurrency = builder.currency;
		mSubject = builder.subject;
		mCustomIdentifier = builder.customIdentifier;
		mStatementDescriptor = builder.statementDescriptor;
		mApplicationFee = builder.applicationFee;
		mMetadata = builder.metadata;
	}

	/**
	 * CaptureBuilder has no transaction type, so mType stays null here. Auto capture is forced to
	 * true.
	 */
	DefaultTransactionParameters(final CaptureBuilder builder) {
		mParametersType = Type.CAPTURE;
		mAutoCapture = true;
		mReferencedTransactionIdentifier = builder.transactionIdentifier;
		mAmount = builder.amount;
		mCurrency = builder.currency;
	}

	/**
	 * mType stays null and auto capture stays false. The amount and currency come from the
	 * three-argument TipAdjustBuilder constructor.
	 */
	DefaultTransactionParameters(final TipAdjustBuilder builder) {
		mParametersType = Type.TIP_ADJUST;
		mReferencedTransactionIdentifier = builder.transactionIdentifier;
		mAmount = builder.amount;
		mCurrency = builder.currency;
	}

	/**
	 * Gift card activation. Auto capture stays false, and the builder's metadata map is shared.
	 */
	DefaultTransactionParameters(final ActivationBuilder builder) {
		mParametersType = Type.ACTIVATION;
		mAmount = builder.amount;
		mCurrency = builder.currency;
		mWorkflow = builder.workflow;
		mType = builder.type;
		mMetadata = builder.metadata;
		mSubject = builder.subject;
		mCustomIdentifier = builder.customIdentifier;
		mStatementDescriptor = builder.statementDescriptor;
	}

	/**
	 * Gift card balance inquiry; amount and currency stay null.
	 */
	DefaultTransactionParameters(final BalanceInquiryBuilder builder) {
		mParametersType = Type.BALANCE_INQUIRY;
		mWorkflow = builder.workflow;
		mType = builder.type;
		mMetadata = builder.metadata;
		mSubject = builder.subject;
		mCustomIdentifier = builder.customIdentifier;
		mStatementDescriptor = builder.statementDescriptor;
	}

	/**
	 * Gift card cash out; amount and currency stay null.
	 */
	DefaultTransactionParameters(final CashoutBuilder builder) {
		mParametersType = Type.CASHOUT;
		mWorkflow = builder.workflow;
		mType = builder.type;
		mMetadata = builder.metadata;
		mSubject = builder.subject;
		mCustomIdentifier = builder.customIdentifier;
		mStatementDescriptor = builder.statementDescriptor;
	}

	//
	// *** PUBLIC ***
	//

	@Override
	public Type getParametersType() {
		return mParametersType;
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
    public TransactionType  getType() {
        return mType;
    }

    @Override
    public boolean isAutoCapture() {
        return mAutoCapture;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    @Override
    public String getCustomIdentifier() {
        return mCustomIdentifier;
    }

    @Override
    public String getReferencedTransactionIdentifier() {
        return mReferencedTransactionIdentifier;
    }

    @Override
    public String getStatementDescriptor() {
        return mStatementDescriptor;
    }

	@Override
	public BigDecimal getApplicationFee() {
		return mApplicationFee;
	}

	@Override
	public BigDecimal getIncludedTipAmount() {
		return mIncludedTipAmount;
	}

	@Override
	public Map<String, String> getMetadata() {
		// Returns the stored map itself, so a caller's changes to it also change what equals and
		// hashCode see.
		return mMetadata;
	}

	@Override
	public boolean isTipAdjustable() {
		return mTipAdjustable;
	}

	@Override
	public TransactionWorkflowType getWorkflow() {
		return mWorkflow;
	}

    //
	// *** PUBLIC SETTER ***
	//

	public void setAmount(final BigDecimal amount) {
		this.mAmount = amount;
	}

	public void setCurrency(final Currency currency) {
		this.mCurrency = currency;
	}

    public void setType(final TransactionType type) {
        this.mType = type;
    }

    public void setSubject(final String subject) {
        this.mSubject = subject;
    }

    public void setCustomIdentifier(final String customIdentifier) {
        this.mCustomIdentifier = customIdentifier;
    }

    public void setReferencedTransactionIdentifier(final String referencedTransactionIdentifier) {
        this.mReferencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public void setStatementDescriptor(final String statementDescriptor) {
        this.mStatementDescriptor = statementDescriptor;
    }

    public void setWorkflow(final TransactionWorkflowType workflow) {
        this.mWorkflow = workflow;
    }

	public void setApplicationFee(BigDecimal mApplicationFee) {
		this.mApplicationFee = mApplicationFee;
	}

	public void setIncludedTipAmount(BigDecimal mIncludedTipAmount) {
		this.mIncludedTipAmount = mIncludedTipAmount;
	}

	/**
	 * Stores the given map reference as is, with no copy.
	 */
	public void setMetadata(Map<String, String> metadata) {
		this.mMetadata = metadata;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Because it compares runtime classes, an instance of a subclass never equals a plain
		// DefaultTransactionParameters, even when every field matches.
		if (o == null || getClass() != o.getClass()) return false;

		DefaultTransactionParameters that = (DefaultTransactionParameters) o;

		if (mAutoCapture != that.mAutoCapture) return false;
		if (mParametersType != that.mParametersType) return false;
		// BigDecimal.equals also compares scale, so amounts of 10.0 and 10.00 make two instances
		// unequal.
		if (mAmount != null ? !mAmount.equals(that.mAmount) : that.mAmount != null) return false;
		// Currency and TransactionType are compared by reference with !=, while amounts and
		// strings use equals.
		if (mCurrency != that.mCurrency) return false;
		if (mType != that.mType) return false;
		if (mSubject != null ? !mSubject.equals(that.mSubject) : that.mSubject != null) return false;
		if (mCustomIdentifier != null ? !mCustomIdentifier.equals(that.mCustomIdentifier) : that.mCustomIdentifier != null)
			return false;
		if (mReferencedTransactionIdentifier != null ? !mReferencedTransactionIdentifier.equals(that.mReferencedTransactionIdentifier) : that.mReferencedTransactionIdentifier != null)
			return false;
		if (mStatementDescriptor != null ? !mStatementDescriptor.equals(that.mStatementDescriptor) : that.mStatementDescriptor != null)
			return false;
		if (mApplicationFee != null ? !mApplicationFee.equals(that.mApplicationFee) : that.mApplicationFee != null)
			return false;
		if (mIncludedTipAmount != null ? !mIncludedTipAmount.equals(that.mIncludedTipAmount) : that.mIncludedTipAmount != null)
			return false;
		if(mTipAdjustable != that.mTipAdjustable)
			return false;
		// Map.equals compares entries, so two different map objects with the same keys and values
		// match, and null matches only null.
		return mMetadata != null ? mMetadata.equals(that.mMetadata) : that.mMetadata == null;

	}

	@Override
	public int hashCode() {
		// Each step multiplies the running result by 31 and adds one field's hash, with 0 for a
		// null field and 1 or 0 for a boolean. For an instance whose fields are all null or false,
		// every step gives 31*0+0, so the result is 0. The fields match those in equals, so equal
		// objects hash alike.
		int result = mParametersType != null ? mParametersType.hashCode() : 0;
		result = 31 * result + (mAmount != null ? mAmount.hashCode() : 0);
		result = 31 * result + (mCurrency != null ? mCurrency.hashCode() : 0);
		result = 31 * result + (mType != null ? mType.hashCode() : 0);
		result = 31 * result + (mAutoCapture ? 1 : 0);
		result = 31 * result + (mSubject != null ? mSubject.hashCode() : 0);
		result = 31 * result + (mCustomIdentifier != null ? mCustomIdentifier.hashCode() : 0);
		result = 31 * result + (mReferencedTransactionIdentifier != null ? mReferencedTransactionIdentifier.hashCode() : 0);
		result = 31 * result + (mStatementDescriptor != null ? mStatementDescriptor.hashCode() : 0);
		result = 31 * result + (mApplicationFee != null ? mApplicationFee.hashCode() : 0);
		result = 31 * result + (mIncludedTipAmount != null ? mIncludedTipAmount.hashCode() : 0);
		result = 31 * result + (mMetadata != null ? mMetadata.hashCode() : 0);
		result = 31 * result + (mTipAdjustable ? 1 : 0);
		return result;
	}
}
