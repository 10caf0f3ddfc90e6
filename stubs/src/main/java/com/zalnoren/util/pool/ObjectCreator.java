/*
 * Stand-in for the maker's utility interface com.zalnoren.util.pool.ObjectCreator, which no
 * registry serves: makes the objects of an ObjectPool.
 */
package com.zalnoren.util.pool;

public interface ObjectCreator {
    /**
     * @return a new object for the pool
     */
    public Object getInstance() throws Exception;
}
