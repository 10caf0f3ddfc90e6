/*
 * A blocking FIFO of objects guarded by the instance's own monitor: enqueue appends at the tail
 * and insert pushes at the head, both waking every waiter, while dequeue blocks until an element
 * exists and then removes and returns the head.
 */
package org.welnetra.services.ehs.util;

import java.util.Vector;

/**
 * The send queue of a connection manager: senders put commands in, the driver's worker takes
 * them out in order. All methods are synchronized, so senders and the worker may use it at once.
 */
public class Queue {
    /**
     * Index 0 is the head; 11 is only the initial capacity, and the Vector grows as elements are
     * added.
     */
    private Vector elements = new Vector(11);

    /**
     * Adds an element at the tail and wakes a waiting <code>dequeue</code>.
     * @param obj the element to add
     */
    public synchronized void enqueue(Object obj) {
        elements.addElement(obj);
        notifyAll();
    }

    /**
     * Adds an element at the head, so it is the next one taken out.
     * @param obj the element to add
     */
    public synchronized void insert(Object obj) {
        elements.insertElementAt(obj, 0);
        notifyAll();
    }

    /**
     * Takes the element at the head, waiting until there is one.
     * @return the element at the head
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public synchronized Object dequeue() throws InterruptedException {
        // A loop rather than an if, because notifyAll wakes every waiting thread and another one
        // may take the element first.
        while (elements.isEmpty()) {
            wait();
        }
        Object obj = elements.elementAt(0);
        elements.removeElementAt(0);
        return obj;
    }

    /**
     * @return true if the queue holds no element
     */
    public synchronized boolean isEmpty() {
        return elements.isEmpty();
    }
}
