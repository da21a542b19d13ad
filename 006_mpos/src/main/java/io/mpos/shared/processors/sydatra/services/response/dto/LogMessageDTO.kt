/*
 * A mutable log entry of level, tag and message, where each field has a default so it can be built
 * without arguments.
 */
package io.mpos.shared.processors.sydatra.services.response.dto

data class LogMessageDTO(var level: Int = 2,
                         var tag: String = "", var message: String = "") {}
