/*
 * Builds the communication link and the payment accessory for one set of accessory parameters.
 * createCommunicationModule picks a link from the accessory family and connection type, and
 * createAccessory wraps that link in the accessory class for the family. Serial, TCP, Miura and
 * Vipa classes are loaded by name through reflection, so they are needed on the classpath only
 * when used, and failures surface as IllegalArgumentException. The locale settled at construction
 * goes to each accessory built, and a separate static helper reads the BIOS serial number by
 * running wmic.
 */
package io.mpos.accessory;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.mock.accessories.MockCommunicationModule;
import io.mpos.mock.accessories.payment.MockPaymentAccessory;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.helper.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Locale;
import java.util.Scanner;

/**
 * Takes communication parameters as input and creates
 * {@link CommunicationModule}s and {@link Accessory}s for them.<br>
 * <br>
 * Be aware that depending on the accessory parameters you might need additional
 * implementations on your classpath.<br>
 * <b>When no implementation for a parameter is available on your classpath,
 * an {@link IllegalArgumentException} is thrown.</b>
 *
 */
public class AccessoryFactory {

 private final AccessoryParameters accessoryParameters;

 private Locale locale;

 public AccessoryFactory(Locale locale, AccessoryParameters accessoryParameters) {
  super();
  this.accessoryParameters = accessoryParameters;

  // The parameters' own locale wins. For example, Locale.GERMAN passed in with a parameter locale
  // of Locale.US leaves US, and a null parameter locale leaves GERMAN. Null parameters would throw
  // NullPointerException here.
  if (this.accessoryParameters.getLocale() == null) {
   this.locale = locale;
  } else {
   this.locale = this.accessoryParameters.getLocale();
  }
 }

 /**
  * Creates a new CommunicationModule according to the AccessoryParameters set during object construction.<br>
  * <br>
  * <b>Please be aware that an unknown connection type cannot be handled and will throw a Runtime Exception. Ensure
  * that you have the corresponding CommunicationModule implementation on your classpath.</b>
  *
  */
 public CommunicationModule createCommunicationModule() {
  // MOCK returns before the connection type is read, so a mock needs no valid connection type.
  // UNKNOWN is rejected, and every other family falls through to the connection-type switch.
  switch (accessoryParameters.getAccessoryFamily()) {
   case UNKNOWN:
    throw new IllegalArgumentException("Cannot create communication module for accessory family mode UNKNOWN");
   case MOCK:
    return new MockCommunicationModule(accessoryParameters);
   default:
    break;
  }

  // accessory parameters are not UNKNOWN, create connection using detected type.
  boolean accessoryTypeIsMiura = accessoryParameters.getAccessoryFamily().equals(AccessoryFamily.MIURA_MPI);
  boolean accessoryTypeIsVipa = accessoryParameters.getAccessoryFamily().equals(AccessoryFamily.VERIFONE_VIPA);

  // Only the Miura and Vipa families get serial or TCP links here. For example, MIURA_MPI over TCP
  // yields a TcpCommunicationModule, while any other family with those types throws, as does any
  // connection type without a case.
  switch (accessoryParameters.getAccessoryConnectionType()) {
   case UNKNOWN:
    throw new IllegalArgumentException("Cannot create communication module for connection type UNKNOWN");
   case SERIAL_PORT:
    if (!accessoryTypeIsMiura && !accessoryTypeIsVipa) {
     throw new IllegalArgumentException("No implementation that allows to create accessory " + accessoryParameters.getAccessoryFamily() + " using connection type:" + accessoryParameters.getAccessoryConnectionType());
    }
    try {
     // A missing class, no constructor taking AccessoryParameters, an exception from that
     // constructor or a failed cast all land in the catch below.
     Class<?> serialPortCMClass = Class.forName("io.mpos.comlinks.serialport.SerialPortCommunicationModule");
     Constructor<?> constructor = serialPortCMClass.getConstructor(AccessoryParameters.class);
     Object obj = constructor.newInstance(accessoryParameters);
     return (CommunicationModule) obj;
    } catch (Exception e) {
     // The cause goes only to the log; the thrown exception carries just the message.
     Log.e("JavaAccessoryFactory", "Can't create an SerialPortCommunicationModule instance. Have you added the mpos.comlinks.serialport lib to your classpath?", e);
     throw new IllegalArgumentException("Can't create an SerialPortCommunicationModule instance. Have you added the mpos.comlinks.serialport lib to your classpath?");
    }
   case TCP:
    if (!accessoryTypeIsMiura && !accessoryTypeIsVipa) {
     throw new IllegalArgumentException("No implementation that allows to create accessory " + accessoryParameters.getAccessoryFamily() + " using connection type:" + accessoryParameters.getAccessoryConnectionType());
    }
    try {
     Class<?> tcpCMClass = Class.forName("io.mpos.comlinks.tcp.TcpCommunicationModule");
     Constructor<?> constructor = tcpCMClass.getConstructor(AccessoryParameters.class);
     Object obj = constructor.newInstance(accessoryParameters);
     return (CommunicationModule) obj;
    } catch (Exception e) {
     Log.e("JavaAccessoryFactory", "Can't create an TcpCommunicationModule instance. Have you added the mpos.comlinks.tcp lib to your classpath?", e);
     throw new IllegalArgumentException("Can't create an TcpCommunicationModule instance. Have you added the mpos.comlinks.tcp lib to your classpath?");
    }
   default:
    throw new IllegalArgumentException("No implementation that allows to create accessory for connection type:" + accessoryParameters.getAccessoryConnectionType());
  }
 }

