/*
 * Connects payment accessories to backend accessory services. Each method builds one backend
 * request with the device information, endpoints, provider mode and options, then executes it. A
 * shared DTOConversionHelper turns the response DTO into domain objects, which go to the caller's
 * callback or listener. Most methods first need the accessory's whitelist entry and fail at once
 * with ACCESSORY_NOT_WHITELISTED when it is missing. Whitelist data arrives three ways: a
 * background lookup task, a direct whitelist request, and a provisioning request whose reader list
 * is also stored in the shared WhitelistCache. Three methods handle a server random, a session key
 * and a final authentication result.
 */
package io.mpos.accessory.processing;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.accessory.update.UpdateContext;
import io.mpos.backend.request.ApiRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.backend.request.accessory.AccessoryUpdateRequest;
import io.mpos.backend.request.accessory.AuthenticationRequest;
import io.mpos.backend.request.accessory.GenerateKeysRequest;
import io.mpos.backend.request.accessory.GetKeysRequest;
import io.mpos.backend.request.accessory.ProvisionAccessoryRequest;
import io.mpos.backend.request.accessory.RequiredConfigurationRequest;
import io.mpos.backend.request.accessory.RequiredFirmwareRequest;
import io.mpos.backend.request.accessory.RequiredSoftwareRequest;
import io.mpos.backend.request.accessory.ServerRandomRequest;
import io.mpos.backend.request.accessory.SessionKeyRequest;
import io.mpos.backend.request.accessory.WhitelistedAccessoriesRequest;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.PaymentOperations;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.internal.processing.callback.AccessoryKeysCallback;
import io.mpos.internal.processing.callback.AccessoryWhitelistCallback;
import io.mpos.internal.processing.callback.PaymentWhitelistCallback;
import io.mpos.internal.processing.callback.RequirementsCallback;
import io.mpos.internal.processing.callback.WhitelistRequirementsCallback;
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
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGenerateKeysAccessoryServiceResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGenerateKeysAccessoryServicePayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGetKeysAccessoryServiceResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendProvisionAccessoryPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.provider.configuration.Configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps no state of its own beyond the collaborators set in the constructor, so each call is
 * independent of the others, and results reach the caller only through the callback or listener
 * passed with that call.
 */
public final class AccessoryProcessor extends PaymentOperations {

    /**
     * Passed to every backend request. It supplies the mode for the whitelist request and the
     * merchant identifier used as the whitelist cache key.
     */
    ProviderOptions providerOptions;
    /**
     * Converts every backend response DTO into the types handed to callbacks, and builds the
     * request payloads for key generation and provisioning.
     */
    DTOConversionHelper dtoConversionHelper;
    /**
     * Endpoints and device information are handed unchanged to every request built below.
     */
    private ProviderEndpoints backend;
    private DeviceInformation deviceInformation;
    /**
     * Handed to WhitelistLookupTask in loadWhitelist; fetchWhitelistForPayment writes the
     * provisioned reader list into it.
     */
    WhitelistCache whitelistCache;
    /**
     * Read only when a WhitelistLookupTask is built; no request method uses it.
     */
    private Configuration configuration;

    public AccessoryProcessor(Configuration configuration,
                              WhitelistCache whitelistCache,
                              DeviceInformation deviceInformation,
                              ProviderEndpoints backend,
                              Provider provider,
                              ProviderOptions providerOptions) {

        // The later requests read their mode through the inherited provider field set from this
        // argument.
        super(provider);
        this.deviceInformation = deviceInformation;
        this.providerOptions = providerOptions;
        this.backend = backend;
        // The only collaborator the constructor creates itself; all others are kept exactly as
        // passed in.
        this.dtoConversionHelper = new DTOConversionHelper();
        this.whitelistCache = whitelistCache;
        this.configuration = configuration;
    }

