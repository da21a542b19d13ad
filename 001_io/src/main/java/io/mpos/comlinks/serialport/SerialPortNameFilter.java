package io.mpos.comlinks.serialport;

import io.mpos.accessories.parameters.AccessoryParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects serial device paths known to host compatible accessories.
 */
public class SerialPortNameFilter {

    private String primaryName;
    private String secondaryName;

    public SerialPortNameFilter(AccessoryParameters accessoryParameters) {
        primaryName = accessoryParameters.getSerialPortName();
        secondaryName = accessoryParameters.getSerialPortSecondaryName();
    }

    /**
     * @param serialPortNames all serial port device names the device knows of
     * @return the names equal to the configured primary or secondary port name, in their original order
     */
    public List filterPorts(List serialPortNames) {
        List filteredPorts = new ArrayList<>();

        for (String port : (List<String>) serialPortNames) {
            // Null entries are skipped. A null configured name matches nothing, since equals(null)
            // is false.
            if (port == null) {
                continue;
            }
            // Duplicates are kept: [a, null, b, a] with primary name a gives [a, a].
            if (port.equals(primaryName) || port.equals(secondaryName)) {
                filteredPorts.add(port);
            }
        }

        return filteredPorts;
    }

}
