/*
 * Pairs an SDK TransactionProcess with a flag saying whether that process is waiting for a
 * customer signature. The flag starts false. DefaultTransactionProcessService clears it when a
 * signature is submitted or refused. It reads the flag to decide whether a signature is accepted
 * and whether an abort refuses the signature or calls requestAbort.
 */
package io.sydatra.payserver.server.service.operation;

import io.mpos.transactionprovider.TransactionProcess;

public class SdkCurrentExecuteProcess {

    private TransactionProcess currentExecuteTransactionProcess;

    /**
     * Mutable and unsynchronized; whoever changes it must keep it consistent with the process's
     * real state.
     */
    private boolean currentExecuteTransactionProcessWaitingForSignature;

    public SdkCurrentExecuteProcess(TransactionProcess currentExecuteTransactionProcess) {
        this.currentExecuteTransactionProcess = currentExecuteTransactionProcess;
        this.currentExecuteTransactionProcessWaitingForSignature = false;
    }

    public TransactionProcess getCurrentExecuteTransactionProcess() {
        return currentExecuteTransactionProcess;
    }

    public void setCurrentExecuteTransactionProcess(TransactionProcess currentExecuteTransactionProcess) {
        this.currentExecuteTransactionProcess = currentExecuteTransactionProcess;
    }

    public boolean isCurrentExecuteTransactionProcessWaitingForSignature() {
        return currentExecuteTransactionProcessWaitingForSignature;
    }

    public void setCurrentExecuteTransactionProcessWaitingForSignature(boolean currentExecuteTransactionProcessWaitingForSignature) {
        this.currentExecuteTransactionProcessWaitingForSignature = currentExecuteTransactionProcessWaitingForSignature;
    }
}
