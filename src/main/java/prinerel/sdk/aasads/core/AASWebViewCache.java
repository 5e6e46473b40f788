/*
 * Keeps one lazily created map under the instance lock, so entries can be put, read and removed
 * from any thread; removing an entry only drops it, and destroying its web view is left to the
 * caller, as AASAdViewController.cleanUp does.
 */
package prinerel.sdk.aasads.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Loaded ads' web views, under their callback identifiers, until their screen shows them.
 */
public class AASWebViewCache {
    private static AASWebViewCache instance;
    private final Map<Long, AASWebViewController> cache = new HashMap<>();

    public static synchronized AASWebViewCache getInstance() {
        if (instance == null)
            instance = new AASWebViewCache();
        return instance;
    }

    public synchronized void put(Long callBackIdentifier, AASWebViewController controller) {
        cache.put(callBackIdentifier, controller);
    }

    public synchronized AASWebViewController getFromCache(Long callBackIdentifier) {
        return cache.get(callBackIdentifier);
    }

    public synchronized void remove(Long callBackIdentifier) {
        cache.remove(callBackIdentifier);
    }
}
