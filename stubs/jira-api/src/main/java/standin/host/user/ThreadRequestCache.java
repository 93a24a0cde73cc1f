// Stand-in for Jira's RequestCache: values of the current request, kept per thread until RequestScope.clear().
package standin.host.user;

import com.atlassian.jira.cache.request.RequestCache;
import standin.host.RequestScope;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** A loading cache of the current thread's request; keys are normalised by {@code keyOf}. */
public final class ThreadRequestCache<K, V> implements RequestCache<K, V> {

    private final ThreadLocal<Map<K, V>> values = ThreadLocal.withInitial(HashMap::new);
    private final Function<K, K> keyOf;
    private final Function<K, V> loader;

    public ThreadRequestCache(Function<K, K> keyOf, Function<K, V> loader) {
        this.keyOf = keyOf;
        this.loader = loader;
        RequestScope.onClear(values::remove);
    }

    /** The cached value, loaded on first use in this request. */
    @Override
    public V get(K key) {
        return values.get().computeIfAbsent(keyOf.apply(key), loader);
    }

    /** The cached value, else the supplier's, which is then cached. */
    @Override
    public V get(K key, Supplier<V> supplier) {
        return values.get().computeIfAbsent(keyOf.apply(key), k -> supplier.get());
    }

    @Override
    public void remove(K key) {
        values.get().remove(keyOf.apply(key));
    }
}
