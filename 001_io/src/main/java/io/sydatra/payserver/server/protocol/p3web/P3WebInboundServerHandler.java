/*
 * Runs the P3 protocol over WebSocket. The first HTTP request on a connection is upgraded through
 * Netty's handshaker, and a frame aggregator is then inserted so that fragmented messages arrive
 * as whole frames. Each text frame is parsed as a JSON MasterMessage and passed, together with the
 * connection's SessionData and a P3WebResponder, to P3GeneralMessageHandler. Close frames finish
 * the close handshake, ping frames get a pong, and other frame types raise an exception. The
 * session lifecycle matches the TCP handler: initialize on register and finalize on unregister.
 */
package io.sydatra.payserver.server.protocol.p3web;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.UnsupportedMessageTypeException;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.sydatra.payserver.bridge.log.LogUtils;
import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.server.binding.JsonObjectMapper;
import io.sydatra.payserver.server.protocol.P3GeneralMessageHandler;
import io.sydatra.payserver.server.protocol.Responder;
import io.sydatra.payserver.server.session.PayServerSession;
import io.sydatra.payserver.server.session.SessionData;

import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles message coming from the P3 client using the WebServices API channel
 */
public class P3WebInboundServerHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(P3WebInboundServerHandler.class);

    /**
     * 16777216 is 2^24 bytes (16 MiB). It limits both the payload of a single frame and the size
     * of an aggregated message.
     */
    private static final int MAX_FRAME_LENGTH = 16777216;

    /**
     * The aggregator is placed relative to the handler with this name, so addAfter throws if the
     * handshake left no handler called "wsdecoder" in the pipeline.
     */
    private static final String NETTY_WS_DECODER = "wsdecoder";
    private static final String NETTY_WS_AGGREGATOR = "wsaggregator";

    private static final String CONTENT_TYPE_HEADER = "content-type";
    private static final String CONTENT_TYPE_HEADER_VALUE = "text/plain; charset=UTF-8";

    private PayServerSession payServerSession;
    private ObjectMapper objectMapper;
    private P3GeneralMessageHandler p3GeneralMessageHandler;

    private SessionData sessionData;
    /**
     * Set by handleHttpMessage; handleWebSocketFrame uses it to answer close frames, so a close
     * frame is expected only after a handshake has run on this handler.
     */
    private WebSocketServerHandshaker webSocketHandshaker;

    @Inject
    public P3WebInboundServerHandler(PayServerSession payServerSession, @JsonObjectMapper ObjectMapper objectMapper,
                                     P3GeneralMessageHandler p3GeneralMessageHandler) {
        this.payServerSession = payServerSession;
        this.objectMapper = objectMapper;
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

        // Before the upgrade the channel delivers HTTP requests and afterwards WebSocket frames;
        // any other object matches neither branch and is ignored.
        if (msg instanceof HttpRequest) {

            logger.info("We got a http request={}", msg);
            try {
                handleHttpMessage(ctx, (HttpRequest) msg);
            } catch (WebSocketHandshakeException webSocketException) {
                String loggedMessage = "Client attempted to connect through an unknown protocol! Try using TCP or WEBSOCKET!";
                logger.warn(loggedMessage);
                // We let the client know that he cannot connect in this way and close the channel
                FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_IMPLEMENTED,
                        Unpooled.copiedBuffer(loggedMessage.getBytes()));
                response.headers().set(CONTENT_TYPE_HEADER, CONTENT_TYPE_HEADER_VALUE);
                ctx.writeAndFlush(response);
                ctx.channel().close();
                // Then we let the possible custom error handlers handle the exception too
                throw webSocketException;
            }

        } else if (msg instanceof WebSocketFrame) {
            // After processing a frame of WEB SOCKET type, we send the response to the client
            logger.info("We got a websocketframe={}", msg);
            handleWebSocketFrame(ctx, (WebSocketFrame) msg);
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        payServerSession.finalize(sessionData.getSdkProviderRepository());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Exact class match only: Jackson's JsonProcessingException subclasses IOException, so a
        // malformed JSON message still reaches handleException instead of disconnecting.
        if (cause.getClass().equals(IOException.class)) {
            logger.info("Caught IOException, closing connection", cause);
            ctx.disconnect();
        } else {
            Responder responder = new P3WebResponder(objectMapper, ctx);
            p3GeneralMessageHandler.handleException(responder, cause);
        }
    }

    @Override
    public String toString() {
        return "P3_WEB_INBOUND_SERVER_HANDLER";
    }

    private void handleHttpMessage(ChannelHandlerContext ctx, HttpRequest msg) {
        WebSocketServerHandshakerFactory handshakerFactory = new WebSocketServerHandshakerFactory("ws://" + msg.headers().get("Host") + msg.getUri(),
                null, false, MAX_FRAME_LENGTH);

        webSocketHandshaker = handshakerFactory.newHandshaker(msg);

        // newHandshaker returns null when the client asks for a WebSocket version Netty does not
        // support, and the client is told so.
        if (webSocketHandshaker == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
        } else {
            ChannelFuture channelFuture = webSocketHandshaker.handshake(ctx.channel(), msg);

            // The aggregator is placed after the frame decoder, so continuation frames are joined
            // into one frame of at most MAX_FRAME_LENGTH bytes before they reach this handler.
            channelFuture.channel().pipeline().addAfter(NETTY_WS_DECODER, NETTY_WS_AGGREGATOR,
                    new WebSocketFrameAggregator(MAX_FRAME_LENGTH));
        }
    }

    private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
        if (frame instanceof CloseWebSocketFrame) {
            logger.info("We got a close connection frame with reason" + ((CloseWebSocketFrame) frame).reasonText());
            // The handshaker echoes the close frame and closes the channel, which later triggers
            // channelUnregistered and session finalization.
            webSocketHandshaker.close(ctx.channel(), (CloseWebSocketFrame) frame);
            return;
        }
        else if (frame instanceof PingWebSocketFrame) {
            logger.info("We got a ping frame: " + frame.toString());
            ctx.channel().writeAndFlush(new PongWebSocketFrame());
            // The ping is consumed here and not passed on, so its buffer is released once the
            // empty pong has been sent.
            frame.release();
            return;
        }
        else if (frame instanceof TextWebSocketFrame) {
            String msgText = ((TextWebSocketFrame)frame).text();
            // The text is copied into a String first, so the frame's buffer can be released before
            // JSON parsing, even if parsing then fails.
            frame.release();
            LogUtils.logFrame(logger, msgText);

            handleJsonMessage(ctx, msgText);
        } else {
            // This is not something we know how to deal with
            throw new UnsupportedMessageTypeException("Do not know how to process this frame");
        }
    }

    private void handleJsonMessage(ChannelHandlerContext ctx, String msg) throws Exception {

        // Malformed JSON makes readValue throw, and that exception propagates to exceptionCaught
        // instead of reaching the general message handler.
        MasterMessage message = objectMapper.readValue(msg, MasterMessage.class);

        Responder responder = new P3WebResponder(objectMapper, ctx);
        p3GeneralMessageHandler.handleMessage(responder, sessionData, message);
    }

}
