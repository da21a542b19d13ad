/*
 * Value object for a transaction process's state, state details, information lines and optional
 * error, all set only by the constructors since there are no setters. Each interface getter
 * delegates to its typed getter, and the pair returns the same field. equals and hashCode cover
 * all four fields, and the information arrays are compared element by element. Two instances built
 * from the same state objects, equal errors and equal lines are therefore equal and hash alike.
 */
package io.mpos.process;

import io.mpos.errors.MposError;
import io.mpos.shared.helper.Helper;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;

import java.util.Arrays;

public final class DefaultTransactionProcessDetails implements TransactionProcessDetails {

  private TransactionProcessDetailsState mState;
  private TransactionProcessDetailsStateDetails mStateDetails;

  private String[] mInformation;
  private MposError mError;

  /**
   * Leaves mError null; in every other respect it matches the four-argument constructor.
   */
  public DefaultTransactionProcessDetails(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails details, String[] information) {
    this.mState = state;
    this.mStateDetails = details;
    // The stored array is whatever Helper.ensureStringArrayWithSize returns for size 2, and equals
    // and hashCode work on that stored array, not on the argument.
    this.mInformation = Helper.ensureStringArrayWithSize(information, 2);
  }

  public DefaultTransactionProcessDetails(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails details, String[] information, MposError error) {
    this.mState = state;
    this.mStateDetails = details;
    this.mInformation = Helper.ensureStringArrayWithSize(information, 2);
    this.mError = error;
  }

  public final TransactionProcessDetailsState getTypedState() {
    return mState;
  }

  @Override
  public final TransactionProcessDetailsState getState() {
    return getTypedState();
  }

  public final TransactionProcessDetailsStateDetails getTypedStateDetails() {
    return mStateDetails;
  }

  @Override
  public final TransactionProcessDetailsStateDetails getStateDetails() {
    return getTypedStateDetails();
  }

  @Override
  public final String[] getInformation() {
    return mInformation;
  }

  @Override
  public final MposError getError() {
    return mError;
  }

  @Override
  public final String toString() {
    return "DefaultTransactionProcessDetails{" +
        "mState=" + mState +
        ", mDetails=" + mStateDetails +
        ", mError=" + mError +
        ", mInformation=" + Arrays.toString(mInformation) +
        '}';
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DefaultTransactionProcessDetails that = (DefaultTransactionProcessDetails) o;

    // State and state details are compared with ==, so they match only when both instances hold
    // the very same objects.
    if (mState != that.mState) {
      return false;
    }

    if (mStateDetails != that.mStateDetails) {
      return false;
    }

    // Null-safe error check: two null errors match, and a null error never matches a non-null one.
    if (mError != null ? !mError.equals(that.mError) : that.mError != null) {
      return false;
    }
    // Arrays.equals treats two null arrays as equal and otherwise compares lengths, then elements
    // in order.
    return Arrays.equals(mInformation, that.mInformation);

  }

  @Override
  public final int hashCode() {
    // Combines the same four fields that equals checks, using the usual multiplier of 31, and a
    // null field contributes 0.
    int result = mState != null ? mState.hashCode() : 0;
    result = 31 * result + (mStateDetails != null ? mStateDetails.hashCode() : 0);
    result = 31 * result + (mError != null ? mError.hashCode() : 0);
    result = 31 * result + (mInformation != null ? Arrays.hashCode(mInformation) : 0);
    return result;
  }
}
