/*
 * Forwards move and zoom calls to an optional ICameraFigure; until a figure is set, both calls do
 * nothing.
 */
package com.torletra.VMAXHD_Flex;

public class Camera {

    private ICameraFigure _figure = null;

    public Camera() {
    }
    public Camera(ICameraFigure figure) {
        setFigure(figure);
    }


    public void setFigure(ICameraFigure figure) {
        _figure = figure;
    }


    public void move(float dx, float dy) {
        if(_figure != null) {
            _figure.cameraMoved(dx, dy);
        }
    }


    public void zoom(float px, float py, float scaleX, float scaleY) {
        if(_figure != null) {
            _figure.cameraZoomed(px, py, scaleX, scaleY);
        }
    }
}
