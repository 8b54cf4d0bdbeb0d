/*
 * Network client for the setup profile. analyzePacket sends the busy, OSD size and OSD image
 * messages to handlers, and passes any other type to the base client. Each handler decodes the
 * payload and calls the listener, cast to SetupClientListener, with the connected channel. Mouse
 * input goes out as Input packets.
 */
package com.torletra.network.setup;

import android.graphics.Point;
import android.graphics.Rect;

import com.torletra.network.NetworkClient;
import com.torletra.network.Packet;
import com.torletra.network.ProfileListSyncOption;
import com.torletra.network.SelectDispatcher;

public class SetupClient extends NetworkClient {

    /**
     * The numbers are the state codes written into mouse input packets.
     */
    public enum MouseState {
        Pressed(2),
        Released(3),
        Moved(4);

        private int _state;

        MouseState(int state) {
            _state = state;
        }

        public int mouseState() {
            return _state;
        }
    }

    /**
     * Written to the wire by ordinal, so Left is sent as 1.
     */
    public  enum MouseButton {
        None,
        Left,
        Middle,
        Right,
        WheelUp,
        WheelDown
    };

    public class MouseInput {
        MouseState state;
        MouseButton button;
        Point point;
    };

    /**
     * The numbers are the input-type codes that go first in an Input packet.
     */
    public enum NetworkInputType {
        Keyboard(1),
        Mouse(2);

        private int _type;

        NetworkInputType(int type) {
            _type = type;
        }

        public int inputType() {
            return _type;
        }
    }

    public SetupClient(SelectDispatcher selectDispatcher) {
        super(selectDispatcher);
    }

    /**
     * The listener learns only that setup is busy; nothing is read from the payload.
     */
    public void handleSetupBusyMessage(Packet packet) {
        SetupClientListener setupClientListener = (SetupClientListener)listener ;
        setupClientListener.setupBusy(connectedSocketChannel);
    }

    /**
     * The payload holds six ints: screen width and height, then the dialog's left, top, width and
     * height. Width and height become right and bottom edges. For example, left 10 and width 100
     * give right 110.
     */
    public void handleOSDSizeMessage(Packet packet) {
        packet.seekToPayload();

        Rect dialogRect = new Rect();

        int screenWidth = packet.payload().getInt();
        int screenHeight = packet.payload().getInt();
        dialogRect.left = packet.payload().getInt();
        dialogRect.top = packet.payload().getInt();
        int width = packet.payload().getInt();
        int height = packet.payload().getInt();
        dialogRect.right = dialogRect.left + width;
        dialogRect.bottom = dialogRect.top + height;

        SetupClientListener setupClientListener = (SetupClientListener)listener ;
        setupClientListener.setupOSDScreenSize(connectedSocketChannel, screenWidth, screenHeight, dialogRect);
    }

    /**
     * The listener gets the shared packet array plus an offset and size, rather than a copy of the
     * image bytes.
     */
    public void handleOSDImageStreamMessage(Packet packet) {
        OSDImage osdImage = new OSDImage();
        osdImage.initWithPacket(packet);

        SetupClientListener setupClientListener = (SetupClientListener)listener ;
        setupClientListener.setupOSDImageStreamReceived(connectedSocketChannel, osdImage.data(), osdImage.dataOffset(), osdImage.dataSize(), osdImage.imageOffset());
    }

    @Override
    public void analyzePacket(Packet packet, Object attachment) {

        int mt = packet.messageType();
        if ( mt ==  SetupMessageType.SetupBusy.value() ) {
            handleSetupBusyMessage(packet);
        } else if ( mt == SetupMessageType.OSDSize.value() ) {
            handleOSDSizeMessage(packet);
        } else if ( mt == SetupMessageType.OSDImage.value() ) {
            handleOSDImageStreamMessage(packet);
        }  else {
            super.analyzePacket(packet, attachment);
        }
    }

    /**
     * The layout is type, state, button and a zero byte, then x and y as 16-bit values. The button
     * byte is always Left. pack must run before sendPacket.
     */
    public void sendMouseInput(MouseInput mouseInput) {
        Packet packet = new Packet(SetupMessageType.Input.value());
        packet.putUint8(NetworkInputType.Mouse.inputType());
        packet.putUint8(mouseInput.state.mouseState());
        packet.putUint8(MouseButton.Left.ordinal());
        packet.putUint8(0);
        packet.putUint16(mouseInput.point.x);
        packet.putUint16(mouseInput.point.y);
        packet.pack();
        sendPacket(packet);
    }

    /**
     * Builds the same packet layout as sendMouseInput, taking the state and point as separate
     * arguments.
     */
    public void sendMouseInputStateAtPoint(MouseState mouseState, Point point) {
        Packet packet = new Packet(SetupMessageType.Input.value());
        packet.putUint8(NetworkInputType.Mouse.inputType());
        packet.putUint8(mouseState.mouseState());
        packet.putUint8(MouseButton.Left.ordinal());
        packet.putUint8(0);
        packet.putUint16(point.x);
        packet.putUint16(point.y);
        packet.pack();
        sendPacket(packet);
    }

    /**
     * A click is sent as two packets, pressed then released, at the same point.
     */
    public void sendMouseClickAtPoint(Point point) {
        sendMouseInputStateAtPoint(MouseState.Pressed, point);
        sendMouseInputStateAtPoint(MouseState.Released, point);
    }

    @Override
    public ProfileListSyncOption.ProfileType supportingProfile() {
        return ProfileListSyncOption.ProfileType.ProfileTypeSetup;
    }
}
