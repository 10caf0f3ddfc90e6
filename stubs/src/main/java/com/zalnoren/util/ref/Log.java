/*
 * Stand-in for the maker's logging class com.zalnoren.util.ref.Log, which no registry serves:
 * writes categorised lines to a file, and to the console while printing on the console is on.
 */
package com.zalnoren.util.ref;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Each tracer category has an id and an on/off switch. Category 0 is DEBUG, category 1
 * PRINT_ON_CONSOLE.
 */
public class Log {
    public static final int DEBUG = 0;

    public static final int PRINT_ON_CONSOLE = 1;

    /** Switches by category id (Integer to Boolean). */
    protected Hashtable levels = new Hashtable();

    private PrintWriter out;

    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * @param fileName the file the lines are appended to
     */
    public Log(String fileName) {
        try {
            out = new PrintWriter(new FileWriter(fileName, true), true);
        } catch (IOException e) {
            System.err.println("[Log] Cannot open " + fileName + ": " + e);
        }
    }

    /**
     * @return true if the category's switch is on
     */
    public boolean getLevel(int id) {
        return Boolean.TRUE.equals(levels.get(new Integer(id)));
    }

    public void setLevel(int id, boolean on) {
        levels.put(new Integer(id), Boolean.valueOf(on));
    }

    /**
     * @return true if the DEBUG switch is on
     */
    public boolean getDebug() {
        return getLevel(DEBUG);
    }

    public void logInfo(String header, int level, String message) {
        if (getLevel(level)) {
            write("INFO", header, level, message, null);
        }
    }

    public void logError(String header, int level, String message, Throwable exc) {
        if (getLevel(level)) {
            write("ERROR", header, level, message, exc);
        }
    }

    public void logDebug(String header, int level, String message, Throwable exc) {
        if (getDebug() && getLevel(level)) {
            write("DEBUG", header, level, message, exc);
        }
    }

    /** Writes the line whatever the switches. */
    public void info(String message) {
        write("INFO", "", -1, message, null);
    }

    /** Writes the line while DEBUG is on. */
    public void debug(String message, Throwable exc) {
        if (getDebug()) {
            write("DEBUG", "", -1, message, exc);
        }
    }

    protected synchronized void write(String kind, String header, int level, String message,
                                      Throwable exc) {
        StringBuffer sb = new StringBuffer(80);
        sb.append(format.format(new Date())).append(' ').append(kind);
        if (level >= 0) {
            sb.append(" [").append(level).append(']');
        }
        if (header != null && header.length() > 0) {
            sb.append(' ').append(header).append(':');
        }
        sb.append(' ').append(message);
        if (exc != null) {
            sb.append(" (").append(exc).append(')');
        }
        String line = sb.toString();
        if (out != null) {
            out.println(line);
        }
        if (getLevel(PRINT_ON_CONSOLE)) {
            System.out.println(line);
        }
    }

    public synchronized void close() {
        if (out != null) {
            out.close();
            out = null;
        }
    }
}
