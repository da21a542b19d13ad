/*
 * Refunds a referenced transaction through the provider, online or offline, and reports states to
 * a transaction process listener through a TransactionProcessStatusPoster. The constructor
 * validates its inputs and posts INITIALIZED. start begins profiling, counts the process as
 * ongoing in the tracker, registers the refund listener, posts PROCESSING and asks the provider to
 * refund. A matching outcome stores the transaction if there is one, posts the final state and
 * calls completeProcess. completeProcess ends profiling, completes the poster, unregisters the
 * listener and decrements the tracker. Aborting is not supported.
 */
package io.mpos.process;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.BidirectionalMap;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.factory.TransactionProcessStatusPoster;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.parameters.TransactionParameters;

public final class RefundTransactionProcess extends NonInteractiveTransactionProcess {
  private Transaction transaction;
  private Profiler profiler = Profiler.getInstance();
  private TransactionProcessStatusPoster process;
  private ProcessTracker processTracker;
  private DefaultProvider provider;
  /**
   * The constructor overwrites this default, and start takes the offline refund path for any value
   * other than ONLINE.
   */
  private TransactionMode mode = TransactionMode.ONLINE;

  private TransactionParameters parameters;

  private RefundTransactionListener refundListener = new RefundTransactionListener() {

    @Override
    public void onRefundTransactionApproved(Transaction transaction) {
      // Approvals are matched by comparing the referenced identifier with the transaction's
      // identifier, since this callback carries no parameters.
      if (parameters.getReferencedTransactionIdentifier().equals(transaction.getIdentifier())) {
        RefundTransactionProcess.this.transaction = transaction;
        TransactionProcessDetailsState state = TransactionProcessDetailsState.APPROVED;
        TransactionProcessDetailsStateDetails details = TransactionProcessDetailsStateDetails.APPROVED;
        // A transaction in OFFLINE mode is reported as ACCEPTED instead of APPROVED, in both the
        // state and the state details.
        if (transaction.getMode() == TransactionMode.OFFLINE) {
          state = TransactionProcessDetailsState.ACCEPTED;
          details = TransactionProcessDetailsStateDetails.ACCEPTED;
        }
        process.setTransaction(transaction);
        process.postLocalizedState(state, details, true);
        completeProcess();
      }
    }

    // Only an approval, a decline or a failure for these parameters completes the process.
    @Override
    public void onRefundTransactionDeclined(Transaction transaction) {
      if (parameters.getReferencedTransactionIdentifier().equals(transaction.getIdentifier())) {
        RefundTransactionProcess.this.transaction = transaction;
        process.setTransaction(transaction);
        process.postLocalizedState(TransactionProcessDetailsState.DECLINED, TransactionProcessDetailsStateDetails.DECLINED, true);
        completeProcess();
      }
    }

    @Override
    public void onRefundTransactionFailure(TransactionParameters parameters, MposError error, Transaction transaction) {
      // Failures carry the parameters, so they are matched by parameter equality, and the
      // transaction argument is not stored.
      if (RefundTransactionProcess.this.parameters.equals(parameters)) {
        // BidirectionalMap.isServerFailure decides whether the poster flags the error as a
        // connection problem.
        boolean connectionProblem = BidirectionalMap.isServerFailure(error);
        process.postError(error, true, connectionProblem);
        completeProcess();
      }
    }

  };

  public RefundTransactionProcess(Provider provider, TransactionMode mode, ProcessTracker processTracker, TransactionParameters parameters, BasicTransactionProcessListener listener) {
    this.mode = mode;
    this.processTracker = processTracker;
    this.parameters = parameters;

    // The approval and decline callbacks call equals on this identifier, so it must be non-null.
    if (parameters.getReferencedTransactionIdentifier() == null) {
      throw new IllegalArgumentException("Refund transaction process requires TransactionParameters with a referenced transaction.");
    }

    this.provider = (DefaultProvider) provider;

    if (this.provider == null) {
      throw new IllegalStateException("No provider to work with. You have to create a TransactionProvider first.");
    }

    // The dispatcher comes from the provider's platform toolkit, which is reached only through
    // DefaultProvider.
    EventDispatcher eventDispatcher = this.provider.getPlatformToolkit().getEventDispatcher();
    this.process = new TransactionProcessStatusPoster("CaptureTransactionProcess", this, eventDispatcher, listener);
    // INITIALIZED is posted from the constructor, before start is ever called.
    process.postLocalizedStatus(TransactionProcessDetailsStateDetails.INITIALIZED, true);
  }

  /**
   * The profiler message includes the transaction status only when an approval or decline stored a
   * transaction; the failure path leaves it null and logs "completed without transaction".
   */
  protected final void completeProcess() {
    if (this.transaction != null) {
      this.profiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "completed transaction with result " + this.transaction.getStatus());
    } else {
      this.profiler.endMeasurement(Profiler.Category.TRANSACTION_REFUND, "completed without transaction");
    }
    this.profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
    this.process.complete();
    // Pairs with addTransactionRefundListener in start, and the next line pairs with
    // incrementNonCardProcessOngoing there.
    this.provider.removeTransactionRefundListener(this.refundListener);
    this.processTracker.decrementNonCardProcessOngoing();
  }

  @Override
  public void removeTransactionProcessListener() {
    this.process.setListener(null);
  }

  @Override
  public void setTransactionProcessListener(TransactionProcessListener transactionProcessListener) {
    this.process.setListener(transactionProcessListener);
  }

  @Override
  public Transaction getTransaction() {
    return this.transaction;
  }

  /**
   * No accessory takes part in this process, so none is reported.
   */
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
    // The reset takes the mode, and the TRANSACTION_REFUND measurement begun here is ended and
    // persisted by completeProcess.
    this.profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER, this.mode);
    this.profiler.beginMeasurement(Profiler.Category.TRANSACTION_REFUND, "starting transaction refund using process RefundTransactionProcess");

    // The increment, listener registration and PROCESSING status all come before the provider
    // call, so a result reported during that call is still handled and balanced by
    // completeProcess.
    processTracker.incrementNonCardProcessOngoing();
    this.provider.addTransactionRefundListener(this.refundListener);
    process.postLocalizedStatus(TransactionProcessDetailsStateDetails.PROCESSING, true);

    if (this.mode == TransactionMode.ONLINE) {
      this.provider.refundTransaction(this.parameters);
    } else {
      this.provider.refundTransactionOffline(this.parameters);
    }

  }

}
