package prinerel.sdk.base;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp Interceptor that tracks HTTP request performance using PrineRel SDK analytics.
 */
public class PrineRelHttpTrackingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        String method = request.method();
        // Timing starts before proceed, so the duration covers the rest of the chain and the network
        // up to the response's headers.
        long startTimeMs = System.currentTimeMillis();
        double startedAtSeconds = startTimeMs / 1000.0;
        
        // Calculate request size
        long requestSize = 0;
        // contentLength() is -1 when unknown, in which case the size stays 0.
        if (request.body() != null && request.body().contentLength() >= 0) {
            requestSize = request.body().contentLength();
        }
        
        Response response = null;
        int statusCode = 0;
        long responseSize = 0;
        Exception error = null;
        
        try {
            response = chain.proceed(request);
            statusCode = response != null ? response.code() : 0;
            // Try to get response size from the response body
            if (response != null) {
                try {
                    // The body's declared length, so the body is neither read nor buffered here;
                    // -1 (unknown) leaves the size at 0.
                    long contentLength = response.body().contentLength();
                    responseSize = Math.max(0, contentLength);
                } catch (Exception ignored) {
                    // Ignore if we can't get response size
                }
            }
            
            return response;
        } catch (IOException e) {
            // The IOException is rethrown unchanged; the finally block still records the request
            // with status 0.
            error = e;
            throw e;
        } finally {
            // This runs on both success and failure, so each intercepted request is reported
            // exactly once.
            long durationMs = System.currentTimeMillis() - startTimeMs;
            double durationSeconds = durationMs / 1000.0;
            
            PrineRelEventManager.getInstance().trackHTTPRequest(
                    url,
                    method,
                    startedAtSeconds,
                    durationSeconds,
                    statusCode,
                    requestSize,
                    responseSize,
                    error
            );
        }
    }
}
