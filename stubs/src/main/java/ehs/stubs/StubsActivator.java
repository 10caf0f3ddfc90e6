/*
 * Activator of the stubs bundle: registers the stand-in platform services (DB, Timer,
 * ThreadPoolManager) that the EHS stack follows. Start this bundle before the EHS bundle.
 */
package ehs.stubs;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class StubsActivator implements BundleActivator {
    private Vector regs = new Vector();

    private Timer timer;

    private ThreadPoolManager pool;

    public void start(BundleContext bc) throws Exception {
        timer = new Timer();
        pool = new ThreadPoolManager();
        regs.addElement(bc.registerService(DB.class.getName(), new DB(bc.getDataFile("ehs.db")), null));
        regs.addElement(bc.registerService(Timer.class.getName(), timer, null));
        regs.addElement(bc.registerService(ThreadPoolManager.class.getName(), pool, null));
    }

    public void stop(BundleContext bc) throws Exception {
        for (int i = regs.size() - 1; i >= 0; i--) {
            ((ServiceRegistration) regs.elementAt(i)).unregister();
        }
        regs.removeAllElements();
        timer.close();
        pool.close();
    }
}
