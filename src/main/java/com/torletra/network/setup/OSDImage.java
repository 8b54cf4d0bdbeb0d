/*
 * Decodes an on-screen-display image message. Starting at the payload, it reads the x and y
 * offsets as ints, a mime string and a data size int, in that order. The image bytes are not
 * copied: data is the payload's whole backing array, and dataOffset and dataSize mark where the
 * image lies in it.
 */
package com.torletra.network.setup;

import android.graphics.Point;

import com.torletra.network.Packet;

import java.io.UnsupportedEncodingException;

public class OSDImage {
    private Point imageOffset;
    private String mime;
    private byte[] data;
    private int dataSize;
    private int dataOffset;

    public OSDImage() {
        imageOffset = new Point();
    }

    public void initWithPacket(Packet packet)
    {
        packet.seekToPayload();
        imageOffset.x = packet.payload().getInt();
        imageOffset.y = packet.payload().getInt();
        try {
            // If decoding fails, mime stays null and parsing goes on with the size field.
            mime = packet.getString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        dataSize = packet.payload().getInt();
        // The image bytes start at the packet position reached after the size was read.
        dataOffset = packet.position();
        data = packet.payload().array();
    }

    public Point imageOffset() {
        return imageOffset;
    }
    public String mime() {
        return mime;
    }
    public byte[] data() {
        return data;
    }
    public int dataSize() {
        return dataSize;
    }
    public int dataOffset() {
        return dataOffset;
    }
};
