/*
 * Covers device search, identification, the enrolment cases for a device found again, unenrolment
 * and a device leaving the network, using the EHSTestSupport harness and the simulated modem.
 * Tests change config, or point network at a written file, before start(), then check the
 * registered EHSDevice services, the controller's table, the DeviceList state variable and the
 * stored device properties. Some tests restart the stack with stop() and start(), and each restart
 * gets a fresh storage area.
 */
package com.zalnoren.mbs.impl.services.ehs;

import java.util.Arrays;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceProperties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Device search, identification, enrolment scenarios and unenrolment with the simulated modem.
 */
public class EnrolmentTest extends EHSTestSupport {

    private boolean listed(String entry) throws Exception {
        // DeviceList is a String array state variable with one "InstanceId: ...  DeviceDescriptor:
        // ..." entry per listed device.
        return Arrays.asList((String[]) sv("DeviceList")).contains(entry);
    }

    @Test
    public void searchByDescriptorEnrollsOnlyThoseDevices() throws Exception {
        // Only 0x1111 is configured, so the explicit search below is the only way a device gets
        // registered, and the test waits for exactly one service.
        config.put("deviceDescriptors", vector(new String[] {"0x1111"}));
        start();
        assertTrue(ehs.isConnected());
        ehs.deviceSearch((short) 0x5604);
        waitForServices(1);
        ServiceReference ref = bc.getServiceReferences(EHSDevice.class.getName(), null)[0];
        assertEquals("0x5604", ref.getProperty("Device_DeviceDescriptor"));
        assertEquals("0x01", ref.getProperty("Device_IstanceId"));
        assertEquals("0x1a2b0001", ref.getProperty("Device_UniqueCode"));
        assertEquals("ZL", ref.getProperty("Device_CompanyId"));
        assertEquals("WA", ref.getProperty("Device_BrandId"));
        assertEquals("272", ref.getProperty("Device_SoftwareVersion"));
        assertTrue(((String) ref.getProperty("DEVICE_DESCRIPTION")).indexOf("EID:0x09=WM") >= 0);
        assertArrayEquals(new String[] {"EHS Device"}, (String[]) ref.getProperty("DEVICE_CATEGORY"));
        assertTrue(events.contains("8:1"));
        assertTrue(listed("InstanceId: 0x01  DeviceDescriptor: 0x5604"));

        // Enrolling by descriptor through the shell adds the 0x6601 device, which is registered at
        // instance id 3.
        command("_cu_enrollDevice", new Object[] {new Integer(0x6601)});
        waitForServices(2);
        assertNotNull(service(3));

        // After the connection is closed, a search is refused with exception id 1.
        ehs.closeConnection();
        assertEquals(1, new Call() {
            protected void run() throws Exception {
                ehs.deviceSearch((short) 0x5E06);
            }
        }.id());
    }

    @Test
    public void enrolAllSearchesTheConfiguredDescriptors() throws Exception {
        // 0x5E06 is left out, so the device at instance id 2 is never enrolled by deviceSearchAll
        // or enrollAllDevices; the assertNull below checks this.
        config.put("deviceDescriptors", vector(new String[] {"0x5604", "0x6601"}));
        start();
        waitForDevices(2);
        command("_cu_unenrollAllDevices", new Object[0]);
        assertEquals(0, serviceCount());
        ehs.deviceSearchAll();
        waitForDevices(2);
        assertNull(service(2));
        ehs.unenrollAllDevices();
        command("_cu_enrollAllDevices", new Object[0]);
        waitForDevices(2);
        assertNotNull(service(1));
        assertNotNull(service(3));
    }

    @Test
    public void identificationSyncAndAsyncWithFallbackAndSkippedDescriptors() throws Exception {
        // The network file describes three devices at instance ids 1, 4 and 3, with no device at
        // instance id 2.
        network = writeNetwork("identification.txt",
            "0x01 0x5604 0x11 1 5A4C57415604 ext:0x24=000100100100000001574D2D3130303000 3716=01\n"
            + "0x04 0x5E06 0x14 1 5A4C4F565E06 ext:0x30=0107 3716=01\n"
            + "0x03 0x6601 0x13 2 5A4C46526601 ext:0x24=001500300000000003465A2D3330303000 3716=01\n");
        config.put("extendedIdentification", vector(new String[] {"0x30"}));
        // Descriptor 0x6601 is given as skipped for the initial identification, yet its device
        // still ends up with both identifications.
        config.put("skippedInitialIdentification", new String[] {"0x6601"});
        // Pass 0 runs with syncRead true and pass 1 with false; each pass starts its own framework
        // and stops it at the end.
        for (int sync = 0; sync < 2; sync++) {
            config.put("syncRead", Boolean.valueOf(sync == 0));
            start();
            waitForDevices(3);
            for (int id = 1; id <= 4; id++) {
                if (id == 2) {
                    continue;
                }
                EHSDeviceProperties p = device(id).getEHSDeviceProperties();
                assertNotNull("basic id of " + id, p.getBasicIdentification());
                assertNotNull("extended id of " + id, p.getExtendedIdentification());
            }
            assertNotNull(device(1).getEHSDeviceProperties().getExtendedIdentification().getId((byte) 0x24));
            assertNotNull(device(3).getEHSDeviceProperties().getExtendedIdentification().getId((byte) 0x09));
            assertArrayEquals(new byte[] {0x01, 0x07},
                device(4).getEHSDeviceProperties().getExtendedIdentification().getId((byte) 0x30));
            stop();
        }
    }

