/*
 * Lazily creates one shared single-thread executor, so tasks submitted to it run one at a time in
 * the order they were given.
 */
package prinerel.sdk.aasads.core;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The ad SDK's one background executor: initialisation and ad requests run on it.
 */
public class AASRemoteLoader {
    private static AASRemoteLoader instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AASRemoteLoader");
        // A daemon thread never holds up the runtime's exit while it sits idle.
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized AASRemoteLoader getInstance() {
        if (instance == null)
            instance = new AASRemoteLoader();
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }
}
