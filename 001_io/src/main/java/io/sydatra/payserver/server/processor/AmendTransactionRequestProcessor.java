/*
 * Amends an existing transaction using the session's initialized default SDK provider and the
 * request's mode and transaction parameters, converted to SDK types. The listener passed to the
 * SDK forwards each status change as an update message and the completion as one final response.
 * Both are built from the original message and sent through the same responder, so the client can
 * correlate them with its request. Exceptions raised while starting the amendment are logged and
 * rethrown as PosExecutionException carrying the original message. Unlike
 * ExecuteTransactionRequestProcessor, nothing is registered with TransactionProcessService here.
 */
package io.sydatra.payserver.server.processor;

import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.parameters.TransactionParameters;
import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.message.request.AmendTransactionRequest;
import io.sydatra.payserver.bridge.model.message.response.GeneralProcessTransactionResponse;
import io.sydatra.payserver.bridge.model.message.update.GeneralProcessTransactionUpdate;
import io.sydatra.payserver.server.exception.MessageProcessingException;
import io.sydatra.payserver.server.exception.PosExecutionException;
import io.sydatra.payserver.server.processor.util.DataConverterUtil;
import io.sydatra.payserver.server.processor.util.MessageErrorUtil;
import io.sydatra.payserver.server.processor.util.ResponseMessageCreator;
import io.sydatra.payserver.server.protocol.Responder;
import io.sydatra.payserver.server.service.sdk.SdkProvider;
import io.sydatra.payserver.server.service.sdk.listener.GeneralProcessTransactionListener;
import io.sydatra.payserver.server.session.SessionData;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmendTransactionRequestProcessor implements MessageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(AmendTransactionRequestProcessor.class);

    /**
     * Static accessor naming the message type this processor answers; it is not part of the
     * MessageProcessor interface.
     */
    public static MessageType getMessageType() {
        return MessageType.AMEND_TRANSACTION_REQUEST;
    }

    @Override
    public void processMessage(Responder responder, SessionData sessionData, MasterMessage masterMessage, Map<String, String> resourceParams) throws MessageProcessingException {
        AmendTransactionRequest request = masterMessage.getAmendTransactionRequest();
        // Session
        SdkProvider sdkProvider = sessionData.getSdkProviderRepository().getInitializedDefault().orElseThrow(() -> new MessageProcessingException(masterMessage, "Sdk provider could not be found",
                "Are you logged in?"));

        // The mode is passed to the SDK unchanged, next to the converted parameters.
        TransactionMode transactionMode = request.getMode();
        // This conversion happens before the try block, so an exception here propagates as is
        // instead of being wrapped in PosExecutionException.
        TransactionParameters transactionParameters = request.getTransactionParameters().asSdkTransactionParameters();

        try {
            // The anonymous listener captures responder and masterMessage, so callbacks arriving
            // after processMessage returns can still answer the right client and request.
            sdkProvider.amendTransaction(transactionMode, transactionParameters, new GeneralProcessTransactionListener() {
                @Override
                public void onStatusChanged(Transaction transaction, TransactionProcessDetails transactionProcessDetails, boolean abortable) {
                    // Called for each status change; the abortable flag is forwarded so the client
                    // knows whether an abort is currently possible.
                    update(responder, masterMessage, transaction, transactionProcessDetails, abortable);
                }

                @Override
                public void onCompleted(Transaction transaction, TransactionProcessDetails transactionProcessDetails) {
                    // Completion produces the single final response; updates may precede it.
                    respond(responder, masterMessage, transaction, transactionProcessDetails);
                }
            });
        } catch (Exception e) {
            logger.info("Exception while executing amendTransaction", e);
            // Wrapping keeps the original message so the error can be tied to the failing request.
            throw new PosExecutionException(masterMessage, e);
        }
    }

    /**
     * Builds an update from the original message, copying state, state details, information and
     * the abortable flag from the SDK callback.
     */
    private void update(Responder responder, MasterMessage originalMessage, Transaction transaction, TransactionProcessDetails transactionProcessDetails, boolean abortable) {
        logger.info("Responding with update");

        MasterMessage message = ResponseMessageCreator.updateFor(originalMessage);

        GeneralProcessTransactionUpdate update = new GeneralProcessTransactionUpdate();
        update.setState(transactionProcessDetails.getState());
        update.setStateDetails(transactionProcessDetails.getStateDetails());
        update.setInformation(transactionProcessDetails.getInformation());
        update.setAbortable(abortable);
        // The transaction is converted with false here, while the final response uses true.
        update.setTransaction(DataConverterUtil.convertTransaction(transaction, false));

        // Stored in the amend-specific update slot of the message, not the execute one.
        message.setAmendTransactionUpdate(update);
        responder.sendMessage(message);
    }

    /**
     * Builds the final response; any SDK error in the process details is passed to
     * MessageErrorUtil.addNonNullError before the payload is filled.
     */
    private void respond(Responder responder, MasterMessage originalMessage, Transaction transaction, TransactionProcessDetails transactionProcessDetails) {
        logger.info("Responding with response " + transactionProcessDetails.getState());

        MasterMessage message = ResponseMessageCreator.responseFor(originalMessage);
        MessageErrorUtil.addNonNullError(message, transactionProcessDetails.getError());

        GeneralProcessTransactionResponse response = new GeneralProcessTransactionResponse();
        response.setState(transactionProcessDetails.getState());
        response.setStateDetails(transactionProcessDetails.getStateDetails());
        response.setInformation(transactionProcessDetails.getInformation());
        // Converted with true, unlike the updates, which use false.
        response.setTransaction(DataConverterUtil.convertTransaction(transaction, true));

        // Stored in the amend-specific response slot of the message.
        message.setAmendTransactionResponse(response);
        responder.sendMessage(message);
    }
}
