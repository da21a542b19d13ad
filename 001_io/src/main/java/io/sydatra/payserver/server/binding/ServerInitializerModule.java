/*
 * Provides the message routing parts and the device list, which depend on configuration loaded
 * from file. The router maps each request message type, sometimes paired with a device path
 * pattern, to a target message type, and the router implementations are bound as singletons. The
 * device list is rebuilt from the runtime configuration on every injection.
 */
package io.sydatra.payserver.server.binding;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;

import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.server.processor.router.MessageProcessorReverseRouter;
import io.sydatra.payserver.server.processor.router.MessageProcessorReverseRouterImpl;
import io.sydatra.payserver.server.processor.router.MessageProcessorRouter;
import io.sydatra.payserver.server.processor.router.MessageProcessorRouterImpl;
import io.sydatra.payserver.server.router.Router;
import io.sydatra.payserver.server.service.resource.Device;
import io.sydatra.payserver.server.service.resource.DeviceFactory;
import io.sydatra.payserver.server.service.setup.config.model.DeviceConfig;
import io.sydatra.payserver.server.service.setup.config.model.RuntimeConfiguration;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The ServerInitializerModule module is used to create and supply implementation of interfaces which require configuration values
 * and attributes which data are available after loading the configuration from file.
 * */
public class ServerInitializerModule extends AbstractModule {


    @Override
    protected void configure() {
        // Both router implementations are singletons, so all injection points share one instance
        // of each.
        bind(MessageProcessorRouter.class).to(MessageProcessorRouterImpl.class).in(Scopes.SINGLETON);
        bind(MessageProcessorReverseRouter.class).to(MessageProcessorReverseRouterImpl.class).in(Scopes.SINGLETON);
    }

    /**
     * Left unscoped, so each injection asks the provider for a RuntimeConfiguration and creates
     * new Device objects through the factory. There is one Device per DeviceConfig, in list order,
     * and an empty config list yields an empty list.
     */
    @Provides
    public List<Device> provideDeviceList (
            Provider<RuntimeConfiguration> runtimeConfigurationProvider,
            DeviceFactory deviceFactory
    ) {
        // Taking a Provider delays reading the runtime configuration until a device list is
        // requested, not when this method's dependencies are resolved.
        List<DeviceConfig> deviceConfigList = runtimeConfigurationProvider.get().getDeviceConfigs();
        return  deviceConfigList.stream().map(deviceFactory::create).collect(Collectors.toList());
    }

    /**
     * Built once per injector; each addRoute returns the router, which lets the calls chain.
     */
    @Provides
    @Singleton
    public Router<MessageType, MessageType> provideRouter () {
        // ABORT_OPERATION_REQUEST, EXECUTE_TRANSACTION_REQUEST and SUBMIT_SIGNATURE_REQUEST each
        // get two routes, one with the devices/:deviceId pattern and one with null, while every
        // other type gets only the null route. Every route maps a type to itself, and the choice
        // between the two routes for a type depends on Router's matching.
        return new Router<MessageType, MessageType>()
                .addRoute(MessageType.LOGIN_MERCHANT_REQUEST, null, MessageType.LOGIN_MERCHANT_REQUEST)
                .addRoute(MessageType.GET_DEVICES_REQUEST, null, MessageType.GET_DEVICES_REQUEST)
                .addRoute(MessageType.ABORT_OPERATION_REQUEST, "devices/:deviceId", MessageType.ABORT_OPERATION_REQUEST)
                .addRoute(MessageType.ABORT_OPERATION_REQUEST, null, MessageType.ABORT_OPERATION_REQUEST)
                .addRoute(MessageType.GET_TRANSACTION_REQUEST, null, MessageType.GET_TRANSACTION_REQUEST)
                .addRoute(MessageType.QUERY_TRANSACTIONS_REQUEST, null, MessageType.QUERY_TRANSACTIONS_REQUEST)
                .addRoute(MessageType.EXECUTE_TRANSACTION_REQUEST, "devices/:deviceId", MessageType.EXECUTE_TRANSACTION_REQUEST)
                .addRoute(MessageType.EXECUTE_TRANSACTION_REQUEST, null, MessageType.EXECUTE_TRANSACTION_REQUEST)
                .addRoute(MessageType.AMEND_TRANSACTION_REQUEST, null, MessageType.AMEND_TRANSACTION_REQUEST)
                .addRoute(MessageType.SUBMIT_SIGNATURE_REQUEST, "devices/:deviceId", MessageType.SUBMIT_SIGNATURE_REQUEST)
                .addRoute(MessageType.SUBMIT_SIGNATURE_REQUEST, null, MessageType.SUBMIT_SIGNATURE_REQUEST)
                .addRoute(MessageType.SYNCHRONIZE_CONFIGURATION_REQUEST, null, MessageType.SYNCHRONIZE_CONFIGURATION_REQUEST)
                .addRoute(MessageType.SUBMIT_TRANSACTIONS_BATCH_REQUEST, null, MessageType.SUBMIT_TRANSACTIONS_BATCH_REQUEST);
    }

}
