/*
 * Builds the hardware link and the accessory object for one reader configuration, as described by
 * the AccessoryParameters captured at construction. createCommunicationModule picks a module class
 * from the accessory family and connection type. Its result is then meant to be passed to
 * createAccessory, which picks the accessory class by family alone and gives it the locale
 * resolved in the constructor. Most concrete classes are created through Class.forName and a
 * public constructor. Any exception on that path is logged with its cause and rethrown as
 * IllegalArgumentException carrying only a message.
 */
package io.mpos.accessory.factory;

import android.content.Context;

import io.mpos.mock.accessories.MockCommunicationModule;
import io.mpos.mock.accessories.payment.MockPaymentAccessory;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.helper.Log;

import java.util.Locale;

// Hardware-specific modules and accessories come from optional libraries and are loaded by reflection.
public class AccessoryFactory {

    private final AccessoryParameters parameters;
    /**
     * Fixed once in the constructor: the parameters' own locale wins, otherwise the constructor
     * argument is used; for example, parameters locale GERMAN with argument ENGLISH gives GERMAN,
     * and a null parameters locale gives ENGLISH.
     */
    private Locale locale;

    public AccessoryFactory(final Locale locale, final AccessoryParameters parameters) {
        this.parameters = parameters;
        if(this.parameters.getLocale() == null){
            this.locale = locale;
        }else{
            this.locale = this.parameters.getLocale();
        }
    }

