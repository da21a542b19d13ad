package io.sydatra.payserver.bridge.netty.pipeline;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.sydatra.payserver.bridge.jackson.ObjectMapperFactory;
import io.sydatra.payserver.bridge.model.message.MasterMessage;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Creates the transport handlers that go before the protocol handler; each call gives new
 * instances, so every channel gets its own.
 */
public class HandlerFactory {

    /**
     * 16777216 = 2^24 bytes (16 MiB), the largest message either transport takes.
     */
    private static final int MAX_MESSAGE_LENGTH = 16777216;
    private static final int LENGTH_FIELD_LENGTH = 4;

    private final ObjectMapper objectMapper = ObjectMapperFactory.createP3ObjectMapper();

    /**
     * FRAMED_TCP: a 4-byte big-endian length before each UTF-8 JSON MasterMessage, both ways.
     */
    public ChannelHandler[] createFramedTcpHandlers() {
        return new ChannelHandler[]{
                new LengthFieldBasedFrameDecoder(MAX_MESSAGE_LENGTH, 0, LENGTH_FIELD_LENGTH, 0, LENGTH_FIELD_LENGTH),
                new LengthFieldPrepender(LENGTH_FIELD_LENGTH),
                new MessageToMessageDecoder<ByteBuf>() {
                    @Override
                    protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> out) throws Exception {
                        out.add(objectMapper.readValue(ByteBufUtil.getBytes(frame), MasterMessage.class));
                    }
                },
                new MessageToMessageEncoder<MasterMessage>() {
                    @Override
                    protected void encode(ChannelHandlerContext ctx, MasterMessage message, List<Object> out) throws Exception {
                        out.add(Unpooled.wrappedBuffer(objectMapper.writeValueAsString(message).getBytes(StandardCharsets.UTF_8)));
                    }
                }
        };
    }

    /**
     * WEBSOCKET: HTTP for the upgrade handshake; the protocol handler then reads text frames.
     */
    public ChannelHandler[] createWebSocketHandlers() {
        return new ChannelHandler[]{
                new HttpServerCodec(),
                new HttpObjectAggregator(MAX_MESSAGE_LENGTH)
        };
    }
}
