/*
 * Triggers a configuration sync on the session's default provider and answers from the SDK
 * callback. Of the returned configuration details, only the offline module status is passed on,
 * wrapped in ConfigurationDetailsData; the request message supplies nothing but the context for
 * the response.
 */
package io.sydatra.payserver.server.processor;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.message.response.SynchronizeConfigurationResponse;
import io.sydatra.payserver.bridge.model.message.transaction.ConfigurationDetailsData;
import io.sydatra.payserver.server.exception.MessageProcessingException;
import io.sydatra.payserver.server.exception.PosExecutionException;
import io.sydatra.payserver.server.processor.util.MessageErrorUtil;
import io.sydatra.payserver.server.processor.util.ResponseMessageCreator;
import io.sydatra.payserver.server.protocol.Responder;
import io.sydatra.payserver.server.service.sdk.SdkProvider;
import io.sydatra.payserver.server.session.SessionData;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronizes the SDK configuration through the session's default provider and reports the
 * offline module status.
 */
public class SynchronizeConfigurationRequestProcessor implements MessageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(SynchronizeConfigurationRequestProcessor.class);

    public static MessageType getMessageType() {
        return MessageType.SYNCHRONIZE_CONFIGURATION_REQUEST;
    }

    @Override
    public void processMessage(Responder responder, SessionData sessionData, MasterMessage message, Map<String, String> resourceParams) throws MessageProcessingException {
        // Outside the try, so with no initialized default provider the converter reports
        // MESSAGE_PROCESSING_ERROR.
        SdkProvider sdkProvider = sessionData.getSdkProviderRepository().getInitializedDefault().orElseThrow(() -> new MessageProcessingException(message, "Sdk provider could not be found",
                "Are you logged in?"));
        try {
            sdkProvider.synchronizeConfiguration((configurationDetails, error) -> {
                logger.info("Responding to synchronize configuration");
                MasterMessage masterMessage = ResponseMessageCreator.responseFor(message);
                // A non-null SDK error marks the response ERROR; the response body is still set,
                // possibly with no configuration details.
                MessageErrorUtil.addNonNullError(masterMessage, error);
                SynchronizeConfigurationResponse response = new SynchronizeConfigurationResponse();
                // Null details leave configurationDetails unset rather than sending an object with
                // a null offline status.
                if (configurationDetails != null) {
                    ConfigurationDetailsData configurationDetailsData = new ConfigurationDetailsData();
                    // The offline module status goes into the field named offlineMode; no other
                    // field of the SDK details is copied.
                    configurationDetailsData.setOfflineMode(configurationDetails.getOfflineModuleStatus());
                    response.setConfigurationDetails(configurationDetailsData);
                }
                masterMessage.setSynchronizeConfigurationResponse(response);
                responder.sendMessage(masterMessage);
            });
        } catch (Exception e) {
            // Only failures while synchronizeConfiguration runs are wrapped as
            // PosExecutionException; if the callback runs after the call has returned, an
            // exception inside it is not caught here.
            logger.info("Exception while executing synchronizeConfiguration", e);
            throw new PosExecutionException(message, e);
        }
    }
}
