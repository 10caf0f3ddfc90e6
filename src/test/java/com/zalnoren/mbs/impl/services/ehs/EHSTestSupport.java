/*
 * Runs the EHS stack in an embedded Felix framework, much as it would be deployed. start() creates
 * a new storage area, starts the framework with Configuration Admin, pushes the debug and EHS
 * configurations, starts the stubs activator with the framework's context, then starts
 * EHSActivator and records the controller's network and table events. Subclasses tune the
 * protected config and network fields before start(), and then use the lookup helpers, command()
 * and the polling waitFor family. stop() runs after each test and may also be called by a test
 * between two start() calls.
 */
package com.zalnoren.mbs.impl.services.ehs;

import ehs.stubs.SimulatedModem;
import ehs.stubs.StubsActivator;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceListener;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.EHSNetworkController;
import org.welnetra.services.ehs.EHSNetworkListener;

import static org.junit.Assert.assertTrue;

/**
 * Runs the stack as the framework does: an embedded Felix with Configuration Admin, the stubs
 * bundle's activator (simulated modem, DB, Timer, thread pool) and EHSActivator started with the
 * framework's context, configured through ConfigurationAdmin.
 */
public abstract class EHSTestSupport {
    /**
     * Falls back to the parent of the working directory when the basedir system property is not
     * set.
     */
    protected static final String BASE = System.getProperty("basedir", new File("..").getAbsolutePath());

    /**
     * Static, so every start() in the JVM gets its own storage directory, such as
     * ConnectionTest-1, then ConnectionTest-2.
     */
    private static int frameworks;

    protected Framework framework;

    protected BundleContext bc;

    protected StubsActivator stubs;

    protected SimulatedModem modem;

    protected EHSActivator activator;

    protected EHSControllerImpl ehs;

    /**
     * The configuration given under ehs.configuration.pid; tests change it before starting, or set
     * it to null to configure later.
     */
    protected Hashtable config = new Hashtable();

    /**
     * Path of the network description file that the stubs read; tests may point it at a file from
     * writeNetwork before start().
     */
    protected String network = BASE + "/stubs/network.txt";

    protected String storage;

    /** Network and table events seen by the test's listener, as strings "event" or "event:id". */
    protected Vector events = new Vector();

    /**
     * Default EHS configuration; timeouts are short (devTimeOut 400, dCheckTimeout 300) so that
     * time-outs show within a test, and periodic checks and searches are off unless a test
     * switches them on.
     */
    protected EHSTestSupport() {
        config.put("devTimeOut", new Long(400));
        config.put("reconnection", Boolean.FALSE);
        config.put("reconnectionTimes", new Integer(3));
        config.put("reconnectionTimeOut", new Long(1));
        config.put("keepOfflineDevices", Boolean.TRUE);
        config.put("persKeepDevices", Boolean.FALSE);
        config.put("deviceDescriptors", vector(new String[] {"0x5604", "0x5E06", "0x6601"}));
        config.put("readBasicIdentification", Boolean.TRUE);
        config.put("extendedIdentification", vector(new String[] {"0x24"}));
        config.put("dCheckTimeout", new Long(300));
        config.put("dCheckRetryTimes", new Integer(2));
        config.put("syncRead", Boolean.TRUE);
        config.put("deviceCheck", Boolean.FALSE);
        config.put("deviceCheckRate", new Integer(1));
        config.put("deviceSearchOffline", Boolean.FALSE);
        config.put("deviceSearchRate", new Integer(1));
        config.put("deviceCheckOffline", Boolean.FALSE);
        config.put("deviceCheckOfflineRate", new Integer(1));
    }

    protected static Vector vector(String[] values) {
        Vector v = new Vector();
        for (int i = 0; i < values.length; i++) {
            v.addElement(values[i]);
        }
        return v;
    }

    /** Starts a new framework with Configuration Admin and the stubs, then the EHS stack. */
    protected void start() throws Exception {
        // A new directory per start, so a test that calls start() twice never reuses the state of
        // the earlier framework.
        storage = BASE + "/target/test-felix/" + getClass().getSimpleName() + "-" + (++frameworks);
        startFramework(true);
        startEHS();
    }

