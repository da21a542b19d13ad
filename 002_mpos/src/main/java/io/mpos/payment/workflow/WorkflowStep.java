/*
 * Contract for one workflow step: start begins it, onActionResponse delivers accessory replies,
 * and abort stops it.
 */
package io.mpos.payment.workflow;

import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public abstract class WorkflowStep {

    public abstract void start();

    public abstract void onActionResponse(TransactionAction action, TransactionActionResponse response);

    public abstract void abort();
}
