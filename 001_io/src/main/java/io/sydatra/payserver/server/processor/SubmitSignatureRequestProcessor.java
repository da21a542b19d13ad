/*
 * Passes a signature from the request to a waiting execute transaction, looked up by the message's
 * reference tag in the injected TransactionProcessService, then confirms with an empty response.
 * The response is sent only after the handoff returns, and it carries no result of the transaction
 * itself.
 */
package io.sydatra.payserver.server.processor;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.message.request.SubmitSignatureRequest;
import io.sydatra.payserver.bridge.model.message.response.GenericEmptyResponse;
import io.sydatra.payserver.server.exception.MessageProcessingException;
import io.sydatra.payserver.server.processor.util.ResponseMessageCreator;
import io.sydatra.payserver.server.protocol.Responder;
import io.sydatra.payserver.server.service.operation.TransactionProcessService;
import io.sydatra.payserver.server.session.SessionData;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the customer's signature to the execute transaction registered under the message's
 * reference tag, which must be waiting for it.
 */
public class SubmitSignatureRequestProcessor implements MessageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(SubmitSignatureRequestProcessor.class);
    private TransactionProcessService transactionProcessService;

    @Inject
    public SubmitSignatureRequestProcessor(TransactionProcessService transactionProcessService) {
        this.transactionProcessService = transactionProcessService;
    }

    public static MessageType getMessageType() {
        return MessageType.SUBMIT_SIGNATURE_REQUEST;
    }

    @Override
    public void processMessage(Responder responder, SessionData sessionData, MasterMessage message, Map<String, String> resourceParams) throws MessageProcessingException {
        SubmitSignatureRequest request = message.getSubmitSignatureRequest();
        // Any exception from the service propagates as-is before a response is sent; unlike the
        // SDK-backed processors, nothing here wraps it as a PosExecutionException. A null
        // SubmitSignatureRequest fails on this line too.
        transactionProcessService.submitSignatureToExecuteTransaction(message.getReferenceTag(), request.getType(), request.getData());
        logger.info("Responding to submit signature with status OK");
        MasterMessage masterMessage = ResponseMessageCreator.responseFor(message);
        // An empty body is still set, so the client gets a typed answer even though there is no
        // data to return.
        masterMessage.setSubmitSignatureResponse(new GenericEmptyResponse());
        responder.sendMessage(masterMessage);
    }
}
