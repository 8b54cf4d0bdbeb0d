/*
 * Receives camera movement as two floats, and zoom as two coordinates plus two scales.
 */
package com.torletra.VMAXHD_Flex;

public interface ICameraFigure {

    void cameraMoved (float x, float y);
    void cameraZoomed (float px, float py, float scaleX, float scaleY);
}
