/*
 * Wraps each backend accessory service for a payment accessory. Each method finds the accessory's
 * whitelist entry through the provider's resource handler, builds the service from device
 * information, provider URLs, provider mode and options, and calls execute. It returns before any
 * result arrives. Each service's response callback converts the backend DTO with the shared
 * DTOConversionHelper and hands the value or MposError to the caller's listener. The whitelist
 * cache taken from the provider is shared with WhitelistLookupTask: provisionAccessory writes the
 * raw reader list into it under the merchant identifier, and fetchWhitelistAccessories reads it
 * through the lookup task. The three authentication methods are separate requests, and nothing in
 * this class enforces their order.
 */
package io.mpos.accessory.processor;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessory.callback.AccessoryKeysCallback;
import io.mpos.accessory.callback.AccessoryRequirementsCallback;
import io.mpos.accessory.callback.PaymentAccessoryRequirementsCallback;
import io.mpos.accessory.callback.WhitelistAccessoriesCallback;
import io.mpos.accessory.services.FirmwareAccessoryService;
import io.mpos.accessory.services.GenerateKeysAccessoryService;
import io.mpos.accessory.services.NotifyAccessoryUpdatedService;
import io.mpos.accessory.services.ProvisionAccessoryService;
import io.mpos.accessory.services.RequiredConfigurationAccessoryService;
import io.mpos.accessory.services.RequiredSoftwareAccessoryService;
import io.mpos.accessory.services.ServerRandomAccessoryService;
import io.mpos.accessory.services.SessionKeyAccessoryService;
import io.mpos.accessory.services.VerifoneAuthenticationService;
import io.mpos.accessory.update.UpdateStatus;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.network.request.AbstractRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.operations.AccessoryOperations;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.AccessoryKeysWrapper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.TwoValueHolder;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccessoryServicesResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGenerateKeysAccessoryServicePayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGenerateKeysAccessoryServiceResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendProvisionAccessoryPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs accessory backend calls for the provider. Every per-accessory call except provisionAccessory
 * first resolves the accessory's whitelist entry and sends that entry's identifier to the backend.
 * Each call reports to its callback exactly once, either from the lookup failure or from the
 * service's response callback.
 */
public class AccessoryProcessor extends AccessoryOperations {
    /**
     * Device information, URLs and options are set once in the constructor, never reassigned here,
     * and passed unchanged into every service constructor.
     */
    private DeviceInformation deviceInformation;
    private ProviderOptions providerOptions;
    private ProviderUrls providerUrls;
    private DTOConversionHelper dtoHelper;
    private WhitelistCache whitelistCache;

    public AccessoryProcessor(DeviceInformation deviceInformation,
            ProviderUrls providerUrls, Provider provider,
            ProviderOptions providerOptions) {
        super(provider);
        this.deviceInformation = deviceInformation;
        this.providerOptions = providerOptions;
        this.providerUrls = providerUrls;
        this.dtoHelper = new DTOConversionHelper();
        // The cast requires the provider to be a DefaultProvider; any other Provider
        // implementation makes construction fail with a ClassCastException. The cache is read once
        // here, so every later call uses the same cache object as the lookup tasks built below.
        this.whitelistCache = ((DefaultProvider) this.provider).getWhitelistCache();
    }

    /**
     * Reports the whitelisted accessories known for the merchant. The listener's source is this
     * processor rather than an accessory, since no accessory takes part in the call.
     */
    @Override
    public void fetchWhitelistAccessories(
            final GenericOperationSuccessFailureListener<AccessoryOperations, Set<WhitelistAccessory>> callback) {
        // The lookup may block on a network request, so it runs through Bolts' callInBackground,
        // and this method returns before the listener is called.
        WhitelistLookupTask lookupTask = new WhitelistLookupTask(provider, providerUrls, whitelistCache);
        Task.callInBackground(lookupTask)
                .continueWith(
                        new Continuation<TwoValueHolder<Set<WhitelistAccessory>, MposError>, Object>() {
                            @Override
                            public Object then(
                                    Task<TwoValueHolder<Set<WhitelistAccessory>, MposError>> task)
                                    throws Exception {
                                // A cancelled or faulted task, such as one where lookupWhitelist
                                // threw, becomes a DefaultMposError built from task.getError() and
                                // is reported as a failure.
                                if (task.isCancelled() || task.isFaulted()) {
                                    MposError error = new DefaultMposError(
                                            task.getError());
                                    callback.onOperationFailure(
                                            AccessoryProcessor.this,
                                            error);
                                } else {
                                    TwoValueHolder<Set<WhitelistAccessory>, MposError> result = task
                                            .getResult();
                                    // The holder carries either the accessory set with a null
                                    // error, or a null set with an error. A null second value
                                    // selects success, so a backend error found during the lookup
                                    // reaches onOperationFailure unchanged.
                                    if (result.getSecond() == null) {
                                        callback.onOperationSuccess(
                                                AccessoryProcessor.this,
                                                task.getResult().getFirst());
                                    } else {
                                        callback.onOperationFailure(
                                                AccessoryProcessor.this,
                                                result.getSecond());
                                    }
                                }
                                // The task returned by continueWith is not kept, so the
                                // continuation's own result is unused.
                                return null;
                            }
                        });
    }