    /** Starts the framework on the storage area, cleaned or as left by the last run. */
    protected void startFramework(boolean clean) throws Exception {
        Map props = new HashMap();
        props.put(Constants.FRAMEWORK_STORAGE, storage);
        // The storage is wiped only on the framework's first init; without it, bundles and stored
        // configuration from a previous run stay in place.
        if (clean) {
            props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        }
        // Exports the Configuration Admin API from the system bundle, so the code on the test
        // class path and the configadmin bundle share the same ConfigurationAdmin class.
        props.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6.0");
        props.put(StubsActivator.NETWORK, network);
        framework = new FrameworkFactory().newFramework(props);
        framework.start();
        bc = framework.getBundleContext();
        // Only the system bundle is present on a fresh storage area; on a reused one, configadmin
        // is already installed and is not installed again.
        if (bc.getBundles().length == 1) {
            bc.installBundle(new File(BASE + "/target/felix/org.apache.felix.configadmin.jar").toURI().toString());
        }
        // Index 1 is the configadmin bundle, the first bundle installed after the system bundle at
        // index 0.
        bc.getBundles()[1].start();
        Hashtable debug = new Hashtable();
        String[] names = {"LOG_EHS_NETWORKCONTROLLER", "LOG_EHS_MODEMCONTROLLER", "LOG_EHS_DEVICE",
                          "LOG_EHS_DEVICE_LIST_MANAGER", "LOG_EHS_STORING", "LOG_EHS_MONITOR"};
        for (int i = 0; i < names.length; i++) {
            debug.put(names[i], Boolean.TRUE);
        }
        // Configuration is pushed before the stubs and EHS start, so the EHS stack can find it
        // when its activator starts.
        configure("ehs.debug", debug);
        if (config != null) {
            configure("ehs.configuration.pid", config);
        }
        // The stubs are started directly with the framework's context, not installed as a bundle.
        stubs = new StubsActivator();
        stubs.start(bc);
        modem = stubs.getModem();
    }

    protected void configure(String pid, Hashtable props) throws Exception {
        ServiceReference ref = bc.getServiceReference(ConfigurationAdmin.class.getName());
        // A null location leaves the configuration unbound; update delivers the properties to
        // whatever service is registered under that pid.
        Configuration c = ((ConfigurationAdmin) bc.getService(ref)).getConfiguration(pid, null);
        c.update(props);
    }

    /** Starts EHSActivator and listens to the controller's events. */
    protected void startEHS() throws Exception {
        activator = new EHSActivator();
        activator.start(bc);
        // Cast to the implementation so tests can reach internals such as ehsRecThread and
        // ehsPrefs.
        ehs = (EHSControllerImpl) controller();
        ehs.addEHSNetworkListener(new EHSNetworkListener() {
            public void handleNetworkEvent(byte type) {
                events.addElement(String.valueOf(type));
            }

            public void handleTableEvent(EHSDevice device, byte type) {
                // Table events are recorded as "type:instanceId", for example "9:1" for a type 9
                // event on instance id 1.
                events.addElement(type + ":" + device.getEHSDeviceProperties().getInstanceId());
            }
        });
    }

    protected void stopEHS() throws Exception {
        if (activator != null) {
            activator.stop(bc);
            activator = null;
        }
    }

    @After
    public void stop() throws Exception {
        // Order is EHS, then the stubs it uses, then the framework; waitForStop bounds the
        // shutdown to 10 seconds.
        stopEHS();
        if (stubs != null) {
            stubs.stop(bc);
            stubs = null;
        }
        if (framework != null) {
            framework.stop();
            framework.waitForStop(10000);
            framework = null;
        }
    }

    protected EHSNetworkController controller() {
        ServiceReference ref = bc.getServiceReference(EHSNetworkController.class.getName());
        return ref == null ? null : (EHSNetworkController) bc.getService(ref);
    }

    /** The registered EHSDevice service of that instance id, or null. */
    protected EHSDevice service(int instanceId) throws Exception {
        // The filter is "0x0" followed by the decimal id, so instanceId 3 gives
        // (Device_IstanceId=0x03).
        ServiceReference[] refs = bc.getServiceReferences(EHSDevice.class.getName(),
            "(Device_IstanceId=0x0" + instanceId + ")");
        // getServiceReferences returns null when nothing matches, which becomes null here.
        return refs == null ? null : (EHSDevice) bc.getService(refs[0]);
    }

