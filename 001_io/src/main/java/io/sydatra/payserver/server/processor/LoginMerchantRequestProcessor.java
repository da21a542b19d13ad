/*
 * Logs every SDK provider of the session in with the merchant credentials from the request, in two
 * passes over the same provider collection. In the first pass, each initialized provider is
 * checked against every known device. A device whose connection runs through that provider's
 * accessory module, the same instance, is marked disconnected and the provider is hard-reset. In
 * the second pass, every provider, initialized or not, is initialized with the request's provider
 * mode and credentials. On success a response carrying the composed device list is sent, plus the
 * configured location when one is set. Any exception from either pass or from building the reply
 * is logged and rethrown as PosExecutionException.
 */
package io.sydatra.payserver.server.processor;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.message.request.LoginMerchantRequest;
import io.sydatra.payserver.bridge.model.message.response.LoginMerchantResponse;
import io.sydatra.payserver.bridge.model.message.response.LoginMerchantResponseInformation;
import io.sydatra.payserver.server.exception.MessageProcessingException;
import io.sydatra.payserver.server.exception.PosExecutionException;
import io.sydatra.payserver.server.processor.util.ResponseMessageCreator;
import io.sydatra.payserver.server.protocol.Responder;
import io.sydatra.payserver.server.service.resource.DeviceListComposer;
import io.sydatra.payserver.server.service.resource.DeviceRepository;
import io.sydatra.payserver.server.service.sdk.MerchantCredentials;
import io.sydatra.payserver.server.service.sdk.SdkProvider;
import io.sydatra.payserver.server.service.setup.config.ConfigLoader;
import io.sydatra.payserver.server.session.SessionData;

import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginMerchantRequestProcessor implements MessageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(LoginMerchantRequestProcessor.class);
    private DeviceListComposer deviceListComposer;
    private ConfigLoader configLoader;
    private DeviceRepository deviceRepository;

    public static MessageType getMessageType() {
        return MessageType.LOGIN_MERCHANT_REQUEST;
    }

    @Inject
    public LoginMerchantRequestProcessor(DeviceListComposer deviceListComposer, ConfigLoader configLoader, DeviceRepository deviceRepository) {
        this.deviceListComposer = deviceListComposer;
        this.configLoader = configLoader;
        this.deviceRepository = deviceRepository;
    }

    @Override
    public void processMessage(Responder responder, SessionData sessionData, MasterMessage message, Map<String, String> resourceParams) throws MessageProcessingException {
        LoginMerchantRequest request = message.getLoginMerchantRequest();

        // The first loop below reads this collection and the second loop initializes its
        // providers.
        Collection<SdkProvider> sdkProviders = sessionData.getSdkProviderRepository().getAll();

        try {
            // First pass: only providers already initialized are examined, so freshly created ones
            // are never hard-reset.
            sdkProviders.forEach(sdkProvider -> {
                        //Don't hard reset uninitialized providers
                        if (!sdkProvider.isInitialized()) {
                            return;
                        }

                        //disconnect devices connected via this provider and hard reset the provider
                        deviceRepository.getAll().forEach(device -> {
                                    // The null checks skip devices that never connected or
                                    // providers without an accessory module. The modules are
                                    // compared with == so only the very instance recorded at
                                    // execution time matches.
                                    if (device.getDeviceConnection() != null &&
                                            device.getDeviceConnection().getSdkAccessoryModuleProvider() != null &&
                                            sdkProvider.getSdkAccessoryModuleProvider() != null &&
                                            device.getDeviceConnection().getSdkAccessoryModuleProvider() == sdkProvider.getSdkAccessoryModuleProvider()) {
                                                device.getDeviceConnection().setDisconnected();
                                                // Runs once per matching device: a provider with two
                                                // devices connected through its module is hard-reset
                                                // twice.
                                                sdkProvider.hardReset();
                                            }
                                }
                        );
                    }
            );
            // Starts only after the first pass has finished for all providers. Each provider gets
            // its own MerchantCredentials built from the same identifier and secret.
            sdkProviders.forEach(
                    sdkProvider -> sdkProvider.initWithCredentials(request.getProviderMode(), new MerchantCredentials(request.getMerchantIdentifier(), request.getMerchantSecret()))
            );
            // Inside the try block, so a failure while composing the reply is also reported as
            // PosExecutionException.
            respondOk(responder, message);
        } catch (Exception e) {
            logger.info("Exception while executing initWithCredentials", e);
            throw new PosExecutionException(message, e);
        }
    }

    /**
     * The runtime configuration is loaded once for the presence check and again to read the value.
     * When no location is set, the information block stays unset.
     */
    private void respondOk(Responder responder, MasterMessage originalMessage) {
        logger.info("Responding to login with status OK");
        MasterMessage masterMessage = ResponseMessageCreator.responseFor(originalMessage);
        LoginMerchantResponse loginMerchantResponse = new LoginMerchantResponse();
        if (configLoader.loadRuntimeConfiguration().getLocation().isPresent()) {
            LoginMerchantResponseInformation information = new LoginMerchantResponseInformation();
            information.setLocation(configLoader.loadRuntimeConfiguration().getLocation().get());
            loginMerchantResponse.setInformation(information);
        }
        // The device list is composed after the resets above, so disconnected devices show their
        // new state.
        loginMerchantResponse.setDevices(deviceListComposer.compose());
        masterMessage.setLoginMerchantResponse(loginMerchantResponse);
        responder.sendMessage(masterMessage);
    }
}
