/*
 * Returns a Netty ChannelInitializer whose initChannel runs once for each new SocketChannel. It
 * first appends the handlers that HandlerFactory creates for the chosen transport, then one
 * injector-provided handler for each listed class, in list order. The order matters because
 * inbound data passes through the pipeline from first handler to last, so transport decoding must
 * come before the listed handlers.
 */
package io.sydatra.payserver.bridge.netty.pipeline;

import com.google.inject.Injector;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;

import java.util.List;

/**
 * Builds the pipeline of each accepted connection: the transport's handlers, then one new
 * instance of each given handler class from the injector.
 */
public class ChannelInitializerFactory {

    private Injector injector;
    private HandlerFactory handlerFactory;

    public ChannelInitializerFactory(Injector injector, HandlerFactory handlerFactory) {
        this.injector = injector;
        this.handlerFactory = handlerFactory;
    }

    public ChannelInitializer<SocketChannel> create(Transport transport, List<Class> handlerClasses) {
        return new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel channel) {
                ChannelPipeline pipeline = channel.pipeline();
                // A transport with no case here adds no transport handlers, but the listed
                // handlers are still appended.
                switch (transport) {
                    case FRAMED_TCP:
                        pipeline.addLast(handlerFactory.createFramedTcpHandlers());
                        break;
                    case WEBSOCKET:
                        pipeline.addLast(handlerFactory.createWebSocketHandlers());
                        break;
                }
                for (Class handlerClass : handlerClasses) {
                    // getInstance is called for every channel, and the injector's scope decides
                    // whether the handler is new or shared. A shared handler must be Netty
                    // @Sharable. A class that is not a ChannelHandler fails this cast with a
                    // ClassCastException.
                    pipeline.addLast((ChannelHandler) injector.getInstance(handlerClass));
                }
            }
        };
    }
}
