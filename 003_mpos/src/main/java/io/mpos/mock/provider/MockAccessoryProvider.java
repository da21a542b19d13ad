/*
 * Accessory provider for mock mode that answers each request by calling its listener or callback
 * with success at once, on the caller's thread, and never reports failure. Whitelist entries come
 * from the shared mock configuration. Keys, data, items and update requirements come back as newly
 * created objects or empty lists, and the authentication steps return fixed byte arrays. Inputs
 * such as the data map, the challenge and the execution details are not read.
 */
package io.mpos.mock.provider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.app.execution.details.ExecutionDetails;
import io.mpos.app.mock.DefaultMockConfiguration;
import io.mpos.app.provider.AccessoryProvider;
import io.mpos.app.provider.callbacks.AccessoryDataCallback;
import io.mpos.app.provider.callbacks.AccessoryItemsCallback;
import io.mpos.app.provider.callbacks.AccessoryKeysCallback;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MockAccessoryProvider extends AccessoryProvider {

    public MockAccessoryProvider(Provider provider) {
        super(provider);
    }

    @Override
    public void loadWhitelist(GenericOperationSuccessFailureListener<AccessoryProvider, Set<WhitelistAccessory>> listener) {
        listener.onOperationSuccess(this, DefaultMockConfiguration.createWhitelistAccessories());
    }

    @Override
    public void loadAccessoryKeys(Map<String, Object> data, PaymentAccessory accessory, AccessoryKeysCallback callback) {
        // A newly constructed AccessoryKeys is passed back whatever the data map contains.
        AccessoryKeys keys = new AccessoryKeys();
        callback.success(accessory, keys);
    }

    @Override
    public void loadAccessoryData(PaymentAccessory accessory, AccessoryDataCallback callback) {
        // Data and item loads each hand back a new empty list for any accessory.
        callback.success(accessory, new ArrayList<>());

    }

    @Override
    public void loadAccessoryItems(PaymentAccessory accessory, AccessoryItemsCallback callback) {
        callback.success(accessory, new ArrayList<>());
    }

    @Override
    public void loadUpdateRequirements(PaymentAccessory accessory, GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> listener) {
        // Always a new empty requirement list, whatever the accessory.
        listener.onOperationSuccess(accessory, new ArrayList<WhitelistAccessoryRequirement>());
    }

    @Override
    public void requestAuthenticationData(PaymentAccessory accessory, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        // Returns the bytes decoded from a fixed Base64 constant, the same on every call.
        listener.onOperationSuccess(accessory, Helper.decodeBase64AsBytes("YW55IGNhcm5hbCBwbGVhc3=="));
    }

    @Override
    public void createAuthenticationResponse(PaymentAccessory accessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        // The response is the bytes of a fixed literal in the platform default charset; the
        // challenge is ignored.
        listener.onOperationSuccess(accessory, "foo".getBytes());
    }

    @Override
    public void confirmAuthentication(PaymentAccessory accessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<Accessory, Void> listener) {
        // Confirmation succeeds with a null Void result, without checking the challenge.
        listener.onOperationSuccess(accessory, null);
    }

    @Override
    public void submitExecutionDetails(AbstractPaymentAccessory accessory, ExecutionDetails executionDetails, GenericOperationSuccessFailureListener<Void, Void> listener) {
        // The execution details are discarded; both success arguments are null.
        listener.onOperationSuccess(null, null);
    }
}