    public CommunicationModule createCommunicationModule(Context context) {

        // Family is checked before connection type, so MOCK returns here whatever its connection
        // type is, even UNKNOWN; every other family falls through to the connection-type switch.
        switch (parameters.getAccessoryFamily()) {
            case UNKNOWN:
                throw new IllegalArgumentException("Cannot create communication module for accessory family mode UNKNOWN");
            case MOCK:
                return new MockCommunicationModule(parameters);
        }

        switch (parameters.getAccessoryConnectionType()) {
            case UNKNOWN:
                throw new IllegalArgumentException("Cannot create communication module for connection type UNKNOWN");
            // Within this connection type, SEWOO and BBPOS_WISEPAD get their own module classes;
            // any other family, including ones with no accessory class below, gets the Bluetooth
            // ExternalCommunicationModule.
            case EXTERNAL_ACCESSORY:
                if (parameters.getAccessoryFamily() == AccessoryFamily.SEWOO) {
                    CommunicationModule module = null;

                    try {
                        // The constructor is looked up by its exact (Context, AccessoryParameters)
                        // signature, so a class with a different constructor fails the same way as
                        // a missing class.
                        module = (CommunicationModule) Class.forName("io.mpos.accessories.sewoo.comlinks.SewooCommunicationModule")
                                .getConstructor(Context.class, AccessoryParameters.class).newInstance(context, parameters);
                    } catch (Exception e) {
                        Log.e("CommunicationModuleHelper", "Can't create a SewooCommunicationModule instance. Have you added the mpos.accessories.sewoo lib to your classpath?", e);
                        throw new IllegalArgumentException("Can't create a SewooCommunicationModule instance. Have you added the mpos.accessories.sewoo lib to your classpath?");
                    }

                    return module;
                } else if (parameters.getAccessoryFamily() == AccessoryFamily.BBPOS_WISEPAD) {
                    final CommunicationModule module;
                    try {
                        module = (CommunicationModule) Class.forName("io.mpos.accessories.bbpos.comlinks.WisePadCommunicationModule")
                                .getConstructor(Context.class, AccessoryParameters.class).newInstance(context, parameters);
                    } catch (Exception e) {
                        Log.e("CommunicationModuleHelper", "Can't create a WisePadCommunicationModule instance. Have you added the mpos.accessories.bbpos lib to your classpath?", e);
                        throw new IllegalArgumentException("Can't create a WisePadCommunicationModule instance. Have you added the mpos.accessories.bbpos lib to your classpath?");
                    }

                    return module;
                } else {
                    CommunicationModule module = null;
                    try {
                        module = (CommunicationModule) Class.forName("io.mpos.comlinks.bluetooth.ExternalCommunicationModule")
                                .getConstructor(Context.class, AccessoryParameters.class).newInstance(context, parameters);
                    } catch (Exception e) {
                        Log.e("CommunicationModuleHelper", "Can't create an ExternalCommunicationModule instance. Have you added the mpos.comlinks.bluetooth lib to your classpath?", e);
                        throw new IllegalArgumentException("Can't create an ExternalCommunicationModule instance. Have you added the mpos.comlinks.bluetooth lib to your classpath?");
                    }
                    return module;
                }
            case TCP:
                // Only MIURA_MPI and VERIFONE_VIPA may use TCP; the TCP module constructor takes
                // the parameters alone, with no Context.
                if (parameters.getAccessoryFamily() == AccessoryFamily.MIURA_MPI || parameters.getAccessoryFamily() == AccessoryFamily.VERIFONE_VIPA) {
                    CommunicationModule tcpCommunicationModule = null;
                    try {
                        tcpCommunicationModule = (CommunicationModule) Class.forName("io.mpos.comlinks.tcp.TcpCommunicationModule")
                                .getConstructor(AccessoryParameters.class).newInstance(parameters);
                    } catch (Exception e) {
                        Log.e("CommunicationModuleHelper", "Can't create an TcpCommunicationModule instance. Have you added the mpos.comlinks.tcp lib to your classpath?", e);
                        throw new IllegalArgumentException("Can't create an TcpCommunicationModule instance. Have you added the mpos.comlinks.tcp lib to your classpath?");
                    }
                    return tcpCommunicationModule;
                } else {
                    // There are no spaces around the family value, so it runs into the
                    // neighbouring words of the message.
                    throw new IllegalArgumentException("No implementation that allows to create accessory" + parameters.getAccessoryFamily() + "using connection type:" + parameters.getAccessoryConnectionType());
                }
            case AUDIO_JACK:
                // BBPOS_CHIPPER gets its own module; every other family on this connection type is
                // given the VerifoneE105 module.
                if (parameters.getAccessoryFamily() == AccessoryFamily.BBPOS_CHIPPER) {
                    final CommunicationModule module;
                    try {
                        module = (CommunicationModule) Class
                                .forName("io.mpos.accessories.bbpos.comlinks.ChipperCommunicationModule")
                                .getConstructor(Context.class, AccessoryParameters.class)
                                .newInstance(context, parameters);
                    } catch (Exception e) {
                        Log.e("CommunicationModuleHelper", "Can't create an BbposCommunicationModule instance. Have you added the mpos.accessories.bbpos lib to your classpath?", e);
                        throw new IllegalArgumentException("Can't create an BbposCommunicationModule instance. Have you added the mpos.accessories.bbpos lib to your classpath?");
                    }

                    return module;
                } else {
                    final CommunicationModule module;
                    try {
                        module = (CommunicationModule) Class
                                .forName("io.mpos.comlinks.verifoneE105.VerifoneE105CommunicationModule")
                                .getConstructor(Context.class, AccessoryParameters.class)
                                .newInstance(context, parameters);
                    } catch (Exception e) {
                        Log.e("CommunicationModuleHelper", "Can't create an VerifoneE105CommunicationModule instance. Have you added the mpos.comlinks.verifone-e105 lib to your classpath?", e);
                        throw new IllegalArgumentException("Can't create an VerifoneE105CommunicationModule instance. Have you added the mpos.comlinks.verifone-e105 lib to your classpath?");
                    }

                    return module;
                }
        }
        // Reached only for connection type values the switch does not list; every listed case
        // returns or throws.
        throw new IllegalArgumentException("No implementation that allows to create accessory for connection type:" + parameters.getAccessoryConnectionType());
    }