    /**
     * Requests key generation for the accessory: the whitelist entry's identifier and a payload
     * built from data go to the backend, and the response is converted into AccessoryKeys.
     */
    @Override
    public void generateKeys(Map<String, Object> data,
            final PaymentAccessory paymentAccessory,
            final AccessoryKeysCallback callback) {
        Log.t("AccessoryProcessor", "requesting keys");
        WhitelistAccessory whitelistAccessory;
        // Only MposRuntimeException from the lookup is caught. Its wrapped error goes to
        // deliverError and the method returns without sending a request; any other exception
        // propagates to the caller.
        try {
            whitelistAccessory = ((DefaultProvider) provider).getResourceHandler()
                    .getWhitelistAccessoryForAccessory(paymentAccessory);
        } catch (MposRuntimeException e) {
            callback.deliverError(paymentAccessory, e.getError());
            return;
        }
        // The raw data map is wrapped and converted into the payload DTO sent with the request;
        // the map's contents are not inspected here.
        AccessoryKeysWrapper wrapper = new AccessoryKeysWrapper(data);
        BackendGenerateKeysAccessoryServicePayloadDTO dto = this.dtoHelper
                .createGenerateKeysAccessoryServicePayloadFromWrapper(wrapper);
        GenerateKeysAccessoryService service = new GenerateKeysAccessoryService(
                this.deviceInformation,
                this.providerUrls,
                new ResponseCallback<BackendGenerateKeysAccessoryServiceResponseDTO>() {
                    @Override
                    public void onSuccess(
                            AbstractRequest abstractRequest,
                            BackendGenerateKeysAccessoryServiceResponseDTO backendDto) {
                        // Keys are built from the response DTO by the shared helper and delivered
                        // together with the same accessory that was passed in.
                        AccessoryKeys keys = AccessoryProcessor.this.dtoHelper
                                .createAccessoryKeysFromGenerateAccessoryServiceResponse(backendDto);
                        callback.deliverKeys(paymentAccessory, keys);
                    }

                    @Override
                    public void onError(AbstractRequest abstractRequest,
                            MposError mposError) {
                        // Errors reported by the service are passed on unchanged with the original
                        // accessory.
                        callback.deliverError(paymentAccessory, mposError);
                    }
                }, provider.getProviderMode(), this.providerOptions,
                whitelistAccessory.getIdentifier(), dto);
        // execute starts the request; the outcome arrives later through the response callback
        // above, not as a return value.
        service.execute();
    }

    /**
     * Fetches the configuration requirements for the accessory's whitelist entry and delivers them
     * as a list of WhitelistAccessoryRequirement.
     */
    @Override
    public void requestConfiguration(
            final PaymentAccessory paymentAccessory,
            final AccessoryRequirementsCallback callback) {
        Log.t("AccessoryProcessor", "requestConfiguration");
        WhitelistAccessory whitelistAccessory;
        try {
            whitelistAccessory = ((DefaultProvider) provider).getResourceHandler()
                    .getWhitelistAccessoryForAccessory(paymentAccessory);
        } catch (MposRuntimeException e) {
            callback.deliverError(paymentAccessory, e.getError());
            return;
        }
        // The configuration, software and firmware requests differ only in the service class and
        // listener type. All three read the requirement list from the files of the response data.
        RequiredConfigurationAccessoryService fetchRequiredConfigurationService = new RequiredConfigurationAccessoryService(
                this.deviceInformation,
                this.providerUrls,
                new ResponseCallback<BackendAccessoryServicesResponseDTO>() {
                    @Override
                    public void onSuccess(
                            AbstractRequest abstractRequest,
                            BackendAccessoryServicesResponseDTO backendDto) {
                        // The helper's result is assigned to a typed list without a check, hence
                        // the suppression; its elements are used as WhitelistAccessoryRequirement
                        // as they come.
                        @SuppressWarnings("unchecked")
                        List<WhitelistAccessoryRequirement> requirements = AccessoryProcessor.this.dtoHelper
                                .createWhiteListAccessoryRequirementsFromBackendDTO(backendDto
                                        .getData().getFiles());
                        callback.deliverRequirements(paymentAccessory,
                                requirements);
                    }

                    @Override
                    public void onError(AbstractRequest abstractRequest,
                            MposError mposError) {
                        callback.deliverError(paymentAccessory, mposError);
                    }
                }, provider.getProviderMode(), this.providerOptions,
                whitelistAccessory.getIdentifier());
        fetchRequiredConfigurationService.execute();
    }

