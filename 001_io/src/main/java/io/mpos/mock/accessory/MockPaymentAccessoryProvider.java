/*
 * Stands in for the payment-accessory backend and returns canned whitelists, keys, requirements
 * and authentication data. Delays and outcomes come from the DefaultMockConfiguration singleton:
 * most methods first sleep for its short delay, and fetchWhitelistForPayment branches on its
 * gateway provisioning behavior. The whitelist factory, the processing-options factory and the
 * configuration given to the constructor are shared across calls. loadWhitelist and a successful
 * fetchWhitelistForPayment write fresh processing options into that configuration, and the latter
 * also adds the accessory to the whitelist factory before reading the whitelist. Some methods run
 * on a background thread, some run through Task.call, and the last four answer directly with no
 * delay.
 */
package io.mpos.mock.accessory;

import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.accessory.update.UpdateContext;
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.mock.support.MockProcessingOptionsFactory;
import io.mpos.mock.support.MockWhitelistFactory;
import io.mpos.internal.processing.PaymentOperations;
import io.mpos.internal.processing.callback.AccessoryKeysCallback;
import io.mpos.internal.processing.callback.AccessoryWhitelistCallback;
import io.mpos.internal.processing.callback.PaymentWhitelistCallback;
import io.mpos.internal.processing.callback.RequirementsCallback;
import io.mpos.internal.processing.callback.WhitelistRequirementsCallback;
import io.mpos.mock.MockConfiguration;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.provider.configuration.AbstractConfiguration;
import io.mpos.shared.provider.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public final class MockPaymentAccessoryProvider extends PaymentOperations {
    /**
     * Holds the whitelist state reported to callers; fetchWhitelistForPayment adds accessories to
     * it.
     */
    MockWhitelistFactory whitelistProvider;
    MockProcessingOptionsFactory processingOptionsFactory;
    /**
     * Points at the mock singleton, not at the constructor's configuration argument; it supplies
     * the delays and the whitelist behavior.
     */
    MockConfiguration configuration;
    AbstractConfiguration abstractConfiguration;

    public MockPaymentAccessoryProvider(Provider provider, Configuration configuration) {
        super(provider);
        whitelistProvider = new MockWhitelistFactory(provider);
        processingOptionsFactory = new MockProcessingOptionsFactory();
        this.configuration = DefaultMockConfiguration.getInstance();
        // The passed configuration must be an AbstractConfiguration or this cast throws
        // ClassCastException; it is kept only as the target for setProcessingOptionsContainer.
        this.abstractConfiguration = (AbstractConfiguration) configuration;
    }

    @Override
    public void loadWhitelist(final GenericOperationSuccessFailureListener<PaymentOperations, Set<WhitelistAccessory>> listener) {
        Task.callInBackground(new Callable() {
            @Override
            public Object call() throws InterruptedException {
                // If this sleep is interrupted, the exception leaves call() and Bolts captures it
                // in the returned Task, which is discarded, so the listener is then not notified.
                Thread.sleep(configuration.getDelayShort());

                ProcessingOptionsContainer processingOptions = processingOptionsFactory.createProcessingOptions(configuration);

                // The options are stored before notifying, so a listener that reads the
                // configuration in onOperationSuccess already sees them.
                abstractConfiguration.setProcessingOptionsContainer(processingOptions);

                // The whitelist behavior is read from the singleton only after the delay, so a
                // change made during the delay is honored.
                listener.onOperationSuccess(MockPaymentAccessoryProvider.this, whitelistProvider.getWhitelistAccessories(DefaultMockConfiguration.getInstance().getWhitelistBehavior()));

                return null;
            }
        });
    }

    @Override
    public void fetchWhitelist(final AccessoryWhitelistCallback callback) {
        Task.callInBackground(new Callable() {
            @Override
            public Object call() {
                // Unlike loadWhitelist, this path neither delays nor stores the options in the
                // configuration; they are handed to the callback instead.
                ProcessingOptionsContainer processingOptions = processingOptionsFactory.createProcessingOptions(configuration);

                Set<WhitelistAccessory> whitelistAccessories = whitelistProvider.getWhitelistAccessories(configuration.getWhitelistBehavior());

                callback.success(whitelistAccessories, processingOptions);

                return null;
            }
        });
    }

    @Override
    public void startPaymentWithKeys(Map<String, Object> parameters, PaymentAccessory paymentAccessory, final AccessoryKeysCallback callback) {
        // Task.call runs the callable inline on Bolts' immediate executor, so the sleep blocks the
        // caller and the callback normally fires before this method returns.
        Task.call(new Callable() {
            @Override
            public Object call() throws InterruptedException {
                Thread.sleep(configuration.getDelayShort());

                // A freshly constructed AccessoryKeys is reported; the parameters and the
                // accessory are not consulted.
                callback.success(new AccessoryKeys());

                return null;
            }
        });

    }

    @Override
    public void fetchKeys(PaymentAccessory paymentAccessory, final AccessoryKeysCallback callback) {
        Task.call(new Callable() {
            @Override
            public Object call() throws InterruptedException {
                Thread.sleep(configuration.getDelayShort());

                callback.success(new AccessoryKeys());

                return null;
            }
        });
    }

    @Override
    public void fetchRequirements(PaymentAccessory paymentAccessory, final WhitelistRequirementsCallback callback) {
        Task.call(new Callable() {
            @Override
            public Object call() throws InterruptedException {
                Thread.sleep(configuration.getDelayShort());

                // An empty requirement list is reported for every accessory.
                callback.success(new ArrayList<>());

                return null;
            }
        });
    }

    @Override
    public void fetchRequirementsCallback(PaymentAccessory paymentAccessory, final RequirementsCallback callback) {
        Task.call(new Callable() {
            @Override
            public Object call() throws InterruptedException {
                Thread.sleep(configuration.getDelayShort());

                callback.success(new ArrayList<>());

                return null;
            }
        });
    }

    @Override
    public void fetchRequirementsResult(final PaymentAccessory paymentAccessory, final GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> genericOperationSuccessFailureListener) {
        Task.call(new Callable() {
            @Override
            public Object call() throws InterruptedException {
                Thread.sleep(configuration.getDelayShort());

                // The requesting accessory is passed back as the listener's first argument
                // together with an empty requirement list.
                genericOperationSuccessFailureListener.onOperationSuccess(paymentAccessory, new ArrayList<WhitelistAccessoryRequirement>());

                return null;
            }
        });
    }

    @Override
    public void fetchWhitelistForPayment(final PaymentAccessory paymentAccessory, final PaymentWhitelistCallback callback) {
        Task.callInBackground(new Callable() {
            @Override
            public Object call() throws InterruptedException {
                // The singleton is cast to the concrete DefaultMockConfiguration type; this throws
                // ClassCastException if getInstance returns another MockConfiguration.
                DefaultMockConfiguration mockConfiguration = (DefaultMockConfiguration) DefaultMockConfiguration.getInstance();

                Thread.sleep(mockConfiguration.getDelayShort());

                // Any provisioning behavior other than SUCCESS gives an ACCESSORY_NOT_WHITELISTED
                // failure and leaves the whitelist and the stored options unchanged.
                if(mockConfiguration.getGatewayProvisioningBehavior() == MockConfiguration.GatewayProvisioningBehavior.SUCCESS) {
                    // The accessory is added before the whitelist is read below, so the set passed
                    // to the callback is read after this addition.
                    whitelistProvider.addAccessory(paymentAccessory);

                    ProcessingOptionsContainer processingOptions = processingOptionsFactory.createProcessingOptions(configuration);

                    abstractConfiguration.setProcessingOptionsContainer(processingOptions);

                    callback.success(paymentAccessory, whitelistProvider.getWhitelistAccessories(mockConfiguration.getWhitelistBehavior()));
                } else {
                    callback.failure(paymentAccessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED));
                }

                return null;
            }
        });
    }

    @Override
    public void fetchCardData(final PaymentAccessory paymentAccessory, final GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> genericOperationSuccessFailureListener) {
        // Answers synchronously on the caller's thread with fixed bytes decoded from the embedded
        // Base64 text, and echoes the accessory back.
        genericOperationSuccessFailureListener.onOperationSuccess(paymentAccessory, Helper.decodeBase64AsBytes("YW55IGNhcm5hbCBwbGVhc3=="));
    }

    @Override
    public void authenticate(PaymentAccessory paymentAccessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        // The challenge is ignored; the response is the bytes of a fixed string in the platform
        // default charset.
        listener.onOperationSuccess(paymentAccessory, "foo".getBytes());
    }

    @Override
    public void verifyAccessory(PaymentAccessory paymentAccessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<Accessory, Void> listener) {
        // Verification succeeds for any accessory and challenge, and the Void result is null.
        listener.onOperationSuccess(paymentAccessory, null);
    }

    @Override
    public void runAccessoryOperation(AbstractPaymentAccessory paymentAccessory, UpdateContext updateContext, GenericOperationSuccessFailureListener<Void, Void> genericOperationSuccessFailureListener) {
        // The update context is ignored, and success is reported at once with a null source and a
        // null result.
        genericOperationSuccessFailureListener.onOperationSuccess(null, null);
    }
}
