package io.mpos.logging;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.logging.socket.LogEndpoint;
import io.mpos.shared.processors.sydatra.services.response.dto.LogMessageDTO;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Single consumer that sends queued log messages to the endpoint as JSON until stop() or
 * interrupt.
 */
public class QueuedLogWriter implements LogMessageQueue {
    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Unbounded, so enqueue never blocks or fails for capacity.
     */
    private BlockingQueue<LogMessageDTO> queue = new LinkedBlockingQueue<>();
    private LogEndpoint endpoint;
    // Sentinel instance; taking it from the queue ends the writer loop
    private LogMessageDTO endMarker = new LogMessageDTO();
    // Released when the endpoint's asynchronous handshake has ended, opened or failed
    private CountDownLatch handshake = new CountDownLatch(1);

    public QueuedLogWriter(LogEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void run() {
        // Connects once and waits for the handshake before draining, and disconnects once when the
        // loop ends.
        connect();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                LogMessageDTO logMessage = queue.take();

                // Identity check: only this instance ends the loop, not an equal DTO. Messages
                // queued after it are never sent.
                if (logMessage == endMarker) {
                    break;
                } else {
                    send(logMessage);
                }

            } catch (InterruptedException e) {
                // Restores the flag so the loop condition exits and disconnect still runs.
                Thread.currentThread().interrupt();
            }
        }
        disconnect();
    }

    private String serialize(LogMessageDTO message) {
        // A message that fails to serialize is sent as an empty string.
        String serialized = "";
        try {
            serialized = mapper.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return serialized;
    }

    @Override
    public void enqueue(LogMessageDTO message) {
        queue.add(message);
    }

    @Override
    public void stop() {
        queue.add(endMarker);
    }

    /**
     * Called once the endpoint's handshake has ended, whether the socket opened or failed.
     */
    public void handshakeEnded() {
        handshake.countDown();
    }

    private void send(LogMessageDTO message) {
        // With no endpoint, messages are taken and dropped.
        if (endpoint != null) {
            endpoint.send(serialize(message));
        }
    }

    private void connect() {
        if (endpoint != null) {
            endpoint.connect();
            try {
                handshake.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void disconnect() {
        if (endpoint != null) {
            endpoint.close();
        }
    }
}
