/*
 * Stand-in for the maker's utility class com.zalnoren.util.hash.HashObjLongS, which no registry
 * serves: a synchronized Object to long map.
 */
package com.zalnoren.util.hash;

import java.util.NoSuchElementException;

/**
 * Maps objects to long values. Each entry has a slot: <code>keys</code> (null in a free slot)
 * and <code>values</code> share the slot index. A removal only frees its own slot, so callers
 * may walk <code>keys</code> and put or remove while walking.
 */
public class HashObjLongS {
    public Object[] keys;

    public long[] values;

    private int size;

    public HashObjLongS(int capacity) {
        keys = new Object[capacity > 0 ? capacity : 1];
        values = new long[keys.length];
    }

    private int indexOf(Object key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null && (keys[i] == key || keys[i].equals(key))) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void put(Object key, long value) {
        int i = indexOf(key);
        if (i < 0) {
            for (i = 0; i < keys.length && keys[i] != null; i++);
            if (i == keys.length) {
                Object[] k = new Object[keys.length * 2];
                long[] v = new long[k.length];
                System.arraycopy(keys, 0, k, 0, keys.length);
                System.arraycopy(values, 0, v, 0, values.length);
                keys = k;
                values = v;
            }
            keys[i] = key;
            size++;
        }
        values[i] = value;
    }

    /**
     * @throws NoSuchElementException if the key has no entry
     */
    public synchronized long get(Object key) {
        int i = indexOf(key);
        if (i < 0) {
            throw new NoSuchElementException(String.valueOf(key));
        }
        return values[i];
    }

    public synchronized void remove(Object key) {
        int i = indexOf(key);
        if (i >= 0) {
            keys[i] = null;
            values[i] = 0;
            size--;
        }
    }

    public synchronized void removeAll() {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = null;
            values[i] = 0;
        }
        size = 0;
    }

    public synchronized int size() {
        return size;
    }
}
