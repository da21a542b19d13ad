/*
 * Runnable that delivers one onStatusChanged call for a disconnect process. It passes the process,
 * its accessory and the details captured at creation, and reads the process's listener only when
 * it runs.
 */
package io.mpos.process;

import io.mpos.transactionprovider.AccessoryProcessDetails;

final class DisconnectStatusNotifier implements Runnable {

  private AccessoryProcessDetails details;
  private DisconnectFromAccessoryProcess process;

  DisconnectStatusNotifier(DisconnectFromAccessoryProcess process, AccessoryProcessDetails details) {
    this.process = process;
    this.details = details;
  }

  @Override
  public final void run() {
    this.process.disconnectListener.onStatusChanged(this.process, this.process.accessory, this.details);
  }
}
