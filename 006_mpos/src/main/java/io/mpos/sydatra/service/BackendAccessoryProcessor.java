/*
 * Connects the SDK's accessory operations to backend HTTP services. Each call that addresses one
 * already whitelisted accessory first reads that accessory's whitelist entry. If the entry is
 * missing, the call reports ACCESSORY_NOT_WHITELISTED at once and sends no request. Otherwise it
 * builds a service from the device information, environment URLs, provider options and the entry's
 * identifier, runs it, converts the response through one shared DTOConversionHelper and reports to
 * the caller's listener. Whitelist lookups go through LookupWhitelistedAccessoriesTask on a
 * background thread, and that task shares this processor's cache and configuration.
 * provisionAccessory refreshes that cache, so a later lookup can be answered from it.
 */
package io.mpos.sydatra.service;

import bolts.Continuation;
import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessory.update.UpdateContext;
import io.mpos.core.AccessoryProcessor;
import io.mpos.core.EnvironmentUrls;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.network.http.HttpService;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.core.processor.backend.http.accessory.AccessoryConfigurationService;
import io.mpos.core.processor.backend.http.accessory.AccessoryFirmwareService;
import io.mpos.core.processor.backend.http.accessory.AccessorySoftwareService;
import io.mpos.core.processor.backend.http.accessory.CompleteAuthenticationService;
import io.mpos.core.processor.backend.http.accessory.ContinueAuthenticationService;
import io.mpos.core.processor.backend.http.accessory.GenerateKeysService;
import io.mpos.core.processor.backend.http.accessory.GetKeysService;
import io.mpos.core.processor.backend.http.accessory.NotifyAccessoryUpdatedService;
import io.mpos.core.processor.backend.http.accessory.ProvisionAccessoryService;
import io.mpos.core.processor.backend.http.accessory.StartAuthenticationService;
import io.mpos.core.processor.backend.http.accessory.WhitelistedAccessoriesService;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.service.callback.AccessoryConfigurationListener;
import io.mpos.provider.service.callback.AccessoryKeysListener;
import io.mpos.provider.service.callback.AccessorySoftwareListener;
import io.mpos.provider.service.callback.ProvisionAccessoryListener;
import io.mpos.provider.service.callback.WhitelistedAccessoriesListener;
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
 * Backend implementation for {@link AccessoryProcessor}
 * 
 */
public class BackendAccessoryProcessor extends AccessoryProcessor {

    /**
     * Handed to each LookupWhitelistedAccessoriesTask, which stores the backend's processing
     * options in it when the whitelist is fetched over the network.
     */
    private Configuration configuration;
    /**
     * Keyed by merchant identifier and holding the backend's whitelist reader list.
     * provisionAccessory writes it and the lookup task both reads and writes it, so both work on
     * the same entries.
     */
    private WhitelistCache whitelistCache;

    private ProviderOptions providerOptions;
    private DeviceInformation deviceInformation;
    /**
     * Supplies the backend URLs to every service built here.
     */
    private EnvironmentUrls serviceContext;

    /**
     * One converter, created once, turns every backend response DTO here into domain objects and
     * builds the request payloads.
     */
    private DTOConversionHelper conversionHelper;

    /**
     * Stores the collaborators that each request needs and passes the provider to
     * AccessoryProcessor.
     */
    public BackendAccessoryProcessor(final Configuration configuration,
                                      final WhitelistCache whitelistCache,
                                      final DeviceInformation deviceInformation,
                                      final EnvironmentUrls serviceContext,
                                      final Provider provider,
                                      final ProviderOptions providerOptions) {
        super(provider);

        this.deviceInformation = deviceInformation;
        this.providerOptions = providerOptions;
        this.serviceContext = serviceContext;

        this.conversionHelper = new DTOConversionHelper();
        this.whitelistCache = whitelistCache;
        this.configuration = configuration;
    }

