/*
 * Defines integer cancel-outcome constants; USER_OPTED_OUT is what CardDetectionListener passes to
 * returnUpgrade.
 */
package io.mpos.resolvecard;

public final class CancelOutcome {

    public static final int USER_OPTED_OUT = 1;

    private static final int[] outcomeValues = new int[]{USER_OPTED_OUT};

    private CancelOutcome() {

    }
}
