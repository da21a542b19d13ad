/*
 * Mutable holder for a printing process's state, state details, error and information lines. The
 * getters from PrintingProcessDetails read these fields, and the setters fill them in. The
 * constructor sets only the state details, so state, error and information stay null until their
 * setters run. toString reports details, error and information but not the state.
 */
package io.mpos.process;

import io.mpos.errors.MposError;
import io.mpos.shared.helper.Helper;
import io.mpos.transactionprovider.PrintingProcessDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;

import java.util.Arrays;

public final class DefaultPrintingProcessDetails implements PrintingProcessDetails {

  @Override
  public final PrintingProcessDetailsStateDetails getStateDetails() {
    return mStateDetails;
  }

  @Override
  public final PrintingProcessDetailsState getState() {
    return mState;
  }

  private PrintingProcessDetailsState mState;
  private PrintingProcessDetailsStateDetails mStateDetails;

  private MposError mError;
  /**
   * Null until setInformation runs; after that it holds the array returned by
   * Helper.ensureStringArrayWithSize for a size of 2.
   */
  private String[] mInformation;

  /**
   * Default constructor, details can be supplied.
   *
   * @param details
   *          the details to set.
   */
  public DefaultPrintingProcessDetails(PrintingProcessDetailsStateDetails details) {
    // Only the state details are set here, so getState returns null until setState is called.
    this.mStateDetails = details;
  }

  @Override
  public final String[] getInformation() {
    return mInformation;
  }

  @Override
  public final MposError getError() {
    return mError;
  }

  /**
   * @param state
   *          the state to set.
   */
  public final void setState(PrintingProcessDetailsState state) {
    this.mState = state;
  }

  /**
   * @param details
   *          the details to set.
   */
  public final void setStateDetails(PrintingProcessDetailsStateDetails details) {
    this.mStateDetails = details;
  }

  /**
   * @param error
   *          the Error to set.
   */
  public final void setError(MposError error) {
    this.mError = error;
  }

  /**
   * @param information
   *          the information to set.
   */
  public final void setInformation(String[] information) {
    // getInformation hands out this same stored reference, so a caller that changes the returned
    // array changes what this object reports.
    this.mInformation = Helper.ensureStringArrayWithSize(information, 2);
  }

  @Override
  public final String toString() {
    return "DefaultPrintingProcessDetails{" +
        "mDetails=" + mStateDetails +
        ", mError=" + mError +
        ", mInformation=" + Arrays.toString(mInformation) +
        '}';
  }
}
