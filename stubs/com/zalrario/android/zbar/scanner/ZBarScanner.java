/*
 * Stand-in (stubs/) for the ZBar scanner library's ZBarScanner: a camera device with no camera.
 * scan() is where a code comes in (what the camera would have decoded, e.g. from a test): while
 * scanning, a code of one of the set modes (ZBar symbol types, e.g. 13 EAN-13, 64 QR, 128 Code 128;
 * all when none are set) goes to the ResultListener of the fragment's activity, on the main thread.
 */
package com.zalrario.android.zbar.scanner;

import android.os.Handler;
import android.os.Looper;

public class ZBarScanner {
	private final ZBarFragment fragment;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int[] modes;
	private boolean scanning;

	ZBarScanner(ZBarFragment fragment) {
		this.fragment = fragment;
	}

	public void setModes(int[] modes) {
		this.modes = modes;
	}

	public void startScanning() {
		scanning = true;
	}

	public void stopScanning() {
		scanning = false;
	}

	public boolean isScanning() {
		return scanning;
	}

	public void scan(int symbolType, final String text) {
		if (!scanning || !scans(symbolType)) {
			return;
		}
		handler.post(() -> {
			if (fragment.getActivity() instanceof ZBarFragment.ResultListener) {
				((ZBarFragment.ResultListener) fragment.getActivity()).onResult(text);
			}
		});
	}

	private boolean scans(int symbolType) {
		if (modes == null) {
			return true;
		}
		for (int mode : modes) {
			if (mode == symbolType) {
				return true;
			}
		}
		return false;
	}
}
