/*
 * Defines integer interface-set constants ICC_ONLY and MAGSTRIPE_ONLY; the private constructor
 * prevents instances.
 */
package io.mpos.resolvecard;

public final class InterfaceSet {

    public static final int ICC_ONLY = 1;

    public static final int MAGSTRIPE_ONLY = 2;

    private static final int[] interfaceValues = new int[]{ICC_ONLY, MAGSTRIPE_ONLY};

    private InterfaceSet() {

    }
}
