/*
 * Runs the P3 protocol over a raw TCP connection by passing already-decoded MasterMessage objects
 * to P3GeneralMessageHandler. Registration creates a fresh SessionData and initializes the
 * PayServerSession with its SDK provider repository, and unregistration finalizes that same
 * repository. Each read builds a P3TcpResponder for this connection so the general handler can
 * reply. An exception whose class is exactly IOException disconnects the channel; any other
 * exception is handed to the general handler with a responder.
 */
package io.sydatra.payserver.server.protocol.p3tcp;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.server.protocol.P3GeneralMessageHandler;
import io.sydatra.payserver.server.protocol.Responder;
import io.sydatra.payserver.server.session.PayServerSession;
import io.sydatra.payserver.server.session.SessionData;

import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles message coming from the P3 client using the raw P3 tcp channel
 */
public class P3TcpInboundServerHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(P3TcpInboundServerHandler.class);

    private PayServerSession payServerSession;
    private P3GeneralMessageHandler p3GeneralMessageHandler;
    /**
     * Holds the per-connection state: it is null until channelRegistered runs, and both
     * channelRead and channelUnregistered read it.
     */
    private SessionData sessionData;

    @Inject
    public P3TcpInboundServerHandler(PayServerSession payServerSession, P3GeneralMessageHandler p3GeneralMessageHandler) {
        this.payServerSession = payServerSession;
        this.p3GeneralMessageHandler = p3GeneralMessageHandler;
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        // We need to create a session per client connection
        this.sessionData = new SessionData();
        payServerSession.initialize(sessionData.getSdkProviderRepository());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        // The cast requires an earlier pipeline stage to produce MasterMessage objects; anything
        // else throws ClassCastException, which Netty routes to exceptionCaught.
        MasterMessage message = (MasterMessage) msg;

        logger.info("We got a tcp request={}", msg);

        // A new responder is built for each message, so replies always go through this
        // connection's context.
        Responder responder = new P3TcpResponder(ctx);

        p3GeneralMessageHandler.handleMessage(responder, sessionData, message);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        // Finalizes the same repository that was passed to initialize at registration, which
        // closes the per-connection session.
        payServerSession.finalize(sessionData.getSdkProviderRepository());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // The class comparison is exact, so IOException subclasses such as
        // java.net.SocketException do not disconnect here and go to handleException instead.
        if (cause.getClass().equals(IOException.class)) {
            logger.info("Caught IOException, closing connection", cause);
            ctx.disconnect();
        } else {
            Responder responder = new P3TcpResponder(ctx);
            p3GeneralMessageHandler.handleException(responder, cause);
        }
    }

    @Override
    public String toString() {
        return "P3_INBOUND_SERVER_HANDLER";
    }
}