 /**
  * Creates the {@link Accessory} with the specified {@link CommunicationModule}.<br>
  *
  */
 public Accessory createAccessory(CommunicationModule communicationModule) {
  // The family decides which accessory class wraps the module, which is normally the one
  // createCommunicationModule made from the same parameters.
  switch (accessoryParameters.getAccessoryFamily()) {
   case UNKNOWN:
    throw new IllegalArgumentException("Cannot create accessory for type UNKNOWN");
   case MIURA_MPI:
    try {
     Class<?> accessoryClass = Class.forName("io.mpos.accessories.miura.MiuraPaymentAccessory");
     Constructor<?> constructor = accessoryClass.getConstructor(CommunicationModule.class);
     Object obj = constructor.newInstance(communicationModule);
     // Miura is handled as an AbstractPaymentAccessory and gets the idle text together with the
     // keep-alive flag, whereas Vipa below gets the idle text alone.
     AbstractPaymentAccessory miuraPaymentAccessory = (AbstractPaymentAccessory) obj;
     miuraPaymentAccessory.setLocale(this.locale);
     miuraPaymentAccessory.setIdleScreenText(accessoryParameters.getIdleText(), accessoryParameters.isKeepAlive());
     return miuraPaymentAccessory;
    } catch (Exception e) {
     Log.e("JavaAccessoryFactory", "Can't create a MiuraPaymentAccessory instance.", e);
     throw new IllegalArgumentException("Can't create a MiuraPaymentAccessory instance. Did you add io.mpos.accessories.miura package to your classpath?");
    }
   case VERIFONE_VIPA:
    try {
     Class<?> accessoryClass = Class.forName("io.mpos.accessories.vipa.VipaPaymentAccessory");
     Constructor<?> constructor = accessoryClass.getConstructor(CommunicationModule.class);
     Object obj = constructor.newInstance(communicationModule);
     Accessory vipaPaymentAccessory = (Accessory) obj;
     vipaPaymentAccessory.setLocale(this.locale);
     vipaPaymentAccessory.setIdleScreenText(accessoryParameters.getIdleText());
     return (Accessory) obj;
    } catch (Exception e) {
     Log.e("JavaAccessoryFactory", "Can't create a VipaPaymentAccessory instance.", e);
     throw new IllegalArgumentException("Can't create a VipaPaymentAccessory instance. Did you add io.mpos.accessories.vipa package to your classpath?");
    }
   case MOCK:
    // The mock accessory is built directly, without reflection, and is set up like Miura.
    MockPaymentAccessory mockPaymentAccessory = new MockPaymentAccessory(communicationModule);
    mockPaymentAccessory.setLocale(this.locale);
    mockPaymentAccessory.setIdleScreenText(accessoryParameters.getIdleText(), accessoryParameters.isKeepAlive());
    return mockPaymentAccessory;
  }
  // Reached only for a family with no case above; the caller then gets null rather than an
  // exception.
  return null;
 }

 /**
  * Gets the full serial number for the Windows computer.
  *
  * @return The serial number string, or "UNKNOWN" if it cannot be read.
  */
 public static String getWindowsSerialNumber() {
  // Never returns null, because a failed read is logged as a warning and replaced by the literal
  // UNKNOWN.
  String sn = readWmicSerialNumber();
  if (sn == null) {
   Log.w("WindowsHardware", "Cannot find computer serial number");
   sn = "UNKNOWN";
  }
  return sn;
 }

 /**
  * Executes <code>wmic bios get serialnumber</code> on the command line.
  *
  * @return The serial number read from the wmic output, <code>null</code> if not successful.
  */
 private static String readWmicSerialNumber() {
  String sn = null;
  Process process = null;
  Runtime runtime = Runtime.getRuntime();
  try {
   // The command is given as an argument array, so no shell parses it. If it cannot start, the
   // IOException is logged and null is returned.
   process = runtime.exec(new String[]{"wmic", "bios", "get", "serialnumber"});
  } catch (IOException e) {
   Log.t("WindowsHardware", "Error executing command: " + e);
   return null;
  }

  if (process == null) {
   return null;
  }

  OutputStream stdin = process.getOutputStream();
  InputStream stdout = process.getInputStream();

  try {
   // Closing the child's standard input gives it end of input; a failure here is only logged, and
   // reading still goes on.
   stdin.close();
  } catch (IOException e) {
   Log.t("WindowsHardware", "Error closing output stream:" + e);
  }

  // Read output.
  try {
   // Scanner splits the output on whitespace, and the token after the SerialNumber header is
   // taken. For example, "SerialNumber ABC123" gives ABC123. A serial with spaces keeps only its
   // first word, and output with no header, or with nothing after it, leaves sn null.
   Scanner scanner = new Scanner(stdout);
   while (scanner.hasNext()) {
    String token = scanner.next();
    if (!"SerialNumber".equals(token)) continue;
    if (scanner.hasNext()) {
     sn = scanner.next().trim();
     break;
    }
   }
  } catch (Exception e) {
   Log.t("WindowsHardware", "Error reading serial number:" + e);
  } finally {
   // stdout is closed whether or not reading succeeded.
   try {
    stdout.close();
   } catch (IOException e) {
    Log.t("WindowsHardware", "Error closing input stream:" + e);
   }
  }

  return sn;
 }
}
