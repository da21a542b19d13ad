/*
 * Keeps in-flight SDK transaction processes in a map keyed by a caller-supplied referenced tag and
 * drives them on request: submitting a customer signature, choosing a signature on the receipt, or
 * aborting. Entries are added by signUp, read by find, and removed by signOff or by a successful
 * abort. The ConcurrentHashMap lets these calls come from different threads. The
 * waiting-for-signature flag on each entry decides whether a signature is accepted and how an
 * abort is carried out.
 */
package io.sydatra.payserver.server.service.operation;

import io.mpos.transactionprovider.TransactionProcess;
import io.sydatra.payserver.bridge.model.message.request.submitsignature.SignatureType;
import io.sydatra.payserver.bridge.model.server.AbortStatus;

import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTransactionProcessService implements TransactionProcessService {
    private static final Logger logger = LoggerFactory.getLogger(DefaultTransactionProcessService.class);

    /**
     * A second signUp with the same tag replaces the earlier entry.
     */
    private ConcurrentMap<String, SdkCurrentExecuteProcess> currentExecuteTransactionProcesses;

    public DefaultTransactionProcessService() {
        this.currentExecuteTransactionProcesses = new ConcurrentHashMap<>();
    }

    /**
     * Accepts a signature only when the tag is registered, has a TransactionProcess and is flagged
     * waiting; otherwise it throws IllegalStateException. ON_RECEIPT continues with no image data.
     * Any other type needs Base64 data, which is decoded to bytes, and a malformed string makes
     * the decoder throw IllegalArgumentException.
     */
    @Override
    public void submitSignatureToExecuteTransaction(String referencedTag, SignatureType signatureType, String signatureData) {
        SdkCurrentExecuteProcess sdkProcess = currentExecuteTransactionProcesses.get(referencedTag);
        if (sdkProcess == null) {
            throw new IllegalStateException("There is no ongoing transaction with tag " + referencedTag);
        }

        boolean isExecuteTransactionProcessOngoing = isExecuteTransactionProcessOngoing(sdkProcess);
        boolean isExecuteTransactionProcessWaitingForSignature = isExecuteTransactionProcessWaitingForSignature(sdkProcess);

        if (isExecuteTransactionProcessOngoing && isExecuteTransactionProcessWaitingForSignature) {
            if (signatureType == SignatureType.ON_RECEIPT) {
                submitSignatureOnReceiptToExecuteTransaction(referencedTag);
            } else {
                if (signatureData == null) {
                    throw new IllegalArgumentException("Signature data must not be null for DIGITAL signatures");
                }
                byte[] signatureDataBytes = Base64.getDecoder().decode(signatureData);
                submitSignatureToExecuteTransaction(signatureDataBytes, sdkProcess);
            }
        } else {
            throw new IllegalStateException("The current transaction process is not waiting for a signature");
        }
    }

    /**
     * Returns NOTHING_TO_ABORT when the tag is unknown or its process is null. Returns OK when the
     * process is waiting for a signature, or when requestAbort returns true. Returns
     * CANNOT_BE_ABORTED when requestAbort returns false, and that entry then stays registered.
     */
    @Override
    public AbortStatus abortOperation(String referencedTag) {
        logger.info("Trying to abort transaction with referenced tag " + referencedTag);
        SdkCurrentExecuteProcess sdkCurrentExecuteProcess = currentExecuteTransactionProcesses.get(referencedTag);
        if (isExecuteTransactionProcessOngoing(sdkCurrentExecuteProcess)) {
            if (isExecuteTransactionProcessWaitingForSignature(sdkCurrentExecuteProcess)) {
                abortSubmitSignatureToExecuteTransaction(sdkCurrentExecuteProcess);
                currentExecuteTransactionProcesses.remove(referencedTag);
                return AbortStatus.OK;

            } else {
                if (abortOngoingExecuteTransactionProcess(sdkCurrentExecuteProcess)) {
                    currentExecuteTransactionProcesses.remove(referencedTag);
                    return AbortStatus.OK;
                }
                return AbortStatus.CANNOT_BE_ABORTED;
            }

        } else {
            return AbortStatus.NOTHING_TO_ABORT;
        }
    }

    /**
     * This must come before any signature or abort call for the tag, since both look the entry up
     * here.
     */
    @Override
    public void signUpTransactionProcessWithReferencedTag(SdkCurrentExecuteProcess sdkCurrentExecuteProcess, String referencedTag) {
        currentExecuteTransactionProcesses.put(referencedTag, sdkCurrentExecuteProcess);
    }

    @Override
    public SdkCurrentExecuteProcess findTransactionProcessByReferencedTag(String referencedTag) {
        return currentExecuteTransactionProcesses.get(referencedTag);
    }

    /**
     * Removing a tag that is not registered leaves the map unchanged.
     */
    @Override
    public void signOffTransactionProcess(String referencedTag) {

        currentExecuteTransactionProcesses.remove(referencedTag);
    }

    // Internals
    // ---------

    @Override
    public void submitSignatureOnReceiptToExecuteTransaction(String referencedTag) {
        // Unlike the public entry point, this does no lookup checks, so the tag must already be
        // registered. Clearing the flag means a repeated submission is rejected as not waiting.
        SdkCurrentExecuteProcess sdkCurrentExecuteProcess = currentExecuteTransactionProcesses.get(referencedTag);
        sdkCurrentExecuteProcess.setCurrentExecuteTransactionProcessWaitingForSignature(false);
        sdkCurrentExecuteProcess.getCurrentExecuteTransactionProcess().continueWithCustomerSignatureOnReceipt();
    }

    /**
     * Clears the waiting flag first, then hands the decoded bytes to the SDK process.
     */
    private void submitSignatureToExecuteTransaction(byte[] signatureData, SdkCurrentExecuteProcess sdkProcess) {
        // Signal: signature received
        sdkProcess.setCurrentExecuteTransactionProcessWaitingForSignature(false);
        sdkProcess.getCurrentExecuteTransactionProcess().continueWithCustomerSignature(signatureData, true);
    }

    private boolean isExecuteTransactionProcessOngoing(SdkCurrentExecuteProcess sdkCurrentExecuteProcess) {
        return (sdkCurrentExecuteProcess != null && sdkCurrentExecuteProcess.getCurrentExecuteTransactionProcess() != null);
    }

    private boolean isExecuteTransactionProcessWaitingForSignature(SdkCurrentExecuteProcess sdkCurrentExecuteProcess) {
        // The entry must be non-null; abortOperation calls this only after the ongoing check has
        // passed.
        return sdkCurrentExecuteProcess.isCurrentExecuteTransactionProcessWaitingForSignature();
    }

    private void abortSubmitSignatureToExecuteTransaction(SdkCurrentExecuteProcess sdkCurrentExecuteProcess) {
        TransactionProcess currentExecuteTransactionProcess = sdkCurrentExecuteProcess.getCurrentExecuteTransactionProcess();
        // Answers the pending signature step with null data and false, the same call a real
        // signature makes with bytes and true.
        currentExecuteTransactionProcess.continueWithCustomerSignature((byte[]) null, false);
        sdkCurrentExecuteProcess.setCurrentExecuteTransactionProcessWaitingForSignature(false);
    }

    private boolean abortOngoingExecuteTransactionProcess(SdkCurrentExecuteProcess sdkCurrentExecuteProcess) {
        TransactionProcess currentExecuteTransactionProcess = sdkCurrentExecuteProcess.getCurrentExecuteTransactionProcess();
        if (currentExecuteTransactionProcess != null) {
            logger.info("Aborting ongoing transaction");
            // The SDK's boolean is passed straight back, and false makes abortOperation keep the
            // entry.
            return currentExecuteTransactionProcess.requestAbort();
        }
        return false;
    }
}
