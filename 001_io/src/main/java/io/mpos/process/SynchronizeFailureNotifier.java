/*
 * Runnable that hands a synchronization failure to the owner's listener as onCompleted, with null
 * details and the error.
 */
package io.mpos.process;

import io.mpos.errors.MposError;

final class SynchronizeFailureNotifier implements Runnable {
  private SynchronizeConfigurationProcess owner;
  private MposError error;

  SynchronizeFailureNotifier(SynchronizeConfigurationProcess owner, final MposError error) {
    this.owner = owner;
    this.error = error;
  }

  @Override
  public final void run() {
    this.owner.listener.onCompleted(null, this.error);
  }
}
