package io.mpos.transactions.actionresponse;

/**
 * The integrator's answer to a {@link io.mpos.transactions.TransactionAction}; each action has
 * its own subclass.
 */
public abstract class TransactionActionResponse {
}
