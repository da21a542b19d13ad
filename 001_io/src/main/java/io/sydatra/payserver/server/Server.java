/*
 * Starts the payment server. main parses the YAML configuration and builds a Guice injector from
 * the two binding modules. run then opens one listening socket per configured server entry. Each
 * entry's protocol and transport pick an inbound handler class, which the channel initializer
 * factory receives for that listener's accepted connections. All listeners share one boss and one
 * worker event loop group, kept in fields so that shutdown can stop them; shutdown does nothing
 * until run has created both groups.
 */
package io.sydatra.payserver.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.Future;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Slf4JLoggerFactory;
import io.sydatra.payserver.bridge.netty.pipeline.ChannelInitializerFactory;
import io.sydatra.payserver.bridge.netty.pipeline.HandlerFactory;
import io.sydatra.payserver.bridge.netty.pipeline.Protocol;
import io.sydatra.payserver.bridge.netty.pipeline.Transport;
import io.sydatra.payserver.server.binding.ServerConfigModule;
import io.sydatra.payserver.server.binding.ServerInitializerModule;
import io.sydatra.payserver.server.exception.ServerSetupException;
import io.sydatra.payserver.server.protocol.p3tcp.P3TcpInboundServerHandler;
import io.sydatra.payserver.server.protocol.p3web.P3WebInboundServerHandler;
import io.sydatra.payserver.server.service.setup.parser.PayServerConfiguration;
import io.sydatra.payserver.server.service.setup.parser.PayServerDefaultsProvider;
import io.sydatra.payserver.server.service.setup.parser.PayServerParser;
import io.sydatra.payserver.server.service.setup.parser.RawConfigFile;
import io.sydatra.payserver.server.service.setup.parser.validator.PayServerConfigurationValidator;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Server class starts the server based on the configuration in the configuration file.
 * The configuration is read from the file config.yaml.
 * Guice is used as a DI framework.
 */
public class Server {

    private static final Logger logger = LoggerFactory.getLogger(Server.class);
    private static final String DEFAULT_CONFIG_PATH = "config.yaml";
    /**
     * Shared with the channel initializer factory and also used to fetch the parsed configuration.
     */
    private Injector injector;

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    public Server(Injector injector) {
        this.injector = injector;
    }

    public void run() throws Exception {

        // Set before any event loop group or channel is created, so that Netty's internal logging
        // goes through SLF4J.
        InternalLoggerFactory.setDefaultFactory(new Slf4JLoggerFactory());
        HandlerFactory handlerFactory = new HandlerFactory();
        ChannelInitializerFactory channelInitializerFactory = new ChannelInitializerFactory(injector, handlerFactory);

        // Both groups are created once and reused by every bootstrap below. The boss group accepts
        // connections and the worker group handles their I/O.
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        PayServerConfiguration payServerConfiguration = injector.getInstance(PayServerConfiguration.class);
        payServerConfiguration.getServerConfigs().forEach(serverConfig -> {

            // An unknown protocol or transport throws ServerSetupException out of the forEach.
            // This ends run, and any ports bound earlier stay bound.
            Class handlerClass = provideHandlerClassForProtocolAndTransport(serverConfig.getProtocol(), serverConfig.getTransport());

            ServerBootstrap bootstrap = new ServerBootstrap();

            // SO_BACKLOG limits the pending-accept queue of the listening socket to 128, and
            // SO_KEEPALIVE is set on each accepted child channel.
            bootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(channelInitializerFactory.create(serverConfig.getTransport(), Arrays.asList(handlerClass)))
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .option(ChannelOption.SO_TIMEOUT, 1000)
                    .childOption(ChannelOption.SO_KEEPALIVE, true);

            // sync blocks until the bind completes and rethrows a bind failure such as a port
            // already in use; only interruption is caught here.
            try {
//                Binds the port and waits for the binding to complete
                bootstrap.bind(serverConfig.getPort()).sync();
                logger.info("Server started successfully!");
            } catch (InterruptedException e) {
                // Interruption is only logged, and the loop goes on to the next server entry.
                logger.error("There was an error on port binding!");
            }

        });

    }

    public void shutdown() throws InterruptedException {
        if (bossGroup != null && workerGroup != null) {
            // Both shutdowns start before either wait, so the two groups wind down in parallel.
            Future<?> bossFuture = bossGroup.shutdownGracefully();
            Future<?> workerFuture = workerGroup.shutdownGracefully();
//            Waiting for the group to terminate gracefully
            bossFuture.await();
            workerFuture.await();
        }
    }

    /**
     * Only P3 is handled: FRAMED_TCP gives the TCP handler and WEBSOCKET the web handler. Any
     * other protocol or transport reaches the exception, and a null transport with P3 throws
     * NullPointerException from the switch.
     */
    private Class provideHandlerClassForProtocolAndTransport(Protocol protocol, Transport transport) {

        if (protocol == Protocol.P3) {
            switch (transport) {
                case FRAMED_TCP:
                    return P3TcpInboundServerHandler.class;

                case WEBSOCKET:
                    return P3WebInboundServerHandler.class;
            }
        }

        throw new ServerSetupException("The server protocol " + protocol + " or " + transport + " transport is unknown!");
    }

    /**
     * Configuration comes from the fixed path config.yaml, and YAML keys in snake_case map to
     * camelCase properties, so foo_bar fills fooBar.
     */
    public static void main(String[] args) throws Exception {

        ObjectMapper yamlMapper = new YAMLMapper();
        yamlMapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        PayServerConfigurationValidator payServerConfigurationValidator = new PayServerConfigurationValidator();
        PayServerDefaultsProvider payServerDefaultsProvider = new PayServerDefaultsProvider();
        PayServerParser payServerParser = new PayServerParser(payServerConfigurationValidator, yamlMapper, payServerDefaultsProvider);

        // Parsing takes two steps: the raw file first, then its mapping to the typed
        // configuration.
        RawConfigFile rawConfigFile = payServerParser.parseConfigurationFile(DEFAULT_CONFIG_PATH);
        PayServerConfiguration payServerConfiguration = payServerParser.mapYamlToPayServerConfiguration(rawConfigFile);

        // The configuration must be parsed before the injector is built, because
        // ServerConfigModule binds this exact instance.
        Injector injector = Guice.createInjector(new ServerConfigModule(payServerConfiguration),
                                   new ServerInitializerModule());
        // main neither waits nor calls shutdown; once run returns, the listeners keep running on
        // the event loop threads.
        new Server(injector).run();
    }

}
