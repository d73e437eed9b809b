package com.evderio.ebookreader.network;

/**
 * Listener for receiving events from network
 */
public interface EndNetworkActionListener {
	/**
	 * Called when network operation is finished
	 * @param aAction object of finished network operation
	 * @param aCode status of operation execution
	 */
    void onEndNetworkOperation(NetworkAction aAction, NetworkAction.Code aCode);
}
