/*
 * Classifies each accessory family by what it supports: whether it can run transactions, and
 * whether it offers a printer or tipping component. Both checks are plain switches over the
 * constant, so a newly added constant counts as unsupported everywhere until it is added to the
 * matching cases.
 */
package io.mpos.accessories;

import io.mpos.accessories.components.AccessoryComponentType;

public enum  AccessoryFamily {

    UNKNOWN,
    MIURA_MPI,
    VERIFONE_E105,
    VERIFONE_VIPA,
    BBPOS_CHIPPER,
    BBPOS_WISEPAD,
    SEWOO,
    MOCK;

    /**
     * True for every family except UNKNOWN and SEWOO.
     */
    public final boolean supportsTransactions() {
        switch (this) {
            case MOCK:
            case BBPOS_CHIPPER:
            case BBPOS_WISEPAD:
            case VERIFONE_E105:
            case VERIFONE_VIPA:
            case MIURA_MPI:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only PRINTER and TIPPING can give true; any other type, null included, returns false for
     * every family.
     */
    public final boolean supportsComponent(AccessoryComponentType type) {
        if (type == AccessoryComponentType.PRINTER) {
            switch (this) {
                case SEWOO:
                case MOCK:
                    return true;
                default:
                    return false;
            }
        }
        if (type == AccessoryComponentType.TIPPING) {
            switch (this) {
                case MIURA_MPI:
                case MOCK:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }
}
