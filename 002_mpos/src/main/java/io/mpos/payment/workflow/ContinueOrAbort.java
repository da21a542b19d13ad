/*
 * Status flag that fragments test before each step; ABORT stops further work.
 */
package io.mpos.payment.workflow;

public enum ContinueOrAbort {
    CONTINUE,
    ABORT
}
