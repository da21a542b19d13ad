/*
 * Routes decoded VIPA responses to registered handlers and provides static helpers that search
 * BER-TLV trees and turn their values into payment details. Handlers are kept in a deque in the
 * order they were added. dispatch walks that deque from the newest end and asks the
 * ResponseMatcher for a TlvSpec for each handler; error responses go straight to the newest
 * handler. The deque is guarded by its own monitor, and add, remove, clear and dispatch all take
 * that lock, so handler callbacks run while it is held. The TLV search methods walk the tree
 * depth-first in pre-order and return null or an empty list when nothing matches.
 */
package io.mpos.accessories.vipa;

import io.mpos.accessories.vipa.operations.support.ResponseMatcher;
import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.accessories.vipa.tags.ContactlessStatusResult;
import io.mpos.accessories.vipa.tags.VipaMagstripeNfcTrack2;
import io.mpos.accessories.vipa.tags.VipaSredData;
import io.mpos.accessories.vipa.tags.VipaSredKeySerialNumber;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.provider.CardHelper;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagApplicationIdentifier;
import io.mpos.specs.emv.TagDedicatedFileName;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.TagHierarchyHelper;
import io.mpos.specs.mpivipa.TagMpiVipaTrack2;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class VipaAccessoryHandlerChain {

    private ResponseMatcher responseMatcher;
    /**
     * Raw deque of VipaHandler instances. add appends at the tail, so the tail is always the
     * handler added most recently.
     */
    private final Deque handlers = new ArrayDeque<>();

    public VipaAccessoryHandlerChain(ResponseMatcher responseMatcher) {
        this.responseMatcher = responseMatcher;
    }

    /**
     * Adds the handler under the lock and only then calls start, so a response to whatever start
     * sends can already be matched to it. start runs outside the lock, so it does not block
     * dispatch of other messages.
     */
    public final void addHandler(VipaHandler handler) {
        new StringBuilder("request to add handler ").append(handler);
        synchronized (this.handlers) {
            handlers.add(handler);
        }
        handler.start();
        new StringBuilder("now having ").append(this.handlers.size()).append(" handler active");
    }

    /**
     * Removes the handler without any stop call, so later responses are no longer offered to it.
     * Removing a handler that is not in the chain leaves the chain unchanged.
     */
    public final void removeHandler(VipaHandler handler) {
        new StringBuilder("request to remove handler ").append(handler);
        synchronized (this.handlers) {
            handlers.remove(handler);
        }
        new StringBuilder("now having ").append(this.handlers.size()).append(" handler active");
    }

    public final void clearHandlers() {
        synchronized (this.handlers) {
            handlers.clear();
        }
        new StringBuilder("now having ").append(this.handlers.size()).append(" handler active");
    }

    /**
     * Runs the handler callbacks on the caller's thread while holding the lock, so adds and
     * removes from other threads wait until the handler returns.
     */
    public final void dispatch(final VipaResponse response) {
        synchronized (this.handlers) {
                // SW code 16 is a regular response; anything else goes to the newest handler as an error
                final boolean success = response.getSWCode() == 16;

                if (success) {
                    boolean matchedSolicitedHandler = false;

                    // Newest first: if handler A is added and then handler B, B is asked first,
                    // and a solicited response matched by B never reaches A.
                    final Iterator iterator = this.handlers.descendingIterator();
                    while (iterator.hasNext()) {
                        final VipaHandler handler = (VipaHandler) iterator.next();
                        final TlvSpec tlvSpec = this.responseMatcher.findMatch(handler, response);
                        if (tlvSpec != null) {
                            new StringBuilder("dispatching response to handler ").append(handler);
                            handler.onMessage(response, tlvSpec);
                            // Set when any handler matched, whether or not the response was
                            // solicited. It only decides whether the warning below is logged.
                            matchedSolicitedHandler = true;

                            // unsolicited responses are offered to every matching handler
                            if (!response.getUnsolicited()) {
                                break;
                            }
                        }
                    }

                    if (!matchedSolicitedHandler) {
                        Log.w("VipaAccessoryHandlerChain", "a response message arrived but no matching handler found for it");
                    }
                } else {
                    // With an empty chain the error is only logged and then dropped.
                    if (this.handlers.size() > 0) {
                        final VipaHandler handler = (VipaHandler) this.handlers.descendingIterator().next();
                        handler.onError(response);
                    } else {
                        Log.w("VipaAccessoryHandlerChain", "an error message occurred but no handler to deliver it to");
                    }
                }
            }
    }




    /**
     * Converts the int tag with ByteHelper.intToStrippedByteArray and then searches the same way
     * as findConstructedTlv.
     */
    public static ConstructedTlv findConstructedTlvByTag(final int wantedTag, TlvObject tlvRootObject) {
        return findConstructedTlv(ByteHelper.intToStrippedByteArray(wantedTag), tlvRootObject);
    }

    /**
     * Takes the first match in pre-order and returns it only if it is constructed. If that first
     * match is primitive, the result is null even when a constructed TLV with the same tag sits
     * deeper in the tree.
     */
    public static ConstructedTlv findConstructedTlv(byte[] wantedTagBytes, TlvObject tlvRootObject) {
        final TlvObject theTlv = findFirstMatchingTlv(wantedTagBytes, tlvRootObject);

        if (theTlv instanceof ConstructedTlv) {
            return (ConstructedTlv) theTlv;
        }
        return null;
    }

    public static PrimitiveTlv findPrimitiveTlv(byte[] wantedTagBytes, TlvObject tlvObject) {
        final TlvObject theTlv = findFirstMatchingTlv(wantedTagBytes, tlvObject);

        if (theTlv instanceof PrimitiveTlv) {
            return (PrimitiveTlv) theTlv;
        }
        return null;
    }

    /**
     * Unlike the find methods, collects every primitive match in pre-order, including matches
     * nested below a matching constructed node. Returns an empty list when nothing matches.
     */
    public static List findAllPrimitiveTlvs(byte[] wantedTagBytes, TlvObject root) {
        final LinkedList objects = new LinkedList();

        collectPrimitiveTlvs(wantedTagBytes, root, objects);

        return objects;
    }

    private static void collectPrimitiveTlvs(byte[] wantedTagBytes, TlvObject currentObject, List container) {
        if (TagHierarchyHelper.doesMatch(wantedTagBytes, currentObject)) {

            if (currentObject instanceof PrimitiveTlv) {
                container.add((PrimitiveTlv) currentObject);
            }
        }

        if (currentObject instanceof ConstructedTlv) {
            for (TlvObject object : ((ConstructedTlv) currentObject).getItems()) {
                collectPrimitiveTlvs(wantedTagBytes, object, container);
            }
        }
    }

    /**
     * Tests the node itself before its children and tries the children left to right, returning
     * the first hit. Null arguments throw IllegalArgumentException instead of returning null; this
     * also happens one level down if a child item is null.
     */
    private static TlvObject findFirstMatchingTlv(byte[] wantedTagBytes, TlvObject currentObject) {
        if (currentObject == null) {
            throw new IllegalArgumentException("The TLV object must not be null");
        }

        if (wantedTagBytes == null) {
            throw new IllegalArgumentException("The tagBytes array must not be null");
        }

        if (TagHierarchyHelper.doesMatch(wantedTagBytes, currentObject)) {
            return currentObject;
        }

        if (currentObject instanceof ConstructedTlv) {
            for (TlvObject object : ((ConstructedTlv) currentObject).getItems()) {
                final TlvObject tmpObject = findFirstMatchingTlv(wantedTagBytes, object);
                if (tmpObject != null) {
                    return tmpObject;
                }
            }
        }
        return null;
    }

    /**
     * Each value is optional and is written only when its tag is found. When both the NFC
     * magstripe track 2 and the EMV track 2 are present, the EMV one is processed second, so its
     * masked track 2 overwrites the first. The masked account number keeps the value from the
     * magstripe track, because it is filled only while still null.
     */
    public static void fillIccInformation(final IccInformation iccInformation, final List tlvs) {
            PrimitiveTlv sredDataTlv = TLVHelper.findFirstPrimitiveItemInArray(VipaSredData.tag, tlvs);
            if (sredDataTlv != null) {
                final VipaSredData sredData = VipaSredData.fromTlv(sredDataTlv);
                iccInformation.setSredData(sredData.getValueAsString());
            }
            PrimitiveTlv sredKsnTlv = TLVHelper.findFirstPrimitiveItemInArray(VipaSredKeySerialNumber.tag, tlvs);
            if (sredKsnTlv != null) {
                final VipaSredKeySerialNumber sredKsn = VipaSredKeySerialNumber.fromTlv(sredKsnTlv);
                iccInformation.setSredKSN(sredKsn.getValueAsString());
            }
            final PrimitiveTlv magstripeTrack2Tlv = TLVHelper.findFirstPrimitiveItemInArray(VipaMagstripeNfcTrack2.tag, tlvs);
            if (magstripeTrack2Tlv != null) {
                final VipaMagstripeNfcTrack2 magstripeTrack2 = VipaMagstripeNfcTrack2.fromTlv(magstripeTrack2Tlv);
                final String magstripeTrackDataAscii = magstripeTrack2.getValueAsString();

                fillMaskedTrack2(magstripeTrackDataAscii, iccInformation);
            }

            final PrimitiveTlv emvTrack2Tlv = TLVHelper.findFirstPrimitiveItemInArray(TagMpiVipaTrack2.TAG_BYTES, tlvs);
            if (emvTrack2Tlv != null) {
                final TagMpiVipaTrack2 wrapEmvTrack2 = TagMpiVipaTrack2.wrap(emvTrack2Tlv);
                final String emvTrack2DataAscii = wrapEmvTrack2.getValueAsString();

                fillMaskedTrack2(emvTrack2DataAscii, iccInformation);
            }
    }

    /**
     * Masks the whole track. Unless an account number is already set, it also parses the account
     * number from the unmasked track and then masks it.
     */
    private static void fillMaskedTrack2(final String ascii, final IccInformation iccInformation) {
        final String maskedTrack2 = CardHelper.maskTrack2Data(ascii);
        iccInformation.setMaskedTrack2(maskedTrack2);

        if (iccInformation.getMaskedAccountNumber() == null) {
            final String maskedAccountNumberEmv = CardHelper.maskAccountNumber(CardHelper.parseAccountNumberFromTrack2(ascii));
            iccInformation.setMaskedAccountNumber(maskedAccountNumberEmv);
        }
    }




    /**
     * Inside the constructed TLV found for appTagBytes, prefers the dedicated file name over the
     * application identifier and returns null if neither is present. If no constructed TLV with
     * appTagBytes is found, resultApp is null and the next search throws IllegalArgumentException.
     */
    public static byte[] extractAppIdentifier(TlvObject responseTlv, byte[] appTagBytes) {
        final ConstructedTlv resultApp = findConstructedTlv(appTagBytes, responseTlv);

        PrimitiveTlv tlvDedicatedFileName = findPrimitiveTlv(TagDedicatedFileName.TAG_BYTES, resultApp);

        if (tlvDedicatedFileName != null) {
            return tlvDedicatedFileName.getValue();
        } else {
            PrimitiveTlv tlvApplicationIdentifier = findPrimitiveTlv(TagApplicationIdentifier.TAG_BYTES, resultApp);

            if (tlvApplicationIdentifier != null) {
                return tlvApplicationIdentifier.getValue();
            }
        }

        return null;
    }

    /**
     * Reads only the fourth byte of the contactless status value, so that value must be at least
     * four bytes long. Bits are tested in priority order: 0x13 gives CUSTOMER_DEVICE because 0x10
     * is checked first, 0x03 gives PIN_ONLINE, 0x02 gives SIGNATURE and 0x00 gives NONE. A missing
     * status tag gives UNKNOWN.
     */
    public static PaymentDetailsCustomerVerificationDetailed parseCustomerVerification(List tlvs) {
        PrimitiveTlv tlvStatus = TLVHelper.findFirstPrimitiveItemInArray(ContactlessStatusResult.tag, tlvs);

        if (tlvStatus != null) {
            final ContactlessStatusResult status = ContactlessStatusResult.fromTlv(tlvStatus);
            final byte value = status.getValue()[3];

            if ((value & 0x10) == 0x10) {
                return PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE;
            } else if ((value & 0x01) == 0x01) {
                return PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE;
            } else if ((value & 0x02) == 0x02) {
                return PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
            } else {
                return PaymentDetailsCustomerVerificationDetailed.NONE;
            }
        }

        return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
    }
}
