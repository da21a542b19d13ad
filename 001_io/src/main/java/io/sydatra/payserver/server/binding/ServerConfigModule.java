/*
 * Declares the Guice bindings the server is built from. These are interface-to-implementation
 * bindings, a map from message type to its processor, an assisted-injection factory for SDK
 * providers, and provider methods for the JSON ObjectMapper and the Bean Validation Validator. The
 * parsed configuration comes in through the constructor and is bound as a fixed instance, so every
 * injection sees the same configuration object. Bindings given no scope here produce a new
 * instance per injection, unless the implementation class carries its own scope. The config
 * loader, the repositories and the transaction process service are singletons within the injector.
 */
package io.sydatra.payserver.server.binding;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;

import io.sydatra.payserver.bridge.jackson.ObjectMapperFactory;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.server.exception.converter.ExceptionConverter;
import io.sydatra.payserver.server.exception.converter.ExceptionToP3MessageConverter;
import io.sydatra.payserver.server.processor.AbortOperationRequestProcessor;
import io.sydatra.payserver.server.processor.AmendTransactionRequestProcessor;
import io.sydatra.payserver.server.processor.ExecuteTransactionRequestProcessor;
import io.sydatra.payserver.server.processor.GetDevicesRequestProcessor;
import io.sydatra.payserver.server.processor.GetTransactionRequestProcessor;
import io.sydatra.payserver.server.processor.LoginMerchantRequestProcessor;
import io.sydatra.payserver.server.processor.MessageProcessor;
import io.sydatra.payserver.server.processor.QueryTransactionsRequestProcessor;
import io.sydatra.payserver.server.processor.SubmitSignatureRequestProcessor;
import io.sydatra.payserver.server.processor.SubmitTransactionsBatchRequestProcessor;
import io.sydatra.payserver.server.processor.SynchronizeConfigurationRequestProcessor;
import io.sydatra.payserver.server.processor.validation.MessageValidator;
import io.sydatra.payserver.server.processor.validation.MessageValidatorImpl;
import io.sydatra.payserver.server.protocol.P3GeneralMessageHandler;
import io.sydatra.payserver.server.protocol.P3GeneralMessageHandlerImpl;
import io.sydatra.payserver.server.service.operation.DefaultTransactionProcessService;
import io.sydatra.payserver.server.service.operation.TransactionProcessService;
import io.sydatra.payserver.server.service.resource.DeviceDisconnector;
import io.sydatra.payserver.server.service.resource.DeviceDisconnectorImpl;
import io.sydatra.payserver.server.service.resource.DeviceFactory;
import io.sydatra.payserver.server.service.resource.DeviceFactoryImpl;
import io.sydatra.payserver.server.service.resource.DeviceListComposer;
import io.sydatra.payserver.server.service.resource.DeviceListComposerImpl;
import io.sydatra.payserver.server.service.resource.DeviceRepository;
import io.sydatra.payserver.server.service.resource.DeviceRepositoryImpl;
import io.sydatra.payserver.server.service.sdk.SydatraSdkProvider;
import io.sydatra.payserver.server.service.sdk.SdkProvider;
import io.sydatra.payserver.server.service.sdk.SdkProviderFactory;
import io.sydatra.payserver.server.service.sdk.SdkProviderRepository;
import io.sydatra.payserver.server.service.sdk.SdkProviderRepositoryImpl;
import io.sydatra.payserver.server.service.setup.config.ConfigLoader;
import io.sydatra.payserver.server.service.setup.config.FileConfigLoader;
import io.sydatra.payserver.server.service.setup.config.RuntimeConfigurationProvider;
import io.sydatra.payserver.server.service.setup.config.model.RuntimeConfiguration;
import io.sydatra.payserver.server.service.setup.conversion.DeviceConfigConverter;
import io.sydatra.payserver.server.service.setup.conversion.DeviceConfigConverterImpl;
import io.sydatra.payserver.server.service.setup.parser.PayServerConfiguration;
import io.sydatra.payserver.server.session.PayServerSession;
import io.sydatra.payserver.server.session.PayServerSessionImpl;

import javax.inject.Singleton;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

/**
 * The ServerConfigModule is a Guice module that configures general bindings for the server.
 * */
public class ServerConfigModule extends AbstractModule {

    /**
     * Parsed before the injector exists; this module never modifies it.
     */
    private PayServerConfiguration configuration;

    public ServerConfigModule(PayServerConfiguration payServerConfiguration) {
        this.configuration = payServerConfiguration;
    }

