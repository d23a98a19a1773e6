package com.meizu.wifiadmin.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Maps each key to a list of values, creating the list on the first addValue and keeping
 * duplicates in insertion order. getValues returns the stored list itself, or an empty immutable
 * list for a key never added.
 */
public class MultiValueMap<K, V> {

    private final HashMap<K, List<V>> map;

    public MultiValueMap() {
        map = new HashMap<K, List<V>>();
    }

    public List<V> getValues(K key) {
        final List<V> values = this.map.get(key);
        return values == null ? Collections.<V>emptyList() : values;
    }

    public void addValue(K key, V value) {
        List<V> values = this.map.get(key);
        if (values == null) {
            values = new ArrayList<V>(3);
            this.map.put(key, values);
        }
        values.add(value);
    }
}
