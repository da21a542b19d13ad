package io.mpos.accessories.components;

/**
 * A component of an accessory (card reader, interaction, printer, tipping, ...).
 */
public interface AccessoryComponent {

    AccessoryComponentType getType();

    /**
     * @return whether the component is currently running an operation
     */
    boolean isBusy();

    /**
     * Aborts the running operation of the component.
     */
    void abort();
}
