/*
 * Builds the communication module for a payment accessory from one AccessoryOptions object, and
 * then builds the accessory object that talks over such a module. The module is chosen in stages.
 * The family is checked first and can reject the request or pick the mock module. Otherwise the
 * connection type picks the module class, and for some connection types the family chooses between
 * two classes. The accessory class is chosen by family alone. Apart from the mock family, every
 * implementation is looked up by class name at runtime through reflection. Each accessory built
 * gets the locale from the same options the factory holds.
 */
package io.mpos.accessories.factory;

import android.content.Context;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryOptions;
import io.mpos.app.mock.MockCommunicationModule;
import io.mpos.mock.accessory.MockPaymentAccessory;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.helper.Log;

import java.lang.reflect.Constructor;

public class AccessoryFactory {
    /**
     * Holds the family, connection type and locale, which both factory methods read on every call;
     * it is final, so one factory always serves one set of options.
     */
    private final AccessoryOptions options;

    public AccessoryFactory(AccessoryOptions options) {
        this.options = options;
    }

    /**
     * The first switch returns or throws only for UNKNOWN and MOCK, so MOCK gets the mock module
     * whatever the connection type is. Every other family falls through to the connection-type
     * switch. For example, BBPOS_CHIPPER over AUDIO_JACK loads the BBPOS module, while any other
     * family over AUDIO_JACK loads the Verifone E105 module.
     */
    public CommunicationModule createCommunicationModule(Context context) {
        switch (options.getFamily()) {
            case UNKNOWN:
                throw new IllegalArgumentException("Cannot create communication module for accessory family mode UNKNOWN");
            case MOCK:
                return new MockCommunicationModule(options);
        }

        // Each case here returns a module or throws, except TCP with a family other than
        // MIURA_MPI, which breaks out to the exception after the switch.
        switch (options.getConnectionType()) {
            case UNKNOWN:
                throw new IllegalArgumentException("Cannot create communication module for connection type UNKNOWN");
            case AUDIO_JACK:
                // Only the chipper family gets its own audio-jack module. Every other family skips
                // this block and falls through to the Verifone E105 module below.
                if (options.getFamily() == AccessoryFamily.BBPOS_CHIPPER) {
                    // Class lookup, constructor resolution, instantiation and the cast share one
                    // catch block, so a failure in any of them becomes an
                    // IllegalArgumentException. The original exception is only written to the log
                    // and is not attached as the cause.
                    try {
                        Class<?> clazz = Class.forName("io.mpos.accessories.bbpos.chipper.comlinks.BbposCommunicationModule");
                        Constructor<?> ctor = clazz.getConstructor(Context.class, AccessoryOptions.class);
                        return (CommunicationModule) ctor.newInstance(context, options);
                    } catch (Exception e) {
                        Log.e("CommunicationModuleHelper", "Can't create an BbposCommunicationModule instance. Have you added the " + "mpos.accessories.bbpos-chipper lib to your classpath?", e);
                        throw new IllegalArgumentException("Can't create an BbposCommunicationModule instance. Have you added the " + "mpos.accessories.bbpos-chipper lib to your classpath?");
                    }
                }

                try {
                    Class<?> clazz = Class.forName("io.mpos.comlinks.verifoneE105.VerifoneE105CommunicationModule");
                    Constructor<?> ctor = clazz.getConstructor(Context.class, AccessoryOptions.class);
                    return (CommunicationModule) ctor.newInstance(context, options);
                } catch (Exception e) {
                    Log.e("CommunicationModuleHelper", "Can't create an VerifoneE105CommunicationModule instance. Have you added the " + "mpos.comlinks.verifone-e105 lib to your classpath?", e);
                    throw new IllegalArgumentException("Can't create an VerifoneE105CommunicationModule instance. Have you added the " + "mpos.comlinks.verifone-e105 lib to your classpath?");
                }
            case EXTERNAL_ACCESSORY:
                // SEWOO over EXTERNAL_ACCESSORY loads the same Sewoo module as the SEWOO_SDK
                // connection type. Every other family on this connection type gets the generic
                // Bluetooth module below.
                if (options.getFamily() == AccessoryFamily.SEWOO) {
                    try {
                        Class<?> clazz = Class.forName("io.mpos.accessories.sewoo.comlinks.SewooCommunicationModule");
                        Constructor<?> ctor = clazz.getConstructor(Context.class, AccessoryOptions.class);
                        return (CommunicationModule) ctor.newInstance(context, options);
                    } catch (Exception e) {
                        Log.e("CommunicationModuleHelper", "Can't create a SewooCommunicationModule instance. Have you added the " + "mpos.accessories.sewoo lib to your classpath?", e);
                        throw new IllegalArgumentException("Can't create a SewooCommunicationModule instance. Have you added the " + "mpos.accessories.sewoo lib to your classpath?");
                    }
                }

                try {
                    Class<?> clazz = Class.forName("io.mpos.comlinks.bluetooth.ExternalCommunicationModule");
                    Constructor<?> ctor = clazz.getConstructor(Context.class, AccessoryOptions.class);
                    return (CommunicationModule) ctor.newInstance(context, options);
                } catch (Exception e) {
                    Log.e("CommunicationModuleHelper", "Can't create an ExternalCommunicationModule instance. Have you added the " + "mpos.comlinks.bluetooth lib to your classpath?", e);
                    throw new IllegalArgumentException("Can't create an ExternalCommunicationModule instance. Have you added the " + "mpos.comlinks.bluetooth lib to your classpath?");
                }
            // Loads the Sewoo module whatever the family is, because this case never checks it.
            case SEWOO_SDK:
                try {
                    Class<?> clazz = Class.forName("io.mpos.accessories.sewoo.comlinks.SewooCommunicationModule");
                    Constructor<?> ctor = clazz.getConstructor(Context.class, AccessoryOptions.class);
                    return (CommunicationModule) ctor.newInstance(context, options);
                } catch (Exception e) {
                    Log.e("CommunicationModuleHelper", "Can't create a SewooCommunicationModule instance. Have you added the " + "mpos.accessories.sewoo lib to your classpath?", e);
                    throw new IllegalArgumentException("Can't create a SewooCommunicationModule instance. Have you added the " + "mpos.accessories.sewoo lib to your classpath?");
                }

            case TCP:
                if (options.getFamily() == AccessoryFamily.MIURA_MPI) {
                    try {
                        Class<?> clazz = Class.forName("io.mpos.comlinks.tcp.TcpCommunicationModule");
                        // Unlike the other modules, the TCP module is built through a constructor
                        // that takes only the options and no Context.
                        Constructor<?> ctor = clazz.getConstructor(AccessoryOptions.class);
                        return (CommunicationModule) ctor.newInstance(options);
                    } catch (Exception e) {
                        Log.e("CommunicationModuleHelper", "Can't create an TcpCommunicationModule instance. Have you added the " + "mpos.comlinks.tcp lib to your classpath?", e);
                        throw new IllegalArgumentException("Can't create an TcpCommunicationModule instance. Have you added the " + "mpos.comlinks.tcp lib to your classpath?");
                    }
                }
                // Families other than MIURA_MPI on TCP leave the switch here without a module.
                break;

            // Reached by any connection type not listed above, including MOCK-style options of a
            // non-mock family.
            default:
                throw new IllegalArgumentException("No implementation that allows to create accessory for connection type:"
                        + options.getConnectionType());
        }

        // Only the TCP branch with a non-Miura family gets here, because every other case has
        // already returned or thrown.
        throw new IllegalArgumentException("No implementation that allows to create accessory"
                + options.getFamily()
                + "using connection type:" + options.getConnectionType());
    }

