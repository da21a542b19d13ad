package io.mpos.shared.accessories.modules.listener;

/**
 * Receives the interaction events of an accessory. The only status module that takes one (the 006
 * mock) keeps none, so no event member is called.
 */
public interface AccessoryInteractionUpdateEventListener {
}
