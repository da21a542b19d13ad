/*
 * Resolves a card as a payment workflow: setOperationListener stores the listener, marks the
 * transaction as awaiting a card and calls the subclass's startWorkflow. Integrator actions go to
 * the accessory's interaction and display modules and then to the current workflow fragment. Each
 * ending path (error, cancel, decline, integrator abort, accessory disconnect) sets the
 * transaction status and code, replaces workflowFragment with a step and executes it. The step's
 * callback then reports to the operation listener or the abort callback. abortState is shared by
 * all of these: the ending paths switch it to ABORT, which turns canBeAborted false and lets
 * updateAbortState post one bus event for the change.
 */
package io.mpos.resolvecard;

import io.mpos.accessory.workflow.Abortable;
import io.mpos.core.TransactionService;
import io.mpos.payment.workflow.request.AbortStep;
import io.mpos.payment.workflow.request.CardProcessingAbortStep;
import io.mpos.payment.workflow.request.ErrorStep;
import io.mpos.payment.workflow.request.OnlineCompletionStep;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelUpgradeFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.TransactionStateChangedBusEvent;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.callbacks.OperationCallback;
import io.mpos.transactions.callbacks.TransactionResultAdapter;

import java.util.List;
import java.util.Locale;

/**
 * Base class for the resolve card workflow. Actions received via
 * {@link #continueWithAction(TransactionAction, TransactionActionResponse)} are dispatched to the accessory and to
 * the current workflow fragment.
 */
public abstract class AbstractResolveCardWorkflow extends PaymentWorkflow implements Abortable, WorkflowInteraction {

   /**
    * Current state of the card detection process
    */
   protected CardDetectionState currentState;
   /**
    * Starts as NORMAL, and only NORMAL counts as abortable. No method here sets it back to NORMAL,
    * so after the first ending path every later abort() call is rejected.
    */
   private AbortState abortState;
   /**
    * Filled once at construction with every valid scheme from PaymentDetailsSchemesContainer.
    */
   private List<PaymentDetailsScheme> validSchemes;

   /**
    * Null until setOperationListener runs. All notify and return methods except notifyUpgrade skip
    * the report while it is null.
    */
   private GenericOperationSuccessCancelUpgradeFailureListener<DefaultTransaction, DefaultPaymentDetails> operationListener;

   public AbstractResolveCardWorkflow(TransactionService executor,
                                      Configuration configuration,
                                      Locale locale,
                                      DefaultTransaction transaction,
                                      WorkflowFragmentFactory workflowFragmentFactory) {
      super(executor, configuration, locale, transaction, workflowFragmentFactory);
      // Every workflow starts waiting for a card. Subclasses move it on through setCurrentState.
      currentState = CardDetectionState.WAITING_FOR_CARD;

      abortState = AbortState.NORMAL;
      validSchemes = PaymentDetailsSchemesContainer.getAllValidSchemes();
   }

   @Override
   public boolean canBeAborted() {
      return abortState == AbortState.NORMAL;
   }

   /**
    * Sets the operation listener and starts the workflow.
    */
   public void setOperationListener(GenericOperationSuccessCancelUpgradeFailureListener<DefaultTransaction, DefaultPaymentDetails> listener) {
      // The listener is stored before the state change and startWorkflow, so results reported
      // while the workflow starts already reach it.
      this.operationListener = listener;

      // Published before detection begins, so observers see AWAITING_CARD before any card event.
      transaction.propagateStateChange(TransactionState.AWAITING_CARD);
      startWorkflow();
   }

   /**
    * Subclass hook that begins card detection. It is invoked from setOperationListener after the
    * listener and the AWAITING_CARD state are in place.
    */
   protected abstract void startWorkflow();

   /**
    * The {@link WorkflowInteraction} implementation. Method is called from the integrator to continue the workflow with
    * a specific action.
    */
   @Override
   public void continueWithAction(TransactionAction action, TransactionActionResponse response) {
      // The accessory modules receive the action first, then the running fragment if one exists,
      // so both sides see the same action and response.
      dispatchAction(action, response);
      if (workflowFragment != null) {
         workflowFragment.onActionResponse(action, response);
      }


   }

   /**
    * Requires the transaction to have an accessory. The same action and response go to both its
    * interaction module and its display module.
    */
   private void dispatchAction(TransactionAction action, TransactionActionResponse response) {
      // dispatch to accessory
      PaymentAccessory accessory = transaction.getAccessory();
      accessory.getInteractionModule().continueWithAction(action, response);
      // also dispatch to the display module
      accessory.getDisplayModule().continueWithAction(action, response);

   }

