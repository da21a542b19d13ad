/*
 * Answers a devices request at once through the responder with the list that the injected
 * DeviceListComposer builds at the moment of the call; the session data and resource parameters
 * are not used.
 */
package io.sydatra.payserver.server.processor;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.message.response.GetDevicesResponse;
import io.sydatra.payserver.server.exception.MessageProcessingException;
import io.sydatra.payserver.server.processor.util.ResponseMessageCreator;
import io.sydatra.payserver.server.protocol.Responder;
import io.sydatra.payserver.server.service.resource.DeviceListComposer;
import io.sydatra.payserver.server.session.SessionData;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers with the configured devices and the resource path of each.
 */
public class GetDevicesRequestProcessor implements MessageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(GetDevicesRequestProcessor.class);
    private DeviceListComposer deviceListComposer;

    @Inject
    public GetDevicesRequestProcessor(DeviceListComposer deviceListComposer) {
        this.deviceListComposer = deviceListComposer;
    }

    /**
     * Static, so the handled request type can be read without creating the processor.
     */
    public static MessageType getMessageType() {
        return MessageType.GET_DEVICES_REQUEST;
    }

    @Override
    public void processMessage(Responder responder, SessionData sessionData, MasterMessage message, Map<String, String> resourceParams) throws MessageProcessingException {
        // The OK status is logged before the list is composed, and nothing here sets an error, so
        // an exception from compose leaves this method before any response is sent.
        logger.info("Responding to get devices with status OK");
        MasterMessage masterMessage = ResponseMessageCreator.responseFor(message);
        GetDevicesResponse getDevicesResponse = new GetDevicesResponse();
        // The list is composed again for each request; nothing is cached in this processor.
        getDevicesResponse.setDevices(deviceListComposer.compose());
        masterMessage.setGetDevicesResponse(getDevicesResponse);
        responder.sendMessage(masterMessage);
    }
}
