/*
 * Stand-in (stubs/) for the ZBar scanner library's ZBarFragment: a camera device, so a plain
 * support Fragment with a plain view. Its scanner scans while the fragment is resumed; a code it
 * reads goes to the host activity's ResultListener (see ZBarScanner.scan).
 */
package com.zalrario.android.zbar.scanner;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ZBarFragment extends Fragment {

	public interface ResultListener {
		void onResult(String text);
	}

	private final ZBarScanner scanner = new ZBarScanner(this);

	public ZBarScanner getScanner() {
		return scanner;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(inflater.getContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		scanner.startScanning();
	}

	@Override
	public void onPause() {
		scanner.stopScanning();
		super.onPause();
	}
}
