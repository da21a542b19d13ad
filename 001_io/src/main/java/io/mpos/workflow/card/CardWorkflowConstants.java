/*
 * Declares a final class with no members.
 */
package io.mpos.workflow.card;

public final class CardWorkflowConstants {
}