   /**
    * Called by subclasses with the resolved payment details; it does nothing when no listener is
    * set.
    */
   protected void notifySuccess(DefaultPaymentDetails paymentDetails) {
      if (operationListener != null) {
         operationListener.onOperationSuccess(transaction, paymentDetails);
      }
   }

   /**
    * Reached from the success callback of cancelWithReason's AbortStep. The listener receives only
    * the transaction.
    */
   protected void notifyCancel(AbstractCardProcessingModule.CancelReason cancelReason) {
      if (operationListener != null) {
         operationListener.onOperationCancel(transaction);
      }
   }

   /**
    * Failure results from ErrorStep, AbortStep and the disconnect path all arrive here and go to
    * the operation listener.
    */
   @Override
   protected void returnFailure(MposError error) {
      if (operationListener != null) {
         operationListener.onOperationFailure(transaction, error);
      }
   }

   /**
    * It calls the listener without a null check, so it may only run after setOperationListener.
    */
   protected void notifyUpgrade(ContactlessMode mode) {
      operationListener.onOperationUpgrade(transaction, mode);
   }

   @Override
   public void abort(OperationCallback callback) {
      // Stored before the state check, so even a rejected repeat abort reports its failure to this
      // caller.
      this.abortListener = callback;

      // A second abort, or an abort after any ending path, fails with
      // TRANSACTION_NO_LONGER_ABORTABLE and changes nothing else.
      if (abortState == AbortState.ABORT) {
         returnAbortFailure(new DefaultMposError(ErrorType.TRANSACTION_NO_LONGER_ABORTABLE));
         return;
      }
      // Switching to ABORT first turns canBeAborted false and posts the bus event before any
      // teardown starts.
      updateAbortState(AbortState.ABORT);

      // The running fragment is cancelled so that it does not keep working alongside the abort
      // steps that replace it.
      if (workflowFragment != null) {
         workflowFragment.cancel();
      }
      PaymentAccessory accessory = transaction.getAccessory();
      accessory.resetModules();


      // Continues with the on-device abort, which then hands over to the gateway abort.
      internalAbortTransactionTriggeredByIntegrator();
   }

   @Override
   protected void returnAbortSuccess() {
      // abortListener holds the callback from the latest abort call. It stays null if abort was
      // never called.
      if (abortListener != null) {
         abortListener.success();
      }
   }

   @Override
   protected void returnAbortFailure(MposError error) {
      if (abortListener != null) {
         abortListener.failure(error);
      }
   }

   @Override
   public void abortAsResultOfAccessoryDisconnect() {
      // Unlike abort, this path does not reject a repeat call and does not reset the accessory
      // modules.
      updateAbortState(AbortState.ABORT);

      if (workflowFragment != null) {
         workflowFragment.cancel();
      }

      internalAbortTransactionAsResultOfAccessoryDisconnect();
   }

   /**
    * The status is set to ERROR before errorTransaction runs, so errorTransaction keeps the given
    * code instead of writing ERROR_TERMINAL_ERROR.
    */
   protected void failWithCode(TransactionStatusDetailsCodes code) {
      transaction.setStatus(TransactionStatus.ERROR);
      transaction.getStatusDetails().setCode(code);
      errorTransaction();
   }

   @Override
   protected void errorTransaction() {
      updateAbortState(AbortState.ABORT);

      // A status that is already ERROR keeps its code. Any other status, for example ABORTED after
      // a failed AbortStep, becomes ERROR with ERROR_TERMINAL_ERROR.
      if (transaction.getStatus() != TransactionStatus.ERROR) {
         transaction.setStatus(TransactionStatus.ERROR);
         transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);
      }

