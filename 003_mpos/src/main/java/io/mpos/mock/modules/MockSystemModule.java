/*
 * System module for the mock accessory that answers information, configuration, initialize and
 * restart requests with canned success results. Information, configuration and initialize reply
 * synchronously on the caller's thread. The three update setters and restart first sleep for the
 * active mock configuration's short delay in a Bolts background task and then call success. Each
 * update setter first removes its own component from the shared active configuration's set of
 * update requirement components, so later readers of that configuration no longer see that
 * component as pending.
 */
package io.mpos.mock.modules;

import bolts.Task;

import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.app.mock.DefaultMockConfiguration;
import io.mpos.mock.MockConfiguration;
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
        // Reports the accessory's own details and always tags the result as AccessoryType.MOCK.
        listener.success(mAccessory, mAccessory.getAccessoryDetails(), AccessoryType.MOCK);
    }

    @Override
    public void getConfiguration(SystemGetConfigurationListener listener) {
        // Builds a one-item set holding a fixed mock configuration entry; a new set is created on
        // each call.
        Set<ConfigurationItem> configurations = new HashSet<>();
        configurations.add(new ConfigurationItem("mock", "v1.mock", "#mock", ""));
        listener.success(mAccessory, configurations);
    }

    @Override
    public void setConfiguration(final List<WhitelistAccessoryRequirement> updateRequirements, final SystemSetConfigurationListener listener) {
        final MockConfiguration configuration = DefaultMockConfiguration.getActiveConfiguration();
        // The removal runs on the caller's thread before the background task starts, so the
        // component is already gone from the shared configuration when this method returns, well
        // before the listener fires.
        configuration.getUpdateRequirementComponents().remove(AccessoryUpdateRequirementComponent.CONFIGURATION);
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    // An interrupted sleep is only printed; the listener still gets success.
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Echoes the caller's requirement list back unchanged, with false as the final
                // flag.
                listener.success(mAccessory, updateRequirements, false);
                return null;
            }
        });
    }

    @Override
    public void setSoftware(final List<WhitelistAccessoryRequirement> updateRequirements, final SystemSetSoftwareListener listener) {
        final MockConfiguration configuration = DefaultMockConfiguration.getActiveConfiguration();
        configuration.getUpdateRequirementComponents().remove(AccessoryUpdateRequirementComponent.SOFTWARE);
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                listener.success(mAccessory, updateRequirements, false);
                return null;
            }
        });
    }

    @Override
    public void setFirmware(final List<WhitelistAccessoryRequirement> updateRequirements, final SystemSetSoftwareListener listener) {
        final MockConfiguration configuration = DefaultMockConfiguration.getActiveConfiguration();
        // Firmware uses the same set-software listener type as setSoftware and clears the FIRMWARE
        // component instead.
        configuration.getUpdateRequirementComponents().remove(AccessoryUpdateRequirementComponent.FIRMWARE);
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {

                try {
                    Thread.sleep(configuration.getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                listener.success(mAccessory, updateRequirements, false);
                return null;
            }
        });
    }

    @Override
    public void initialize(SystemInitializeListener listener) {
        // Succeeds at once without touching any configuration.
        listener.success(mAccessory);
    }

    @Override
    public void restart(final SystemRestartListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {

                // The active configuration is looked up inside the task, so a configuration made
                // active before the task runs supplies the delay. The setters above instead
                // capture the configuration object on the caller's thread and only read its delay
                // in the task.
                long delay = DefaultMockConfiguration.getActiveConfiguration().getDelayShort();

                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                listener.success(mAccessory);
                return null;
            }
        });
    }
}
