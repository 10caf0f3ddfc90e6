/*
 * Stand-in for the maker's logging class com.zalnoren.util.ref.ManagedLog, which no registry
 * serves: a Log whose switches come from Configuration Admin.
 */
package com.zalnoren.util.ref;

import com.zalnoren.util.hash.HashIntObjNS;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

/**
 * A Log registered as a ManagedService under the given pid. Each category name in the map
 * (DEBUG, PRINT_ON_CONSOLE, LOG_...) is a Boolean property that switches its category.
 */
public class ManagedLog extends Log implements ManagedService {
    private HashIntObjNS categories;

    private ServiceRegistration reg;

    /**
     * @param fileName the log file
     * @param debug the DEBUG switch until a configuration arrives
     * @param bc the context the ManagedService is registered with
     * @param categories category ids to names
     * @param pid the configuration pid of the switches
     * @param owner the owner of the log
     */
    public ManagedLog(String fileName, boolean debug, BundleContext bc, HashIntObjNS categories,
                      String pid, Object owner) {
        super(fileName);
        this.categories = categories;
        setLevel(DEBUG, debug);
        Hashtable props = new Hashtable(3);
        props.put(Constants.SERVICE_PID, pid);
        reg = bc.registerService(ManagedService.class.getName(), this, props);
    }

    public void updated(Dictionary properties) {
        if (properties == null) {
            return;
        }
        int[] keys = categories.keys;
        for (int i = 0; i < keys.length; i++) {
            Object name = categories.get(keys[i]);
            if (name != null) {
                Object value = properties.get(name);
                setLevel(keys[i], Boolean.TRUE.equals(value));
            }
        }
    }

    public synchronized void close() {
        if (reg != null) {
            try {
                reg.unregister();
            } catch (IllegalStateException e) {
                // already unregistered with the bundle
            }
            reg = null;
        }
        super.close();
    }
}