    /**
     * Same flow as requestConfiguration, except that the requirements go to a
     * PaymentAccessoryRequirementsCallback.
     */
    @Override
    public void requestSoftware(
            final PaymentAccessory paymentAccessory,
            final PaymentAccessoryRequirementsCallback callback) {
        Log.t("AccessoryProcessor", "requestSoftware");
        WhitelistAccessory whitelistAccessory;
        try {
            whitelistAccessory = ((DefaultProvider) provider).getResourceHandler()
                    .getWhitelistAccessoryForAccessory(paymentAccessory);
        } catch (MposRuntimeException e) {
            callback.deliverError(paymentAccessory, e.getError());
            return;
        }
        RequiredSoftwareAccessoryService fetchRequiredSoftwareService = new RequiredSoftwareAccessoryService(
                this.deviceInformation,
                this.providerUrls,
                new ResponseCallback<BackendAccessoryServicesResponseDTO>() {
                    @Override
                    public void onSuccess(
                            AbstractRequest abstractRequest,
                            BackendAccessoryServicesResponseDTO backendDto) {
                        @SuppressWarnings("unchecked")
                        List<WhitelistAccessoryRequirement> requirements = AccessoryProcessor.this.dtoHelper
                                .createWhiteListAccessoryRequirementsFromBackendDTO(backendDto
                                        .getData().getFiles());
                        callback.deliverRequirements(paymentAccessory,
                                requirements);
                    }

                    @Override
                    public void onError(AbstractRequest abstractRequest,
                            MposError mposError) {
                        callback.deliverError(paymentAccessory, mposError);
                    }
                }, provider.getProviderMode(), this.providerOptions,
                whitelistAccessory.getIdentifier());
        fetchRequiredSoftwareService.execute();
    }

    /**
     * Fetches the firmware requirements for the accessory's whitelist entry.
     */
    @Override
    public void requestFirmware(
            final PaymentAccessory paymentAccessory,
            final GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> callback) {
        Log.t("AccessoryProcessor", "requestFirmware");
        WhitelistAccessory whitelistAccessory;
        try {
            whitelistAccessory = ((DefaultProvider) provider).getResourceHandler()
                    .getWhitelistAccessoryForAccessory(paymentAccessory);
        } catch (MposRuntimeException e) {
            // Unlike the two requirement requests above, firmware results go to a generic listener
            // whose source argument is the payment accessory, on the lookup failure path as well.
            callback.onOperationFailure(paymentAccessory, e.getError());
            return;
        }
        FirmwareAccessoryService fetchRequiredFirmwareService = new FirmwareAccessoryService(
                this.deviceInformation,
                this.providerUrls,
                new ResponseCallback<BackendAccessoryServicesResponseDTO>() {
                    @Override
                    public void onSuccess(
                            AbstractRequest abstractRequest,
                            BackendAccessoryServicesResponseDTO backendDto) {
                        @SuppressWarnings("unchecked")
                        List<WhitelistAccessoryRequirement> requirements = AccessoryProcessor.this.dtoHelper
                                .createWhiteListAccessoryRequirementsFromBackendDTO(backendDto
                                        .getData().getFiles());
                        callback.onOperationSuccess(paymentAccessory,
                                requirements);
                    }

                    @Override
                    public void onError(AbstractRequest abstractRequest,
                            MposError mposError) {
                        callback.onOperationFailure(paymentAccessory,
                                mposError);
                    }
                }, provider.getProviderMode(), this.providerOptions,
                whitelistAccessory.getIdentifier());
        fetchRequiredFirmwareService.execute();
    }

