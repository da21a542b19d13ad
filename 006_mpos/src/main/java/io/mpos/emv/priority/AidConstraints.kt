/*
 * Holds preferred and standard AID prefix entries, each tagged with a priority group.
 */
package io.mpos.emv.priority

data class AidConstraints(val preferredPriorities: List<Entry> = emptyList(),
                          val standardPriorities: List<Entry> = emptyList()) {

    data class Entry(val aid: String, val priority: Int)
}
