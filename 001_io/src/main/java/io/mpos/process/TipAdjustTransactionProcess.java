/*
 * Adjusts the tip of a referenced transaction through the provider and reports progress to a
 * transaction process listener through a TransactionProcessStatusPoster. The constructor checks
 * the parameters and provider and posts INITIALIZED. start begins profiling, increments the
 * tracker's non-card count, registers the tip-adjust listener, posts PROCESSING and asks the
 * provider to adjust. An approval or failure whose parameters equal this process's parameters
 * posts APPROVED or the error, then calls completeProcess, which undoes the registration and the
 * increment. Each customer-interaction continuation throws, and aborting is not supported.
 */
package io.mpos.process;

import android.graphics.Bitmap;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.internal.callback.BidirectionalMap;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.factory.TransactionProcessStatusPoster;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.TipAdjustTransactionListener;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public final class TipAdjustTransactionProcess implements StartableTransactionProcess {
  /**
   * Set only on approval, so it stays null after a failure.
   */
  private Transaction transaction;
  private Provider provider;
  private Profiler profiler = Profiler.getInstance();
  private final ProcessTracker processTracker;

  private TransactionParameters parameters;
  private TransactionProcessStatusPoster process;

  /**
   * Both callbacks match on parameter equality, so results for other tip-adjust parameters are
   * ignored.
   */
  private TipAdjustTransactionListener tipAdjustListener = new TipAdjustTransactionListener() {
    @Override
    public void onTipAdjustTransactionApproved(TransactionParameters parameters, Transaction transaction) {
      if (TipAdjustTransactionProcess.this.parameters.equals(parameters)) {
        TipAdjustTransactionProcess.this.transaction = transaction;
        process.setTransaction(transaction);
        process.postLocalizedStatus(TransactionProcessDetailsStateDetails.APPROVED, false);
        completeProcess();
      }
    }

    @Override
    public void onTipAdjustTransactionFailure(TransactionParameters parameters, MposError error) {
      if (TipAdjustTransactionProcess.this.parameters.equals(parameters)) {
        // isServerFailure decides the connection-problem flag the poster attaches to the error.
        boolean connectionProblem = BidirectionalMap.isServerFailure(error);
        process.postError(error, false, connectionProblem);
        completeProcess();
      }
    }
  };


  public TipAdjustTransactionProcess(Provider provider, ProcessTracker processTracker, TransactionParameters parameters, BasicTransactionProcessListener listener) {
    this.provider = provider;
    this.processTracker = processTracker;
    this.parameters = parameters;

    // The referenced identifier, amount and currency must all be set. For example, parameters with
    // an amount but no currency are rejected here, before the provider is checked.
    if (parameters.getReferencedTransactionIdentifier() == null || parameters.getAmount() == null || parameters.getCurrency() == null) {
      throw new IllegalArgumentException("Tip Adjust transaction process requires TransactionParameters with a referenced transaction, tip amount and currency");
    }

    // Checked after the parameters, so invalid parameters are reported even when the provider is
    // also missing.
    if (this.provider == null) {
      throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
    }

    // The cast requires a DefaultProvider to reach the platform toolkit's event dispatcher.
    EventDispatcher eventDispatcher = ((DefaultProvider) this.provider).getPlatformToolkit().getEventDispatcher();
    this.process = new TransactionProcessStatusPoster("TipAdjustTxProcess", this, eventDispatcher, listener);
    process.postLocalizedStatus(TransactionProcessDetailsStateDetails.INITIALIZED, false);

  }


  @Override
  public void continueWithCustomerSignatureOnReceipt() {
    // This and the continuation methods below exist only to satisfy StartableTransactionProcess.
    // This process never asks for signatures, identity checks, application choice or credit/debit
    // choice, so each call fails fast with PARAMETER_INVALID.
    throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignatureOnReceipt() should not be called in TipAdjustTransactionProcess.");
  }

  @Override
  public void continueWithCustomerSignature(byte[] bytes, boolean called) {
    throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignature() should not be called in TipAdjustTransactionProcess.");
  }

  @Override
  public void continueWithCustomerSignature(Bitmap bitmap, boolean called) {
    throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerSignature() should not be called in TipAdjustTransactionProcess.");
  }

  @Override
  public void continueWithCustomerIdentityVerified(boolean idVerified) {
    throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithCustomerIdentityVerified() should not be called in TipAdjustTransactionProcess.");
  }

  @Override
  public void continueWithSelectedApplication(ApplicationInformation application) {
    throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueWithSelectedApplication() should not be called in TipAdjustTransactionProcess.");
  }

  @Override
  public void continueCreditDebitSelectionWithCredit() {
    throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueCreditDebitSelectionWithCredit() should not be called in TipAdjustTransactionProcess.");
  }

  @Override
  public void continueCreditDebitSelectionWithDebit() {
    throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueCreditDebitSelectionWithDebit() should not be called in TipAdjustTransactionProcess.");
  }

  protected final void completeProcess() {
    // After an approval the message reads "completed transaction with result : " followed by the
    // transaction's status; after a failure it reads "completed without transaction".
    String resultString = transaction != null?"completed transaction with result : " + this.transaction.getStatus():"completed without transaction";
    this.profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, resultString);
    this.profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
    // The poster is completed before unregistering and decrementing, so the tracker count drops
    // only after the final status has gone to the poster.
    this.process.complete();
    this.provider.removeTipAdjustTransactionListener(this.tipAdjustListener);
    processTracker.decrementNonCardProcessOngoing();
  }

  @Override
  public void removeTransactionProcessListener() {
    // Clearing the poster's listener stops further callbacks but leaves the provider registration
    // untouched.
    process.setListener(null);
  }

  @Override
  public void setTransactionProcessListener(TransactionProcessListener transactionProcessListener) {
    process.setListener(transactionProcessListener);
  }

  @Override
  public Transaction getTransaction() {
    return transaction;
  }

  @Override
  public Accessory getAccessory() {
    return null;
  }

  @Override
  public TransactionProcessDetails getDetails() {
    return process.getProcessDetails();
  }

  @Override
  public boolean canBeAborted() {
    return false;
  }

  @Override
  public boolean requestAbort() {
    return false;
  }

  @Override
  public void start() {
    // The reset and begin here pair with endMeasurement and persistFromTriggerSource in
    // completeProcess, all under TRANSACTION_PROVIDER_TRANSACTION_PROCESS.
    this.profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
    this.profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS, "starting transaction capture using process TipAdjustTransactionProcess");

    // The tracker increment and listener registration come before tipAdjustTransaction, so a
    // result reported during that call is handled and balanced by completeProcess.
    processTracker.incrementNonCardProcessOngoing();
    this.provider.addTipAdjustTransactionListener(this.tipAdjustListener);
    this.process.postLocalizedStatus(TransactionProcessDetailsStateDetails.PROCESSING, false);
    provider.tipAdjustTransaction(parameters);
  }
}
