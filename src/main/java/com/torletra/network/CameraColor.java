/*
 * Four public signed-byte picture adjustment values, with no logic.
 */
package com.torletra.network;

public class CameraColor {
	public byte brightness;
	public byte contrast;
	public byte hue;
	public byte saturation;

	public CameraColor() { }
}
