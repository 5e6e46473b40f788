/*
 * Times one HTTP request from the moment it is constructed and reports it once through
 * PrineRelEventManager.trackHTTPRequest. The report carries the URL, method, start and duration in
 * seconds, status code, payload sizes and any error. Payload sizes stay -1 until set. The ended
 * flag makes the first end call the only one that reports; later calls return at once.
 */
package prinerel.sdk.base;

public class AMRHTTPRequestTrace {

    private final String url;
    private final String method;
    private final long startTimeMs;

    private long requestPayloadSize = -1;
    private long responsePayloadSize = -1;
    private boolean ended = false;

    AMRHTTPRequestTrace(String url, String method) {
        this.url = url;
        this.method = method;
        this.startTimeMs = System.currentTimeMillis();
    }

    public void setRequestPayloadSize(long size) {
        requestPayloadSize = size;
    }

    public void setResponsePayloadSize(long size) {
        responsePayloadSize = size;
    }

    public void endWithStatusCode(int statusCode) {
        if (ended) return;
        ended = true;
        // Example: started at 1,000 ms and ended at 3,500 ms gives 2.5 s, and the start is sent as
        // 1.0 s.
        double durationS = (System.currentTimeMillis() - startTimeMs) / 1000.0;
        PrineRelEventManager.getInstance().trackHTTPRequest(
                url, method, startTimeMs / 1000.0, durationS, statusCode,
                requestPayloadSize, responsePayloadSize, null);
    }

    public void endWithError(Exception e) {
        if (ended) return;
        ended = true;
        double durationS = (System.currentTimeMillis() - startTimeMs) / 1000.0;
        // Error endings report status code 0 and pass the exception along.
        PrineRelEventManager.getInstance().trackHTTPRequest(
                url, method, startTimeMs / 1000.0, durationS, 0,
                requestPayloadSize, responsePayloadSize, e);
    }

    public void endWithError(String errorMessage) {
        endWithError(errorMessage != null ? new Exception(errorMessage) : new Exception());
    }
}
