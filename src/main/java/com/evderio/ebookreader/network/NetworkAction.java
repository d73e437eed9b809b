package com.evderio.ebookreader.network;

import java.io.InputStream;

/**
 * A network operation: executed once against an url, it reports its result code to its
 * {@link EndNetworkActionListener} and then gives access to the received content.
 */
public interface NetworkAction {

	/**
	 * Result of a network operation
	 */
	enum Code {
		OK,
		ERROR,
		CANCELED_BY_USER,
		CERTIFICATE,
		NO_INTERNET_ESTABLISHED,
		NO_SPACE_ON_DEVICE,
		OUT_OF_MEMORY,
		SERVER_MESSAGE,
		TIMEOUT
	}

	void execute(String url);

	String getOperationID();

	void setEndNetworkOperationListener(EndNetworkActionListener listener);

	String getContentAsString();

	InputStream getContentAsStream();

	boolean isCanceled();
}
