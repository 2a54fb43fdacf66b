package com.core.network.ws;

/**
 * Simple encapsulation of HTTP reply for REST.
 *
 */
public class WsHTTPResponse<T> {
    private WsHTTPError error;
    private T expectedResponse;
    private long bytesSent;
    private long bytesReceived;

    /**
     * True if there was no HTTP error
     */
    public boolean ok(){
        // true whenever no error is set, even when the body is null. A 304 is stored as an error,
        // so ok() is false for it.
        return this.error == null;
    }

    public boolean notModified() {
        return this.error != null && this.error.getCode() == 304;
    }

    /**
     * Returns true if response is valid - contains no errors and contains expected response object
     * @return
     */
    public boolean isValid(){
        // Stricter than ok(): it also needs a parsed body.
        return this.error == null && this.expectedResponse != null;
    }

    // Getters & setters

    public T getExpectedResponse() {
        return expectedResponse;
    }

    public WsHTTPError getError() {
        return error;
    }

    public void setError(WsHTTPError error) {
        this.error = error;
    }

    public void setExpectedResponse(T expectedResponse) {
        this.expectedResponse = expectedResponse;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public long getBytesTransferred() {
        // Sums both counters. For example, 200 bytes sent plus 1500 received gives 1700.
        return this.bytesReceived + this.bytesSent;
    }
}