    /**
     * Runs the cache-or-backend lookup on a Bolts background thread and maps its outcome onto the
     * listener. A new task is created per call, so its single-use latch and result field are never
     * shared between calls.
     */
    @Override
    public void fetchWhitelistedAccessories(final
                                            GenericOperationSuccessFailureListener<AccessoryProcessor, Set<WhitelistAccessory>>
                                                    listener) {
        LookupWhitelistedAccessoriesTask task = new LookupWhitelistedAccessoriesTask(deviceInformation, providerOptions,
                configuration, serviceContext, whitelistCache);

        // continueWith is used instead of a success-only continuation so that cancellation and
        // exceptions also reach the listener. The continuation returns null because nothing is
        // chained after it.
        Task.callInBackground(task).continueWith(new Continuation<TwoValueHolder<Set<WhitelistAccessory>, MposError>, Object>() {
            @Override
            public Object then(Task<TwoValueHolder<Set<WhitelistAccessory>, MposError>> task) throws Exception {
                // A cancelled or faulted task produced no holder, so the task's exception is
                // wrapped in a DefaultMposError and reported as a failure.
                if (task.isCancelled() || task.isFaulted()) {
                    DefaultMposError error = new DefaultMposError(task.getError());
                    listener.onOperationFailure(BackendAccessoryProcessor.this, error);
                } else {
                    TwoValueHolder<Set<WhitelistAccessory>, MposError> result = task.getResult();

                    // The holder carries either accessories or an error. For example, a backend
                    // failure comes back as (null, error) and is reported as that same error. A
                    // cache hit or backend success comes back as (set, null) and reports the set.
                    if (result.getSecond() == null) {
                        listener.onOperationSuccess(BackendAccessoryProcessor.this, task.getResult().getFirst());
                    } else {
                        listener.onOperationFailure(BackendAccessoryProcessor.this, result.getSecond());
                    }
                }

                return null;
            }
        });
    }

    /**
     * Sends the caller's key map to the generate-keys service for this accessory and returns the
     * keys that the backend produces.
     */
    @Override
    public void generateKeys(final Map<String, Object> keys, final PaymentAccessory accessory,
                             final AccessoryKeysListener listener) {
        Log.t("AccessoryProcessor", "requesting keys");
        WhitelistAccessory wa = accessory.getWhitelistAccessory();

        if(wa==null) {
            listener.failure(accessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED,
                    "Cannot request keys. Accessory not whitelisted"));
            return;
        }

