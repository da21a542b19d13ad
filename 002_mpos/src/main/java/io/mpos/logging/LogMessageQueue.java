/*
 * Log sink run as a task: producers enqueue messages, and stop ends it.
 */
package io.mpos.logging;

import io.mpos.shared.processors.sydatra.services.response.dto.LogMessageDTO;

public interface LogMessageQueue extends Runnable {
        void enqueue(LogMessageDTO message);

        void stop();
}
