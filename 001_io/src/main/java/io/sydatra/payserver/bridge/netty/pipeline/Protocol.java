package io.sydatra.payserver.bridge.netty.pipeline;

/**
 * Message protocols a server endpoint can speak.
 */
public enum Protocol {
    P3
}
