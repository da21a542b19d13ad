/*
 * Runnable that hands synchronized configuration details to the owner's listener as onCompleted,
 * with those details and a null error, when the dispatcher runs it.
 */
package io.mpos.process;

import io.mpos.transactionprovider.configuration.ConfigurationDetails;

final class SynchronizeSuccessNotifier implements Runnable {
  private SynchronizeConfigurationProcess owner;
  private ConfigurationDetails details;

  SynchronizeSuccessNotifier(SynchronizeConfigurationProcess owner, final ConfigurationDetails details) {
    this.owner = owner;
    this.details = details;
  }

  @Override
  public final void run() {
      this.owner.listener.onCompleted(this.details, null);
  }
}
