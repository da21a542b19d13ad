/*
 * Turns login and password-reset requests into backend service calls and reports their outcome to
 * the caller's callback. The constructor first hands the assets loader to AssetsHandler, then
 * stores device information, provider mode and endpoints, which both request methods pass to every
 * service they create. Each request method builds a one-shot service object whose ResponseCallback
 * translates the generic response into the caller's success or failure form, then executes it.
 * Results reach the caller only through these callbacks, since both methods return nothing.
 */
package io.mpos.accessory.processing;

import io.mpos.errors.MposError;
import io.mpos.internal.processing.CredentialOperations;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.backend.request.ApiRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.backend.request.account.LoginService;
import io.mpos.backend.request.account.PasswordResetService;
import io.mpos.internal.processing.callback.SimpleCallback;
import io.mpos.internal.processing.callback.StringPairCallback;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccountServicesResponseDTO;

/**
 * Account operations (login, password reset) that are sent as requests to the backend.
 */
public final class BackendAccountsProcessor extends CredentialOperations {

    /**
     * Endpoints given to every LoginService and PasswordResetService; assigned once in the
     * constructor and never replaced.
     */
    private ProviderEndpoints backendClient;

    private DeviceInformation deviceInformation;

    private ProviderMode providerMode;

    /**
     * Create a new accounts processor.
     * 
     * @param deviceInformation the device information
     * @param backendClient the endpoints used for sending requests to the backend
     */
    public BackendAccountsProcessor(DeviceInformation deviceInformation, ProviderEndpoints backendClient, AssetsLoader assetsLoader, ProviderMode providerMode) {
        // Runs before any field is assigned; the loader is not kept by this object and only
        // reaches AssetsHandler.
        AssetsHandler.init(assetsLoader);
        this.deviceInformation = deviceInformation;
        this.providerMode = providerMode;
        this.backendClient = backendClient;
    }

    @Override
    public final void requestCredentials(String username, String password,
                                         String applicationIdentifier, final StringPairCallback callback) {
        Log.d("SydatraAccountsProcessor", "loginWithApplication");
        // The service gets the credentials and application identifier together with the stored
        // device information, endpoints and mode; the anonymous callback captures the caller's
        // callback to report back.
        final LoginService loginService = new LoginService(this.deviceInformation, backendClient, username,
                password, applicationIdentifier, providerMode, new ResponseCallback() {
            @Override
            public void onFailure(ApiRequest request, MposError error) {
                callback.failure(error);
            }

            @Override
            public void onSuccess(ApiRequest request, Object response) {
                // The cast assumes LoginService delivers a BackendAccountServicesResponseDTO; any
                // other response type throws ClassCastException here instead of reaching
                // callback.failure.
                BackendAccountServicesResponseDTO dto = (BackendAccountServicesResponseDTO) response;
                // Merchant identifier comes first and merchant secret key second in the pair
                // passed on.
                callback.success(dto.getData().getMerchantIdentifier(),
                        dto.getData().getMerchantSecretKey());
            }
        });
        // The callback is wired before execute, so the response can only reach the caller through
        // it.
        loginService.execute();
    }

    @Override
    public final void requestCredentialsSimple(String username,
                                               String recoverUrl, final SimpleCallback callback) {
        Log.d("SydatraAccountsProcessor", "resetPassword");
        // The username and recover URL go to the service unchanged.
        final PasswordResetService passwordResetService = new PasswordResetService(this.deviceInformation, backendClient,
                username, recoverUrl, this.providerMode, new ResponseCallback() {
            @Override
            public void onSuccess(ApiRequest request, Object response) {
                // The response object is ignored; only the fact of success is passed on.
                callback.success();
            }

            @Override
            public void onFailure(ApiRequest request, MposError error) {
                callback.failure(error);
            }
        });
        passwordResetService.execute();
    }

}
