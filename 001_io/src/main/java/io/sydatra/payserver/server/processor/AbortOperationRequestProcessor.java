/*
 * Handles an abort request by reading the incoming message's reference tag and asking the injected
 * transaction process service to abort the operation held under that tag. The status the service
 * returns is wrapped in an abort response and sent back through the responder. The reference tag
 * is matched against the tags that ExecuteTransactionRequestProcessor registers through
 * signUpTransactionProcessWithReferencedTag. So an abort can only reach a process started by that
 * processor.
 */
package io.sydatra.payserver.server.processor;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.message.response.AbortOperationResponse;
import io.sydatra.payserver.bridge.model.server.AbortStatus;
import io.sydatra.payserver.server.exception.MessageProcessingException;
import io.sydatra.payserver.server.processor.util.ResponseMessageCreator;
import io.sydatra.payserver.server.protocol.Responder;
import io.sydatra.payserver.server.service.operation.TransactionProcessService;
import io.sydatra.payserver.server.session.SessionData;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbortOperationRequestProcessor implements MessageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(AbortOperationRequestProcessor.class);
    private TransactionProcessService transactionProcessService;

    @Inject
    public AbortOperationRequestProcessor(TransactionProcessService transactionProcessService) {
        this.transactionProcessService = transactionProcessService;
    }

    /**
     * Static, so it is not part of the MessageProcessor contract; it names the message type this
     * processor answers.
     */
    public static MessageType getMessageType() {
        return MessageType.ABORT_OPERATION_REQUEST;
    }

    @Override
    public void processMessage(Responder responder, SessionData sessionData, MasterMessage masterMessage, Map<String, String> resourceParams) throws MessageProcessingException {
        String referenceTag = masterMessage.getReferenceTag();
        // Any exception thrown by the service leaves this method before respondOk, so in that case
        // no response is sent.
        AbortStatus abortStatus = transactionProcessService.abortOperation(referenceTag);
        // Whatever status comes back is sent in a normal response, so an abort that could not be
        // carried out is reported through the status value rather than as a message error.
        respondOk(responder, abortStatus, masterMessage);
    }

    private void respondOk(Responder responder, AbortStatus abortStatus, MasterMessage originalMessage) {
        logger.info("Responding to abort with status OK");
        // The reply is derived from the original message by ResponseMessageCreator, which lets the
        // client pair it with its abort request.
        MasterMessage masterMessage = ResponseMessageCreator.responseFor(originalMessage);
        AbortOperationResponse abortOperationResponse = new AbortOperationResponse();
        abortOperationResponse.setAbortStatus(abortStatus);
        masterMessage.setAbortOperationResponse(abortOperationResponse);
        responder.sendMessage(masterMessage);
    }
}
