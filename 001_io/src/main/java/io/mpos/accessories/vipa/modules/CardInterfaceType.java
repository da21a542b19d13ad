/*
 * Lists two card interface kinds, EMV and NFC, with no data attached.
 */
package io.mpos.accessories.vipa.modules;

public enum CardInterfaceType {
    EMV,
    NFC
}
