/*
 * JNI glue of com.torletra.media.VideoDecoder over FFmpeg (libavcodec, libswscale, libavutil).
 * One H.264 decoder per channel (0-31), opened on first use. A decoded picture is converted to
 * ARGB ints (0xFFRRGGBB, stride = width, at most 1920x1080) into the AVFrame's int[].
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavutil/frame.h>
#include <libavutil/mem.h>
#include <libswscale/swscale.h>

#define MAX_CHANNELS 32
#define MAX_WIDTH 1920
#define MAX_HEIGHT 1080

typedef struct {
	AVCodecContext *codec;
	AVPacket *packet;
	AVFrame *picture;
	struct SwsContext *sws;
	uint8_t *buffer;
	int bufferSize;
	int waitingForKey;
} Channel;

typedef struct {
	Channel channels[MAX_CHANNELS];
} Decoder;

static void closeChannel(Channel *ch)
{
	avcodec_free_context(&ch->codec);
	av_packet_free(&ch->packet);
	av_frame_free(&ch->picture);
	sws_freeContext(ch->sws);
	ch->sws = NULL;
	av_freep(&ch->buffer);
	ch->bufferSize = 0;
}

static int openChannel(Channel *ch)
{
	const AVCodec *h264 = avcodec_find_decoder(AV_CODEC_ID_H264);
	if (h264 == NULL)
		return 0;

	ch->codec = avcodec_alloc_context3(h264);
	ch->packet = av_packet_alloc();
	ch->picture = av_frame_alloc();
	if (ch->codec == NULL || ch->packet == NULL || ch->picture == NULL)
		goto fail;

	/* one picture out for each frame in, no frame threading delay */
	ch->codec->flags |= AV_CODEC_FLAG_LOW_DELAY;
	ch->codec->thread_count = 1;
	if (avcodec_open2(ch->codec, h264, NULL) < 0)
		goto fail;
	return 1;

fail:
	closeChannel(ch);
	return 0;
}

/* Output size: the requested one (0 = the picture's), scaled down to fit 1920x1080. */
static void outputSize(int srcW, int srcH, int reqW, int reqH, int *w, int *h)
{
	*w = reqW > 0 ? reqW : srcW;
	*h = reqH > 0 ? reqH : srcH;
	if (*w > MAX_WIDTH) {
		*h = (int)((int64_t)*h * MAX_WIDTH / *w);
		*w = MAX_WIDTH;
	}
	if (*h > MAX_HEIGHT) {
		*w = (int)((int64_t)*w * MAX_HEIGHT / *h);
		*h = MAX_HEIGHT;
	}
	if (*w < 1)
		*w = 1;
	if (*h < 1)
		*h = 1;
}

