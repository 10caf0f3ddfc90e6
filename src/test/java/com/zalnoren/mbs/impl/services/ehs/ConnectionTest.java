/*
 * Drives the modem connection against the simulated modem through the EHSTestSupport harness: each
 * test starts a fresh framework, waits until the three devices are enrolled online, then closes,
 * reopens or cuts the line and polls the controller, the recorded network events and the
 * ConnectionOpen state variable. The reconnection test depends on the reconnection settings being
 * put into the configuration before start().
 */
package com.zalnoren.mbs.impl.services.ehs;

import org.junit.Test;
import org.welnetra.services.ehs.EHSDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The modem connection with the simulated modem: connect once configured, close and reopen,
 * automatic reconnection.
 */
public class ConnectionTest extends EHSTestSupport {

    @Test
    public void connectsOnceConfiguredAndEnrollsTheConfiguredDevices() throws Exception {
        // The default configuration is held back and config is set to null, so startFramework
        // configures only the debug pid and the stack starts unconfigured; the configuration is
        // then delivered while the stack is already running.
        java.util.Hashtable conf = config;
        config = null;
        start();
        configure("ehs.configuration.pid", conf);
        waitForDevices(3);
        assertTrue(ehs.isEHSNetworkAvailable());
        assertEquals(3, ehs.getModemState());
        // Events are recorded by the listener from startEHS: plain numbers are network event types
        // and "8:1" is a table event of type 8 for instance id 1.
        assertTrue(events.contains("0"));
        assertTrue(events.contains("3"));
        assertTrue(events.contains("8:1"));
        assertEquals("0x5e06", bc.getServiceReferences(EHSDevice.class.getName(), "(Device_IstanceId=0x02)")[0]
                     .getProperty("Device_DeviceDescriptor"));
        assertEquals(Boolean.TRUE, sv("ConnectionOpen"));
    }

    @Test
    public void closeAndReopenThroughTheApiAndTheShell() throws Exception {
        start();
        waitForDevices(3);
        ehs.getEHSModemController().closeConnection();
        assertFalse(ehs.isConnected());
        // Closing returns at once, while the devices going offline, the event and the state
        // variable all follow asynchronously, so they are polled rather than asserted.
        waitFor("devices offline on close", 5000, new Condition() {
            protected boolean holds() throws Exception {
                return device(1).getStatus() == EHSDevice.OFFLINE && events.contains("1")
                    && Boolean.FALSE.equals(sv("ConnectionOpen"));
            }
        });

        ehs.getEHSModemController().openConnection();
        assertTrue(ehs.isConnected());
        waitForDevices(3);

        // The shell commands are looked up by their osgi.command.function property and called with
        // no arguments, as the shell would call them.
        command("_cu_disconnect", new Object[0]);
        assertFalse(ehs.isConnected());
        command("_cu_connect", new Object[0]);
        assertTrue(ehs.isConnected());
        waitForDevices(3);
    }

    @Test
    public void reconnectsAfterABrokenLineAndGivesUpWhileItStaysCut() throws Exception {
        // Reconnection is switched on with two attempts; reconnectionTimeOut stays at 1 from the
        // defaults.
        config.put("reconnection", Boolean.TRUE);
        config.put("reconnectionTimes", new Integer(2));
        start();
        waitForDevices(3);

        modem.cutLine();
        assertFalse(ehs.isConnected());
        waitFor("connection broken event", 5000, new Condition() {
            protected boolean holds() {
                // The reconnection thread must be live as well, which shows that the break started
                // the retry cycle.
                return events.contains("2") && ehs.ehsRecThread.live;
            }
        });
        modem.restoreLine();
        waitFor("reconnected", 5000, new Condition() {
            protected boolean holds() {
                return ehs.isConnected();
            }
        });
        waitForDevices(3);

        // Events are cleared so that the next check sees only a "2" caused by the second cut.
        events.removeAllElements();
        modem.cutLine();
        waitFor("reconnection started again", 5000, new Condition() {
            protected boolean holds() {
                return events.contains("2") && ehs.ehsRecThread.live;
            }
        });
        // The 6000 ms limit leaves room for both attempts to fail while the line stays cut.
        waitFor("reconnection given up after 2 attempts", 6000, new Condition() {
            protected boolean holds() {
                return !ehs.ehsRecThread.live;
            }
        });
        assertFalse(ehs.isConnected());
        modem.restoreLine();
        // With the thread given up, restoring the line must not bring the connection back; the
        // pause leaves time for any late attempt to show.
        Thread.sleep(1500);
        assertFalse(ehs.isConnected());
    }
}
