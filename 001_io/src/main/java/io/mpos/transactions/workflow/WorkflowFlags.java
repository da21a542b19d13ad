/*
 * Defines integer workflow flags; NOT_SET takes the OFF value 2, and workflows skip their steps
 * while their state equals it.
 */
package io.mpos.transactions.workflow;

public final class WorkflowFlags {
    private static int defaultFlag = 1;
    public static final int NOT_SET;
    private static final int[] VALUES;

    private static final int ON = 1;
    private static final int OFF = 2;
    static {
        NOT_SET = OFF;
        VALUES = new int[]{ON, OFF};
    }
}
