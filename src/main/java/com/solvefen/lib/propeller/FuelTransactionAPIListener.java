package com.solvefen.lib.propeller;

import android.os.Bundle;

/**
 * Receives the transaction server's responses. success is false when the connection failed, and
 * the bundle then is null.
 */
interface FuelTransactionAPIListener {

	/**
	 * Check success first; bundle is null when it is false.
	 */
	void fuelTransactionAPICallback(boolean success, Bundle bundle);
}
