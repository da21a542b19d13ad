/*
 * Contract for tracking SDK transaction processes by a referenced tag. It covers registering,
 * finding and unregistering them, passing in a customer signature, and aborting with a reported
 * AbortStatus.
 */
package io.sydatra.payserver.server.service.operation;

import io.sydatra.payserver.bridge.model.message.request.submitsignature.SignatureType;
import io.sydatra.payserver.bridge.model.server.AbortStatus;

public interface TransactionProcessService {
    void submitSignatureOnReceiptToExecuteTransaction(String referencedTag);

    void submitSignatureToExecuteTransaction(String referencedTag, SignatureType signatureType, String signatureData);

    AbortStatus abortOperation(String referencedTag);

    void signUpTransactionProcessWithReferencedTag(SdkCurrentExecuteProcess sdkCurrentExecuteProcess, String referencedTag);

    SdkCurrentExecuteProcess findTransactionProcessByReferencedTag(String referencedTag);

    void signOffTransactionProcess(String referencedTag);
}
