package io.mpos.internal.logging;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.logging.remote.TransactionLogEndpoint;
import io.mpos.shared.processors.sydatra.services.response.dto.LogMessageDTO;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Drains queued log messages on one thread and sends them over the endpoint, stopping at a
 * sentinel so earlier messages still go out.
 */
public class LogDispatcher implements Runnable {

    private ObjectMapper objectMapper;
    private BlockingQueue<LogMessageDTO> logQueue;
    private TransactionLogEndpoint endpoint;
    private LogMessageDTO stopSentinel;
    // Released when the endpoint's asynchronous handshake has ended, opened or failed
    private CountDownLatch handshake = new CountDownLatch(1);

    /**
     * The queue is unbounded, so this never blocks and never rejects.
     */
    public void enqueue(final LogMessageDTO message) {
        logQueue.add(message);
    }

    /**
     * Messages queued before this call are still sent; messages queued after it are never taken.
     */
    public void stop() {
        logQueue.add(stopSentinel);
    }

    /**
     * Called once the endpoint's handshake has ended, whether the socket opened or failed.
     */
    public void handshakeEnded() {
        handshake.countDown();
    }

    public LogDispatcher(final TransactionLogEndpoint endpoint) {
        this.objectMapper = new ObjectMapper();
        this.logQueue = new LinkedBlockingQueue<LogMessageDTO>();
        // A private instance matched only by identity, so no real message can equal it.
        this.stopSentinel = new LogMessageDTO();
        this.endpoint = endpoint;
    }

    @Override
    public void run() {

        // With no endpoint the queue is still drained, and messages are discarded. With one,
        // nothing is taken before the handshake has ended, since the socket drops sends until open.
        if(endpoint != null) {
            endpoint.connect();
            try {
                handshake.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        while (!Thread.currentThread().isInterrupted()) {
            try {
                // The stop sentinel is matched by identity
                final LogMessageDTO message = logQueue.take();
                if (message == stopSentinel) {
                    break;
                }

                if (endpoint != null) {
                    endpoint.send(serialize(message));
                }
            } catch (InterruptedException e) {
                // Restoring the flag makes the loop condition end the run, so an interrupt stops
                // dispatch even with messages still queued.
                Thread.currentThread().interrupt(); // Restore interrupted state
            }
        }

        // Reached on both the sentinel and an interrupt, so the socket is always closed once the
        // loop ends.
        if(endpoint != null) {
            endpoint.disconnect();
        }
    }

    private String serialize(final LogMessageDTO message) {
        try {
            return objectMapper.writeValueAsString(message);
        } catch (final JsonProcessingException e) {
            e.printStackTrace();
            // A message that fails to serialize is sent as an empty string, not skipped.
            return "";
        }
    }
}