    /**
     * Chooses the accessory by family alone, ignoring connection type, and wraps the given module,
     * which is expected to come from createCommunicationModule on the same factory.
     */
    public Accessory createAccessory(CommunicationModule communicationModule) {
        Accessory result = null;

        switch (parameters.getAccessoryFamily()) {
            case SEWOO: {
                try {
                    result = (Accessory) Class.forName("io.mpos.accessories.sewoo.SewooAccessory")
                            .getConstructor(CommunicationModule.class).newInstance(communicationModule);
                    result.setLocale(locale);
                    return result;
                } catch (Exception e) {
                    Log.e("CommunicationModuleHelper", "Can't create a SewooAccessory instance. Have you added the mpos.accessories.sewoo lib to your classpath?", e);
                    throw new IllegalArgumentException("Can't create a SewooAccessory instance. Have you added the mpos.accessories.sewoo lib to your classpath?");
                }
            }
            case MIURA_MPI: {
                try {
                    // Cast to AbstractPaymentAccessory rather than Accessory because
                    // setIdleScreenText is needed; a class that loads but is not that type fails
                    // with ClassCastException inside this try and is reported like a missing
                    // library.
                    AbstractPaymentAccessory miura = ((AbstractPaymentAccessory) Class.forName("io.mpos.accessories.miura.MiuraPaymentAccessory")
                            .getConstructor(CommunicationModule.class).newInstance(communicationModule));
                    miura.setLocale(locale);
                    // Only the MIURA_MPI and MOCK branches pass on the idle text and keep-alive
                    // flag from the parameters.
                    miura.setIdleScreenText(parameters.getIdleText(), parameters.isKeepAlive());
                    return miura;
                } catch (Exception e) {
                    Log.e("CommunicationModuleHelper", "Can't create a MiuraPaymentAccessory instance.", e);
                    throw new IllegalArgumentException("Can't create a MiuraPaymentAccessory instance. Did you add io.mpos.accessories.miura package to your classpath?");
                }
            }
            case MOCK: {
                // The mock accessory is built directly, with no class lookup, so this branch
                // cannot fail for lack of an optional library.
                AbstractPaymentAccessory mock = new MockPaymentAccessory(communicationModule);
                mock.setLocale(locale);
                mock.setIdleScreenText(parameters.getIdleText(), parameters.isKeepAlive());
                return mock;
            }
            case VERIFONE_VIPA: {
                try {
                    result = (Accessory) Class.forName("io.mpos.accessories.vipa.VipaPaymentAccessory")
                            .getConstructor(CommunicationModule.class).newInstance(communicationModule);
                    // This branch uses the resolved locale field, like the other families, so it
                    // falls back to the constructor argument.
                    result.setLocale(locale);
                    return result;
                } catch (Exception e) {
                    Log.e("CommunicationModuleHelper", "Can't create a VipaPaymentAccessory instance. Did you add the mpos.accessories.vipa library to your classpath?", e);
                    throw new IllegalArgumentException("Can't create a VipaPaymentAccessory instance. Did you add the mpos.accessories.vipa library to your classpath?");
                }

            }
            // Both BBPOS families share one accessory class; they differ only in the module chosen
            // by createCommunicationModule.
            case BBPOS_CHIPPER:
            case BBPOS_WISEPAD:
                try {
                    result = (Accessory) Class.forName("io.mpos.accessories.bbpos.BbposPaymentAccessory")
                            .getConstructor(CommunicationModule.class).newInstance(communicationModule);
                    // setLocale runs inside the try, so an exception it throws is also reported as
                    // a missing library.
                    result.setLocale(locale);
                } catch (Exception e) {
                    Log.e("CommunicationModuleHelper", "Can't create a BbposPaymentAccessory instance. Did you add the mpos.accessories.bbpos library to your classpath?", e);
                    throw new IllegalArgumentException("Can't create a BbposPaymentAccessory instance. Did you add the mpos.accessories.bbpos library to your classpath?");
                }
                return result;
            case VERIFONE_E105:
                try {
                    result = (Accessory) Class.forName("io.mpos.accessories.verifone.VerifoneE105PaymentAccessory")
                            .getConstructor(CommunicationModule.class).newInstance(communicationModule);
                    result.setLocale(locale);
                } catch (Exception e) {
                    Log.e("CommunicationModuleHelper", "Can't create a VerifoneE105PaymentAccessory instance. Did you add the mpos.accessories.verifone-e105 library to your classpath?", e);
                    throw new IllegalArgumentException("Can't create a VerifoneE105PaymentAccessory instance. Did you add the mpos.accessories.verifone-e105 library to your classpath?");
                }
                return result;
            case UNKNOWN:
                throw new IllegalArgumentException("Cannot create accessory for type UNKNOWN");
        }
        // Reached only for family values not listed in the switch; each listed family either
        // returns an accessory or throws, so callers must handle null for the rest.
        return null;
    }
}
