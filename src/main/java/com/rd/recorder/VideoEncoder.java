/*
 * Encodes the preview to an H.264 MP4 file. start builds the format at the size from setConfig,
 * creates the hardware or the named software encoder with an input Surface, and opens the muxer.
 * onFrame, called on the GL thread, draws into that Surface through its own EGL context shared
 * with sharedContext, then drains encoded output into the muxer. stop ends the stream and frees
 * everything. The methods are synchronized, so start, pause, resume and stop from another thread
 * do not interleave with onFrame.
 */
package com.rd.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.gles.egl.EglSurfaceHolder;

import java.io.IOException;

/**
 * Records the preview's frames as H.264 into an MP4 file: the renderer draws each frame into the
 * codec's input surface, in an EGL context shared with the preview's.
 */
class VideoEncoder {
	private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
	// the platform's software AVC encoder
	private static final String SOFTWARE_ENCODER = "c2.android.avc.encoder";
	private int mode = -1;
	private boolean hardwareEncode = true;
	/**
	 * Must be set before the first recorded frame, since the encoder's context shares objects with
	 * it to sample the camera texture.
	 */
	private EGLContext sharedContext;
	private int width;
	private int height;
	private MediaCodec codec;
	private MediaMuxer muxer;
	/**
	 * -1 until the codec reports its output format; meanwhile no sample is written and stop skips
	 * muxer.stop.
	 */
	private int track = -1;
	private Surface inputSurface;
	private EglSurfaceHolder eglHolder;
	private EGLSurface eglSurface;
	private boolean recording = false;
	private boolean paused = false;
	private long pauseStart;
	private long pausedTime;

	// the codec's bitrate mode (MediaCodecInfo.EncoderCapabilities), -1 for the codec's own
	void setMode(int mode) {
		this.mode = mode;
	}

	void setHardwareEncode(boolean hardware) {
		hardwareEncode = hardware;
	}

	void setSharedContext(EGLContext context) {
		sharedContext = context;
	}

	// the output width and height
	void setConfig(int[] size) {
		width = size[0];
		height = size[1];
	}

	boolean isRecording() {
		return recording;
	}

	boolean isPaused() {
		return paused;
	}

	synchronized void start(String path) throws IOException {
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		// Example: 1280x720 gives 1280 * 720 * 4 = 3,686,400 bits per second.
		format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		if (mode != -1) {
			format.setInteger(MediaFormat.KEY_BITRATE_MODE, mode);
		}
		codec = hardwareEncode ? MediaCodec.createEncoderByType(MIME_TYPE) : MediaCodec.createByCodecName(SOFTWARE_ENCODER);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		// The input surface must be made after configure and before start.
		inputSurface = codec.createInputSurface();
		codec.start();
		// The muxer starts later, in drain, once the codec gives its output format.
		muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		pausedTime = 0;
		paused = false;
		recording = true;
		RecordTimeLimit.start();
	}

	synchronized void pause() {
		if (recording && !paused) {
			paused = true;
			pauseStart = System.nanoTime();
		}
	}

	synchronized void resume() {
		if (paused) {
			paused = false;
			// Example: a 2-second pause stamps later frames 2 seconds earlier, so the file has no
			// gap.
			pausedTime += System.nanoTime() - pauseStart;
		}
	}

	// on the GL thread: draws the frame into the codec's input surface, then restores the preview's
	synchronized void onFrame(long timestampNs, CaptureRequest request) {
		if (!recording || paused || RecordTimeLimit.checkLimit() == 0) {
			return;
		}
		// The caller's display, surfaces and context are saved so the preview's state can be
		// restored after drawing.
		EGLDisplay display = EGL14.eglGetCurrentDisplay();
		EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
		EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
		EGLContext context = EGL14.eglGetCurrentContext();
		// The context and its window surface are made on the first recorded frame, on the GL
		// thread, and kept until stop.
		if (eglHolder == null) {
			eglHolder = new EglSurfaceHolder(sharedContext, EglSurfaceHolder.FLAG_RECORDABLE);
			eglSurface = eglHolder.createWindowSurface(inputSurface);
		}
		eglHolder.makeCurrent(eglSurface);
		// draw reads the size of the surface now current, so the frame fills the encoder's size.
		request.listener.draw(request);
		eglHolder.setPresentationTime(eglSurface, timestampNs - pausedTime);
		eglHolder.swapBuffers(eglSurface);
		EGL14.eglMakeCurrent(display, draw, read, context);
		drain();
	}

	// moves what the codec has encoded into the muxer, without waiting
	private void drain() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while (true) {
			// A 0 timeout returns at once; when nothing is ready, or for any other negative code,
			// the last branch ends the loop.
			int index = codec.dequeueOutputBuffer(info, 0);
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				track = muxer.addTrack(codec.getOutputFormat());
				muxer.start();
			} else if (index >= 0) {
				// Config buffers are skipped because the track's format carries them; every buffer
				// is still released.
				if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
				}
				codec.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					break;
				}
			} else {
				break;
			}
		}
	}

	// ends the stream with what the codec has ready, without waiting, and closes the file
	synchronized void stop() {
		if (codec == null) {
			return;
		}
		recording = false;
		paused = false;
		codec.signalEndOfInputStream();
		drain();
		codec.stop();
		codec.release();
		codec = null;
		if (track >= 0) {
			muxer.stop();
			track = -1;
		}
		muxer.release();
		muxer = null;
		if (eglHolder != null) {
			eglHolder.releaseSurface(eglSurface);
			eglHolder.release();
			eglHolder = null;
		}
		if (inputSurface != null) {
			inputSurface.release();
			inputSurface = null;
		}
	}
}
