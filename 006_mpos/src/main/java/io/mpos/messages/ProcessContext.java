package io.mpos.messages;

import io.mpos.processes.TransactionProcessStateNotifier;

/**
 * Common context of one transaction process, shared by its steps. The process sets the state
 * notifier once it is created; the steps report their progress through it.
 */
public class ProcessContext {

    private TransactionProcessStateNotifier stateNotifier;

    public TransactionProcessStateNotifier getStateNotifier() {
        return stateNotifier;
    }

    public void setProcessStateNotifier(TransactionProcessStateNotifier stateNotifier) {
        this.stateNotifier = stateNotifier;
    }
}