static jboolean writePicture(JNIEnv *env, Channel *ch, jobject out, jint reqW, jint reqH)
{
	AVFrame *pic = ch->picture;
	int w, h;
	jclass frameClass;
	jmethodID setWidthAndHeight, setLinesize, data;
	jintArray pixels;
	uint8_t *dst;
	uint8_t *dstData[4] = { NULL };
	int dstStride[4] = { 0 };

	if (pic->width <= 0 || pic->height <= 0)
		return JNI_FALSE;
	outputSize(pic->width, pic->height, reqW, reqH, &w, &h);

	ch->sws = sws_getCachedContext(ch->sws, pic->width, pic->height, pic->format,
			w, h, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
	if (ch->sws == NULL)
		return JNI_FALSE;

	frameClass = (*env)->GetObjectClass(env, out);
	setWidthAndHeight = (*env)->GetMethodID(env, frameClass, "setWidthAndHeight", "(II)V");
	setLinesize = (*env)->GetMethodID(env, frameClass, "setLinesize", "(I)V");
	data = (*env)->GetMethodID(env, frameClass, "data", "()[I");
	if (setWidthAndHeight == NULL || setLinesize == NULL || data == NULL)
		return JNI_FALSE;

	/* may grow the frame's buffer, so it comes before data() */
	(*env)->CallVoidMethod(env, out, setWidthAndHeight, w, h);
	if ((*env)->ExceptionCheck(env))
		return JNI_FALSE;
	(*env)->CallVoidMethod(env, out, setLinesize, w);
	pixels = (jintArray)(*env)->CallObjectMethod(env, out, data);
	if ((*env)->ExceptionCheck(env) || pixels == NULL
			|| (*env)->GetArrayLength(env, pixels) < (jsize)w * h)
		return JNI_FALSE;

	dst = (*env)->GetPrimitiveArrayCritical(env, pixels, NULL);
	if (dst == NULL)
		return JNI_FALSE;
	dstData[0] = dst;
	dstStride[0] = w * 4;
	sws_scale(ch->sws, (const uint8_t * const *)pic->data, pic->linesize, 0, pic->height, dstData, dstStride);
	(*env)->ReleasePrimitiveArrayCritical(env, pixels, dst, 0);
	(*env)->DeleteLocalRef(env, pixels);
	(*env)->DeleteLocalRef(env, frameClass);

	return JNI_TRUE;
}

JNIEXPORT jlong JNICALL
Java_com_torletra_media_VideoDecoder_nativeCreate(JNIEnv *env, jobject thiz)
{
	Decoder *decoder = calloc(1, sizeof(Decoder));
	return (jlong)(intptr_t)decoder;
}

JNIEXPORT jboolean JNICALL
Java_com_torletra_media_VideoDecoder_nativeDecode(JNIEnv *env, jobject thiz, jlong handle, jint channel,
		jbyteArray data, jint offset, jint size, jboolean key, jobject out, jint width, jint height)
{
	Decoder *decoder = (Decoder *)(intptr_t)handle;
	Channel *ch;
	int got = 0;
	int ret;

	if (decoder == NULL || channel < 0 || channel >= MAX_CHANNELS || data == NULL || out == NULL
			|| offset < 0 || size <= 0 || (jlong)offset + size > (*env)->GetArrayLength(env, data))
		return JNI_FALSE;

	ch = &decoder->channels[channel];
	if (ch->waitingForKey) {
		if (!key)
			return JNI_FALSE;
		ch->waitingForKey = 0;
		if (ch->codec != NULL)
			avcodec_flush_buffers(ch->codec);
	}
	if (ch->codec == NULL && !openChannel(ch))
		return JNI_FALSE;

	if (ch->bufferSize < size) {
		av_freep(&ch->buffer);
		ch->bufferSize = 0;
		ch->buffer = av_malloc((size_t)size + AV_INPUT_BUFFER_PADDING_SIZE);
		if (ch->buffer == NULL)
			return JNI_FALSE;
		ch->bufferSize = size;
	}
	(*env)->GetByteArrayRegion(env, data, offset, size, (jbyte *)ch->buffer);
	memset(ch->buffer + size, 0, AV_INPUT_BUFFER_PADDING_SIZE);

	ch->packet->data = ch->buffer;
	ch->packet->size = size;
	if (key)
		ch->packet->flags |= AV_PKT_FLAG_KEY;
	else
		ch->packet->flags &= ~AV_PKT_FLAG_KEY;

	ret = avcodec_send_packet(ch->codec, ch->packet);
	ch->packet->data = NULL;
	ch->packet->size = 0;
	if (ret < 0 && ret != AVERROR(EAGAIN))
		return JNI_FALSE;

	/* keep the latest picture this frame produced */
	while (avcodec_receive_frame(ch->codec, ch->picture) == 0) {
		if (writePicture(env, ch, out, width, height) == JNI_TRUE)
			got = 1;
		av_frame_unref(ch->picture);
	}

	return got ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_torletra_media_VideoDecoder_nativeFrameLost(JNIEnv *env, jobject thiz, jlong handle, jint channel)
{
	Decoder *decoder = (Decoder *)(intptr_t)handle;

	if (decoder != NULL && channel >= 0 && channel < MAX_CHANNELS)
		decoder->channels[channel].waitingForKey = 1;
}

JNIEXPORT void JNICALL
Java_com_torletra_media_VideoDecoder_nativeDestroy(JNIEnv *env, jobject thiz, jlong handle)
{
	Decoder *decoder = (Decoder *)(intptr_t)handle;
	int i;

	if (decoder == NULL)
		return;
	for (i = 0; i < MAX_CHANNELS; i++)
		closeChannel(&decoder->channels[i]);
	free(decoder);
}
