/*
 * Sends a MasterMessage over a TCP connection by writing the object to the channel context, so the
 * pipeline's encoders turn it into bytes. The call blocks until the write completes, and a message
 * for a removed context is dropped. The outcome is only logged, so callers never see a send
 * failure.
 */
package io.sydatra.payserver.server.protocol.p3tcp;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.server.protocol.Responder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty implementation of the responder that can send a P3 {@link MasterMessage} over the network.
 */
public class P3TcpResponder implements Responder {

    private static final Logger logger = LoggerFactory.getLogger(P3TcpResponder.class);

    private ChannelHandlerContext ctx;

    public P3TcpResponder(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void sendMessage(MasterMessage masterMessage) {
        logger.info("We sent a tcp response={}", masterMessage);

        // Once the handler context has left the pipeline, writing through it is pointless, so the
        // message is logged and discarded.
        if (ctx.isRemoved()) {
            logger.info("Connection context already removed, ditching message={}", masterMessage);
            return;
        }

        ChannelFuture future = ctx.writeAndFlush(masterMessage);

        // Blocks the calling thread until the write finishes, so sendMessage returns only after
        // success or failure is known.
        future.awaitUninterruptibly();

        if (future.isSuccess()) {
            logger.info("Message successfully written to buffer");
        } else {
            logger.info("Error when sending, cause={}", future.cause());
        }
    }
}
