/*
 * Lists the concrete accessory models the code can name, with UNKNOWN and MOCK entries alongside
 * the hardware models; unlike AccessoryFamily it has no methods of its own.
 */
package io.mpos.accessories;

public enum AccessoryType {
    UNKNOWN,
    MIURA_SHUTTLE,
    MIURA_M007,
    MIURA_M010,
    VERIFONE_E105,
    VERIFONE_E355,
    VERIFONE_E315_VIPA,
    VERIFONE_E335_VIPA,
    VERIFONE_E355_VIPA,
    VERIFONE_E265_VIPA,
    VERIFONE_VX820_VIPA,
    VERIFONE_VX690_VIPA,
    VERIFONE_VX680_VIPA,
    VERIFONE_VX675_VIPA,
    VERIFONE_P400_VIPA,
    VERIFONE_M400_VIPA,
    BBPOS_CHIPPER,
    BBPOS_WISEPAD,
    BBPOS_WISEPOS,
    PAX_A920,
    INGENICO_LINK_2500,
    INGENICO_LANE_3000,
    INGENICO_LANE_5000,
    MOCK
}
