/*
 * Looks up one transaction and answers asynchronously: the SDK call takes a callback, and the
 * response, with receipts always converted, is built and sent from that callback. The method
 * itself only resolves the provider and starts the call.
 */
package io.sydatra.payserver.server.processor;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.message.request.GetTransactionRequest;
import io.sydatra.payserver.bridge.model.message.response.GetTransactionResponse;
import io.sydatra.payserver.server.exception.MessageProcessingException;
import io.sydatra.payserver.server.exception.PosExecutionException;
import io.sydatra.payserver.server.processor.util.DataConverterUtil;
import io.sydatra.payserver.server.processor.util.MessageErrorUtil;
import io.sydatra.payserver.server.processor.util.ResponseMessageCreator;
import io.sydatra.payserver.server.protocol.Responder;
import io.sydatra.payserver.server.service.sdk.SdkProvider;
import io.sydatra.payserver.server.session.SessionData;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up a transaction through the session's default provider; an SDK error comes back in the
 * response.
 */
public class GetTransactionRequestProcessor implements MessageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(GetTransactionRequestProcessor.class);

    public static MessageType getMessageType() {
        return MessageType.GET_TRANSACTION_REQUEST;
    }

    @Override
    public void processMessage(Responder responder, SessionData sessionData, MasterMessage message, Map<String, String> resourceParams) throws MessageProcessingException {
        GetTransactionRequest request = message.getGetTransactionRequest();
        // Thrown before the try, so when there is no initialized default provider the caller gets
        // a plain MessageProcessingException rather than a PosExecutionException.
        SdkProvider sdkProvider = sessionData.getSdkProviderRepository().getInitializedDefault().orElseThrow(() -> new MessageProcessingException(message, "Sdk provider could not be found",
                "Are you logged in?"));
        try {
            // The lambda captures the message and responder to answer later; if the callback runs
            // after getTransaction has returned, an exception inside it is outside this try.
            sdkProvider.getTransaction(request.getTransactionIdentifier(), request.getMode(), (identifier, transaction, error) -> {
                logger.info("Responding to get transaction, identifier=" + identifier);
                MasterMessage masterMessage = ResponseMessageCreator.responseFor(message);
                // An SDK error sets status ERROR, but the transaction field is still filled, with
                // null when the SDK passes no transaction.
                MessageErrorUtil.addNonNullError(masterMessage, error);
                GetTransactionResponse response = new GetTransactionResponse();
                response.setTransaction(DataConverterUtil.convertTransaction(transaction, true));
                masterMessage.setGetTransactionResponse(response);
                responder.sendMessage(masterMessage);
            });
        } catch (Exception e) {
            logger.info("Exception while executing getTransaction", e);
            // Any failure of the call itself, including a null GetTransactionRequest reaching
            // request.getTransactionIdentifier(), is wrapped so the converter reports
            // POS_EXECUTION_ERROR.
            throw new PosExecutionException(message, e);
        }
    }
}
