/*
 * Sends a MasterMessage to a WebSocket client as JSON text. The message is serialized with the
 * injected ObjectMapper and written as one text frame, and the call blocks until the write
 * completes. As in the TCP responder, a message for a removed context is dropped, and
 * serialization or write failures are only logged, never thrown to the caller.
 */
package io.sydatra.payserver.server.protocol.p3web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.server.protocol.Responder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty implementation of the responder that can send a P3 {@link MasterMessage} over the network as JSON Text data over the wire.
 */
public class P3WebResponder implements Responder {

    private static final Logger logger = LoggerFactory.getLogger(P3WebResponder.class);

    private ObjectMapper objectMapper;
    private ChannelHandlerContext ctx;

    public P3WebResponder(ObjectMapper objectMapper, ChannelHandlerContext ctx) {
        this.objectMapper = objectMapper;
        this.ctx = ctx;
    }

    @Override
    public void sendMessage(MasterMessage masterMessage) {
        logger.info("We sent a http response={}", masterMessage);

        if (ctx.isRemoved()) {
            logger.info("Connection context already removed, ditching message={}", masterMessage);
            return;
        }

        try {
            // Serializing before writing means that a JsonProcessingException leaves the channel
            // untouched and nothing is sent.
            String messageJson = objectMapper.writeValueAsString(masterMessage);

            ChannelFuture future = ctx.writeAndFlush(new TextWebSocketFrame(messageJson));

            // Blocks until the frame is written, so the caller knows the outcome before
            // sendMessage returns.
            future.awaitUninterruptibly();

            if (future.isSuccess()) {
                logger.info("Message successfully written to buffer");
            } else {
                // The message has no placeholder, so SLF4J treats the trailing Throwable as the
                // exception to log and prints its stack trace.
                logger.info("Error when sending, cause", future.cause());
            }
        } catch (JsonProcessingException e) {
            logger.info("Error when sending, cause={}", e.getMessage());
        }
    }
}
