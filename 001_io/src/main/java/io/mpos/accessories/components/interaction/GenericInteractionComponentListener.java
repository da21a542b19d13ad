package io.mpos.accessories.components.interaction;

/**
 * Listener for an interaction (e.g. displaying text) that only reports its success.
 */
public interface GenericInteractionComponentListener {

    void success();
}
