package com.tordabex.connection;

import com.koushikdutta.ion.HeadersResponse;

/**
 * What one HTTP client gave back: the body, the exception if the request failed, and the status
 * line.
 */
public class ServerResponse {

    private String body;
    private Exception exception;
    private HeadersResponse headers;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public HeadersResponse getHeaders() {
        return headers;
    }

    public void setHeaders(HeadersResponse headers) {
        this.headers = headers;
    }
}
