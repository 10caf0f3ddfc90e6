package com.zalnoren.mbs.impl.services.ehs;

import com.zalnoren.util.hash.HashIntObjNS;

/**
 * Provides supported tracer categories for the EHS bundle.
 * 
 */
class TracerMaps {
    /**
     * Built on first use and then reused for every later call.
     */
    private static HashIntObjNS config;

    /**
     * Identifies the EHS network controller tracer category. All
     * activities associated with the EHS network controller will be recorded
     * via this category.
     */
    public static final int EHS_NETWORKCONTROLLER_LOG = 2;

    /**
     * Identifies the EHS modem controller tracer category. All
     * activities associated with the EHS modem controller will be recorded
     * via this category.
     */
    public static final int EHS_MODEMCONTROLLER_LOG = 3;

    /**
     * Identifies the EHS device tracer category. All
     * activities associated with the EHS device controller will be recorded
     * via this category.
     */
    public static final int EHS_DEVICE_LOG = 4;

    /**
     * Identifies the EHS device list manager tracer category. 
     * All activities associated with the EHS device list manager will be 
     * recorded via this category.
     */
    public static final int EHS_DEVICE_LIST_MANAGER_LOG = 5;

    /**
     * Identifies the EHS storing tracer category.
     * All activities associated with storing devices will be recorded
     * via this category.
     */
    public static final int EHS_STORING_LOG = 6;

    /**
     * Identifies the EHS monitor tracer category.
     * All activities associated with monitoring devices will be recorded
     * via this category.
     */
    public static final int EHS_MONITOR_LOG = 7;

    /**
     * Builds the EHS tracer categories.
     * @return  HashIntObjNS mapping tracer category ids to their names.
     */
    final static HashIntObjNS getConfigMap() {
        if (config == null) {
            config = new HashIntObjNS();
            // to enable/disable TRACE related messages;
            config.put(0, "DEBUG");
            config.put(1, "PRINT_ON_CONSOLE");

            // Keys must stay unique; a new category needs its own id and an entry here.
            config.put(EHS_MODEMCONTROLLER_LOG, "LOG_EHS_MODEMCONTROLLER");
            config.put(EHS_NETWORKCONTROLLER_LOG, "LOG_EHS_NETWORKCONTROLLER");
            config.put(EHS_DEVICE_LOG, "LOG_EHS_DEVICE");
            config.put(EHS_DEVICE_LIST_MANAGER_LOG, "LOG_EHS_DEVICE_LIST_MANAGER");
            config.put(EHS_STORING_LOG, "LOG_EHS_STORING");
            config.put(EHS_MONITOR_LOG, "LOG_EHS_MONITOR");
        }

        return config;
    }
}