    @Override
    public final void loadWhitelist(final GenericOperationSuccessFailureListener<PaymentOperations, Set<WhitelistAccessory>> listener) {
        // A fresh task is built on each call from the same collaborators, including the shared
        // cache, so no task state carries over between calls.
        WhitelistLookupTask task = new WhitelistLookupTask(deviceInformation, providerOptions, configuration, backend, whitelistCache);

        // The task runs on the Bolts background executor and yields a pair holding the whitelist
        // set first and an error second. No executor is given for the continuation, so this code
        // does not switch back to the calling thread before invoking the listener.
        Task.callInBackground(task).continueWith(new Continuation<TwoValueHolder<Set<WhitelistAccessory>, MposError>, Object>() {
            @Override
            public Object then(Task<TwoValueHolder<Set<WhitelistAccessory>, MposError>> task) {

                // An exception thrown by the task, or a cancellation, reaches the listener wrapped
                // in a DefaultMposError built from the task's error.
                if (task.isCancelled() || task.isFaulted()) {
                    MposError error = new DefaultMposError(task.getError());
                    listener.onOperationFailure(AccessoryProcessor.this, error);
                } else {
                    // A task that completed normally can still carry an error. The listener gets
                    // the set only when the second value is null; otherwise it gets that error and
                    // the set is dropped.
                    if (task.getResult().getSecond() == null) {
                        listener.onOperationSuccess(AccessoryProcessor.this, task.getResult().getFirst());
                    } else {
                        listener.onOperationFailure(AccessoryProcessor.this, task.getResult().getSecond());
                    }
                }
                // Nothing reads the continuation's own result, so returning null simply completes
                // it.
                return null;
            }
        });
    }

    @Override
    public final void fetchWhitelist(final AccessoryWhitelistCallback callback) {
        // Unlike fetchWhitelistForPayment, this request needs no whitelist entry and leaves the
        // whitelist cache untouched.
        WhitelistedAccessoriesRequest request = new WhitelistedAccessoriesRequest(
                deviceInformation,
                backend,

                new ResponseCallback() {
                    @Override
                    public void onFailure(ApiRequest apiRequest, MposError error) {
                        callback.failure(error);
                    }

                    @Override
                    public void onSuccess(ApiRequest apiRequest, Object o) {
                        // The cast assumes the request delivers this DTO type. Any other type
                        // throws ClassCastException here instead of reaching callback.failure.
                        BackendWhitelistedAccessoriesServiceResponseDTO responseDTO = (BackendWhitelistedAccessoriesServiceResponseDTO) o;

                        final Set<WhitelistAccessory> whitelistedAccessories = dtoConversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(responseDTO.getData().getWhitelistReaders());
                        // The same response also carries processing options. They are converted
                        // into an abort options container and passed alongside the accessory set.
                        final ProcessingOptionsContainer abortOptions = dtoConversionHelper.createProcessingOptionsFromProcessingOptionsDTO(responseDTO.getData().getProcessingOptions());

                        callback.success(whitelistedAccessories, abortOptions);
                    }
                },

                providerOptions.getProviderMode(),
                providerOptions);

        // Results reach the caller only through the callback above. The mode passed to this
        // request comes from providerOptions, while the later requests take it from the inherited
        // provider.
        request.execute();
    }

