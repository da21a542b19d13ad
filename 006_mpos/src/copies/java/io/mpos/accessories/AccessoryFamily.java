/*
 * Groups accessories into families and answers capability questions per family: whether the family
 * can run transactions, and whether it can host a given component type. Only PRINTER and TIPPING
 * are recognised as component types.
 */
package io.mpos.accessories;

import io.mpos.accessories.components.AccessoryComponentType;

public enum AccessoryFamily {

    UNKNOWN,
    MIURA_MPI,
    VERIFONE_VIPA,
    BBPOS_CHIPPER,
    BBPOS_WISEPAD,
    PAX,
    INGENICO,
    MOCK;

    /**
     * Only MOCK, MIURA_MPI, VERIFONE_VIPA and the two BBPOS families return true; UNKNOWN, PAX and
     * INGENICO fall through to false.
     */
    public boolean supportsTransactions() {
        switch (this) {
            case MOCK:
            case MIURA_MPI:
            case VERIFONE_VIPA:
            case BBPOS_CHIPPER:
            case BBPOS_WISEPAD:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only MOCK supports PRINTER, and only MOCK and MIURA_MPI support TIPPING. Any other component
     * type, including null, yields false for every family.
     */
    public boolean supportsComponent(AccessoryComponentType componentType) {

        if (componentType == AccessoryComponentType.PRINTER) {
            switch (this) {
                case MOCK:
                    return true;
                default:
                    return false;
            }
        }

        if (componentType == AccessoryComponentType.TIPPING) {
            switch (this) {
                case MOCK:
                case MIURA_MPI:
                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

}
