/*
 * Keeps one lazily created map from callback identifier to observer, guarded by the instance lock.
 * Registering an identifier again replaces its observer, and notifying an identifier with no
 * observer does nothing.
 */
package prinerel.sdk.aasads.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands what a full-screen ad's screen notifies to the observer registered for its callback
 * identifier.
 */
public class AASFullScreenAdObservable {
    private static AASFullScreenAdObservable instance;
    private final Map<Long, Observer> observers = new HashMap<>();

    public interface Observer {
        void onAction(String action, Object extra);
    }

    public static synchronized AASFullScreenAdObservable getInstance() {
        if (instance == null)
            instance = new AASFullScreenAdObservable();
        return instance;
    }

    public synchronized void register(Long callBackIdentifier, Observer observer) {
        observers.put(callBackIdentifier, observer);
    }

    public synchronized void unregister(Long callBackIdentifier) {
        observers.remove(callBackIdentifier);
    }

    public void notifyObservers(Long callBackIdentifier, String action, Object extra) {
        Observer observer;
        // Only the lookup holds the lock, so other threads are not held while the observer runs,
        // and an observer may unregister itself inside onAction.
        synchronized (this) {
            observer = observers.get(callBackIdentifier);
        }
        if (observer != null)
            observer.onAction(action, extra);
    }
}