    @Override
    protected void configure() {
        // Binds the caller's object directly, so every injection gets this instance instead of a
        // newly constructed one.
        bind(PayServerConfiguration.class).toInstance(configuration);
        // As a singleton, the file-based loader is created at most once per injector.
        bind(ConfigLoader.class).to(FileConfigLoader.class).in(Scopes.SINGLETON);

        // No scope is given here, so each injection point gets its own session object unless the
        // class declares a scope.
        bind(PayServerSession.class).to(PayServerSessionImpl.class);
        // RuntimeConfiguration is produced by a provider class instead of a constructor;
        // ServerInitializerModule reaches it through Provider<RuntimeConfiguration>.
        bind(RuntimeConfiguration.class).toProvider(RuntimeConfigurationProvider.class);
        bind(DeviceFactory.class).to(DeviceFactoryImpl.class);
        bind(DeviceConfigConverter.class).to(DeviceConfigConverterImpl.class);
        bind(DeviceDisconnector.class).to(DeviceDisconnectorImpl.class);
        bind(P3GeneralMessageHandler.class).to(P3GeneralMessageHandlerImpl.class);
        bind(ExceptionConverter.class).to(ExceptionToP3MessageConverter.class);

        // Validator and device list composer implementations, left unscoped like the bindings
        // above.
        bind(MessageValidator.class).to(MessageValidatorImpl.class);
        bind(DeviceListComposer.class).to(DeviceListComposerImpl.class);

        // These singletons give every injection point in this injector one shared repository or
        // service instance.
        bind(SdkProviderRepository.class).to(SdkProviderRepositoryImpl.class).in(Scopes.SINGLETON);
        bind(DeviceRepository.class).to(DeviceRepositoryImpl.class).in(Scopes.SINGLETON);
        bind(TransactionProcessService.class).to(DefaultTransactionProcessService.class).in(Scopes.SINGLETON);

        // MapBinder gathers the entries below into an injectable Map<MessageType,
        // MessageProcessor>. A new request type needs its own line here, and two processors
        // reporting the same message type make injector creation fail, since duplicates are not
        // permitted.
        MapBinder<MessageType, MessageProcessor> messageProcessorMapBinder =
                MapBinder.newMapBinder(
                        binder(),
                        MessageType.class,
                        MessageProcessor.class
                );

        // Each key comes from the processor's static getMessageType, so a processor class defines
        // its own key.
        messageProcessorMapBinder.addBinding(LoginMerchantRequestProcessor.getMessageType()).to(LoginMerchantRequestProcessor.class);
        messageProcessorMapBinder.addBinding(GetDevicesRequestProcessor.getMessageType()).to(GetDevicesRequestProcessor.class);
        messageProcessorMapBinder.addBinding(AbortOperationRequestProcessor.getMessageType()).to(AbortOperationRequestProcessor.class);
        messageProcessorMapBinder.addBinding(GetTransactionRequestProcessor.getMessageType()).to(GetTransactionRequestProcessor.class);
        messageProcessorMapBinder.addBinding(QueryTransactionsRequestProcessor.getMessageType()).to(QueryTransactionsRequestProcessor.class);
        messageProcessorMapBinder.addBinding(ExecuteTransactionRequestProcessor.getMessageType()).to(ExecuteTransactionRequestProcessor.class);
        messageProcessorMapBinder.addBinding(SubmitSignatureRequestProcessor.getMessageType()).to(SubmitSignatureRequestProcessor.class);
        messageProcessorMapBinder.addBinding(AmendTransactionRequestProcessor.getMessageType()).to(AmendTransactionRequestProcessor.class);
        messageProcessorMapBinder.addBinding(SynchronizeConfigurationRequestProcessor.getMessageType()).to(SynchronizeConfigurationRequestProcessor.class);
        messageProcessorMapBinder.addBinding(SubmitTransactionsBatchRequestProcessor.getMessageType()).to(SubmitTransactionsBatchRequestProcessor.class);

        // Assisted injection: SdkProviderFactory methods create SydatraSdkProvider instances,
        // combining the factory arguments with dependencies injected by Guice.
        install(new FactoryModuleBuilder()
                .implement(SdkProvider.class, SydatraSdkProvider.class)
                .build(SdkProviderFactory.class));

    }

    @Provides
    @Singleton
    @JsonObjectMapper
    public ObjectMapper provideJsonObjectMapper() {
        return ObjectMapperFactory.createP3ObjectMapper();
    }

    @Provides
    @Singleton
    public Validator provideValidator () {
        // Runs once per injector because of @Singleton. The factory uses whichever Bean Validation
        // provider is on the classpath and throws if none is found.
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        return factory.getValidator();
    }

}
