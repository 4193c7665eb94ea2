/*
 * Callback that gets the parallel address and model-type lists and a cancelled flag when a scan
 * ends.
 */
package com.quabevan.app;

import java.util.ArrayList;

public interface ScanResultListener {
	void onScanComplete(ArrayList<String> addresses, ArrayList<String> modelTypes, boolean cancelled);
}
