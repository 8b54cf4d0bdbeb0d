package com.torletra.VMAXHD_Flex;

/**
 * Gesture callbacks: one point for a move, two points for a zoom.
 */
public interface ICameraFigure {

    void cameraMoved (float x, float y);
    void cameraZoomed (float x1, float y1, float x2, float y2);
}
