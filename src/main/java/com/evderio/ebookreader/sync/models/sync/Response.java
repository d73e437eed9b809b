/*
 * Wraps a sync server reply: a success flag, an optional error and the response data holding the
 * per-book results. getLog builds a ResponseLog that keeps the error but reduces the data to each
 * book's scalar fields.
 */
package com.evderio.ebookreader.sync.models.sync;

import com.google.gson.annotations.SerializedName;

public class Response {

    /**
     * A Boolean rather than a boolean, so it is null, not false, when the reply omits it.
     */
    @SerializedName("success")
    private Boolean success;

    @SerializedName("error")
    private ErrorDescription error;

    @SerializedName("response")
    private ResponseData response;


    /**
     * Starting with an empty ResponseData keeps getResponse non-null when the reply has no
     * response field.
     */
    public Response()
    {
        response = new ResponseData();
    }

    public ErrorDescription getError() {
        return error;
    }

    public ResponseLog getLog() {
        return new ResponseLog(error, response);
    }

    public ResponseData getResponse() {
        return response;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setError(ErrorDescription error) {
        this.error = error;
    }

    public void setResponseData(ResponseData response) {
        this.response = response;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public class ResponseLog {
        @SerializedName("error")
        private ErrorDescription error;

        @SerializedName("response")
        private ResponseData.ResponseDataLog response;

        public ResponseLog(ErrorDescription error, ResponseData response)
        {
            this.error = error;
            this.response = response.getLog();
        }
    }
}
