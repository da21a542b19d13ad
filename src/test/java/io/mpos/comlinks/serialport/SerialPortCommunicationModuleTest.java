/*
 * Checks an ordering inside the serial module. When the port reports connected, the module must
 * already read CONNECTED by the time its connect success listener runs.
 */
package io.mpos.comlinks.serialport;

import static org.junit.Assert.assertEquals;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

import java.lang.reflect.Field;

import org.junit.Test;

public class SerialPortCommunicationModuleTest {

    /** The port events arrive through the private listener; no serial port is opened here. */
    @Test
    public void connectSuccessCallbackSeesConnectedState() throws Exception {
        final SerialPortCommunicationModule module = new SerialPortCommunicationModule(new AccessoryParameters.Builder(AccessoryFamily.MOCK).mocked().build());
        // A one-element array lets the anonymous listener store the state it saw, since any local
        // it captures must be effectively final.
        final AccessoryConnectionState[] seen = new AccessoryConnectionState[1];
        Field connectListener = SerialPortCommunicationModule.class.getDeclaredField("connectListener");
        connectListener.setAccessible(true);
        // Planted by reflection instead of calling connect. On success, the planted listener reads
        // the module's state, which captures the state at the moment success is reported.
        connectListener.set(module, new SuccessFailureListener() {
            @Override
            public void onSuccess(Object extraInfo) {
                seen[0] = module.getConnectionState();
            }

            @Override
            public void onFailure(MposError error) {
            }
        });
        Field listener = SerialPortCommunicationModule.class.getDeclaredField("listener");
        listener.setAccessible(true);

        ((SerialPortListener) listener.get(module)).onConnected();

        assertEquals(AccessoryConnectionState.CONNECTED, seen[0]);
    }
}
