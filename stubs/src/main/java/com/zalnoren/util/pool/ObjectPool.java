/*
 * Stand-in for the maker's utility class com.zalnoren.util.pool.ObjectPool, which no registry
 * serves: a pool that keeps up to a maximum of released objects.
 */
package com.zalnoren.util.pool;

import java.util.Vector;

/**
 * Objects come from the creator, or with a null creator from <code>getInstance</code>, which a
 * subclass overrides.
 */
public class ObjectPool implements ObjectCreator {
    private ObjectCreator creator;

    private int max;

    private Vector free;

    public ObjectPool(ObjectCreator creator, int max, int min) {
        this.creator = creator == null ? this : creator;
        this.max = max;
        free = new Vector(max);
        for (int i = 0; i < min; i++) {
            releaseObject(newObject());
        }
    }

    public Object getInstance() throws Exception {
        throw new InstantiationException("No object creator");
    }

    private Object newObject() {
        try {
            return creator.getInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * @return a pooled object, or a new one when the pool is empty
     */
    public Object getObject() {
        synchronized (free) {
            if (!free.isEmpty()) {
                Object obj = free.lastElement();
                free.removeElementAt(free.size() - 1);
                return obj;
            }
        }
        return newObject();
    }

    /**
     * @return true if the pool kept the object, false if it was full
     */
    public boolean releaseObject(Object obj) {
        synchronized (free) {
            if (obj == null || free.size() >= max) {
                return false;
            }
            free.addElement(obj);
            return true;
        }
    }
}
