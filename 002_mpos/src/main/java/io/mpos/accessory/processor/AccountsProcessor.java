/*
 * Sends login and password-reset requests to the backend on behalf of an app identified by
 * vendorAppIdentifier, with no whitelist lookup or cached state. Each method builds a service from
 * the stored device information, URLs and provider mode, executes it and returns at once. The
 * service's response callback then forwards the outcome to the caller's callback.
 */
package io.mpos.accessory.processor;

import io.mpos.accessory.callback.LoginCallback;
import io.mpos.accessory.callback.ResetPasswordCallback;
import io.mpos.backend.account.LoginService;
import io.mpos.backend.account.PasswordResetService;
import io.mpos.errors.MposError;
import io.mpos.network.request.AbstractRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.operations.ProviderUrls;
import io.mpos.operations.ServerOperations;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccountServicesResponseDTO;

public class AccountsProcessor extends ServerOperations {
    private final String TAG = "SydatraAccountsProcessor";

    private DeviceInformation deviceInformation;
    private ProviderUrls providerUrls;
    /**
     * The provider mode is fixed at construction and passed to every service created here.
     */
    private ProviderMode providerMode;

    public AccountsProcessor(DeviceInformation deviceInformation,
            ProviderUrls providerUrls, AssetsLoader assetsLoader,
            ProviderMode providerMode) {
        // AssetsHandler.init is a static call made on every construction, before the instance
        // fields are set.
        AssetsHandler.init(assetsLoader);
        this.deviceInformation = deviceInformation;
        this.providerMode = providerMode;
        this.providerUrls = providerUrls;
    }

    @Override
    public void loginWithApplication(String email, String password,
            String vendorAppIdentifier, final LoginCallback callback) {
        Log.d(TAG, "loginWithApplication");
        LoginService service = new LoginService(deviceInformation, providerUrls,
                email, password, vendorAppIdentifier, providerMode,
                new ResponseCallback<BackendAccountServicesResponseDTO>() {
                    @Override
                    public void onSuccess(AbstractRequest abstractRequest,
                            BackendAccountServicesResponseDTO backendDto) {
                        // Success hands the merchant identifier and the secret key from the
                        // response's data object to the callback, in that order.
                        callback.success(backendDto.getData()
                                .getMerchantIdentifier(), backendDto.getData()
                                .getMerchantSecretKey());
                    }

                    @Override
                    public void onError(AbstractRequest abstractRequest,
                            MposError mposError) {
                        // Backend and transport errors are forwarded unchanged.
                        callback.failure(mposError);
                    }
                });
        service.execute();
    }

    @Override
    public void resetPassword(String email, String vendorAppIdentifier,
            final ResetPasswordCallback callback) {
        Log.d(TAG, "resetPassword");

        PasswordResetService service = new PasswordResetService(
                deviceInformation, this.providerUrls, email, vendorAppIdentifier,
                providerMode, new ResponseCallback() {
                    @Override
                    public void onSuccess(AbstractRequest abstractRequest,
                            Object backendDto) {
                        callback.success();
                    }

                    @Override
                    public void onError(AbstractRequest abstractRequest,
                            MposError mposError) {
                        callback.failure(mposError);
                    }
                });
        service.execute();
    }
}
