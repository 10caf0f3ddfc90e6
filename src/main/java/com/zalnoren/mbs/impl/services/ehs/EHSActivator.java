/*
 * Starts and stops the EHS stack bundle in an OSGi framework. On start it builds the shared
 * preferences and the controller, then publishes the controller as an EHSNetworkController service
 * and through an EHSUnit, using the same properties for both. It then listens for
 * ConnectionManager, DB, Timer and ThreadPoolManager services and binds any of the first, third or
 * fourth that are already registered. serviceChanged routes each registration or unregistration to
 * the controller, the preferences or the static timer. The static bc and log fields are read by
 * other classes in the package and by the static logging helpers.
 */
package com.zalnoren.mbs.impl.services.ehs;

import com.zalnoren.mbs.impl.services.ehs.monitor.EHSUnit;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.ref.ManagedLog;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.Hashtable;

import org.welnetra.services.ehs.EHSNetworkController;
import org.welnetra.services.ehs.mdriver.ConnectionManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class EHSActivator implements BundleActivator, ServiceListener {
    static final String TRACE_LOG = "ehs_stack.log";

    static final boolean TRACE_SYNC = false;


    private EHSControllerImpl ehsImpl;
    private ServiceRegistration servReg;
    private EHSUnit unit;
    protected EHSDevicesPrefs ehsPrefs; // Common EHS Bundle preferences
    /**
     * Static so other classes can reach it; null until a Timer service is bound and again after
     * that service unregisters.
     */
    protected static Timer timer = null;

    /**
     * Assigned on every start and cleared on stop; EHSBundleListener reads it, so it must be set
     * before that listener is built.
     */
    public static BundleContext bc;
    public static ManagedLog log;
    public static final String EHSLAYER_HEADER = "EHS Stack";

    // ------------------------------------------------------------
    // BundleActivator implementation
    // ------------------------------------------------------------

    public void start(BundleContext bc) throws BundleException {
        this.bc = bc;

        ehsPrefs = new EHSDevicesPrefs();

        ehsImpl = new EHSControllerImpl(ehsPrefs);

        // Register the exported class
        Hashtable props = new Hashtable(2, 1);
        props.put("mbs.control.version", "1.0");

        servReg = bc.registerService(EHSNetworkController.class.getName(), ehsImpl, props);

        unit = new EHSUnit(ehsImpl, "EHS_Stack_CU");
        unit.registerService(bc, props);
        
        try {
            // The filter ORs four objectClass equality terms, so an event reaches serviceChanged
            // only for services registered under at least one of these interface names.
            bc.addServiceListener(this, "(|(" + Constants.OBJECTCLASS + '=' + ConnectionManager.class.getName() + 
                    ")(" + Constants.OBJECTCLASS + '=' + DB.class.getName() + 
                    ")(" + Constants.OBJECTCLASS + '=' + Timer.class.getName() + 
                    ")(" + Constants.OBJECTCLASS + '=' + ThreadPoolManager.class.getName() + "))");
        } catch (InvalidSyntaxException ex) {
            logError(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Invalid Syntax Exception in EHSActivator !", ex);
        }

        // Services registered before the listener was added raise no REGISTERED event, so they are
        // fetched directly here.
        ServiceReference cRef = bc.getServiceReference(ConnectionManager.class.getName());
        if (cRef != null) ehsImpl.createConnection(cRef);

        ServiceReference timRef = bc.getServiceReference(Timer.class.getName());
        if (timRef != null) timer = (Timer) bc.getService(timRef);

        ServiceReference thRef = bc.getServiceReference(ThreadPoolManager.class.getName());
        if (thRef != null) ehsImpl.setThreadPoolManager((ThreadPoolManager) bc.getService(thRef));
    }

    public void serviceChanged(ServiceEvent sEvent) {
        ServiceReference sRef = sEvent.getServiceReference();
        // OBJECTCLASS holds every interface name the service was registered under, which is why
        // checkClassName searches the whole array.
        String[] className = (String[]) sRef.getProperty(Constants.OBJECTCLASS);
        switch (sEvent.getType()) {
        case ServiceEvent.REGISTERED : {
            // The first matching branch wins, so a service registered under several of these names
            // is handled only as the first one in this order.
            if (checkClassName(className, ConnectionManager.class.getName())) {
                ehsImpl.createConnection(sRef);
            } else if (checkClassName(className, DB.class.getName())) {
                ehsPrefs.getDBService(sRef);
            } else if (checkClassName(className, Timer.class.getName())) {
                timer = (Timer) bc.getService(sRef);
            } else if (checkClassName(className, ThreadPoolManager.class.getName())) {
                ehsImpl.setThreadPoolManager((ThreadPoolManager) bc.getService(sRef));
            }
            break;
        }
        // UNREGISTERING is delivered before the unregistration completes, so each branch can still
        // release what it holds for this reference.
        case ServiceEvent.UNREGISTERING : {
            if (checkClassName(className, ConnectionManager.class.getName())) {
                ehsImpl.releaseConnection(sRef);
            } else if (checkClassName(className, DB.class.getName())) {
                ehsPrefs.ungetDBService(sRef);
            } else if (checkClassName(className, Timer.class.getName())) {
                // Releases the use count taken by getService when the timer was bound.
                bc.ungetService(sRef);
                timer = null;
            } else if (checkClassName(className, ThreadPoolManager.class.getName())) {
                ehsImpl.setThreadPoolManager(null);
            }
        }
        }
    }

    /**
     * Returns true when any element exactly equals name, using a case-sensitive comparison; an
     * empty array gives false.
     */
    private boolean checkClassName(String[] className, String name) {
        for (int i = 0; i < className.length; i++) {
            if (className[i].equals(name)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------
    // Logging
    // ------------------------------------------------------------
    public static void logInfo(int level, String message) {
        log.logInfo(EHSLAYER_HEADER, level, message);
    }
    
    public static void logError(int level, String message) {
        log.logError(EHSLAYER_HEADER, level, message, null);
    }
    
    public static void logError(int level, String message, Exception exc) {
        log.logError(EHSLAYER_HEADER, level, message, exc);
    }
    
    /**
     * Writes only when debug output is on and the given level is enabled; it passes an empty
     * header, unlike the other helpers.
     */
    public static void logDebug(int level, String message) {
        if(log.getDebug() && log.getLevel(level))
            log.logDebug("", level, message, null);
    }

    public void stop(BundleContext bc) throws BundleException {
        // Removed first so that no serviceChanged call can touch ehsPrefs or ehsImpl while they
        // are being released and nulled below.
        bc.removeServiceListener(this);

        if (ehsPrefs != null) {
            ehsPrefs.release();
            ehsPrefs = null;
        }

        if (ehsImpl != null)
            ehsImpl.close();

        if (servReg != null) {
            servReg.unregister();
            servReg = null;
        }
        
        ehsImpl = null;
        
        // Runs after ehsImpl is nulled; the unit keeps its own reference to the controller from
        // construction.
        unit.unregisterService();
        log.close();
        
        log = null;
        this.bc = null;
    }
}