    /**
     * Registers the accessory with the backend and delivers the whitelisted accessory set from the
     * response.
     */
    @Override
    public void provisionAccessory(
            final PaymentAccessory paymentAccessory,
            final WhitelistAccessoriesCallback callback) {
        Log.t("AccessoryProcessor", "provisionAccessory");
        // There is no whitelist lookup step here: the payload is built directly from the
        // accessory, and only the provider mode and options are passed besides it.
        BackendProvisionAccessoryPayloadDTO dto = this.dtoHelper
                .createProvisionAccessoryPayloadDTO(paymentAccessory);
        ProvisionAccessoryService service = new ProvisionAccessoryService(
                dto,
                this.providerUrls,
                this.deviceInformation,
                new ResponseCallback<BackendWhitelistedAccessoriesServiceResponseDTO>() {
                    @Override
                    public void onSuccess(
                            AbstractRequest abstractRequest,
                            BackendWhitelistedAccessoriesServiceResponseDTO backendDto) {
                        // The raw reader list is cached under the merchant identifier before
                        // conversion. A later WhitelistLookupTask for the same merchant identifier
                        // then finds it and converts it with the same helper method instead of
                        // asking the backend.
                        whitelistCache.put(providerOptions.getMerchantIdentifier(), backendDto.getData().getWhitelistReaders());

                        @SuppressWarnings("unchecked")
                        Set<WhitelistAccessory> whitelistAccessories = AccessoryProcessor.this.dtoHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(backendDto
                                .getData().getWhitelistReaders());
                        callback.success(paymentAccessory, whitelistAccessories);
                    }

                    @Override
                    public void onError(AbstractRequest abstractRequest,
                            MposError mposError) {
                        callback.failure(paymentAccessory, mposError);
                    }
                }, provider.getProviderMode(), this.providerOptions);
        service.execute();
    }

    /**
     * First authentication step: fetches a server random for the accessory's whitelist identifier
     * and delivers it decoded as bytes.
     */
    @Override
    public void startAuthentication(
            final PaymentAccessory paymentAccessory,
            final GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> callback) {
        Log.t("AccessoryProcessor", "startAuthentication");
        WhitelistAccessory whitelistAccessory;
        try {
            whitelistAccessory = ((DefaultProvider) provider).getResourceHandler()
                    .getWhitelistAccessoryForAccessory(paymentAccessory);
        } catch (MposRuntimeException e) {
            callback.onOperationFailure(paymentAccessory, e.getError());
            return;
        }
        ServerRandomAccessoryService service = new ServerRandomAccessoryService(
                this.deviceInformation,
                this.providerUrls,
                new ResponseCallback<BackendDataStatusResponseDTO>() {
                    @Override
                    public void onSuccess(
                            AbstractRequest abstractRequest,
                            BackendDataStatusResponseDTO backendDto) {
                        String base64EncodedServerRandomData = (String) backendDto
                                .getData();
                        // A missing or empty data string is reported as SERVER_INVALID_RESPONSE
                        // instead of being decoded. Otherwise the base64 text is decoded to raw
                        // bytes; for example "AAEC" becomes the three bytes 0, 1, 2.
                        if (base64EncodedServerRandomData == null
                                || base64EncodedServerRandomData.length() == 0) {
                            callback.onOperationFailure(paymentAccessory,
                                    new DefaultMposError(
                                            ErrorType.SERVER_INVALID_RESPONSE,
                                            "No server random found."));
                        } else {
                            byte[] serverRandomBytes = Helper
                                    .decodeBase64AsBytes(base64EncodedServerRandomData);
                            callback.onOperationSuccess(paymentAccessory,
                                    serverRandomBytes);
                        }
                    }

                    @Override
                    public void onError(AbstractRequest abstractRequest,
                            MposError mposError) {
                        callback.onOperationFailure(paymentAccessory,
                                mposError);
                    }
                }, provider.getProviderMode(), this.providerOptions,
                whitelistAccessory.getIdentifier());
        service.execute();
    }

