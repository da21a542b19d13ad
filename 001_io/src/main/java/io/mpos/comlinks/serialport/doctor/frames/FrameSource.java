/*
 * Supplies two byte frames that DefaultContext instances are constructed with.
 */
package io.mpos.comlinks.serialport.doctor.frames;

public interface FrameSource {
    byte[] getFirstFrame();
    byte[] getSecondFrame();
}
