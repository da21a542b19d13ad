/*
 * Asks the session's default provider to submit the stored offline batch and answers from the SDK
 * callback. The callback's details are split into four identifier lists (all, successful, failed
 * and pending manual review), each reduced from SDK SubmittedTransaction objects to their
 * identifiers by the helper at the end.
 */
package io.sydatra.payserver.server.processor;

import io.mpos.transactions.offline.SubmittedTransaction;
import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.message.response.SubmitTransactionsBatchResponse;
import io.sydatra.payserver.server.exception.MessageProcessingException;
import io.sydatra.payserver.server.exception.PosExecutionException;
import io.sydatra.payserver.server.processor.util.MessageErrorUtil;
import io.sydatra.payserver.server.processor.util.ResponseMessageCreator;
import io.sydatra.payserver.server.protocol.Responder;
import io.sydatra.payserver.server.service.sdk.SdkProvider;
import io.sydatra.payserver.server.session.SessionData;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Submits the transactions stored in offline mode and reports their identifiers by outcome.
 */
public class SubmitTransactionsBatchRequestProcessor implements MessageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(SubmitTransactionsBatchRequestProcessor.class);

    public static MessageType getMessageType() {
        return MessageType.SUBMIT_TRANSACTIONS_BATCH_REQUEST;
    }

    @Override
    public void processMessage(Responder responder, SessionData sessionData, MasterMessage message, Map<String, String> resourceParams) throws MessageProcessingException {
        // Resolved outside the try, so without an initialized default provider the client gets
        // MESSAGE_PROCESSING_ERROR rather than POS_EXECUTION_ERROR.
        SdkProvider sdkProvider = sessionData.getSdkProviderRepository().getInitializedDefault().orElseThrow(() -> new MessageProcessingException(message, "Sdk provider could not be found",
                "Are you logged in?"));
        try {
            // The request carries no payload; the message is captured only to build the response.
            sdkProvider.submitTransactionsBatch(details -> {
                logger.info("Responding to submit transactions batch");
                MasterMessage masterMessage = ResponseMessageCreator.responseFor(message);
                // The error is read from the details object, not from a separate callback
                // argument; an error still leaves the four lists filled from whatever the details
                // hold.
                MessageErrorUtil.addNonNullError(masterMessage, details.getError());
                SubmitTransactionsBatchResponse response = new SubmitTransactionsBatchResponse();
                response.setAllTransactions(identifiers(details.getAllTransactions()));
                response.setSuccessfulTransactions(identifiers(details.getSuccessfulTransactions()));
                response.setFailedTransactions(identifiers(details.getFailedTransactions()));
                response.setTransactionsPendingManualReview(identifiers(details.getTransactionsPendingManualReview()));
                masterMessage.setSubmitTransactionsBatchResponse(response);
                responder.sendMessage(masterMessage);
            });
        } catch (Exception e) {
            logger.info("Exception while executing submitTransactionsBatch", e);
            // Wraps failures raised while submitTransactionsBatch runs; if the callback runs after
            // the call has returned, an exception inside it is outside this try.
            throw new PosExecutionException(message, e);
        }
    }

    /**
     * A null list gives null, not an empty list; otherwise order is kept, e.g. transactions with
     * identifiers "a" and "b" give ["a", "b"].
     */
    private static List<String> identifiers(List<SubmittedTransaction> transactions) {
        if (transactions == null) {
            return null;
        }
        return transactions.stream().map(SubmittedTransaction::getIdentifier).collect(Collectors.toList());
    }
}
