/*
 * Drives one disconnection of a given accessory and reports progress and outcome to an optional
 * listener through the event dispatcher. If the module reports the accessory as not connected,
 * start fails at once with ACCESSORY_ALREADY_DISCONNECTED. Otherwise it posts a
 * DISCONNECTING_FROM_ACCESSORY status, registers a connection-state listener on the provider and
 * asks the provider to disconnect. The provider's disconnect success or failure for this accessory
 * leads to complete, which unregisters the listener and dispatches the final onStatusChanged and
 * onCompleted calls. The process cannot be aborted.
 */
package io.mpos.process;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.factory.CardProcessController;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.StartableAccessoryProcess;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;
import io.mpos.internal.abort.DisplayLineHelper;

public final class DisconnectFromAccessoryProcess implements StartableAccessoryProcess {

  @Override
  public final boolean requestAbort() {
    return false;
  }

  @Override
  public final AccessoryProcessDetails getDetails() {
    return details;
  }

  @Override
  public final boolean canBeAborted() {
    return false;
  }

  private final Provider provider;

  /**
   * Package-private, together with disconnectListener, so DisconnectStatusNotifier can read both
   * when the dispatcher runs it.
   */
  final Accessory accessory;
  AccessoryDisconnectListener2 disconnectListener;
  private final EventDispatcher eventDispatcher;
  private final DefaultAccessoryModule accessoryModule;
  /**
   * Null before start, then replaced at each step: DISCONNECTING_FROM_ACCESSORY in start, then
   * COMPLETED or FAILED when the process finishes.
   */
  private AccessoryProcessDetails details;
  /**
   * Connect and cancel-connect callbacks are ignored; only disconnect results for this process's
   * accessory move it forward.
   */
  private AccessoryConnectionStateListener connectionStateListener = new AccessoryConnectionStateListener() {
    @Override
    public final void onAccessoryConnectSuccess(Accessory accessory) {
    }

    @Override
    public final void onAccessoryConnectFailure(MposError error) {
    }

    @Override
    public final void onAccessoryDisconnectSuccess(Accessory accessory) {
      // Events about any other accessory are dropped, so they cannot complete this process.
      if(!isOwnAccessory(accessory)) {
        return;
      }
      Log.i("DisconnectFromAccessoryProcess", "accessory disconnection success");
      DisconnectFromAccessoryProcess.this.details = createDetails(AccessoryProcessDetailsStateDetails.COMPLETED, null);
      DisconnectFromAccessoryProcess.this.complete(details);
    }

    @Override
    public final void onAccessoryDisconnectFailure(Accessory accessory, MposError error) {
      if(!isOwnAccessory(accessory)) {
        return;
      }
      Log.i("DisconnectFromAccessoryProcess", "accessory disconnection failed");
      DisconnectFromAccessoryProcess.this.fail(error);
    }

    @Override
    public final void onAccessoryCancelConnectSuccess(Accessory accessory) {
    }

    @Override
    public final void onAccessoryCancelConnectFailure(Accessory accessory, MposError error) {
    }
  };

  /**
   * disconnectListener may be null, in which case start and complete dispatch no callbacks at all.
   */
  public DisconnectFromAccessoryProcess(Provider provider, EventDispatcher eventDispatcher, DefaultAccessoryModule accessoryModule, Accessory accessory, AccessoryDisconnectListener2 disconnectListener) {
    if(provider == null ) {
      throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
    }

    this.provider = provider;
    this.eventDispatcher = eventDispatcher;
    this.accessoryModule = accessoryModule;
    this.accessory = accessory;
    this.disconnectListener = disconnectListener;
  }

  @Override
  public final void start() {
    Log.i(getClass().getSimpleName(), "requesting accessory disconnection");
    // When the accessory is not connected, the process fails right away and the provider is never
    // asked to disconnect.
    if(!this.accessoryModule.isConnected(accessory)) {
      this.fail(new DefaultMposError(ErrorType.ACCESSORY_ALREADY_DISCONNECTED, "accessory not connected"));
    } else {
      Log.i(getClass().getSimpleName(), "disconnecting accessory");
      this.details = createDetails(AccessoryProcessDetailsStateDetails.DISCONNECTING_FROM_ACCESSORY, null);
      Log.d(getClass().getSimpleName(), "accessory connection status changed: " + details);
      if(this.disconnectListener != null) {
        // Posted before the listener registration and disconnect request below.
        this.eventDispatcher.fire(new DisconnectStatusNotifier(this, this.details));
      }
      // Registering before disconnectFromAccessory means a result reported during that call still
      // reaches connectionStateListener.
      this.provider.addAccessoryConnectionStateListener(connectionStateListener);
      this.provider.disconnectFromAccessory(this.accessory);
    }
  }

  private boolean isOwnAccessory(Accessory other) {
    // The identity check also covers both being null; otherwise equals decides.
    return other == this.accessory || (other != null && other.equals(this.accessory));
  }

  private void fail(MposError error) {
    this.details = createDetails(AccessoryProcessDetailsStateDetails.FAILED, error);
    this.complete(details);
  }

  /**
   * The listener is removed before dispatching, so later provider events no longer reach this
   * finished process.
   */
  private void complete(final AccessoryProcessDetails details) {
    Log.d(getClass().getSimpleName(), "accessory disconnection complete: " + details);
    this.provider.removeAccessoryConnectionStateListener(this.connectionStateListener);
    if(this.disconnectListener != null) {
      // The runnable captures the final details and delivers the status and the completion back to
      // back. It then clears the listener, so a later call to complete sees null at the check
      // above and dispatches nothing.
      eventDispatcher.fire(new Runnable() {
        @Override
        public void run() {
          DisconnectFromAccessoryProcess.this.disconnectListener.onStatusChanged(DisconnectFromAccessoryProcess.this, accessory, details);
          DisconnectFromAccessoryProcess.this.disconnectListener.onCompleted(DisconnectFromAccessoryProcess.this, accessory, details);
          DisconnectFromAccessoryProcess.this.disconnectListener = null;
        }
      });
    }
  }

  /**
   * Maps the state details to a state and a localization prompt through CardProcessController,
   * then turns the prompt key into display lines through DisplayLineHelper. Those lines and the
   * error are wrapped into the result. On the start and success paths the error is null.
   */
  private static AccessoryProcessDetails createDetails(AccessoryProcessDetailsStateDetails details, MposError error) {
    AccessoryProcessDetailsState state = CardProcessController.getAccessoryState(details);
    LocalizationPrompt prompt = CardProcessController.getAccessoryPrompt(details);
    String[] promptLines = DisplayLineHelper.linesForKey(prompt.getKey());
    String[] displayLines = DisplayLineHelper.toDisplayLines(promptLines);
    return new AccessoryProcessDetailsImpl(state, details, displayLines, error);
  }
}
