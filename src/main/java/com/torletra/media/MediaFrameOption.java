/*
 * One typed entry from a media frame's option area: a type code, its byte length and a buffer over
 * its bytes.
 */
package com.torletra.media;

import java.nio.ByteBuffer;

public class MediaFrameOption
{
	public enum Type
	{
		TypeUnknown,
		TypeCameraTitle,
		TypeCodecInfo,
		TypeResolution,
		TypeRelatedChannelMask,
		TypeTimeStampScale,
		TypeGpsSentence,
		TypeGsensor,
		TypeSpeedPulse
	}
	
	public short type;
	public int length;
	public ByteBuffer data;
}
