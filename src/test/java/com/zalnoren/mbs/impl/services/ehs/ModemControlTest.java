/*
 * Exercises the stack's modem-level behaviour against the test support's modem object and three
 * devices, numbered 1 to 3; nearly every test first calls start() and waitForDevices(3). The tests
 * drive house addresses and resets through both the Java calls and the _cu_ shell commands. They
 * also cover the device list manager's polling and checks, devices kept in the DB across restarts,
 * the published state variables, and log lines read back from ehs_stack.log. The last test checks
 * that a stop leaves no service, command, configuration or thread behind, and that a new start
 * builds everything again.
 */
package com.zalnoren.mbs.impl.services.ehs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Modem control, stored devices, state variables, logging and stop.
 */
public class ModemControlTest extends EHSTestSupport {

    /**
     * Builds a wait condition that holds only once devices 1, 2 and 3 all exist and report the
     * given status; a missing device makes it false rather than throwing.
     */
    private Condition allStatus(final int status) {
        return new Condition() {
            protected boolean holds() {
                for (int id = 1; id <= 3; id++) {
                    if (device(id) == null || device(id).getStatus() != status) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    @Test
    public void houseAddressIsCreatedAndDistributed() throws Exception {
        start();
        waitForDevices(3);
        // The old address is kept so the test can prove that createHouseAddress picked a different
        // one.
        int old = ehs.getHouseAddress();
        ehs.createHouseAddress();
        ehs.distributeHouseAddress();
        // After distribution every device must hold the modem's address, and ehsModemHA must carry
        // it as lower-case hex without leading zeros, the form Integer.toHexString gives.
        int ha = modem.getHouseAddress();
        assertTrue(ha != old);
        for (int id = 1; id <= 3; id++) {
            assertEquals(ha, modem.getDevice(id).houseAddress);
        }
        assertEquals(Integer.toHexString(ha), sv("ehsModemHA"));
        // The shell commands take an empty argument array, and they must produce yet another
        // address that also reaches device 2.
        command("_cu_createHouseAddress", new Object[0]);
        command("_cu_distributeHouseAddress", new Object[0]);
        assertEquals(modem.getHouseAddress(), modem.getDevice(2).houseAddress);
        assertTrue(modem.getHouseAddress() != ha);

        // With the connection closed, both calls are expected to fail, and Call.id() must give 1
        // for each.
        ehs.closeConnection();
        assertEquals(1, new Call() {
            protected void run() throws Exception {
                ehs.createHouseAddress();
            }
        }.id());
        assertEquals(1, new Call() {
            protected void run() throws Exception {
                ehs.distributeHouseAddress();
            }
        }.id());
    }

    @Test
    public void modemResetSetsDevicesOffline() throws Exception {
        start();
        waitForDevices(3);
        // A reset with mode 0 must set all three devices offline within a second. They return only
        // after a new search, which is why deviceSearchAll comes before each waitForDevices here.
        ehs.resetModem((byte) 0);
        waitFor("offline after reset", 1000, allStatus(EHSDevice.OFFLINE));
        ehs.deviceSearchAll();
        waitForDevices(3);
        // The shell form of the reset takes its mode as an Integer, here 1, and must have the same
        // effect.
        command("_cu_resetModem", new Object[] {new Integer(1)});
        waitFor("offline after shell reset", 1000, allStatus(EHSDevice.OFFLINE));
        ehs.deviceSearchAll();
        waitForDevices(3);
    }

    @Test
    public void deviceListManagerChecksPollsAndSearches() throws Exception {
        // Only 0x6601 is in the configured descriptor list, so the other two devices come only
        // from the searches by descriptor that follow.
        config.put("deviceDescriptors", vector(new String[] {"0x6601"}));
        config.put("deviceCheck", Boolean.TRUE);
        config.put("deviceCheckOffline", Boolean.TRUE);
        start();
        ehs.deviceSearch((short) 0x5604);
        waitForServices(2);
        ehs.deviceSearch((short) 0x5E06);
        waitForDevices(3);

        // washer and oven stay offline after reconnecting; the manager polls them back online
        ehs.closeConnection();
        // Both waits must pass before the reopen: every device offline, and the deviceListManager
        // field cleared.
        waitFor("offline after close", 3000, allStatus(EHSDevice.OFFLINE));
        waitFor("list manager released", 3000, new Condition() {
            protected boolean holds() {
                return ehs.deviceListManager == null;
            }
        });
        ehs.openConnection();
        waitFor("fridge found again", 5000, new Condition() {
            protected boolean holds() {
                return device(3).getStatus() == EHSDevice.ONLINE;
            }
        });
        // Right after device 3 is back, device 1 is still offline, so only the manager's polling
        // under deviceCheckOffline can bring it online; the final wait allows 15 seconds for that.
        assertEquals(EHSDevice.OFFLINE, device(1).getStatus());
        waitFor("offline devices polled back online", 15000, allStatus(EHSDevice.ONLINE));

        // checking off ends the thread; turned on again below, the manager checks once more
        config.put("deviceCheck", Boolean.FALSE);
        // The manager's thread cannot be reached from the test. Its end is detected through the
        // string of Thread.getAllStackTraces(), which names every live thread, so the check is on
        // the thread name EHSDeviceListManager.
        configure("ehs.configuration.pid", config);
        waitFor("list manager thread ended", 15000, new Condition() {
            protected boolean holds() {
                return Thread.getAllStackTraces().toString().indexOf("EHSDeviceListManager") < 0;
            }
        });
        config.put("deviceCheck", Boolean.TRUE);
        config.put("deviceSearchOffline", Boolean.TRUE);
        configure("ehs.configuration.pid", config);
        // Device 2 stops answering and the event list is cleared, so later events come only from
        // the manager's check and the search that follows. Devices 1 and 3 must stay online
        // throughout.
        modem.unplug(2);
        events.removeAllElements();
        waitFor("silent oven checked and set offline", 80000, new Condition() {
            protected boolean holds() {
                return device(2).getStatus() == EHSDevice.OFFLINE;
            }
        });
        assertEquals(EHSDevice.ONLINE, device(1).getStatus());
        assertEquals(EHSDevice.ONLINE, device(3).getStatus());
        // With deviceSearchOffline on, the string "6" is expected among the recorded events once
        // the oven is offline.
        waitFor("search for the offline oven", 15000, new Condition() {
            protected boolean holds() {
                return events.contains("6");
            }
        });
    }

    /**
     * Captures what the dump shell command prints to System.out. The previous stream is put back
     * in finally, so a failing command cannot leave System.out redirected for later tests.
     */
    private String dump() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            command("_cu_dumpDBStoredEHSDevices", new Object[0]);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void storedDevicesAreRestoredOffline() throws Exception {
        // With persKeepDevices on, all three found devices must appear in ehsPrefs.
        config.put("persKeepDevices", Boolean.TRUE);
        start();
        waitForDevices(3);
        assertEquals(3, ehs.ehsPrefs.getEHSDevices().length);
        // The washer service object is kept so the test can check below that reconnecting replaces
        // the restored object with a new one.
        EHSDevice washer = service(1);

        // Restarting with the line cut lets the restored devices register as services while they
        // cannot answer, so they show OFFLINE yet must still be listed in DeviceList.
        stopEHS();
        modem.cutLine();
        startEHS();
        waitForServices(3);
        assertEquals(EHSDevice.OFFLINE, service(2).getStatus());
        waitFor("restored devices in DeviceList", 2000, new Condition() {
            protected boolean holds() throws Exception {
                return ((String[]) sv("DeviceList")).length == 3;
            }
        });
        modem.restoreLine();
        command("_cu_connect", new Object[0]);
        waitForDevices(3);
        assertTrue(washer != service(1));
        EHSDevice oven = service(2);

        // After unenrolling, the store holds two devices, and the dump must list the oven with
        // instance id 0x02, descriptor 0x5e06 and company 'ZL'.
        ehs.unenrolDevice(service(1));
        assertEquals(2, ehs.ehsPrefs.getEHSDevices().length);
        String text = dump();
        assertTrue(text, text.indexOf("EHS Devices stored into the DB 2:") >= 0);
        assertTrue(text, text.indexOf(" Instance Id: 0x02\n Device Descriptor: 0x5e06\n Company Id: 'ZL'") >= 0);

        // a restart of the whole program
        stop();
        // With the line cut again, only the two stored devices come back as services: device 3
        // offline and device 1 absent, as it was unenrolled. unenrollAllDevices then leaves the
        // dump reporting an empty store.
        startFramework(false);
        modem.cutLine();
        startEHS();
        waitForServices(2);
        assertEquals(EHSDevice.OFFLINE, service(3).getStatus());
        assertNull(service(1));
        ehs.unenrollAllDevices();
        assertTrue(dump().indexOf("Currently there are no EHS Devices stored in the DB !") >= 0);
        assertTrue(oven != null);
    }

    @Test
    public void stateVariablesFollowTheStack() throws Exception {
        start();
        waitForDevices(3);
        // ModemStatus must be 3 while connected and 5 after _cu_disconnect; these are the only two
        // values the test expects.
        assertEquals(Boolean.TRUE, sv("ConnectionOpen"));
        assertEquals(new Byte((byte) 3), sv("ModemStatus"));
        assertEquals(modem.getEHSModemInformation(), sv("EHS_ModemInfo"));
        assertEquals(Integer.toHexString(modem.getHouseAddress()), sv("ehsModemHA"));
        assertEquals(3, ((String[]) sv("DeviceList")).length);
        assertEquals(Boolean.FALSE, sv("SearchOperationActive"));
        // SearchOperationActive must turn true while the 0x5604 search runs and back to false once
        // it ends; the first wait has to catch the true phase.
        ehs.deviceSearch((short) 0x5604);
        waitFor("search active", 2000, new Condition() {
            protected boolean holds() throws Exception {
                return Boolean.TRUE.equals(sv("SearchOperationActive"));
            }
        });
        waitFor("search over", 5000, new Condition() {
            protected boolean holds() throws Exception {
                return Boolean.FALSE.equals(sv("SearchOperationActive"));
            }
        });
        command("_cu_disconnect", new Object[0]);
        waitFor("connection closed, modem unavailable", 2000, new Condition() {
            protected boolean holds() throws Exception {
                return Boolean.FALSE.equals(sv("ConnectionOpen"))
                    && new Byte((byte) 5).equals(sv("ModemStatus"));
            }
        });
    }

    /**
     * Reads ehs_stack.log from the given byte offset to its end, so only lines written since the
     * offset was taken are checked. The file must exist, since RandomAccessFile in mode "r" throws
     * when it does not. ISO-8859-1 maps every byte to one char, so decoding cannot fail.
     */
    private String logAfter(long offset) throws Exception {
        RandomAccessFile f = new RandomAccessFile(new File("ehs_stack.log"), "r");
        byte[] b = new byte[(int) (f.length() - offset)];
        f.seek(offset);
        f.readFully(b);
        f.close();
        return new String(b, "ISO-8859-1");
    }

    /**
     * Sets the modem controller category and the debug flag through the ehs.debug configuration,
     * with LOG_EHS_DEVICE always on. It then waits until EHSActivator.log reports both, with
     * getLevel(3) being the value compared with the category switch.
     */
    private void switches(boolean category, final boolean debug) throws Exception {
        Hashtable props = new Hashtable();
        props.put("LOG_EHS_MODEMCONTROLLER", Boolean.valueOf(category));
        props.put("LOG_EHS_DEVICE", Boolean.TRUE);
        props.put("DEBUG", Boolean.valueOf(debug));
        configure("ehs.debug", props);
        // The anonymous class can read only final locals, so category is copied into one.
        final boolean on = category;
        waitFor("switches applied", 3000, new Condition() {
            protected boolean holds() {
                return EHSActivator.log.getLevel(3) == on && EHSActivator.log.getDebug() == debug;
            }
        });
    }

    @Test
    public void logLinesFollowTheirSwitches() throws Exception {
        start();
        waitForDevices(3);
        // With both switches off, neither the connect line nor the response timing line may appear
        // after the offset.
        switches(false, false);
        long offset = new File("ehs_stack.log").length();
        command("_cu_connect", new Object[0]);
        // A confirmed request to device 1 gives the response that the timing line is checked for.
        service(1).sendRequest(new EHSMessage((short) 3716, (byte) 64), true);
        String lines = logAfter(offset);
        assertTrue(lines.indexOf("Open connection on user request.") < 0);
        assertTrue(lines.indexOf("Received message response after") < 0);

        switches(true, true);
        offset = new File("ehs_stack.log").length();
        command("_cu_connect", new Object[0]);
        service(1).sendRequest(new EHSMessage((short) 3716, (byte) 64), true);
        lines = logAfter(offset);
        // With both switches on, the connect line must appear with its "EHS Stack: " prefix.
        assertTrue(lines, lines.indexOf("EHS Stack: Open connection on user request.") >= 0);
        assertTrue(lines, lines.indexOf("Received message response after") >= 0);
    }

    @Test
    public void stopReleasesEverythingAndStartsAgain() throws Exception {
        // deviceCheck makes a list manager exist, so the test can check that the stop ends its
        // thread and that a new start creates a different manager.
        config.put("deviceCheck", Boolean.TRUE);
        start();
        waitForDevices(3);
        final EHSDeviceListManager manager = ehs.deviceListManager;
        assertTrue(manager != null);
        stopEHS();
        // After stopEHS there must be no controller, no device services, no shell commands and no
        // ehs.* configuration service, and the modem must be disconnected; OSGi
        // getServiceReferences returns null when nothing matches.
        assertNull(controller());
        assertEquals(0, serviceCount());
        assertNull(bc.getServiceReferences((String) null, "(osgi.command.scope=EHS_Stack_CU)"));
        assertNull(bc.getServiceReferences((String) null, "(service.pid=ehs.*)"));
        assertFalse(modem.isConnected());
        // activeCount is only an estimate and threads may start between the two calls, so ten
        // spare slots are added; enumerate fills at most the array's length.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++) {
            assertFalse(threads[i].getName(), threads[i].getName().equals("EHSDeviceListManager"));
        }

        startEHS();
        waitForDevices(3);
        assertTrue(ehs.deviceListManager != manager);
        // The shell commands registered by the new start must belong to the same bundle as bc.
        ServiceReference ref = bc.getServiceReferences((String) null, "(osgi.command.function=_cu_connect)")[0];
        assertSame(bc.getBundle(), ref.getBundle());
    }
}
