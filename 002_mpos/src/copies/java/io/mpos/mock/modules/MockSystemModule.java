/*
 * Stands in for an accessory's system module: information, configuration and initialize answer
 * with fixed or accessory-provided values, while the three update calls clear their component from
 * the shared current mock configuration and then report success after a short delay. The update
 * calls change that configuration on the caller's thread before the delayed callback is scheduled,
 * so code reading the current update requirement components right after the call already sees the
 * component gone. Callbacks from the update and restart calls arrive from a background task; the
 * others are called before the method returns.
 */
package io.mpos.mock.modules;

import bolts.Task;

import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.accessories.modules.listener.SystemGetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.accessories.modules.listener.SystemInitializeListener;
import io.mpos.shared.accessories.modules.listener.SystemRestartListener;
import io.mpos.shared.accessories.modules.listener.SystemSetConfigurationListener;
import io.mpos.shared.accessories.modules.listener.SystemSetSoftwareListener;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class MockSystemModule extends AbstractSystemModule {

    public MockSystemModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void getInformation(SystemGetInformationListener listener) {
        // Answers synchronously with the accessory's own details and always reports the type as
        // MOCK, whatever accessory was passed in.
        listener.success(mAccessory, mAccessory.getAccessoryDetails(), AccessoryType.MOCK);
    }

    @Override
    public void getConfiguration(SystemGetConfigurationListener listener) {
        // Builds a new set holding one fixed configuration item on every call, so callers always
        // see exactly one entry.
        Set<ConfigurationItem> configurationItems = new HashSet<ConfigurationItem>();
        configurationItems.add(new ConfigurationItem("mock", "v1.mock", "#mock", ""));
        listener.success(mAccessory, configurationItems);
    }

    @Override
    public void setConfiguration(final List<WhitelistAccessoryRequirement> fileURLs, final SystemSetConfigurationListener listener) {
        final MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
        // Removed before the background task starts, so the requirement is cleared even if the
        // listener is never reached; setSoftware and setFirmware do the same for their own
        // component.
        configuration.getUpdateRequirementComponents().remove(AccessoryUpdateRequirementComponent.CONFIGURATION);

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    // The delay comes from the configuration captured above; if the sleep is
                    // interrupted the stack trace is printed and success is still reported, with
                    // the same list that was passed in.
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                listener.success(mAccessory, fileURLs, false);
                return null;
            }
        });
    }

    @Override
    public void setSoftware(final List<WhitelistAccessoryRequirement> fileURLs, final SystemSetSoftwareListener listener) {
        final MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
        configuration.getUpdateRequirementComponents().remove(AccessoryUpdateRequirementComponent.SOFTWARE);

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                listener.success(mAccessory, fileURLs, false);
                return null;
            }
        });
    }

    @Override
    public void setFirmware(final List<WhitelistAccessoryRequirement> fileURLs, final SystemSetSoftwareListener listener) {
        final MockConfiguration configuration = DefaultMockConfiguration.getCurrent();
        configuration.getUpdateRequirementComponents().remove(AccessoryUpdateRequirementComponent.FIRMWARE);

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                listener.success(mAccessory, fileURLs, false);
                return null;
            }
        });
    }

    @Override
    public void initialize(SystemInitializeListener listener) {
        listener.success(mAccessory);
    }

    @Override
    public void restart(final SystemRestartListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    // Unlike the update calls, the current configuration is looked up inside the
                    // task, so the delay used is the one current when the task runs.
                    Thread.sleep(DefaultMockConfiguration.getCurrent().getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                listener.success(mAccessory);
                return null;
            }
        });
    }
}