    @Override
    public void startPaymentWithKeys(final Map<String, Object> result, PaymentAccessory paymentAccessory, final AccessoryKeysCallback callback) {
        Log.t("AccessoryProcessor", "requesting keys");

        // Every accessory-scoped request below needs this entry's identifier. Without an entry the
        // callback fails at once with ACCESSORY_NOT_WHITELISTED, no request is sent, and here the
        // result map is never converted.
        WhitelistAccessory accessoryInformation = paymentAccessory.getWhitelistAccessory();
        if (accessoryInformation == null) {
            callback.failure(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot request keys. Accessory not whitelisted"));
            return;
        }

        // The raw result map is wrapped and converted into the generate-keys payload, which is
        // sent together with the accessory identifier.
        AccessoryKeysWrapper wrapper = new AccessoryKeysWrapper(result);
        BackendGenerateKeysAccessoryServicePayloadDTO payloadDTO = dtoConversionHelper.createGenerateKeysAccessoryServicePayloadFromWrapper(wrapper);

        GenerateKeysRequest request = new GenerateKeysRequest(deviceInformation,
                backend,

                new ResponseCallback() {
                    @Override
                    public void onFailure(ApiRequest apiRequest, MposError error) {
                        callback.failure(error);
                    }

                    @Override
                    public void onSuccess(ApiRequest apiRequest, Object o) {
                        BackendGenerateKeysAccessoryServiceResponseDTO responseDTO = (BackendGenerateKeysAccessoryServiceResponseDTO) o;
                        // Uses the generate-keys conversion; fetchKeys applies a separate
                        // conversion suited to its own response DTO.
                        AccessoryKeys accessoryKeys = dtoConversionHelper.createAccessoryKeysFromGenerateAccessoryServiceResponse(responseDTO);
                        callback.success(accessoryKeys);
                    }
                },

                provider.getProviderMode(),
                providerOptions,
                accessoryInformation.getIdentifier(),
                payloadDTO);

        request.execute();
    }

    @Override
    public void fetchKeys(PaymentAccessory accessory, final AccessoryKeysCallback callback) {
        Log.t("AccessoryProcessor", "requesting keys");

        WhitelistAccessory accessoryInformation = accessory.getWhitelistAccessory();
        if (accessoryInformation == null) {
            callback.failure(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot request keys. Accessory not whitelisted"));
            return;
        }

        // Same flow as startPaymentWithKeys, but no payload is sent: only the accessory
        // identifier, provider mode and options go with the request.
        GetKeysRequest request = new GetKeysRequest(deviceInformation,
                backend,

                new ResponseCallback() {
                    @Override
                    public void onFailure(ApiRequest apiRequest, MposError error) {
                        callback.failure(error);
                    }

                    @Override
                    public void onSuccess(ApiRequest apiRequest, Object o) {
                        BackendGetKeysAccessoryServiceResponseDTO responseDTO = (BackendGetKeysAccessoryServiceResponseDTO) o;
                        AccessoryKeys accessoryKeys = dtoConversionHelper.createAccessoryKeysFromGetKeysAccessoryServiceResponse(responseDTO);
                        callback.success(accessoryKeys);
                    }
                },

                provider.getProviderMode(),
                providerOptions,
                accessoryInformation.getIdentifier());

        request.execute();
    }

    @Override
    public void fetchRequirements(PaymentAccessory accessory, final WhitelistRequirementsCallback callback) {
        Log.t("AccessoryProcessor", "requestConfiguration");

        WhitelistAccessory accessoryInformation = accessory.getWhitelistAccessory();
        if (accessoryInformation == null) {
            callback.failure(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot request configuration. Accessory not whitelisted"));
            return;
        }

        // Requests configuration requirements. fetchRequirementsCallback and
        // fetchRequirementsResult send the software and firmware requests and convert their
        // responses the same way.
        RequiredConfigurationRequest requiredConfigurationRequest =
                new RequiredConfigurationRequest(
                        deviceInformation,
                        backend,

                        new ResponseCallback() {
                            @Override
                            public void onFailure(ApiRequest apiRequest, MposError error) {
                                callback.failure(error);
                            }

                            @Override
                            public void onSuccess(ApiRequest apiRequest, Object o) {
                                BackendAccessoryServicesResponseDTO responseDTO = (BackendAccessoryServicesResponseDTO) o;
                                // Only the response's file list is converted; any other response
                                // data is ignored.
                                List<WhitelistAccessoryRequirement> result = dtoConversionHelper.createWhiteListAccessoryRequirementsFromBackendDTO(responseDTO.getData().getFiles());
                                callback.success(result);
                            }
                        },

                        provider.getProviderMode(),
                        providerOptions,
                        accessoryInformation.getIdentifier());

        requiredConfigurationRequest.execute();
    }

    @Override
    public void fetchRequirementsCallback(PaymentAccessory accessory, final RequirementsCallback callback) {
        Log.t("AccessoryProcessor", "requestSoftware");

        WhitelistAccessory accessoryInformation = accessory.getWhitelistAccessory();
        if (accessoryInformation == null) {
            callback.failure(new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot request software. Accessory not whitelisted"));
            return;
        }

        // Software requirements share the response DTO and conversion with configuration; only the
        // request type and the error text differ.
        RequiredSoftwareRequest requiredSoftwareRequest = new RequiredSoftwareRequest(
                deviceInformation,
                backend,

                new ResponseCallback() {
                    @Override
                    public void onFailure(ApiRequest apiRequest, MposError error) {
                        callback.failure(error);
                    }

                    @Override
                    public void onSuccess(ApiRequest apiRequest, Object o) {
                        BackendAccessoryServicesResponseDTO responseDTO = (BackendAccessoryServicesResponseDTO) o;
                        List<WhitelistAccessoryRequirement> result = dtoConversionHelper.createWhiteListAccessoryRequirementsFromBackendDTO(responseDTO.getData().getFiles());
                        callback.success(result);
                    }
                },

                provider.getProviderMode(),
                providerOptions,
                accessoryInformation.getIdentifier());

        requiredSoftwareRequest.execute();
    }

    @Override
    public void fetchRequirementsResult(final PaymentAccessory accessory, final GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> listener) {
        Log.t("AccessoryProcessor", "requestFirmware");

        WhitelistAccessory accessoryInformation = accessory.getWhitelistAccessory();
        if (accessoryInformation == null) {
            // Unlike the two previous requirement methods, this one reports to a listener that
            // also receives the accessory as the operation's source, in the not-whitelisted case
            // as well.
            listener.onOperationFailure(accessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot request firmware. Accessory not whitelisted"));
            return;
        }

        RequiredFirmwareRequest requiredFirmwareRequest =
                new RequiredFirmwareRequest(
                        deviceInformation,
                        backend,

                        new ResponseCallback() {
                            @Override
                            public void onFailure(ApiRequest apiRequest, MposError error) {
                                listener.onOperationFailure(accessory, error);
                            }

                            @Override
                            public void onSuccess(ApiRequest apiRequest, Object o) {
                                BackendAccessoryServicesResponseDTO responseDTO = (BackendAccessoryServicesResponseDTO) o;
                                List<WhitelistAccessoryRequirement> result = dtoConversionHelper.createWhiteListAccessoryRequirementsFromBackendDTO(responseDTO.getData().getFiles());
                                listener.onOperationSuccess(accessory, result);
                            }
                        },

                        provider.getProviderMode(),
                        providerOptions,
                        accessoryInformation.getIdentifier());

        requiredFirmwareRequest.execute();
    }

    @Override
    public void fetchWhitelistForPayment(final PaymentAccessory accessory, final PaymentWhitelistCallback callback) {
        Log.t("AccessoryProcessor", "provisionAccessory");

        // No whitelist entry is checked here. The payload is built from the accessory itself, so
        // no ACCESSORY_NOT_WHITELISTED failure can occur on this path.
        BackendProvisionAccessoryPayloadDTO payloadDTO = dtoConversionHelper.createProvisionAccessoryPayloadDTO(accessory);
        ProvisionAccessoryRequest request = new ProvisionAccessoryRequest(payloadDTO,
                backend,
                deviceInformation,

                new ResponseCallback() {
                    @Override
                    public void onFailure(ApiRequest apiRequest, MposError error) {
                        callback.failure(accessory, error);
                    }

                    @Override
                    public void onSuccess(ApiRequest apiRequest, Object o) {
                        final BackendWhitelistedAccessoriesServiceResponseDTO serviceResponseDTO = (BackendWhitelistedAccessoriesServiceResponseDTO) o;

                        // The raw reader DTOs are cached under the merchant identifier before they
                        // are converted and handed on, so the cache holds them even if conversion
                        // or the callback then throws.
                        whitelistCache.put(providerOptions.getMerchantIdentifier(), serviceResponseDTO.getData().getWhitelistReaders());

                        final Set<WhitelistAccessory> whiteListAccessories = dtoConversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(serviceResponseDTO.getData().getWhitelistReaders());

                        // The callback gets the same accessory back together with the whole
                        // converted set, not just this accessory's entry.
                        callback.success(accessory, whiteListAccessories);
                    }
                },

                provider.getProviderMode(),
                providerOptions);

        request.execute();
    }

    @Override
    public void fetchCardData(final PaymentAccessory paymentAccessory, final GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        Log.t("AccessoryProcessor", "startAuthentication");

        WhitelistAccessory accessoryInformation = paymentAccessory.getWhitelistAccessory();
        if (accessoryInformation == null) {
            listener.onOperationFailure(paymentAccessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot start accessory authentication. Accessory not whitelisted"));
            return;
        }

        // Logged as startAuthentication, while authenticate and verifyAccessory log
        // continueAuthentication and completeAuthentication. This step requests a server random,
        // and the listener receives it as Base64-decoded bytes.
        ServerRandomRequest serverRandomRequest =
                new ServerRandomRequest(
                        deviceInformation,
                        backend,

                        new ResponseCallback() {
                            @Override
                            public void onFailure(ApiRequest apiRequest, MposError error) {
                                listener.onOperationFailure(paymentAccessory, error);
                            }

                            @Override
                            public void onSuccess(ApiRequest apiRequest, Object o) {
                                BackendDataStatusResponseDTO responseDTO = (BackendDataStatusResponseDTO) o;
                                String serverRandomBase64 = (String) responseDTO.getData();
                                // A null or zero-length string is reported as
                                // SERVER_INVALID_RESPONSE and never passed on as an empty array.
                                // Any non-empty string is decoded and delivered.
                                if (serverRandomBase64 != null && serverRandomBase64.length() != 0) {
                                    byte[] serverRandomBytes = Helper.decodeBase64AsBytes(serverRandomBase64);
                                    listener.onOperationSuccess(paymentAccessory, serverRandomBytes);
                                } else {
                                    listener.onOperationFailure(paymentAccessory, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "No server random found."));
                                }
                            }
                        },

                        provider.getProviderMode(),
                        providerOptions,
                        accessoryInformation.getIdentifier());

        serverRandomRequest.execute();
    }

    @Override
    public void authenticate(final PaymentAccessory accessory, final AuthenticationChallenge authenticationChallenge, final GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        Log.t("AccessoryProcessor", "continueAuthentication");

        WhitelistAccessory accessoryInformation = accessory.getWhitelistAccessory();
        if (accessoryInformation == null) {
            listener.onOperationFailure(accessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot continue accessory authentication. Accessory not whitelisted"));
            return;
        }

        // The whole challenge object goes to the request with the accessory identifier. The
        // listener receives decoded bytes, not the challenge.
        SessionKeyRequest serverRandomRequest =
                new SessionKeyRequest(
                        deviceInformation,
                        backend,

                        new ResponseCallback() {
                            @Override
                            public void onFailure(ApiRequest apiRequest, MposError error) {
                                listener.onOperationFailure(accessory, error);
                            }

                            @Override
                            public void onSuccess(ApiRequest apiRequest, Object o) {
                                BackendDataStatusResponseDTO responseDTO = (BackendDataStatusResponseDTO) o;
                                // The response data is taken as a Base64 string; any other type
                                // fails the cast. A null or empty payload is reported as
                                // SERVER_INVALID_RESPONSE, as for the server random.
                                String encryptedSessionKeyBase64 = (String) responseDTO.getData();
                                if (encryptedSessionKeyBase64 != null && encryptedSessionKeyBase64.length() != 0) {
                                    byte[] encryptedSessionKeyBytes = Helper.decodeBase64AsBytes(encryptedSessionKeyBase64);
                                    listener.onOperationSuccess(accessory, encryptedSessionKeyBytes);
                                } else {
                                    listener.onOperationFailure(accessory, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "No session key found."));
                                }
                            }
                        },

                        provider.getProviderMode(),
                        providerOptions,
                        accessoryInformation.getIdentifier(),
                        authenticationChallenge);

        serverRandomRequest.execute();
    }

    @Override
    public void verifyAccessory(final PaymentAccessory accessory, AuthenticationChallenge authenticationChallenge, final GenericOperationSuccessFailureListener<Accessory, Void> callback) {
        Log.t("AccessoryProcessor", "completeAuthentication");

        WhitelistAccessory accessoryInformation = accessory.getWhitelistAccessory();
        if (accessoryInformation == null) {
            callback.onOperationFailure(accessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot complete accessory authentication. Accessory not whitelisted"));
            return;
        }

        // Only the challenge's data is sent, and it is read while the request is built. A null
        // challenge therefore throws in this method instead of reaching the callback.
        AuthenticationRequest authenticationResultRequest =
                new AuthenticationRequest(
                        deviceInformation,
                        backend,

                        new ResponseCallback() {
                            @Override
                            public void onFailure(ApiRequest apiRequest, MposError error) {
                                callback.onOperationFailure(accessory, error);
                            }

                            @Override
                            public void onSuccess(ApiRequest apiRequest, Object o) {
                                // The response body is not read. Success carries no value,
                                // matching the listener's Void result type.
                                callback.onOperationSuccess(accessory, null);
                            }
                        },
                        provider.getProviderMode(),
                        providerOptions,
                        accessoryInformation.getIdentifier(),
                        authenticationChallenge.getData());

        authenticationResultRequest.execute();
    }

    @Override
    public void runAccessoryOperation(final AbstractPaymentAccessory accessory, UpdateContext updateContext, final GenericOperationSuccessFailureListener<Void, Void> callback) {
        Log.t("AccessoryProcessor", "notifyAccessoryWasUpdated");

        WhitelistAccessory accessoryInformation = accessory.getWhitelistAccessory();
        if (accessoryInformation == null) {
            // Both failure paths and the success path pass null as the source, since the
            // listener's source type is Void.
            callback.onOperationFailure(null, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot notify accessory was updated. Accessory not whitelisted"));
            return;
        }

        // The update context is passed through unchanged with the accessory identifier, and
        // nothing in the response is read beyond success or failure.
        AccessoryUpdateRequest accessoryUpdateRequest =
                new AccessoryUpdateRequest(
                        deviceInformation,
                        backend, new ResponseCallback() {
                    @Override
                    public void onFailure(ApiRequest apiRequest, MposError error) {
                        callback.onOperationFailure(null, error);
                    }

                    @Override
                    public void onSuccess(ApiRequest apiRequest, Object o) {
                        callback.onOperationSuccess(null, null);
                    }
                },

                        provider.getProviderMode(),
                        providerOptions,
                        accessoryInformation.getIdentifier(),
                        updateContext);

        accessoryUpdateRequest.execute();
    }
}
