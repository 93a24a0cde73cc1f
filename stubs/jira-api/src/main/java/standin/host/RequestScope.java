// Stand-in for the host's request scope: drops the thread-bound state of one request (user, request caches).
package standin.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-bound request state of the host services. Components register a clear hook with
 * {@link #onClear(Runnable)}; the runner calls {@link #clear()} before and after each HTTP request,
 * so nothing of one request is seen by the next on the same thread.
 */
public final class RequestScope {

    private static final List<Runnable> HOOKS = new CopyOnWriteArrayList<>();

    private RequestScope() {
    }

    /** Registers a hook that drops one component's state of the calling thread. */
    public static void onClear(Runnable hook) {
        HOOKS.add(hook);
    }

    /** Drops all request state of the calling thread. */
    public static void clear() {
        for (Runnable hook : HOOKS) {
            hook.run();
        }
    }
}
