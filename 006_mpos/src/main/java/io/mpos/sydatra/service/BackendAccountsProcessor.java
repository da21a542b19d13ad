/*
 * Runs merchant login and password-reset requests against the backend account services and reports
 * each outcome to the caller's listener. Each call builds a new service from the stored device
 * information, environment URLs and provider mode, and runs it asynchronously. The constructor
 * also initialises the static AssetsHandler with the given loader, so creating this processor has
 * that global side effect.
 */
package io.mpos.sydatra.service;

import io.mpos.errors.MposError;
import io.mpos.network.http.HttpService;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.core.processor.backend.http.account.AccountLoginService;
import io.mpos.core.processor.backend.http.account.PasswordResetService;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.AbstractAccountProcessor;
import io.mpos.shared.processors.listener.AccountProcessorLoginListener;
import io.mpos.shared.processors.listener.AccountProcessorPasswordResetRequestListener;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccountServicesResponseDTO;
import io.mpos.core.EnvironmentUrls;

/**
 * {@link AbstractAccountProcessor} backed by the backend account services
 */

public class BackendAccountsProcessor extends AbstractAccountProcessor {

    /**
     * Sent with both login and password-reset requests.
     */
    private ProviderMode providerMode;
    /**
     * Every log line from this class uses this tag.
     */
    private final String logTag = "SydatraAccountsProcessor";
    private DeviceInformation deviceInformation;
    private EnvironmentUrls serviceContext;

    public BackendAccountsProcessor(DeviceInformation
                                             deviceInformation,
                                     EnvironmentUrls
                                             serviceContext,
                                     AssetsLoader assetsLoader,
                                     ProviderMode providerMode) {
        // Initialises a static helper rather than storing the loader, so the loader applies beyond
        // this instance.
        AssetsHandler.init(assetsLoader);
        this.deviceInformation = deviceInformation;
        this.providerMode = providerMode;
        this.serviceContext = serviceContext;
    }

    /**
     * Sends the credentials and merchant identifier to the login service. On success only two
     * fields of the response reach the listener.
     */
    @Override
    public void login(final String username, final String
            password, final String
                              merchantIdentifier, final
                      AccountProcessorLoginListener
                              listener) {
        Log.d(logTag, "loginWithApplication");

        new AccountLoginService(deviceInformation,
                serviceContext, username, password,
                merchantIdentifier, providerMode).execute(new HttpServiceListener<BackendAccountServicesResponseDTO>() {
            @Override
            public void onHTTPServiceSuccess(HttpService
                                                     service,
                                             BackendAccountServicesResponseDTO data) {
                // The listener receives the merchant identifier and secret key that the backend
                // returned, which may differ from the merchantIdentifier argument.
                listener.success(data.getData().getMerchantIdentifier(), data.getData().getMerchantSecretKey());

            }

            @Override
            public void onHTTPServiceFailure(HttpService service, MposError error) {
                listener.failure(error);
            }
        });
    }


    /**
     * Asks the backend to start a password reset for the user within the given application.
     */
    @Override
    public void requestPasswordReset(final String
                                             username, final String
                                             applicationIdentifier, final
                                     AccountProcessorPasswordResetRequestListener
                                             listener) {
        Log.d(logTag, "resetPassword");
        new PasswordResetService(deviceInformation,
                serviceContext, username, applicationIdentifier, providerMode).execute(new
                HttpServiceListener() {

                    @Override
                    public void onHTTPServiceSuccess(HttpService service,
                                                     Object data) {
                        listener.success();
                    }

                    @Override
                    public void onHTTPServiceFailure(HttpService service, MposError error) {
                        listener.failure(error);
                    }
                });
    }
}
