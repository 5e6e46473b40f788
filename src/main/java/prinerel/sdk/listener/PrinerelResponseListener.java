/*
 * Callback pair receiving either the typed answer or an error with its exception.
 */
package prinerel.sdk.listener;

public interface PrinerelResponseListener<T> {
    void onResponse(T response);

    void onError(String errorMessage, Exception ex);
}
