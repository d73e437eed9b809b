/*
 * Generic marker interface for use cases, with the Listener callback that receives asynchronous
 * results.
 */
package com.evderio.ebookreader.usecases;

public interface UseCase<REQUEST, RESPONSE> {

	interface Listener<RESPONSE> {
		void onResult(RESPONSE result);
	}

}