      // Both outcomes report transaction.getError() to the listener, so even a failing ErrorStep
      // still ends in a failure report and never loops back.
      workflowFragment = new ErrorStep(transaction, this, new TransactionResultAdapter() {
         @Override
         public void success() {
            returnFailure(transaction.getError());
         }

         @Override
         public void failure(MposError error) {
            returnFailure(transaction.getError());
         }
      });
      workflowFragment.execute();
   }

   protected void cancelWithReason(final AbstractCardProcessingModule.CancelReason reason) {
      transaction.setStatus(TransactionStatus.ABORTED);
      updateAbortState(AbortState.ABORT);
      // Any reason other than CARD_REMOVED or USER_CANCELED leaves the existing status code
      // unchanged.
      if (reason == AbstractCardProcessingModule.CancelReason.CARD_REMOVED) {
         transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
      } else if (reason == AbstractCardProcessingModule.CancelReason.USER_CANCELED) {
         transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
      }

      // On success the listener gets a cancel. On failure errorTransaction runs, and because the
      // status is ABORTED it rewrites it to ERROR with ERROR_TERMINAL_ERROR.
      workflowFragment = new AbortStep(transaction, this, new TransactionResultAdapter() {
         @Override
         public void success() {
            notifyCancel(reason);
         }

         @Override
         public void failure(MposError error) {
            errorTransaction();
         }
      });
      workflowFragment.execute();
   }

   @Override
   protected void abortTransaction(TransactionStatusDetailsCodes code) {
      // DECLINED is set before delegating, so the no-argument abortTransaction keeps this code.
      transaction.setStatus(TransactionStatus.DECLINED);
      transaction.getStatusDetails().setCode(code);
      abortTransaction();
   }

   @Override
   protected void abortTransaction() {
      // An existing ERROR or DECLINED status keeps its code.
      if (transaction.getStatus() != TransactionStatus.ERROR && transaction.getStatus() != TransactionStatus.DECLINED) {
         // Any other status, such as ABORTED, is replaced by ERROR with ABORTED_SHOPPER_ABORTED.
         transaction.setStatus(TransactionStatus.ERROR);
         transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
      }
      updateAbortState(AbortState.ABORT);

      // If the AbortStep fails, errorTransaction runs. A DECLINED status then becomes ERROR with
      // ERROR_TERMINAL_ERROR, while an ERROR status keeps its code.
      workflowFragment = new AbortStep(transaction, this, new TransactionResultAdapter() {
         @Override
         public void success() {
            returnFailure(transaction.getError());
         }

         @Override
         public void failure(MposError error) {
            errorTransaction();
         }
      });
      workflowFragment.execute();
   }

   @Override
   public void internalAbortTransactionTriggeredByIntegrator() {
      // The integrator abort always runs on the device first and then at the gateway.
      internalAbortTransactionTriggeredByIntegrator_onDevice();
   }

   @Override
   protected void internalAbortTransactionTriggeredByIntegrator_onDevice() {
      Log.d("AbstractResolveCardWorkflow", "aborting on device");

      // Both outcomes go on to the gateway abort, so a failed abort on the device still records
      // the merchant abort.
      workflowFragment = new CardProcessingAbortStep(transaction, this, new TransactionResultAdapter() {

         @Override
         public void success() {
            internalAbortTransactionTriggeredByIntegrator_atGateway();
         }

         @Override
         public void failure(MposError error) {
            internalAbortTransactionTriggeredByIntegrator_atGateway();
         }
      });
      workflowFragment.execute();
   }

   @Override
   public void internalAbortTransactionTriggeredByIntegrator_atGateway() {
      Log.d("AbstractResolveCardWorkflow", "aborting at gateway");

      // This overwrites whatever status the device step left, marking the transaction as aborted
      // by the merchant.
      transaction.setStatus(TransactionStatus.ABORTED);
      transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);

      workflowFragment = new AbortStep(transaction, this, new TransactionResultAdapter() {
         @Override
         public void success() {
            // Order matters here: the operation listener gets TRANSACTION_ABORTED first, then the
            // abort callback gets success.
            returnFailure(new DefaultMposError(ErrorType.TRANSACTION_ABORTED));
            returnAbortSuccess();
         }

         @Override
         public void failure(MposError error) {
            // The abort callback gets the step's error. errorTransaction then turns the ABORTED
            // status into ERROR with ERROR_TERMINAL_ERROR and reports a failure to the operation
            // listener.
            returnAbortFailure(error);
            errorTransaction();
         }
      });
      workflowFragment.execute();

   }

   @Override
   public void internalAbortTransactionAsResultOfAccessoryDisconnect() {
      Log.d("AbstractResolveCardWorkflow", "aborting because of disconnect");

      // A disconnect always ends as ERROR with ERROR_TERMINAL_ERROR, whatever status came before.
      transaction.setStatus(TransactionStatus.ERROR);
      transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR);

      // Both outcomes of the OnlineCompletionStep report the same ACCESSORY_ERROR, so the listener
      // cannot tell whether completion succeeded.
      workflowFragment = new OnlineCompletionStep(transaction, this, new TransactionResultAdapter() {
         @Override
         public void success() {
            returnFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
         }

         @Override
         public void failure(MposError error) {
            returnFailure(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "accessory disconnected"));
         }
      });
      workflowFragment.execute();
   }

   public void setCurrentState(CardDetectionState currentState) {
      this.currentState = currentState;
   }

   public void updateAbortState(AbortState newState) {
      // The bus event is posted only when the abortable flag flips. For example, NORMAL to ABORT
      // posts one event, and ABORT to ABORT posts none, so repeated ending paths post only once.
      boolean oldAbortable = canBeAborted();
      abortState = newState;
      if (oldAbortable != canBeAborted()) {
         BusProvider.getInstance().post(new TransactionStateChangedBusEvent(transaction, transaction.getState(), canBeAborted()));
      }
   }

}
