/*
 * Runs a payment transaction along one of two paths, chosen by the request's resource. With no
 * resource, a wallet transaction runs on the session's default SDK provider from account and
 * transaction parameters. Otherwise the deviceId resource parameter selects both the session's SDK
 * provider and the device, every other device is disconnected, and the transaction runs through
 * that device's accessory. Both paths register the returned process with TransactionProcessService
 * under the message tag, which later abort and signature handling look up. Their listeners send an
 * update per status change, send a final response on completion and sign the process off under the
 * same tag. Only the device path handles customer signature requests, steered by the runtime
 * configuration.
 */
package io.sydatra.payserver.server.processor;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;
import io.netty.util.internal.StringUtil;
import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.message.action.ActionType;
import io.sydatra.payserver.bridge.model.message.action.ExecuteTransactionAction;
import io.sydatra.payserver.bridge.model.message.request.ExecuteTransactionRequest;
import io.sydatra.payserver.bridge.model.message.response.GeneralProcessTransactionResponse;
import io.sydatra.payserver.bridge.model.message.update.GeneralProcessTransactionUpdate;
import io.sydatra.payserver.server.exception.MessageProcessingException;
import io.sydatra.payserver.server.exception.PosExecutionException;
import io.sydatra.payserver.server.processor.util.DataConverterUtil;
import io.sydatra.payserver.server.processor.util.MessageErrorUtil;
import io.sydatra.payserver.server.processor.util.ResponseMessageCreator;
import io.sydatra.payserver.server.protocol.Responder;
import io.sydatra.payserver.server.service.operation.SdkCurrentExecuteProcess;
import io.sydatra.payserver.server.service.operation.TransactionProcessService;
import io.sydatra.payserver.server.service.resource.Device;
import io.sydatra.payserver.server.service.resource.DeviceDisconnector;
import io.sydatra.payserver.server.service.resource.DeviceRepository;
import io.sydatra.payserver.server.service.sdk.SdkProvider;
import io.sydatra.payserver.server.service.sdk.listener.ExecuteTransactionListener;
import io.sydatra.payserver.server.service.sdk.listener.GeneralProcessTransactionListener;
import io.sydatra.payserver.server.service.setup.config.model.RuntimeConfiguration;
import io.sydatra.payserver.server.session.SessionData;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecuteTransactionRequestProcessor implements MessageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(ExecuteTransactionRequestProcessor.class);
    private DeviceRepository deviceRepository;
    private DeviceDisconnector deviceDisconnector;
    /**
     * Read through get() each time a signature is requested rather than once at construction.
     */
    private Provider<RuntimeConfiguration> runtimeConfigurationProvider;
    /**
     * Shared registry of running processes keyed by message tag; the same service answers abort
     * requests in AbortOperationRequestProcessor.
     */
    private TransactionProcessService transactionProcessService;

    public static MessageType getMessageType() {
        return MessageType.EXECUTE_TRANSACTION_REQUEST;
    }

    @Inject
    public ExecuteTransactionRequestProcessor(DeviceRepository deviceRepository, DeviceDisconnector deviceDisconnector, Provider<RuntimeConfiguration> runtimeConfigurationProvider,
                                             TransactionProcessService transactionProcessService) {
        this.deviceRepository = deviceRepository;
        this.deviceDisconnector = deviceDisconnector;
        this.runtimeConfigurationProvider = runtimeConfigurationProvider;
        this.transactionProcessService = transactionProcessService;
    }

    @Override
    public void processMessage(Responder responder, SessionData sessionData, MasterMessage masterMessage, Map<String, String> resourceParams) throws MessageProcessingException {
        // A null or empty resource selects the wallet path; for example "" goes to the wallet,
        // while any non-empty resource goes to the device path.
        boolean isWalletTransaction = StringUtil.isNullOrEmpty(masterMessage.getResource());
        if (isWalletTransaction) {
            processWalletTransaction(responder, sessionData, masterMessage);
        } else {
            processDefaultTransaction(responder, sessionData, masterMessage, resourceParams);
        }
    }

    /**
     * Device path: the provider and device lookups run outside the try block, so their
     * MessageProcessingExceptions reach the caller unwrapped.
     */
    private void processDefaultTransaction(Responder responder, SessionData sessionData, MasterMessage masterMessage, Map<String, String> resourceParams) {
        ExecuteTransactionRequest request = masterMessage.getExecuteTransactionRequest();

        // Session
        String deviceId = resourceParams.get("deviceId");
        // A missing or uninitialized provider for this deviceId becomes an error whose hint asks
        // whether the device is right and the client is logged in.
        SdkProvider sdkProvider = sessionData.getSdkProviderRepository().getInitializedForDevice(deviceId).orElseThrow(() -> new MessageProcessingException(masterMessage,
                "Sdk provider for the specified device could not be found, deviceId=" + deviceId,
                "Is the device correct and are you logged in?"));

        // Devices
        Device device = deviceRepository.getDevice(deviceId).orElseThrow(() -> new MessageProcessingException(masterMessage,
                "Specified executor could not be found, deviceId=" + deviceId));

        // Preparations
        AccessoryParameters accessoryParameters = device.getAccessoryParameters();

        // Disconnect from all other devices
        deviceDisconnector.disconnectFromOtherDevices(device);

        // Build transaction process parameters if given by client
        TransactionProcessParameters transactionProcessParameters = null;
        // Process parameters are optional; when the client sends none, null is handed to the SDK.
        if (request.getProcessParameters() != null) {
            transactionProcessParameters = request.getProcessParameters().asSdkTransactionProcessParameters();
        }

        // Everything from here on, including registration with the service, is wrapped by
        // handleException into PosExecutionException.
        try {
            // Execute
            TransactionMode transactionMode = request.getMode();
            // Keeps the running process so it can be registered under the message tag for later
            // abort or signature submission.
            SdkCurrentExecuteProcess transactionProcess;

            // Validation lets exactly one of the session identifier and the transaction parameters
            // through.
            if (request.getSessionIdentifier() != null) {
                // The session-identifier variant takes neither the mode nor the transaction
                // parameters; only accessory and process parameters go along.
                transactionProcess = sdkProvider.executeTransaction(request.getSessionIdentifier(), accessoryParameters, transactionProcessParameters, new ProcessorListener(responder, masterMessage));
            } else {
                // This is the variant that uses the request's mode.
                TransactionParameters transactionParameters = request.getTransactionParameters().asSdkTransactionParameters();
                transactionProcess = sdkProvider.executeTransaction(transactionMode, transactionParameters, accessoryParameters, transactionProcessParameters, new ProcessorListener(responder, masterMessage));
            }
            //register transaction process with the tag as reference string
            transactionProcessService.signUpTransactionProcessWithReferencedTag(transactionProcess, masterMessage.getTag());

            // Reflect new connection states
            if (accessoryParameters.isKeepAlive()) {
                // Only keep-alive connections are recorded as running through this provider's
                // accessory module. LoginMerchantRequestProcessor compares that module by identity
                // to find devices to disconnect before a hard reset.
                device.getDeviceConnection().setConnectedVia(sdkProvider.getSdkAccessoryModuleProvider());
            }
        } catch (Exception exception) {
            // handleException always throws, so processing of this request ends here on failure.
            handleException(masterMessage, exception);
        }
    }

    /**
     * Wallet path: needs both account and transaction parameters; if either is missing, a
     * MessageProcessingException is thrown before any provider lookup.
     */
    private void processWalletTransaction(Responder responder, SessionData sessionData, MasterMessage masterMessage) {
        ExecuteTransactionRequest request = masterMessage.getExecuteTransactionRequest();
        if (request.getAccountParameters() != null && request.getTransactionParameters() != null){

            AccountParameters accountParameters = request.getAccountParameters().asSdkAccountParameters();
            TransactionParameters transactionParameters = request.getTransactionParameters().asSdkTransactionParameters();
            // Looked up after both conversions, so a conversion failure surfaces before a
            // missing-provider error.
            SdkProvider sdkProvider = sessionData.getSdkProviderRepository().getInitializedDefault().orElseThrow(() -> new MessageProcessingException(masterMessage,
                    "Default sdk provider could not be found", "Are you logged in?"));
            try {
                // The wallet listener carries no signature handling, so this path sends no
                // signature action.
                SdkCurrentExecuteProcess transactionProcess = sdkProvider.executeTransaction(
                        transactionParameters,
                        accountParameters,
                        new WalletGeneralProcessTransactionListener(masterMessage,responder));

                //register transaction process with the tag as reference string
                transactionProcessService.signUpTransactionProcessWithReferencedTag(transactionProcess, masterMessage.getTag());
            } catch (Exception exception){
                // Same wrapping as on the device path: logged, then rethrown as
                // PosExecutionException.
                handleException(masterMessage, exception);
            }

        } else {
            throw new MessageProcessingException(masterMessage, "Transaction parameters or account parameters are missing");
        }


    }

    /**
     * Listener for wallet transactions; each callback is forwarded to the shared message builders
     * with the captured message and responder.
     */
    private class WalletGeneralProcessTransactionListener implements GeneralProcessTransactionListener{
        private MasterMessage originalMessage;
        private Responder responder;

        public WalletGeneralProcessTransactionListener(MasterMessage originalMessage, Responder responder){
            this.originalMessage = originalMessage;
            this.responder = responder;
        }

        @Override
        public void onStatusChanged(Transaction transaction, TransactionProcessDetails transactionProcessDetails, boolean abortable) {
            sendUpdateMessage(transaction, transactionProcessDetails, abortable, originalMessage, responder);
        }

        @Override
        public void onCompleted(Transaction transaction, TransactionProcessDetails transactionProcessDetails) {
            // Here the process is signed off before the final response is sent, the reverse of
            // ProcessorListener.
            transactionProcessService.signOffTransactionProcess(originalMessage.getTag());
            sendResponseMessage(transaction, transactionProcessDetails, originalMessage, responder);
        }
    }

    /**
     * Listener for device transactions; besides updates and completion it handles the SDK's
     * customer signature request.
     */
    private class ProcessorListener implements ExecuteTransactionListener {

        private Responder responder;
        private MasterMessage originalMessage;

        public ProcessorListener(Responder responder, MasterMessage originalMessage) {
            this.responder = responder;
            this.originalMessage = originalMessage;
        }

        @Override
        public void onStatusChanged(Transaction transaction, TransactionProcessDetails transactionProcessDetails, boolean abortable) {
            sendUpdateMessage(transaction, transactionProcessDetails, abortable, originalMessage, responder);
        }

        @Override
        public void onCompleted(Transaction transaction, TransactionProcessDetails transactionProcessDetails) {
            // Response first, then sign-off, so the process stays findable by tag while the
            // response is being built and sent.
            sendResponseMessage(transaction, transactionProcessDetails, originalMessage, responder);
            transactionProcessService.signOffTransactionProcess(originalMessage.getTag());
        }

        @Override
        public void onCustomerSignatureRequired() {
            // When signature actions are enabled, the client is asked for a signature and the
            // process is flagged as waiting for it. Otherwise the signature is submitted on the
            // receipt right away and the client gets no action message.
            if (runtimeConfigurationProvider.get().getEnableSignatureActions()) {
                // Looks the process up by the same tag used at registration in
                // processDefaultTransaction.
                SdkCurrentExecuteProcess sdkCurrentExecuteProcess = transactionProcessService.findTransactionProcessByReferencedTag(originalMessage.getTag());
                // The flag marks the registered process as waiting so a later client action can be
                // matched to it.
                sdkCurrentExecuteProcess.setCurrentExecuteTransactionProcessWaitingForSignature(true);
                sendSignatureActionMessage();
            } else {
                transactionProcessService.submitSignatureOnReceiptToExecuteTransaction(originalMessage.getTag());
            }
        }

        private void sendSignatureActionMessage() {
            logger.info("Responding with signature action request");

            // An action message, derived from the original message, that carries only the
            // signature action type.
            MasterMessage message = ResponseMessageCreator.actionFor(originalMessage);

            ExecuteTransactionAction executeTransactionAction = new ExecuteTransactionAction();
            executeTransactionAction.setType(ActionType.SIGNATURE);

            message.setExecuteTransactionAction(executeTransactionAction);
            responder.sendMessage(message);
        }
    }

    /**
     * Shared by both listeners; builds an update from the original message with state, details,
     * information, abortable flag and the transaction converted with false.
     */
    private void sendUpdateMessage(Transaction transaction, TransactionProcessDetails transactionProcessDetails, boolean abortable, MasterMessage originalMessage, Responder responder) {
        logger.info("Responding with update");

        MasterMessage message = ResponseMessageCreator.updateFor(originalMessage);

        GeneralProcessTransactionUpdate update = new GeneralProcessTransactionUpdate();
        update.setState(transactionProcessDetails.getState());
        update.setStateDetails(transactionProcessDetails.getStateDetails());
        update.setInformation(transactionProcessDetails.getInformation());
        update.setAbortable(abortable);
        update.setTransaction(DataConverterUtil.convertTransaction(transaction, false));

        message.setExecuteTransactionUpdate(update);
        responder.sendMessage(message);
    }

    /**
     * Shared by both listeners; builds the final response and attaches any SDK error through
     * MessageErrorUtil.
     */
    private void sendResponseMessage(Transaction transaction, TransactionProcessDetails transactionProcessDetails, MasterMessage originalMessage, Responder responder) {
        logger.info("Responding with response " + transactionProcessDetails.getState());

        // The underlying exception is logged only when the error carries one; errors without an
        // exception are still attached to the response below.
        if (transactionProcessDetails.getError() != null && transactionProcessDetails.getError().getException() != null) {
            logger.info("MposError occurred due to an exception", transactionProcessDetails.getError().getException());
        }

        MasterMessage message = ResponseMessageCreator.responseFor(originalMessage);
        MessageErrorUtil.addNonNullError(message, transactionProcessDetails.getError());

        GeneralProcessTransactionResponse response = new GeneralProcessTransactionResponse();
        response.setState(transactionProcessDetails.getState());
        response.setStateDetails(transactionProcessDetails.getStateDetails());
        response.setInformation(transactionProcessDetails.getInformation());
        // Converted with true, unlike the updates, which use false.
        response.setTransaction(DataConverterUtil.convertTransaction(transaction, true));

        message.setExecuteTransactionResponse(response);
        responder.sendMessage(message);
    }

    /**
     * Never returns normally: it logs and always throws, which is why callers need no code after
     * calling it.
     */
    private void handleException(MasterMessage masterMessage, Exception exception) {
        logger.info("Exception while executing executeTransaction", exception);
        throw new PosExecutionException(masterMessage, exception);
    }

}
