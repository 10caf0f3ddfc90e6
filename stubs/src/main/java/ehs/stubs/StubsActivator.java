/*
 * Activator of the stubs bundle: registers the stand-in platform services (DB, Timer,
 * ThreadPoolManager) and the simulated modem (ConnectionManager) that the EHS stack follows.
 * Start this bundle before the EHS bundle.
 */
package ehs.stubs;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.welnetra.services.ehs.mdriver.ConnectionManager;

public class StubsActivator implements BundleActivator {
    /** Framework property naming the network file of the simulated modem. */
    public static final String NETWORK = "ehs.sim.network";

    private Vector regs = new Vector();

    private Timer timer;

    private ThreadPoolManager pool;

    private SimulatedModem modem;

    public void start(BundleContext bc) throws Exception {
        timer = new Timer();
        pool = new ThreadPoolManager();
        regs.addElement(bc.registerService(DB.class.getName(), new DB(bc.getDataFile("ehs.db")), null));
        regs.addElement(bc.registerService(Timer.class.getName(), timer, null));
        regs.addElement(bc.registerService(ThreadPoolManager.class.getName(), pool, null));
        String network = bc.getProperty(NETWORK);
        modem = new SimulatedModem(bc, network == null ? "stubs/network.txt" : network);
        Hashtable props = new Hashtable();
        props.put("osgi.command.scope", "sim");
        props.put("osgi.command.function", SimulatedModem.COMMANDS);
        regs.addElement(bc.registerService(ConnectionManager.class.getName(), modem, props));
    }

    /**
     * @return the simulated modem
     */
    public SimulatedModem getModem() {
        return modem;
    }

    public void stop(BundleContext bc) throws Exception {
        for (int i = regs.size() - 1; i >= 0; i--) {
            ((ServiceRegistration) regs.elementAt(i)).unregister();
        }
        regs.removeAllElements();
        modem.release();
        timer.close();
        pool.close();
    }
}
