/*
 * Grabs one rendered frame into a Bitmap on a dedicated "ScreenShot" thread that shares the
 * caller's EGL context. start() creates the EGL holder if needed, launches the thread and blocks
 * until its looper handler exists. It then queues a config message (path, quality, grabber size)
 * followed by a capture request. On that thread the request's listener draws the frame, the
 * grabber reads it back and CaptureListener gets the result. Release and quit messages then free
 * the grabber and EGL holder and end the loop. lock guards running, ready and handler between the
 * calling and capture threads.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.gles.egl.EglSurfaceHolder;
import com.gles.egl.ScreenGrabber;

import java.io.IOException;
import java.lang.ref.WeakReference;

class ScreenCapture implements Runnable {
	private String outputPath;
	private int quality;
	private Object lock = new Object();
	private volatile CaptureHandler handler;
	private ScreenGrabber grabber;
    private EglSurfaceHolder eglHolder;
	private boolean running;
	private boolean ready;
	private CaptureListener listener;
	public static interface CaptureListener {
		void onCapture(Bitmap bitmap);
	}
	public ScreenCapture(CaptureListener listener) {
		super();
		this.listener = listener;
	}
	private class CaptureConfig {
		int width;
		int height;
		String path;
		int quality;
		public CaptureConfig(int width, int height, String path, int quality) {
			super();
			this.width = width;
			this.height = height;
			this.path = path;
			this.quality = quality;
		}
		@Override
		public String toString() {
			return "TexturePreviewConfig [mWidth=" + width + ", mHeight=" + height + ", mfilepath=" + path + "]";
		}
	}
	public  void start(EGLContext eglContext,int width,int height,String imgPath,int quality,CaptureRequest req) {
		// Made on the calling thread; a finished capture releases and nulls it, so the next start
		// builds a fresh one.
		if (eglHolder == null) {
			eglHolder = new EglSurfaceHolder(eglContext, 0);
		}
		this.startCapture(new CaptureConfig(width, height, imgPath, quality));
		this.requestCapture(req);
	}
	public String getOutputPath() {
		return outputPath;
	}
	public int getQuality() {
		return quality;
	}
	public void startCapture(CaptureConfig config) {
		synchronized (lock) {
			// A start while the thread is still running is ignored entirely, including its config.
			if (running) {
				Log.w("EglShotView", "Previewer thread already running");
				return;
			}
			running = true;
			new Thread(this, "ScreenShot").start();
			// wait until the capture thread has created its handler
			while (!ready) {
				try {
					// InterruptedException is swallowed and the wait repeats, so this returns only
					// after ready is set.
					lock.wait();
				} catch (InterruptedException ie) {
				}
			}
		}
		handler.sendMessage(handler.obtainMessage(0, config));
	}
	/**
	 * Release is queued before quit, so the grabber and EGL holder are freed before the looper
	 * stops.
	 */
	public void releaseHandler() {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(1));
			handler.sendMessage(handler.obtainMessage(5));
		}
	}
	public void requestCapture(CaptureRequest req) {
		synchronized (lock) {
			// A request made before the thread is ready is silently dropped.
			if (!ready){
				return;
			}
			handler.sendMessage(handler.obtainMessage(2, 0, 0, req));
		}
	}

	@Override
	public void run() {
		Looper.prepare();
		synchronized (lock) {
			handler = new CaptureHandler(this);
			ready = true;
			lock.notify();
		}
		Looper.loop();
		// After quit, the state is reset so a later startCapture can launch a new thread.
		synchronized (lock) {
			running = false;
			ready = false;
			handler = null;
		}
	}

	// messages: 0 config, 1 release, 2 capture request, 5 quit
	private static class CaptureHandler extends Handler {
		/**
		 * Held weakly so the looper's handler does not keep the ScreenCapture alive; messages
		 * arriving after it is collected are logged and dropped.
		 */
		private WeakReference<ScreenCapture> weakCapture;
		public CaptureHandler(ScreenCapture capture) {
			weakCapture = new WeakReference<ScreenCapture>(capture);
		}
		@Override
		public void handleMessage(Message inputMessage) {
			int what = inputMessage.what;
			Object obj = inputMessage.obj;
			ScreenCapture capture = weakCapture.get();
			if (capture == null) {
				Log.w("EglShotView", "PreviewerHandler.handleMessage: Previewer is null");
				return;
			}
			switch (what) {
			case 2:
				capture.handleRequest((CaptureRequest) obj);
				break;
			case 0: {
				capture.applyConfig((CaptureConfig) obj);
			}
				break;
			case 1: {
				capture.finishCapture();
			}
				break;
			case 5:
				Looper.myLooper().quit();
				break;
			default:
				throw new RuntimeException("Unhandled msg what=" + what);
			}
		}

	}

	private void applyConfig(CaptureConfig config) {
		outputPath = config.path;
		quality = config.quality;
		createGrabber( config.width, config.height);
	}

	/**
	 * With no draw listener nothing is grabbed and CaptureListener is not called. Either way the
	 * thread releases and quits after one request.
	 */
	private void handleRequest(CaptureRequest request) {
		if (request.listener != null) {
			request.listener.draw(request);
			captureBitmap();		
		}
		releaseHandler();
	}
	private void finishCapture() {
		releaseResources();
	}
	/**
	 * An IOException from the grab reaches the listener as a null bitmap.
	 */
	private void captureBitmap() {
		try {
			Bitmap bmp = grabber.grabBitmap();
			if (listener != null) {
				listener.onCapture(bmp);
			}
		} catch(IOException ex) {
			if (listener != null) {
				listener.onCapture(null);
			}
		}
	}
	private void createGrabber(int width,int height) {
		grabber = new ScreenGrabber(eglHolder,width, height);
		grabber.prepare();
	}
	private void releaseResources() {
		if (grabber != null) {
			grabber.release();
			grabber = null;
		}
		if (eglHolder != null) {
			eglHolder.release();
			eglHolder = null;
		}
	}
}
