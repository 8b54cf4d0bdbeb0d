package com.torletra.VMAXHD_Flex;

import java.util.HashSet;
import java.util.Set;

/**
 * A composite camera that passes each move or zoom on to every member. Members sit in a HashSet,
 * so they have no order and one added twice is called once.
 */
public class CameraGroup extends Camera {

    private Set<Camera> _cameraSet = new HashSet<Camera>();


    public void addCamera(Camera camera) {
        _cameraSet.add(camera);
    }


    public void removeCamera(Camera camera) {
        _cameraSet.remove(camera);
    }

    /**
     * Left empty so a group never holds a figure of its own and acts only through its members.
     */
    @Override
    public void setFigure(ICameraFigure figure) {
    }

    @Override
    public void move(float dx, float dy) {

        for(Camera camera : _cameraSet) {

            camera.move(dx, dy);
        }
    }


    @Override
    public void zoom(float px, float py, float scaleX, float scaleY) {

        for(Camera camera : _cameraSet) {

            camera.zoom(px, py, scaleX, scaleY);
        }
    }
}
