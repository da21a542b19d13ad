/*
 * Drives a Miura MPI card reader on top of the shared payment-accessory base class: it builds the
 * device modules and components, turns incoming bytes into responses routed to a stack of chain
 * handlers, and uses whitelist data to decide whether configuration, software or firmware updates
 * are needed. Connecting starts the transport connect in the background, and once the connection
 * reports CONNECTED a chain of setup listeners in this package runs and ends in completeConnect.
 * Disconnecting ends in completeDisconnect. The PIN flags are written by the PIN listener and read
 * when deriving the contactless verification method.
 */
package io.mpos.accessories.miura;

import bolts.Task;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.card.CardComponent;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.accessories.components.interaction.InteractionComponent;
import io.mpos.accessories.miura.components.MiuraCardComponent;
import io.mpos.accessories.miura.components.MiuraInteractionComponent;
import io.mpos.accessories.miura.components.MiuraTippingComponent;
import io.mpos.accessories.miura.handlers.ChainHandler;
import io.mpos.accessories.miura.tlv.AccountNumberTlv;
import io.mpos.accessories.miura.tlv.CvmResultType;
import io.mpos.accessories.miura.tlv.MacDataTlv;
import io.mpos.accessories.miura.tlv.NfcCvmResultTlv;
import io.mpos.accessories.miura.tlv.PinDataTlv;
import io.mpos.accessories.miura.tlv.PinKsnTlv;
import io.mpos.accessories.miura.tlv.SecondaryTrack2Tlv;
import io.mpos.accessories.miura.tlv.SredDataTlv;
import io.mpos.accessories.miura.tlv.SredKsnTlv;
import io.mpos.accessories.miura.tlv.Track2Tlv;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.modules.MiuraCardProcessingModule;
import io.mpos.accessories.miura.modules.MiuraDisplayModule;
import io.mpos.accessories.miura.modules.MiuraInteractionModule;
import io.mpos.accessories.miura.modules.MiuraSecurityModule;
import io.mpos.accessories.miura.modules.MiuraStatusModule;
import io.mpos.accessories.miura.modules.MiuraSystemModule;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.EncryptionKeyInjectionStrategy;
import io.mpos.shared.accessories.mpivipa.MpiVipaChainedMessageReader;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.workflows.accessory.ConfigurationItem;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.GenericEmvExtractor;
import io.mpos.specs.helper.IsoBlockFrameReader;
import io.mpos.specs.iso7816.IsoBlockFrame;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MiuraPaymentAccessory extends AbstractPaymentAccessory {

    /**
     * Lowest software version, compared as a case-insensitive string, from which the setup chain
     * adds NFC for M007 and M010 readers.
     */
    public static final String MPI_VERSION_EXTENDED_DEVICE_INFO = "1-30";

    /**
     * Name suffixes, matched without a dot against the lowercased requirement name, that mark a
     * whitelist requirement as a configuration file.
     */
    private static final List<String> configFileExtensions = Arrays.asList("cfg", "txt");
    /**
     * Kept as a field so bytes of a frame that arrive over several handleQueuedData calls can be
     * joined before the frame counts as complete.
     */
    private IsoBlockFrameReader frameReader = new IsoBlockFrameReader();
    /**
     * A null result from process, or an exception, is treated as nothing to dispatch for that
     * frame.
     */
    private MpiVipaChainedMessageReader chainedMessageReader = new MpiVipaChainedMessageReader();
    /**
     * Active response handlers in the order they were added; adds, removals, iteration and
     * clearing all hold the deque's own lock, and dispatch walks it newest first.
     */
    private final Deque<ChainHandler> chainHandlers;
    private TippingAccessoryComponent tippingComponent;
    private InteractionComponent interactionComponent;
    private CardComponent cardComponent;

    /**
     * Pending connect and disconnect callers; null when no request is waiting, which turns
     * completeConnect and completeDisconnect into no-ops.
     */
    private SuccessFailureListener connectListener;
    private SuccessFailureListener disconnectListener;

    /**
     * Package-private so PinSetupListener can update them during PIN entry;
     * resetGlobalStateBeforeTransaction clears both.
     */
    boolean pinEntryActive = false;
    boolean pinVerified = false;

    public MiuraPaymentAccessory(CommunicationModule communicationModule) {
        super(communicationModule);
        // Default type until the setup chain reads the device information; a reported UNKNOWN
        // keeps this value.
        mAccessoryType = AccessoryType.MIURA_SHUTTLE;
        mAccessoryFamily = AccessoryFamily.MIURA_MPI;
        mAccessoryDetails = new DefaultAccessoryDetails(null,
                null,
                null,
                null);
        // Base feature set; NFC is added later by the setup chain for eligible models and software
        // versions.
        mPaymentAccessoryFeatures = EnumSet.of(
                PaymentAccessoryFeatures.MAGNETIC_STRIPE,
                PaymentAccessoryFeatures.ICC,
                PaymentAccessoryFeatures.EMV_KERNEL,
                PaymentAccessoryFeatures.SRED_ENCRYPTION,
                PaymentAccessoryFeatures.KEYPAD,
                PaymentAccessoryFeatures.DISPLAY,
                PaymentAccessoryFeatures.ONLINE_TRANSACTIONS,
                PaymentAccessoryFeatures.OFFLINE_PIN,
                PaymentAccessoryFeatures.REFUND);
        mEncryptionKeyInjectionStrategy = EncryptionKeyInjectionStrategy.KEY_GENERATION;
        chainHandlers = new ArrayDeque<>();
        // The deque was just created, so no handler is cancelled here.
        clearChainHandlers();
        mSystemModule = new MiuraSystemModule(this);
        mCardProcessingModule = new MiuraCardProcessingModule(this);
        mInteractionModule = new MiuraInteractionModule(this);
        mStatusModule = new MiuraStatusModule(this);
        mDisplayModule = new MiuraDisplayModule(this);
        mSecurityModule = new MiuraSecurityModule(this);

        // The interaction component is created first because the tipping component is built on top
        // of it.
        interactionComponent = new MiuraInteractionComponent(this);
        tippingComponent = new MiuraTippingComponent(this, interactionComponent);
        cardComponent = new MiuraCardComponent(this);
    }

    /**
     * Registers the handler before calling setup(), so a response produced by that setup can
     * already be dispatched to it. setup() runs outside the lock, so dispatch and abort on other
     * threads are not held up while it runs.
     */
    public void addAndSetupChainHandler(final ChainHandler handler) {
        new StringBuilder("request to add handler ").append(handler);
        synchronized (chainHandlers) {
            chainHandlers.add(handler);
        }
        handler.setup();
        new StringBuilder("now having ").append(chainHandlers.size()).append(" handler active");
    }

    /**
     * Removal uses equals; removing a handler that is not present leaves the deque unchanged.
     */
    public void removeChainHandler(final ChainHandler handler) {
        new StringBuilder("request to remove handler ").append(handler);
        synchronized (chainHandlers) {
            chainHandlers.remove(handler);
        }
        new StringBuilder("now having ").append(chainHandlers.size()).append(" handler active");
    }

    /**
     * Asks each handler to abort; those returning true are removed and the rest stay active.
     * Removals are collected first and done after the loop, because removing from the deque while
     * iterating it with for-each would throw ConcurrentModificationException.
     */
    @Override
    public void modulesShouldAbort() {
        new StringBuilder("request for modules to abort, current count ").append(chainHandlers.size());
        synchronized (chainHandlers) {
            List handlersToRemove = new LinkedList();
            for (ChainHandler handler : chainHandlers) {
                if (handler.abort()) {
                    handlersToRemove.add(handler);
                }
            }
            chainHandlers.removeAll(handlersToRemove);
        }
        new StringBuilder("now having ").append(chainHandlers.size()).append(" handler active");
    }

    /**
     * Cancels every handler before emptying the deque, so no stale handler is left to receive
     * responses after a disconnect or other non-connected state.
     */
    private void clearChainHandlers() {
        synchronized (chainHandlers) {
            for (ChainHandler handler : chainHandlers) {
                handler.cancel();
            }
            chainHandlers.clear();
        }
        new StringBuilder("now having ").append(chainHandlers.size()).append(" handler active");
    }

    /**
     * Feeds the newly queued bytes to the frame reader, then drains every complete frame. A
     * processing error is only logged, so frames that are already complete are still drained. Each
     * frame passes through the chained message reader, and only a non-null assembled message is
     * parsed and dispatched.
     */
    @Override
    public void handleQueuedData() {
        byte[] currentQueuedData = getCurrentQueuedData();

        try {
            frameReader.process(currentQueuedData);
        } catch (Exception e) {
            Log.e("MiuraPaymentAccessory", "FrameReader can't process data", e);
        }

        while (frameReader.hasCompleteFrame()) {
            IsoBlockFrame frame = frameReader.getNextFrame();
            IsoBlockFrame chainedMessage = null;

            try {
                chainedMessage = chainedMessageReader.process(frame);
            } catch (Exception e) {
                Log.e("MiuraPaymentAccessory", "FrameReader can't process frame", e);
            }

            if (chainedMessage != null) {
                MiuraResponse response = MiuraResponse.parseMagicIgnoreParseErrors(chainedMessage);
                new StringBuilder("got miura response: ").append(response);
                response.serialize();
                dispatchResponse(response);
            }
        }
    }

    /**
     * Walks handlers from newest to oldest, and every handler that can handle the response gets it
     * until the response says dispatch should stop. E.g. with A, B and C added in that order and
     * only A and C able to handle it, C gets it first and A only if the response still allows
     * further dispatch.
     */
    private void dispatchResponse(MiuraResponse response) {
        synchronized (chainHandlers) {
            Iterator iterator = chainHandlers.descendingIterator();

            while (iterator.hasNext()) {
                ChainHandler handler = (ChainHandler) iterator.next();
                if (handler.canHandle(response)) {
                    Log.i("MiuraPaymentAccessory", "dispatching response to handler " + handler);
                    handler.handle(response);
                    if (!response.shouldContinueDispatch()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns true at the first configuration-file requirement that is missing from the current
     * configuration or whose version differs, ignoring case; names not ending in cfg or txt are
     * skipped. E.g. required "emv.cfg" version "2" passes against a current "emv.cfg" at "2", but
     * returns true at "3" or when no item has exactly that name.
     */
    @Override
    public boolean configurationUpdateRequired(WhitelistAccessory accessory) {
        if (accessory.getRequiredConfiguration() == null) {
            return false;
        }

        new StringBuilder("currentConfig: ").append(mCurrentConfiguration).append(" required: ").append(accessory.getRequiredConfiguration());

        for (WhitelistAccessoryRequirement requirement : accessory.getRequiredConfiguration()) {
            if (!isConfigFileName(requirement.getName().toLowerCase())) {
                continue;
            }

            ConfigurationItem configurationItem = null;

            // The name match is case-sensitive, and if several items share the name, the last one
            // wins.
            for (ConfigurationItem currentConfig : mCurrentConfiguration) {
                if (requirement.getName().equals(currentConfig.getName())) {
                    configurationItem = currentConfig;
                }
            }

            if (configurationItem == null) {
                new StringBuilder("missing config: ").append(requirement.getName());
                return true;
            }

            String availableVersion = configurationItem.getVersion();
            String requiredVersion = requirement.getVersion();

            if (!availableVersion.equalsIgnoreCase(requiredVersion)) {
                new StringBuilder("version mismatch. config=").append(requirement.getName()).append(" version=").append(requirement.getVersion()).append(" available=").append(availableVersion);
                return true;
            }

        }
        return false;
    }

    /**
     * The caller passes the name lowercased. Without a dot, "terminal.cfg" and "notes.txt" match,
     * as does any name merely ending in those letters.
     */
    private static boolean isConfigFileName(String name) {
        for (String fileExtension : configFileExtensions) {
            if (name.endsWith(fileExtension)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only two kinds of name are checked. One containing "mpi-v" but not "conf" is compared,
     * ignoring case, with the device software version. One containing "kernel" is compared with
     * each current item of exactly that lowercased name, and an update is needed if the required
     * version does not start with that item's hash; e.g. hash "ab12" passes for "ab12ff" and
     * returns true for "cd34". A kernel with no matching item triggers nothing.
     */
    @Override
    public boolean softwareUpdateRequired(WhitelistAccessory accessory) {
        if (accessory.getRequiredSoftware() == null) {
            return false;
        }

        new StringBuilder("required software: ").append(accessory.getRequiredSoftware());

        for (WhitelistAccessoryRequirement requirement : accessory.getRequiredSoftware()) {
            String name = requirement.getName().toLowerCase();

            if (name.contains("mpi-v") && !name.contains("conf")) {
                String swVersion = mAccessoryDetails.getSoftwareVersion();
                if (!swVersion.equalsIgnoreCase(requirement.getVersion())) {
                    new StringBuilder("current sw version: ").append(swVersion).append(" required sw version: ").append(requirement.getVersion());
                    return true;
                }
            } else if (name.contains("kernel")) {
                for (ConfigurationItem current : mCurrentConfiguration) {
                    if (name.equals(current.getName())) {
                        if (!requirement.getVersion().startsWith(current.getHash())) {
                            new StringBuilder("current kernel ").append(name).append(" version: ").append(current.getHash()).append(" required version: ").append(requirement.getVersion());
                            return true;
                        }
                    }
                }
            }

        }
        return false;
    }

    /**
     * Only names containing "os-v" are checked, comparing the device OS version with the required
     * version ignoring case; the first mismatch returns true.
     */
    @Override
    public boolean firmwareUpdateRequired(WhitelistAccessory accessory) {
        if (accessory.getRequiredFirmware() == null) {
            return false;
        }

        new StringBuilder("required firmware: ").append(accessory.getRequiredFirmware());

        for (WhitelistAccessoryRequirement requirement : accessory.getRequiredFirmware()) {
            String name = requirement.getName().toLowerCase();
            if (name.contains("os-v")) {
                String osVersion = mAccessoryDetails.getOsVersion();
                if (!osVersion.equalsIgnoreCase(requirement.getVersion())) {
                    new StringBuilder("current os version: ").append(osVersion).append(" required os version: ").append(requirement.getVersion());
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void connectionStateChanged(final AccessoryConnectionState newState) {
        new StringBuilder("connection state changed. current[").append(getConnectionState()).append("] new[").append(newState).append("]");

        switch (newState) {
            // The base class is not told about CONNECTED here. The setup chain runs first, and
            // AccessoryInformationSetupListener forwards the state only after every step succeeds,
            // so observers see CONNECTED only once the device is set up. A failing step completes
            // the pending connect with the error instead.
            case CONNECTED: {
                AccessoryInformationSetupListener listener = new AccessoryInformationSetupListener(this, newState);
                Log.i("MiuraPaymentAccessory", "setting up device after reconnect");
                mSystemModule.initialize(new SystemInitializeSetupListener(this, listener));
                break;
            }
            case DISCONNECTED: {
                // A requested disconnect clears the handlers and tells the base class of this
                // state before it completes.
                if (disconnectListener != null) {
                    clearChainHandlers();
                    super.connectionStateChanged(newState);
                    completeDisconnect(null, null);
                    return;
                } else {
                    // Without a pending disconnect this counts as losing the link during connect;
                    // completeConnect does nothing if no connect is waiting.
                    MposError error = new DefaultMposError(ErrorType.ACCESSORY_ERROR, "The accessory was disconnected while trying to connect to it");
                    completeConnect(error);
                }
                // a failed connect attempt falls through to reset the handlers
            }
            case CONNECTED_BUT_UNAVAILABLE:
            case CONFIGURING_COMMUNICATION_LINK:
            case UNKNOWN:
                clearChainHandlers();
                super.connectionStateChanged(newState);
                break;

        }

    }

    /**
     * Lets the setup listeners pass a state straight to the base class; going through
     * connectionStateChanged with CONNECTED would start the setup chain again.
     */
    void superConnectionStateChanged(AccessoryConnectionState state) {
        super.connectionStateChanged(state);
    }

    /**
     * Stores the listener before starting the background task, so a completion from that task
     * always finds it. A second connect before the first completes replaces the stored listener,
     * so only the later caller is notified.
     */
    @Override
    public void connect(SuccessFailureListener listener) {
        Log.i("MiuraPaymentAccessory", "connecting to communication module");

        //store the listener for later invocation
        this.connectListener = listener;

        Task.callInBackground(new ConnectCallable(this));
    }

    /**
     * The result can arrive from the communication module's completion listener or from a
     * DISCONNECTED state change; whichever calls completeDisconnect first notifies the caller.
     */
    @Override
    public void disconnect(SuccessFailureListener listener) {
        //cancel idle screen scheduler that gets called after timeout
        mDisplayModule.cancelDisplayIdleScreenAfterTimeout();
        //store the listener for later invocation
        this.disconnectListener = listener;
        mCommunicationModule.disconnect(new DisconnectCompletionListener(this));
    }

    /**
     * Delivers the connect result once, with a null error meaning success. Calls made when no
     * connect is pending, including repeats after the first, are ignored.
     */
    void completeConnect(MposError mposError) {
        if (connectListener == null)
            return;

        SuccessFailureListener listener = connectListener;
        //remove connect listener to prevent multiple invocations
        connectListener = null;

        if (mposError == null) {
            listener.onSuccess(null);
        } else {
            listener.onFailure(mposError);
        }
    }

    /**
     * Same once-only delivery for disconnect. On success it hands on the object from the
     * communication module, which is null when completion comes from the DISCONNECTED state.
     */
    final void completeDisconnect(Object object, MposError mposError) {
        if (disconnectListener == null)
            return;

        SuccessFailureListener listener = disconnectListener;
        //remove disconnect listener to prevent multiple invocations
        disconnectListener = null;

        if (mposError == null) {
            listener.onSuccess(object);
        } else {
            listener.onFailure(mposError);
        }
    }

    /**
     * Starts from the generic EMV extraction, then adds or overrides fields from the first
     * occurrence of each Miura-specific tag. Later blocks can overwrite earlier ones, so a Track 2
     * tag replaces the masked account number taken from the account number tag. PIN data, PIN KSN
     * and MAC data are stored as hex strings of their raw bytes.
     */
    public static IccInformation extractIccInformationFromIccData(ArrayList iccData) {
        IccInformation iccInformation = new IccInformation();
        GenericEmvExtractor.extractGenericDataToIccInformation(iccInformation, iccData);

        PrimitiveTlv primitiveTlv;

        if ((primitiveTlv = TLVHelper.findFirstPrimitiveItemInArray(AccountNumberTlv.TAG, iccData)) != null) {
            String maskedAccountNumber = CardHelper.maskAccountNumber(AccountNumberTlv.fromTlv(primitiveTlv).getValueAsString());
            iccInformation.setMaskedAccountNumber(maskedAccountNumber);
        }

        if ((primitiveTlv = TLVHelper.findFirstPrimitiveItemInArray(SredDataTlv.TAG, iccData)) != null) {
            iccInformation.setSredData(SredDataTlv.fromTlv(primitiveTlv).getValueAsString());
        }

        if ((primitiveTlv = TLVHelper.findFirstPrimitiveItemInArray(SredKsnTlv.TAG, iccData)) != null) {
            String sredKsn = SredKsnTlv.fromTlv(primitiveTlv).getValueAsString();
            iccInformation.setSredKSN(sredKsn);
            // The SRED KSN also serves as the MAC KSN.
            iccInformation.setMacKSN(sredKsn);
        }

        if ((primitiveTlv = TLVHelper.findFirstPrimitiveItemInArray(PinDataTlv.TAG, iccData)) != null) {
            iccInformation.setPinData(ByteHelper.toHexShortString(primitiveTlv.getValue()));
        }

        if ((primitiveTlv = TLVHelper.findFirstPrimitiveItemInArray(PinKsnTlv.TAG, iccData)) != null) {
            iccInformation.setPinKSN(ByteHelper.toHexShortString(primitiveTlv.getValue()));
        }

        if ((primitiveTlv = TLVHelper.findFirstPrimitiveItemInArray(MacDataTlv.TAG, iccData)) != null) {
            iccInformation.setMacData(ByteHelper.toHexShortString(primitiveTlv.getValue()));
        }

        if ((primitiveTlv = TLVHelper.findFirstPrimitiveItemInArray(Track2Tlv.TAG, iccData)) != null) {
            String track2Data = Track2Tlv.fromTlv(primitiveTlv).getValueAsString();
            String accountNumber = CardHelper.parseAccountNumberFromTrack2(track2Data);
            String maskedPan = CardHelper.maskAccountNumber(accountNumber);
            iccInformation.setMaskedAccountNumber(maskedPan);
            iccInformation.setMaskedTrack2(CardHelper.maskTrack2Data(track2Data));
            iccInformation.setExpirationDate(CardHelper.parseExpiryDateFromTrack2(track2Data));
        }

        // The secondary Track 2 only fills fields that are still null, so it never overrides the
        // primary Track 2 or the account number tag.
        if ((primitiveTlv = TLVHelper.findFirstPrimitiveItemInArray(SecondaryTrack2Tlv.TAG, iccData)) != null) {
            String track2Data = SecondaryTrack2Tlv.fromTlv(primitiveTlv).getValueAsString();
            String accountNumber = CardHelper.parseAccountNumberFromTrack2(track2Data);
            String maskedPan = CardHelper.maskAccountNumber(accountNumber);

            if (iccInformation.getMaskedAccountNumber() == null) {
                iccInformation.setMaskedAccountNumber(maskedPan);
            }
            if (iccInformation.getMaskedTrack2() == null) {
                iccInformation.setMaskedTrack2(CardHelper.maskTrack2Data(track2Data));
            }

            String expirationDate = CardHelper.parseExpiryDateFromTrack2(track2Data);
            if (iccInformation.getExpirationDate() == null) {
                iccInformation.setExpirationDate(expirationDate);
            }
        }
        return iccInformation;
    }

    /**
     * Without the NFC CVM result tag, or when it cannot be read, a PIN verified in this
     * transaction gives PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE and otherwise SIGNATURE. With the
     * tag, a one-byte value is mapped through CvmResultType, and a type with no case below stays
     * UNKNOWN.
     */
    public PaymentDetailsCustomerVerificationDetailed extractNfcCustomerVerificationDetailedFromIccData(ArrayList iccData) {
        PrimitiveTlv primitiveTlv;

        if ((primitiveTlv = TLVHelper.findFirstPrimitiveItemInArray(NfcCvmResultTlv.TAG, iccData)) != null) {
            NfcCvmResultTlv nfcCvmResult = NfcCvmResultTlv.fromTlv(primitiveTlv);
            if (nfcCvmResult == null) {
                if (pinVerified) {
                    return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE;
                }
                return PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
            } else {
                PaymentDetailsCustomerVerificationDetailed cvm = PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
                byte[] data = nfcCvmResult.getValue();
                // E.g. an empty or two-byte value becomes CvmResultType.UNKNOWN, which maps to
                // SIGNATURE.
                CvmResultType type = data != null && data.length == 1 ? CvmResultType.fromByte(data[0]) : CvmResultType.UNKNOWN;

                switch (type) {
                    case NO_CVM:
                    case NO_CVM_2:
                        cvm = PaymentDetailsCustomerVerificationDetailed.NONE;
                        break;
                    case ONLINE_PIN_ENCIPHERED:
                        cvm = PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE;
                        break;
                    case CUSTOMER_DEVICE_CVM:
                        cvm = PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE;
                        break;
                    case OFFLINE_PIN_ENCIPHERED:
                        cvm = PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED;
                        break;
                    case OFFLINE_PIN_PLAINTEXT:
                        cvm = PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT;
                        break;
                    case UNKNOWN:
                        cvm = PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
                        break;
                }
                return cvm;
            }
        } else {
            if (pinVerified) {
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE;
            }
            return PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
        }
    }

    public void setAccessoryDetails(DefaultAccessoryDetails details) {
        mAccessoryDetails = details;
    }

    /**
     * True only when the software version sorts strictly after "1-26" in a case-insensitive string
     * comparison; e.g. "1-27" gives true and "1-26" gives false.
     */
    public boolean supportsUTF8() {
        boolean supportsUTF8 = "1-26".compareToIgnoreCase(mAccessoryDetails.getSoftwareVersion()) < 0;
        new StringBuilder("UTF8 support=").append(supportsUTF8).append(" MPI version=").append(mAccessoryDetails.getSoftwareVersion());
        return supportsUTF8;
    }

    /**
     * Types without a case here, including PRINTER, have no component and return null.
     */
    @Override
    public AccessoryComponent getAccessoryComponent(AccessoryComponentType type) {
        switch (type) {
            case PRINTER:
                //not supported for this type of accessory
                return null;
            case TIPPING:
                return tippingComponent;
            case INTERACTION:
                return interactionComponent;
            case CARD:
                return cardComponent;
        }
        return null;
    }

    /**
     * Clears the PIN flags, card presence and the one-shot idle-screen flag so a previous
     * transaction cannot leak into the next, e.g. a stale pinVerified changing the reported
     * contactless verification method.
     */
    @Override
    public void resetGlobalStateBeforeTransaction() {
        pinEntryActive = false;
        pinVerified = false;
        mCardPresent = false;
        mShowIdleScreenTimerAfterCardRemoval = false;
    }
}
