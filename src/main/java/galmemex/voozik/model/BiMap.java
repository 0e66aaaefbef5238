package galmemex.voozik.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One-to-one map that can be read both ways: key to value and value to key.
 */
public class BiMap<K, V> {
    private final Map<K, V> values = new HashMap<>();
    private final Map<V, K> keys = new HashMap<>();

    public void put(K key, V value) {
        // Drop earlier pairings of either side so both directions stay one-to-one
        keys.remove(values.remove(key));
        values.remove(keys.remove(value));
        values.put(key, value);
        keys.put(value, key);
    }

    public V get(K key) {
        return values.get(key);
    }

    public K getKey(V value) {
        return keys.get(value);
    }

    public boolean containsKey(K key) {
        return values.containsKey(key);
    }

    public boolean containsValue(V value) {
        return value != null && keys.containsKey(value);
    }

    public void removeValue(V value) {
        values.remove(keys.remove(value));
    }

    public int size() {
        return values.size();
    }
}
