package io.sydatra.payserver.bridge.netty.pipeline;

/**
 * How P3 messages travel: FRAMED_TCP puts a 4-byte big-endian length before each UTF-8 JSON
 * message; WEBSOCKET carries one JSON message per text frame.
 */
public enum Transport {
    FRAMED_TCP,
    WEBSOCKET
}
