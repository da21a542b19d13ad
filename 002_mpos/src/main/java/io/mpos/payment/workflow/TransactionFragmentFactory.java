/*
 * Builds each workflow step with the transaction, provider, controller and callbacks it needs.
 * Each method forwards its arguments to one constructor and returns a new instance. Nothing is
 * cached or shared between calls.
 */
package io.mpos.payment.workflow;

import io.mpos.payment.callbacks.BooleanCallback;
import io.mpos.payment.callbacks.EmptyWorkflowCallback;
import io.mpos.payment.callbacks.StepCallback;
import io.mpos.workflow.nfc.PaymentWorkflow;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;

public class TransactionFragmentFactory {

	/**
	 * There is no controller parameter; the PIN step is built without one.
	 */
	public OnlinePinFragment createOnlinePinFragment(DefaultTransaction transaction,
													DefaultProvider provider,
													boolean isOnline,
													EmptyWorkflowCallback callback) {
		return new OnlinePinFragment(transaction, provider, isOnline, callback);
	}

	/**
	 * Despite the method name, this returns an ExecuteTransactionWorkflow.
	 */
	public ExecuteTransactionWorkflow createProcessingFragment(DefaultTransaction transaction,
															   DefaultProvider provider,
															   PaymentWorkflow controller,
															   EmptyWorkflowCallback callback) {
		return new ExecuteTransactionWorkflow(transaction, provider, controller, callback);
	}

	/**
	 * listener receives the signature verification flag, and callback goes to the base workflow.
	 */
	public SignatureFragment createSignatureFragment(DefaultTransaction transaction,
													 DefaultProvider provider,
													 PaymentWorkflow controller,
													 BooleanCallback listener,
													 EmptyWorkflowCallback callback) {
		return new SignatureFragment(transaction, provider, controller, listener, callback);
	}

	public FinalizeFragment createFinalizeFragment(DefaultTransaction transaction,
												   DefaultProvider provider,
												   PaymentWorkflow controller,
												   EmptyWorkflowCallback callback) {
		return new FinalizeFragment(transaction, provider, controller, callback);
	}
	
	/**
	 * Same argument shape as createSignatureFragment; here listener receives the identification
	 * result.
	 */
	public IdentificationFragment createIdentificationFragment(DefaultTransaction transaction,
															   DefaultProvider provider,
															   PaymentWorkflow controller,
															   BooleanCallback listener,
															   EmptyWorkflowCallback callback) {
		return new IdentificationFragment(transaction, provider, controller, listener, callback);
	}

	public VoidFragment createVoidFragment(DefaultTransaction transaction,
										   DefaultProvider provider,
										   PaymentWorkflow controller,
										   EmptyWorkflowCallback callback) {
		return new VoidFragment(transaction, provider, controller, callback);
	}

	/**
	 * Takes no controller, unlike most other steps built here.
	 */
	public AbortTransactionWorkflow createAbortTransactionFragment(DefaultTransaction transaction,
														  DefaultProvider provider,
														  EmptyWorkflowCallback callback) {
		return new AbortTransactionWorkflow(transaction, provider, callback);
	}

	/**
	 * The StepCallback listener gets onStarted for credit and onFinished for any other choice.
	 */
	public CreditDebitSelectionFragment createCreditDebitSelectionFragment(DefaultTransaction transaction,
																		   DefaultProvider provider,
																		   PaymentWorkflow controller,
																		   StepCallback listener,
																		   EmptyWorkflowCallback callback) {
		return new CreditDebitSelectionFragment(transaction, provider, controller, listener, callback);
	}
}
