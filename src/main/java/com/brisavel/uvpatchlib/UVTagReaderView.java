package com.brisavel.uvpatchlib;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Camera preview of the scan screen, added to its parent view. While the scan is not paused, preview frames
 * go one at a time to a UVTagReader on a worker thread, and what it finds comes back to the listener on the
 * UI thread: whether a patch is in view, then the mean UVA once the reader has one.
 */
public class UVTagReaderView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private final Activity activity;
	private final UVTagReader reader = new UVTagReader();
	private UVTagReader.UVTagReaderListener listener;
	private Camera camera;
	private Handler worker;
	private volatile boolean paused = false, analysing = false;
	private boolean hasSurface = false;

	public UVTagReaderView(Activity activity, int parentViewId) {
		super(activity);
		this.activity = activity;
		getHolder().addCallback(this);
		((ViewGroup) activity.findViewById(parentViewId)).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void onResume(Activity activity) {
		HandlerThread thread = new HandlerThread("UVTagReader");
		thread.start();
		worker = new Handler(thread.getLooper());
		camera = Camera.open();
		// the back camera is mounted at 90 degrees to the portrait screen
		camera.setDisplayOrientation(90);
		camera.setPreviewCallback(this);
		if (hasSurface) surfaceCreated(getHolder());
	}

	public void onPause(Activity activity) {
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
		worker.getLooper().quitSafely();
	}

	public void pauseScan() {
		paused = true;
	}

	public void resumeScan() {
		paused = false;
	}

	public void setUVTagReaderListener(UVTagReader.UVTagReaderListener listener) {
		this.listener = listener;
	}

	public void setHeightCenter(float heightCenter) {
		reader.setHeightCenter(heightCenter);
	}

	/**
	 * The patch's rotation in degrees, for the reader; View's setRotation(float) would turn the preview.
	 */
	public void setRotation(int rotation) {
		reader.setRotation(rotation);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera == null) return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * Frames that come while the scan is paused or the last frame is still being read are dropped. A frame
	 * with no patch in view in low light asks for the bad-lighting warning, which pauses the scan.
	 */
	@Override
	public void onPreviewFrame(final byte[] frame, Camera previewCamera) {
		if (paused || analysing || listener == null) return;
		analysing = true;
		final Camera.Parameters parameters = previewCamera.getParameters();
		worker.post(new Runnable() {
			@Override
			public void run() {
				Result result = null;
				try {
					result = reader.analyseFrame(activity, parameters, frame);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (result == null && listener.getLux() <= 100) {
					paused = true;
					listener.showBadLightingConditions();
				}
				final Result read = result;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						analysing = false;
						if (camera == null) return;
						// computeResults gives the mean (a decimal) every second frame with a patch, else a frame count
						boolean hasMean = read != null && read.resultString.contains(".");
						listener.isPatchBeingAnalyzed(read != null, hasMean);
						listener.onScanned(hasMean ? read.resultString : "", frame, parameters.getPreviewSize().width, parameters.getPreviewSize().height, read != null ? read.colours : null);
					}
				});
			}
		});
	}
}
