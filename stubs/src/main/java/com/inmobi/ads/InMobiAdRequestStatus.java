/* Stand-in for the InMobi SDK's InMobiAdRequestStatus: a status code and a message (only what the provider calls). */
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    public enum StatusCode {
        NO_FILL, EARLY_REFRESH_REQUEST, GDPR_COMPLIANCE_ENFORCED, REPETITIVE_LOAD, REQUEST_INVALID
    }

    private final StatusCode statusCode;
    private final String message;

    public InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
