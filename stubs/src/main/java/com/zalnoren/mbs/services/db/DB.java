/*
 * Stand-in for the platform's DB service com.zalnoren.mbs.services.db.DB, which no registry
 * serves: a tree of named nodes holding typed values, kept in one file.
 */
package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A node is addressed by a String[] path that ends at its first null entry. Values (Byte, Short,
 * Integer, byte[]) are kept by their full path; a node exists while it or a node below it holds
 * a value. Every change is written to the file.
 */
public class DB {
    private File file;

    /** Path ("a/b/c") to value. */
    private Hashtable values = new Hashtable();

    /**
     * @param file the file the tree is kept in; read at once when it exists
     */
    public DB(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                try {
                    values = (Hashtable) in.readObject();
                } finally {
                    in.close();
                }
            } catch (ClassNotFoundException e) {
                throw new IOException(e.toString());
            }
        }
    }

    private static String key(String[] path) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < path.length && path[i] != null; i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(path[i]);
        }
        return sb.toString();
    }

    /**
     * @return the names of the node's children, none when it has no children
     */
    public synchronized String[] list(String[] path, byte type) throws IOException {
        String prefix = key(path) + '/';
        Vector names = new Vector();
        for (Enumeration e = values.keys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            if (k.startsWith(prefix)) {
                String name = k.substring(prefix.length());
                int end = name.indexOf('/');
                if (end >= 0) {
                    name = name.substring(0, end);
                }
                if (!names.contains(name)) {
                    names.addElement(name);
                }
            }
        }
        String[] ret = new String[names.size()];
        names.copyInto(ret);
        return ret;
    }

    public synchronized boolean isPresent(String[] path) throws IOException {
        String k = key(path);
        if (values.containsKey(k)) {
            return true;
        }
        for (Enumeration e = values.keys(); e.hasMoreElements();) {
            if (((String) e.nextElement()).startsWith(k + '/')) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the node and every node below it; a missing node is no error.
     */
    public synchronized void delete(String[] path) throws IOException {
        String k = key(path);
        Vector gone = new Vector();
        for (Enumeration e = values.keys(); e.hasMoreElements();) {
            String n = (String) e.nextElement();
            if (n.equals(k) || n.startsWith(k + '/')) {
                gone.addElement(n);
            }
        }
        for (int i = 0; i < gone.size(); i++) {
            values.remove(gone.elementAt(i));
        }
        if (!gone.isEmpty()) {
            save();
        }
    }

    /**
     * Stores the value at the node, making the nodes on the way.
     * @param type the value's type code; the value keeps its own class
     */
    public synchronized void setValue(String[] path, Object value, byte type) throws IOException {
        values.put(key(path), value);
        save();
    }

    /**
     * @return the node's value, or null when it holds none
     */
    public synchronized Object getValue(String[] path) throws IOException {
        return values.get(key(path));
    }

    private void save() throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(values);
        } finally {
            out.close();
        }
    }
}
