package io.mpos.accessories;

/**
 * The details an accessory reports about itself.
 */
public interface AccessoryDetails {

    String getSerialNumber();

    String getOsVersion();

    String getSoftwareVersion();

    String getType();

    AccessoryType getAccessoryType();
}