    @Test
    public void foundAgainKeepsOrReplacesTheDevice() throws Exception {
        // Enrolled devices are stored, so the ehsPrefs contents can be checked after the move.
        config.put("persKeepDevices", Boolean.TRUE);
        start();
        waitForDevices(3);
        EHSDevice oven = service(2);
        Long ovenId = (Long) bc.getServiceReferences(EHSDevice.class.getName(), "(Device_IstanceId=0x02)")[0]
            .getProperty("service.id");

        // scenario 1: same instance id, same properties
        ehs.closeConnection();
        ehs.openConnection();
        waitForDevices(3);
        assertSame(oven, service(2));

        // scenario 3: a known device under a new instance id
        modem.getDevice(2).instanceId = 5;
        ehs.deviceSearch((short) 0x5E06);
        waitFor("oven moved to 0x05", 10000, new Condition() {
            protected boolean holds() throws Exception {
                return service(5) != null && listed("InstanceId: 0x05  DeviceDescriptor: 0x5e06");
            }
        });
        assertEquals(ovenId, bc.getServiceReferences(EHSDevice.class.getName(), "(Device_IstanceId=0x05)")[0]
                     .getProperty("service.id"));
        assertSame(oven, service(5));
        assertNull(service(2));
        assertFalse(listed("InstanceId: 0x02  DeviceDescriptor: 0x5e06"));
        assertEquals(3, serviceCount());
        EHSDeviceProperties[] stored = ehs.ehsPrefs.getEHSDevices();
        assertEquals(3, stored.length);
        boolean moved = false;
        for (int i = 0; i < stored.length; i++) {
            assertTrue(stored[i].getInstanceId() != 2);
            moved |= stored[i].getInstanceId() == 5;
        }
        assertTrue(moved);

        // scenario 2: another appliance at a known instance id
        EHSDevice washer = service(1);
        // A new unique code at instance id 1 looks like another appliance; the old service object
        // is replaced, and the old object's properties become null.
        modem.getDevice(1).uniqueCode = 0x99;
        ehs.deviceSearch((short) 0x5604);
        waitFor("washer replaced", 10000, new Condition() {
            protected boolean holds() throws Exception {
                EHSDevice now = service(1);
                EHSDeviceProperties p = now == null ? null : now.getEHSDeviceProperties();
                return p != null && p.getDeviceUId() == 0x99;
            }
        });
        assertTrue(washer != service(1));
        assertNull(washer.getEHSDeviceProperties());
        assertEquals(3, serviceCount());
    }

    @Test
    public void unenrolThroughTheApiAndTheShell() throws Exception {
        start();
        waitForDevices(3);
        ehs.unenrolDevice(service(1));
        assertNull(service(1));
        // Table event 9 for instance id 1 is recorded once the device is unenrolled.
        assertTrue(events.contains("9:1"));
        // The simulated modem still lists the device, so unenrolment does not take it out of the
        // network.
        assertTrue(modem.devices().indexOf("0x01 descriptor 0x5604 code 0x1a2b0001 group 1 house address 0x0\n") >= 0);
        assertFalse(listed("InstanceId: 0x01  DeviceDescriptor: 0x5604"));
        // A null device and an unknown instance id (9, below) are both refused with exception id
        // 7.
        assertEquals(7, new Call() {
            protected void run() throws Exception {
                ehs.unenrolDevice(null);
            }
        }.id());

        command("_cu_unenrollDevice", new Object[] {new Integer(2)});
        assertNull(service(2));
        assertEquals(7, new Call() {
            protected void run() throws Exception {
                command("_cu_unenrollDevice", new Object[] {new Integer(9)});
            }
        }.id());
        command("_cu_unenrollAllDevices", new Object[0]);
        assertEquals(0, serviceCount());
        assertEquals(0, ((String[]) sv("DeviceList")).length);
    }

    @Test
    public void deviceLeavingTheNetwork() throws Exception {
        start();
        waitForDevices(3);
        Recorder r = new Recorder();
        service(3).addEHSDeviceListener(r);
        // With keepOfflineDevices true, the device only goes offline and its service stays
        // registered.
        modem.leave(3);
        waitFor("fridge offline", 5000, new Condition() {
            protected boolean holds() {
                return device(3).getStatus() == EHSDevice.OFFLINE;
            }
        });
        assertTrue(r.got.contains("status:0"));
        assertNotNull(service(3));
        stop();

        // In a fresh start with keepOfflineDevices false, the same leave removes both the service
        // and the table entry.
        config.put("keepOfflineDevices", Boolean.FALSE);
        start();
        waitForDevices(3);
        modem.leave(3);
        waitFor("fridge removed", 5000, new Condition() {
            protected boolean holds() throws Exception {
                return service(3) == null && device(3) == null;
            }
        });
    }
}