    /**
     * Second authentication step: sends the accessory's challenge and delivers the session key
     * from the response, decoded from base64.
     */
    @Override
    public void continueAuthentication(
            final PaymentAccessory paymentAccessory,
            AuthenticationChallenge challenge,
            final GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> callback) {
        Log.t("AccessoryProcessor", "continueAuthentication");
        WhitelistAccessory whitelistAccessory;
        try {
            whitelistAccessory = ((DefaultProvider) provider).getResourceHandler()
                    .getWhitelistAccessoryForAccessory(paymentAccessory);
        } catch (MposRuntimeException e) {
            callback.onOperationFailure(paymentAccessory, e.getError());
            return;
        }
        // Unlike completeAuthentication, the whole challenge object is passed to the service
        // together with the whitelist identifier.
        SessionKeyAccessoryService service = new SessionKeyAccessoryService(
                this.deviceInformation,
                this.providerUrls,
                new ResponseCallback<BackendDataStatusResponseDTO>() {
                    @Override
                    public void onSuccess(
                            AbstractRequest abstractRequest,
                            BackendDataStatusResponseDTO backendDto) {
                        // As with the server random response, a null or empty string is reported
                        // as SERVER_INVALID_RESPONSE.
                        String base64EncodedSessionKey = (String) backendDto.getData();
                        if (base64EncodedSessionKey == null
                                || base64EncodedSessionKey.length() == 0) {
                            callback.onOperationFailure(paymentAccessory,
                                    new DefaultMposError(
                                            ErrorType.SERVER_INVALID_RESPONSE,
                                            "No session key found."));
                        } else {
                            // Decoded the same way as the server random.
                            byte[] sessionKeyBytes = Helper
                                    .decodeBase64AsBytes(base64EncodedSessionKey);
                            callback.onOperationSuccess(paymentAccessory,
                                    sessionKeyBytes);
                        }
                    }

                    @Override
                    public void onError(AbstractRequest abstractRequest,
                            MposError mposError) {
                        callback.onOperationFailure(paymentAccessory,
                                mposError);
                    }
                }, provider.getProviderMode(), this.providerOptions,
                whitelistAccessory.getIdentifier(), challenge);
        service.execute();
    }

    /**
     * Final authentication step: sends the challenge data and reports only whether the backend
     * accepted it.
     */
    @Override
    public void completeAuthentication(final PaymentAccessory paymentAccessory,
            AuthenticationChallenge challenge,
            final GenericOperationSuccessFailureListener<Accessory, Void> callback) {
        Log.t("AccessoryProcessor", "completeAuthentication");
        WhitelistAccessory whitelistAccessory;
        try {
            whitelistAccessory = ((DefaultProvider) provider).getResourceHandler()
                    .getWhitelistAccessoryForAccessory(paymentAccessory);
        } catch (MposRuntimeException e) {
            callback.onOperationFailure(paymentAccessory, e.getError());
            return;
        }
        // Only challenge.getData() is sent here, so challenge must be non-null when the service is
        // built or a NullPointerException is thrown before any request.
        VerifoneAuthenticationService service = new VerifoneAuthenticationService(
                this.deviceInformation, this.providerUrls,
                new ResponseCallback<BackendDataStatusResponseDTO>() {
                    @Override
                    public void onSuccess(
                            AbstractRequest abstractRequest,
                            BackendDataStatusResponseDTO backendDto) {
                        // The response body is ignored; success carries null because the
                        // listener's value type is Void.
                        callback.onOperationSuccess(paymentAccessory, null);
                    }

                    @Override
                    public void onError(AbstractRequest abstractRequest,
                            MposError mposError) {
                        callback.onOperationFailure(paymentAccessory,
                                mposError);
                    }
                }, provider.getProviderMode(), this.providerOptions,
                whitelistAccessory.getIdentifier(), challenge.getData());
        service.execute();
    }

    /**
     * Tells the backend the accessory's update status, which is sent alongside the whitelist
     * identifier.
     */
    @Override
    public void notifyAccessoryWasUpdated(AbstractPaymentAccessory accessory,
            UpdateStatus updateStatus,
            final GenericOperationSuccessFailureListener<Void, Void> callback) {
        Log.t("AccessoryProcessor", "notifyAccessoryWasUpdated");
        WhitelistAccessory whitelistAccessory;
        try {
            whitelistAccessory = ((DefaultProvider) provider).getResourceHandler()
                    .getWhitelistAccessoryForAccessory(accessory);
        } catch (MposRuntimeException e) {
            // The listener's source is null on every path here, including this lookup failure, so
            // the callback does not identify the accessory.
            callback.onOperationFailure(null, e.getError());
            return;
        }
        NotifyAccessoryUpdatedService service = new NotifyAccessoryUpdatedService(
                this.deviceInformation,
                this.providerUrls,
                new ResponseCallback<BackendDataStatusResponseDTO>() {
                    @Override
                    public void onSuccess(
                            AbstractRequest abstractRequest,
                            BackendDataStatusResponseDTO backendDto) {
                        callback.onOperationSuccess(null, null);
                    }

                    @Override
                    public void onError(AbstractRequest abstractRequest,
                            MposError mposError) {
                        callback.onOperationFailure(null, mposError);
                    }
                }, provider.getProviderMode(), this.providerOptions,
                whitelistAccessory.getIdentifier(), updateStatus);
        service.execute();
    }
}
