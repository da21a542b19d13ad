/*
 * Device families with two capability checks: whether a family can run card transactions, and
 * whether it offers a given accessory component such as a printer or tipping.
 */
package io.mpos.accessories;

import io.mpos.accessories.components.AccessoryComponentType;

public enum AccessoryFamily {

    UNKNOWN,
    MIURA_MPI,
    VERIFONE_E105,
    BBPOS_WISE,
    BBPOS_CHIPPER,
    SEWOO,
    MOCK;

    /**
     * SEWOO, UNKNOWN, and any constant not listed in a case fall to false. MOCK is treated as
     * supporting transactions just like the real readers.
     */
    public boolean supportsTransactions() {

        switch (this) {
            case MOCK:
            case MIURA_MPI:
            case VERIFONE_E105:
            case BBPOS_WISE:
            case BBPOS_CHIPPER: return true;
            case SEWOO:
            case UNKNOWN: return false;
            default: return false;
        }
    }

    /**
     * PRINTER is true only for MOCK and SEWOO, and TIPPING only for MOCK and MIURA_MPI. Any other
     * component type, or null, is false.
     */
    public boolean supportsComponent(AccessoryComponentType component) {

        if (component==AccessoryComponentType.PRINTER) {
            switch (this) {
                case MOCK:
                case SEWOO: return true;
            }
        }

        if (component==AccessoryComponentType.TIPPING) {
            switch (this) {
                case MOCK:
                case MIURA_MPI: return true;
            }
        }

        return false;
    }

}
