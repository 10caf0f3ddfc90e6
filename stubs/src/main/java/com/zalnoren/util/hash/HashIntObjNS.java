/*
 * Stand-in for the maker's utility class com.zalnoren.util.hash.HashIntObjNS, which no registry
 * serves: an int to Object map, not synchronized, built on java.util.Hashtable.
 */
package com.zalnoren.util.hash;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps int keys to objects. <code>keys</code> holds the keys in use; callers walk it and skip
 * keys whose <code>get</code> is null.
 */
public class HashIntObjNS {
    /** The keys in use, rebuilt when a key is added or removed. */
    public int[] keys = new int[0];

    private Hashtable map;

    public HashIntObjNS() {
        this(11);
    }

    public HashIntObjNS(int capacity) {
        map = new Hashtable(capacity > 0 ? capacity : 1);
    }

    public void put(int key, Object value) {
        if (map.put(new Integer(key), value) == null) {
            updateKeys();
        }
    }

    public Object get(int key) {
        return map.get(new Integer(key));
    }

    /**
     * @return the value the key had, or null
     */
    public Object remove(int key) {
        Object old = map.remove(new Integer(key));
        if (old != null) {
            updateKeys();
        }
        return old;
    }

    public void removeAll() {
        map.clear();
        updateKeys();
    }

    public int size() {
        return map.size();
    }

    private void updateKeys() {
        int[] k = new int[map.size()];
        int i = 0;
        for (Enumeration e = map.keys(); e.hasMoreElements();) {
            k[i++] = ((Integer) e.nextElement()).intValue();
        }
        keys = k;
    }
}
