/*
 * Asks the provider to synchronize its configuration and reports the outcome to a listener through
 * the platform's event dispatcher. start resets the profiler, begins a measurement and hands the
 * provider an inline callback. Success ends the measurement and dispatches a
 * SynchronizeSuccessNotifier; failure ends it with the error text and dispatches a
 * SynchronizeFailureNotifier. The provider must be a DefaultProvider, since both the constructor
 * and start cast it.
 */
package io.mpos.process;

import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.listener.SynchronizeConfigurationListener;
import io.mpos.transactionprovider.configuration.ConfigurationDetails;
import io.mpos.transactionprovider.configuration.SynchronizeConfigurationProcessListener;

/**
 * Internal class, synchronizes the configuration through the provider.
 */
public final class SynchronizeConfigurationProcess {
  private final Profiler profiler = Profiler.getInstance();

  private final EventDispatcher dispatcher;
  private final Provider provider;
  /**
   * Package-private so the notifier runnables can call it when they are dispatched.
   */
  final SynchronizeConfigurationProcessListener listener;

  public SynchronizeConfigurationProcess(Provider provider, SynchronizeConfigurationProcessListener listener) {
    this.provider = provider;
    this.listener = listener;
    // The dispatcher is fetched once here and reused for both outcomes.
    this.dispatcher = ((DefaultProvider)provider).getPlatformToolkit().getEventDispatcher();
  }

  public final void start() {
    this.profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
    this.profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_SYNCHRONIZE_CONFIGURATION_PROCESS, "staring synchronizing configuration");
    ((DefaultProvider)this.provider).synchronizeConfiguration(new SynchronizeConfigurationListener() {
      @Override
      public final void onSynchronizationConfigurationSuccess(final ConfigurationDetails details) {
        SynchronizeConfigurationProcess.this.profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_SYNCHRONIZE_CONFIGURATION_PROCESS, "synchronizing configuration completed");
        SynchronizeConfigurationProcess.this.dispatcher.fire(new SynchronizeSuccessNotifier(SynchronizeConfigurationProcess.this, details));
      }

      @Override
      public final void onSynchronizationConfigurationFailure(final MposError error) {
        // error.toString() is called here, so the failure callback needs a non-null error.
        SynchronizeConfigurationProcess.this.profiler.endMeasurementWithError(Profiler.Category.TRANSACTION_PROVIDER_SYNCHRONIZE_CONFIGURATION_PROCESS, error.toString());
        SynchronizeConfigurationProcess.this.dispatcher.fire(new SynchronizeFailureNotifier(SynchronizeConfigurationProcess.this, error));
      }
    });
  }
}
