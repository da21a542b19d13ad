package io.mpos.accessories.vipa.flow.processing;

/**
 * Empty final class with no fields, constructors or methods declared.
 */
public final class PinRequestCallback {
}
