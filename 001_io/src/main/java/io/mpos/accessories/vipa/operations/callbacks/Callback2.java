package io.mpos.accessories.vipa.operations.callbacks;

/**
 * Plain callback that takes no input and returns nothing.
 */
public interface Callback2 {
    void run();
}
