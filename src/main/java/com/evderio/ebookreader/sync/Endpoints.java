/*
 * Declares the single sync call, a POST of a SyncRequest body to v1/sync that is answered as an
 * Observable Response.
 */
package com.evderio.ebookreader.sync;

import com.evderio.ebookreader.sync.models.sync.Response;
import com.evderio.ebookreader.sync.models.sync.SyncRequest;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface Endpoints {

   @POST("v1/sync")
   Observable<Response> sync(@Body SyncRequest syncRequest);
}