    protected int serviceCount() throws Exception {
        ServiceReference[] refs = bc.getServiceReferences(EHSDevice.class.getName(), null);
        return refs == null ? 0 : refs.length;
    }

    protected EHSDeviceImpl device(int instanceId) {
        return (EHSDeviceImpl) ehs.getEHSTable().getDeviceByInstanceId((byte) instanceId);
    }

    protected int tableSize() {
        int n = 0;
        // Counts the controller's available devices by walking the enumeration, with no other
        // state.
        for (Enumeration e = ehs.getAvailableDevices(); e.hasMoreElements(); e.nextElement()) {
            n++;
        }
        return n;
    }

    /**
     * Calls a control-unit command (or queryStateVariable) as the shell does: on the service
     * registered with that osgi.command.function.
     */
    protected Object command(String function, Object[] args) throws Exception {
        // A null class name matches services of any interface, so only the command function
        // property selects the target.
        ServiceReference[] refs = bc.getServiceReferences((String) null,
            "(osgi.command.function=" + function + ")");
        Object target = bc.getService(refs[0]);
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            // The first public method with the given name and number of parameters is called;
            // parameter types are not compared.
            if (methods[i].getName().equals(function) && methods[i].getParameterTypes().length == args.length) {
                try {
                    return methods[i].invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Rethrows the method's own exception, so that tests catching EHSException or
                    // reading its message see it unwrapped.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(function);
    }

    /**
     * Reads a state variable through the queryStateVariable command, as the shell would.
     */
    protected Object sv(String name) throws Exception {
        return command("queryStateVariable", new Object[] {name});
    }

    /** Records a device's events as "status:s", "message:topic" and "error:id". */
    protected static class Recorder implements EHSDeviceListener {
        public Vector got = new Vector();

        public Vector messages = new Vector();

        public void handleMessage(EHSDevice device, EHSMessage message) {
            messages.addElement(message);
            got.addElement("message:" + message.getMessageTopic());
        }

        public void deviceStatusChanged(EHSDevice source) {
            got.addElement("status:" + source.getStatus());
        }

        public void handleError(EHSDevice device, EHSMessage msg, EHSException e) {
            got.addElement("error:" + e.getID());
        }
    }

    /** Writes a network file under target and returns its path. */
    protected static String writeNetwork(String name, String lines) throws Exception {
        File f = new File(BASE + "/target/" + name);
        java.io.FileWriter w = new java.io.FileWriter(f);
        w.write(lines);
        w.close();
        return f.getPath();
    }

    /** The exception id the call throws, or -1 when it throws none. */
    protected abstract static class Call {
        protected abstract void run() throws Exception;

        /**
         * Only EHSException is turned into its id; any other exception from run() propagates to
         * the test.
         */
        int id() throws Exception {
            try {
                run();
            } catch (EHSException e) {
                return e.getID();
            }
            return -1;
        }
    }

    /** A condition polled by waitFor. */
    protected abstract static class Condition {
        protected abstract boolean holds() throws Exception;
    }

    /** Waits up to timeout ms for the condition, failing with the message if it never holds. */
    protected static void waitFor(String message, long timeout, Condition c) throws Exception {
        // The condition is tested before the deadline, so one that already holds passes even with
        // a zero timeout; otherwise it is polled every 50 ms until the assert fails.
        long end = System.currentTimeMillis() + timeout;
        while (!c.holds()) {
            assertTrue(message, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Waits until that many EHSDevice services are registered. */
    protected void waitForServices(final int count) throws Exception {
        waitFor(count + " device services", 20000, new Condition() {
            protected boolean holds() throws Exception {
                return serviceCount() == count;
            }
        });
    }

    /** Waits until the configured devices are enrolled and registered online. */
    protected void waitForDevices(final int count) throws Exception {
        waitFor(count + " devices enrolled", 20000, new Condition() {
            protected boolean holds() throws Exception {
                // Both the registered services and the controller's table must hold exactly count
                // devices before their status is looked at.
                if (serviceCount() != count || tableSize() != count) {
                    return false;
                }
                for (Enumeration e = ehs.getAvailableDevices(); e.hasMoreElements();) {
                    if (((EHSDevice) e.nextElement()).getStatus() != EHSDevice.ONLINE) {
                        return false;
                    }
                }
                return true;
            }
        });
    }
}