        // The map is wrapped first so the conversion helper can read it in typed form when it
        // builds the request payload.
        AccessoryKeysWrapper keysWrapper = new AccessoryKeysWrapper(keys);
        BackendGenerateKeysAccessoryServicePayloadDTO requestDTO = conversionHelper.createGenerateKeysAccessoryServicePayloadFromWrapper(keysWrapper);
        new GenerateKeysService(deviceInformation, serviceContext, providerOptions, wa.getIdentifier(),
                requestDTO).execute(new HttpServiceListener<BackendGenerateKeysAccessoryServiceResponseDTO>() {
            @Override
            public void onHTTPServiceSuccess(HttpService service, BackendGenerateKeysAccessoryServiceResponseDTO response) {
                // The generate response has its own converter, separate from the one requestKeys
                // uses, but both produce the same AccessoryKeys type for the listener.
                AccessoryKeys accessoryKeys = conversionHelper.createAccessoryKeysFromGenerateAccessoryServiceResponse(response);
                listener.success(accessory, accessoryKeys);
            }

            @Override
            public void onHTTPServiceFailure(HttpService service, MposError error) {
                listener.failure(accessory, error);
            }

        });
    }

    /**
     * Fetches keys that already exist for this accessory. No payload is sent; only the whitelist
     * identifier goes to the get-keys service.
     */
    @Override
    public void requestKeys(final PaymentAccessory accessory, final AccessoryKeysListener listener) {
        Log.t("AccessoryProcessor", "requesting keys");
        WhitelistAccessory wa = accessory.getWhitelistAccessory();

        if(wa==null) {
            listener.failure(accessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED,
                    "Cannot request keys. Accessory not whitelisted"));
            return;
        }

        new GetKeysService(deviceInformation, serviceContext, providerOptions, wa.getIdentifier())
            .execute(new HttpServiceListener<BackendGetKeysAccessoryServiceResponseDTO>() {
                @Override
                public void onHTTPServiceSuccess(HttpService service, BackendGetKeysAccessoryServiceResponseDTO data) {
                    AccessoryKeys accessoryKeys = conversionHelper.createAccessoryKeysFromGetKeysAccessoryServiceResponse(data);
                    listener.success(accessory, accessoryKeys);
                }

                @Override
                public void onHTTPServiceFailure(HttpService service, MposError error) {
                    listener.failure(accessory, error);
                }
        });
    }

    /**
     * Asks the backend for the configuration files this accessory needs and returns them as
     * requirement objects.
     */
    @Override
    public void requestConfiguration(final PaymentAccessory accessory, final AccessoryConfigurationListener listener) {
        Log.t("AccessoryProcessor", "requestConfiguration");
        WhitelistAccessory wa = accessory.getWhitelistAccessory();

        if(wa==null) {
            listener.failure(accessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED,
                    "Cannot request configuration. Accessory not whitelisted"));
            return;
        }

        new AccessoryConfigurationService(deviceInformation, serviceContext, providerOptions, wa.getIdentifier()).execute(new HttpServiceListener<BackendAccessoryServicesResponseDTO>() {
            @Override
            public void onHTTPServiceSuccess(final HttpService service, final BackendAccessoryServicesResponseDTO responseData) {
                // Only the file list inside the response's data is converted. Configuration,
                // software and firmware responses share this DTO type and this conversion.
                List<WhitelistAccessoryRequirement> result =
                        conversionHelper.createWhiteListAccessoryRequirementsFromBackendDTO(responseData.getData().getFiles());
                listener.success(accessory, result);

            }

            @Override
            public void onHTTPServiceFailure(final HttpService service, final MposError error) {
                listener.failure(accessory, error);
            }
        });
    }

    /**
     * Same flow as requestConfiguration, but it calls the software service, so the returned
     * requirements describe software files.
     */
    @Override
    public void requestSoftware(final PaymentAccessory accessory, final AccessorySoftwareListener listener) {
        Log.t("AccessoryProcessor", "requestSoftware");
        WhitelistAccessory wa = accessory.getWhitelistAccessory();

        if(wa==null) {
            listener.failure(accessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED,
                    "Cannot request software. Accessory not whitelisted"));
            return;
        }

        new AccessorySoftwareService(deviceInformation, serviceContext, providerOptions, wa.getIdentifier()).execute(new HttpServiceListener<BackendAccessoryServicesResponseDTO>() {
            @Override
            public void onHTTPServiceSuccess(HttpService service, BackendAccessoryServicesResponseDTO data) {
                List<WhitelistAccessoryRequirement> result =
                        conversionHelper.createWhiteListAccessoryRequirementsFromBackendDTO(data.getData().getFiles());

                listener.success(accessory, result);
            }

            @Override
            public void onHTTPServiceFailure(HttpService service, MposError error) {
                listener.failure(accessory, error);
            }
        });
    }

    /**
     * Same flow as requestConfiguration, but it calls the firmware service and reports through a
     * generic success/failure listener.
     */
    @Override
    public void requestFirmware(final PaymentAccessory accessory, final GenericOperationSuccessFailureListener<PaymentAccessory,
            List<WhitelistAccessoryRequirement>> listener) {
        Log.t("AccessoryProcessor", "requestFirmware");
        WhitelistAccessory wa = accessory.getWhitelistAccessory();

        if(wa==null) {
            listener.onOperationFailure(accessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED,
                    "Cannot request firmware. Accessory not whitelisted"));
            return;
        }

        // Unlike the other accessory services, the firmware service takes the identifier in
        // execute rather than in its constructor.
        new AccessoryFirmwareService(deviceInformation, serviceContext, providerOptions).execute(wa.getIdentifier(), new HttpServiceListener<BackendAccessoryServicesResponseDTO>() {
            @Override
            public void onHTTPServiceSuccess(HttpService service, BackendAccessoryServicesResponseDTO data) {

                List<WhitelistAccessoryRequirement> result =
                        conversionHelper.createWhiteListAccessoryRequirementsFromBackendDTO(data.getData().getFiles());


                listener.onOperationSuccess(accessory, result);
            }

            @Override
            public void onHTTPServiceFailure(HttpService service, MposError error) {
                listener.onOperationFailure(accessory, error);
            }
        });
    }

    /**
     * Fetches the whitelist straight from the backend. It does not read or write the whitelist
     * cache and does not touch the configuration; the processing options go to the listener
     * instead.
     */
    @Override
    public void requestWhitelistedAccessories(final WhitelistedAccessoriesListener listener) {

        new WhitelistedAccessoriesService(deviceInformation, serviceContext, providerOptions).execute(
                new HttpServiceListener<BackendWhitelistedAccessoriesServiceResponseDTO>() {
            @Override
            public void onHTTPServiceSuccess(HttpService service, BackendWhitelistedAccessoriesServiceResponseDTO data) {
                // The reader DTOs and the processing options come from the same response, so the
                // listener gets both from one request.
                Set<WhitelistAccessory> accessories =
                        conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(
                                data.getData().getWhitelistReaders());
                ProcessingOptionsContainer processingOptionsContainer =
                        conversionHelper.createProcessingOptionsFromProcessingOptionsDTO(data.getData().getProcessingOptions());
                listener.success(accessories, processingOptionsContainer);
            }

            @Override
            public void onHTTPServiceFailure(HttpService service, MposError error) {
                listener.failure(error);
            }
        });
    }

    /**
     * Registers the accessory with the backend. The payload is built from the accessory itself,
     * and there is no whitelist check because the call does not need an existing entry.
     */
    @Override
    public void provisionAccessory(final PaymentAccessory accessory, final ProvisionAccessoryListener listener) {
        Log.t("AccessoryProcessor", "provisionAccessory");
        BackendProvisionAccessoryPayloadDTO requestPayload =
                conversionHelper.createProvisionAccessoryPayloadDTO(accessory);
        new ProvisionAccessoryService(requestPayload, serviceContext, deviceInformation, providerOptions)
                .execute(new HttpServiceListener<BackendWhitelistedAccessoriesServiceResponseDTO>() {
                    @Override
                    public void onHTTPServiceSuccess(HttpService service, BackendWhitelistedAccessoriesServiceResponseDTO response) {
                        // The cache entry for this merchant is replaced with the reader list the
                        // backend returns, before conversion. A following
                        // fetchWhitelistedAccessories then takes the cache path and sees the newly
                        // provisioned accessory without another request.
                        whitelistCache.put(providerOptions.getMerchantIdentifier(), response.getData().getWhitelistReaders());
                        Set<WhitelistAccessory> whitelistAccessories =
                                conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(
                                        response.getData().getWhitelistReaders());
                        listener.success(accessory, whitelistAccessories);
                    }

                    @Override
                    public void onHTTPServiceFailure(HttpService service, MposError error) {
                        listener.failure(accessory, error);
                    }
                });



    }

    /**
     * First authentication step. The backend returns a Base64 string that is decoded and handed to
     * the listener as raw bytes.
     */
    @Override
    public void startAuthentication(final PaymentAccessory accessory, final GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        Log.t("AccessoryProcessor", "startAuthentication");
        WhitelistAccessory wa = accessory.getWhitelistAccessory();

        if(wa==null) {
            listener.onOperationFailure(accessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED,
                    "Cannot start accessory authentication. Accessory not whitelisted"));
            return;
        }

        new StartAuthenticationService(deviceInformation, serviceContext, providerOptions, wa.getIdentifier()).execute(new HttpServiceListener<BackendDataStatusResponseDTO>() {
            @Override
            public void onHTTPServiceSuccess(HttpService service, BackendDataStatusResponseDTO responseData) {
                // The response data is read as a String. A null or zero-length value counts as an
                // invalid server response rather than success, so the listener never receives an
                // empty array.
                String data = (String) responseData.getData();
                if(data!=null && data.length()!=0) {
                    byte[] decoded = Helper.decodeBase64AsBytes(data);
                    listener.onOperationSuccess(accessory, decoded);
                } else {
                    listener.onOperationFailure(accessory, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "No server random found."));
                }


            }

            @Override
            public void onHTTPServiceFailure(HttpService service, MposError error) {
                listener.onOperationFailure(accessory, error);
            }
        });
    }

    /**
     * Sends the accessory's challenge to the backend and returns the Base64-decoded response data
     * as bytes.
     */
    @Override
    public void continueAuthentication(final PaymentAccessory accessory, final AuthenticationChallenge challenge,
                                       final GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        Log.t("AccessoryProcessor", "continueAuthentication");
        WhitelistAccessory wa = accessory.getWhitelistAccessory();

        if(wa==null) {
            listener.onOperationFailure(accessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED,
                    "Cannot continue accessory authentication. Accessory not whitelisted"));
            return;
        }

        new ContinueAuthenticationService(deviceInformation, serviceContext, providerOptions, wa.getIdentifier(),
                challenge).execute(new HttpServiceListener<BackendDataStatusResponseDTO>() {
            @Override
            public void onHTTPServiceSuccess(HttpService service, BackendDataStatusResponseDTO responseData) {
                // The data is cast to String and decoded directly, with none of the null or empty
                // check that startAuthentication applies.
                byte[] decoded = Helper.decodeBase64AsBytes((String) responseData.getData());
                listener.onOperationSuccess(accessory, decoded);
            }

            @Override
            public void onHTTPServiceFailure(HttpService service, MposError error) {
                listener.onOperationFailure(accessory, error);
            }
        });
    }

    /**
     * Final authentication step. Only the challenge's data is sent, and success carries no
     * payload, so the listener receives null.
     */
    @Override
    public void completeAuthentication(final PaymentAccessory accessory, final AuthenticationChallenge challenge,
                                       final GenericOperationSuccessFailureListener<Accessory, Void> listener) {
        Log.t("AccessoryProcessor", "completeAuthentication");
        WhitelistAccessory wa = accessory.getWhitelistAccessory();

        if(wa==null) {
            listener.onOperationFailure(accessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED,
                    "Cannot complete accessory authentication. Accessory not whitelisted"));
            return;
        }

        // challenge.getData() is evaluated before the request is built, so the challenge must be
        // non-null here.
        new CompleteAuthenticationService(deviceInformation, serviceContext, providerOptions,
                wa.getIdentifier(), challenge.getData()).execute(new HttpServiceListener<BackendDataStatusResponseDTO>() {
            @Override
            public void onHTTPServiceSuccess(HttpService service, BackendDataStatusResponseDTO data) {
                listener.onOperationSuccess(accessory, null);
            }

            @Override
            public void onHTTPServiceFailure(HttpService service, MposError error) {
                listener.onOperationFailure(accessory, error);
            }
        });
    }

    /**
     * Tells the backend this accessory was updated, passing the update context. The listener's
     * source and result types are both Void, so every callback here passes null as the source.
     */
    @Override
    public void notifyAccessoryWasUpdated(final AbstractPaymentAccessory accessory,
                                          final UpdateContext updateInfo,
                                          final GenericOperationSuccessFailureListener<Void, Void>
                                                  listener) {
        Log.t("AccessoryProcessor", "notifyAccessoryWasUpdated");
        WhitelistAccessory wa = accessory.getWhitelistAccessory();

        if(wa==null) {
            listener.onOperationFailure(null, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED,
                    "Cannot notify accessory was updated. Accessory not whitelisted"));
            return;
        }

        // The identifier is read once and passed to the service together with the update context.
        String identifier = wa.getIdentifier();
        new NotifyAccessoryUpdatedService(deviceInformation, serviceContext,
                providerOptions, identifier, updateInfo).execute(new
                HttpServiceListener<BackendDataStatusResponseDTO>(){
                    @Override
                    public void onHTTPServiceSuccess(HttpService service, BackendDataStatusResponseDTO data) {
                        listener.onOperationSuccess(null, null);

                    }

                    @Override
                    public void onHTTPServiceFailure(HttpService service, MposError error) {
                        listener.onOperationFailure(null, error);
                    }
                });
    }

}