    /**
     * Ignores the connection type and picks the accessory class from the family. The given module
     * is passed to the class's one-argument constructor, and the options' locale is applied with
     * setLocale before the accessory is returned. BBPOS_CHIPPER and BBPOS_WISEPAD share one class.
     * UNKNOWN throws right away.
     */
    public Accessory createAccessory(CommunicationModule communicationModule) {
        switch (options.getFamily()) {
            case UNKNOWN:
                throw new IllegalArgumentException("Cannot create accessory for type UNKNOWN");
            case SEWOO:
                try {
                    Class<?> clazz = Class.forName("io.mpos.accessories.sewoo.SewooAccessory");
                    Constructor<?> ctor = clazz.getConstructor(CommunicationModule.class);
                    Accessory ret = (Accessory) ctor.newInstance(communicationModule);
                    // The locale reaches the accessory only through this call after construction,
                    // because the constructor receives just the module.
                    ret.setLocale(options.getLocale());
                    return ret;
                } catch (Exception e) {
                    Log.e("CommunicationModuleHelper", "Can't create a SewooAccessory instance. Have you added the " + "mpos.accessories.sewoo lib to your classpath?", e);
                    throw new IllegalArgumentException("Can't create a SewooAccessory instance. Have you added the " + "mpos.accessories.sewoo lib to your classpath?");
                }
            case BBPOS_CHIPPER:
            case BBPOS_WISEPAD: {
                try {
                    Class<?> clazz = Class.forName("io.mpos.accessories.bbpos.BbposPaymentAccessory");
                    Constructor<?> ctor = clazz.getConstructor(CommunicationModule.class);
                    Accessory ret = (Accessory) ctor.newInstance(communicationModule);
                    ret.setLocale(options.getLocale());
                    return ret;
                } catch (Exception e) {
                    Log.e("CommunicationModuleHelper", "Can't create a BbposPaymentAccessory instance. Did you add the " +
                            "mpos.accessories.bbpos library to your classpath?", e);
                    throw new IllegalArgumentException("Can't create a BbposPaymentAccessory instance. Did you add the " +
                            "mpos.accessories.bbpos library to your classpath?");
                }
            }
            case VERIFONE_E105: {
                try {
                    Class<?> clazz = Class.forName("io.mpos.accessories.verifone.VerifoneE105PaymentAccessory");
                    Constructor<?> ctor = clazz.getConstructor(CommunicationModule.class);
                    Accessory ret = (Accessory) ctor.newInstance(communicationModule);
                    ret.setLocale(options.getLocale());
                    return ret;
                } catch (Exception e) {
                    Log.e("CommunicationModuleHelper", "Can't create a VerifoneE105PaymentAccessory instance. Did you add the " +
                            "mpos.accessories.verifone-e105 library to your classpath?", e);
                    throw new IllegalArgumentException("Can't create a VerifoneE105PaymentAccessory instance. Did you add the " +
                            "mpos.accessories.verifone-e105 library to your classpath?");
                }
            }
            // Like the other reflective branches, any reflection or cast failure is logged and
            // rethrown as an IllegalArgumentException naming the package to add.
            case MIURA_MPI: {
                {
                    try {
                        Class<?> clazz = Class.forName("io.mpos.accessories.miura.MiuraPaymentAccessory");
                        Constructor<?> ctor = clazz.getConstructor(CommunicationModule.class);
                        Accessory ret = (Accessory) ctor.newInstance(communicationModule);
                        ret.setLocale(options.getLocale());
                        return ret;
                    } catch (Exception e) {
                        Log.e("CommunicationModuleHelper", "Can't create a MiuraPaymentAccessory instance.", e);
                        throw new IllegalArgumentException("Can't create a MiuraPaymentAccessory instance. Did you add io.mpos.accessories.miura package to your classpath?");
                    }
                }
            }
            // The mock accessory is constructed directly without reflection, so this branch cannot
            // hit a class-loading failure.
            case MOCK: {
                Accessory ret = new MockPaymentAccessory(communicationModule);
                ret.setLocale(options.getLocale());
                return ret;
            }
        }

        // Any family without a case in the switch returns null instead of throwing, so callers
        // must handle a null accessory.
        return null;
    }
}
