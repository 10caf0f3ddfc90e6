/*
 * Drives AbstractConnectionManager through a test subclass, with the test itself acting as the
 * sending worker. The subclass's createCommand makes a one-byte frame of the destination's
 * instance id, and its startThread runs the Runnable it is given in the calling thread. The test
 * dequeues frames from qSend and answers each with setResultException. The tests check that a
 * sender blocks until its frame is answered, and that connectionClosed fails queued senders with
 * NOEHSMODEM_CONNECTION. They also check that an interrupt neither ends the wait early nor is
 * lost, and that network events reach each registered listener.
 */
package org.welnetra.services.ehs.util;

import java.util.Vector;

import org.junit.Test;
import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceListener;
import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.EHSNetworkListener;
import org.welnetra.services.ehs.mdriver.EHSTableEventHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The driver base: the send queue and sender hand-shake, connectionClosed, events.
 */
public class DriverBaseTest {

    /** A driver whose worker is the test itself. */
    static class Driver extends AbstractConnectionManager {
        /**
         * isConnected reports this field; the first test sets it false to check that a send is
         * refused before anything is queued.
         */
        boolean connected = true;

        Driver() {
            super(null);
        }

        /**
         * The frame holds only the instance id, so a dequeued frame shows which device it was made
         * for: 4 for Device.
         */
        protected byte[] createCommand(EHSDevice destDevice, EHSMessage msg) {
            return new byte[] {destDevice.getEHSDeviceProperties().getInstanceId()};
        }

        /**
         * Any Runnable the base hands over runs at once in the calling thread, not in a new
         * thread.
         */
        void startThread(Runnable r, String name) {
            r.run();
        }

        public int getHouseAddress() { return 0; }
        public String getEHSModemInformation() { return null; }
        public void openConnection(short[] portParameters) { }
        public void removeDevice(EHSDevice device) { }
        public void startDeviceSearchOperation(short deviceType) { }
        public void startDeviceSearchOperation(short[] deviceTypes) { }
        public void setEHSTableEventHandler(EHSTableEventHandler handler) { }
        public void sendGroupCommand(int destGroup, EHSMessage msg) { }
        public byte getModemState() { return 3; }
        public boolean isConnected() { return connected; }
        public void resetModem(byte mode) { }
        public void createHouseAddress() { }
        public void distributeHouseAddress() { }
        public void closeConnection() { }
        public void openConnection() { }
    }

    static class Device implements EHSDevice {
        /**
         * Each call returns new properties with instance id 4 and descriptor 0x5604, which is why
         * the dequeued frame must start with 4.
         */
        public EHSDeviceProperties getEHSDeviceProperties() { return new EHSDeviceProperties((byte) 4, (short) 0x5604); }
        public int getStatus() { return ONLINE; }
        public void sendRequest(EHSMessage cmd, boolean confirmation) { }
        public void addEHSDeviceListener(EHSDeviceListener listener) { }
        public void removeEHSDeviceListener(EHSDeviceListener listener) { }
    }

    @Test
    public void queueHandshakeAndConnectionClosed() throws Exception {
        final Driver driver = new Driver();
        final Vector results = new Vector();
        Runnable sender = new Runnable() {
            public void run() {
                try {
                    driver.sendEHSDeviceCommand(new Device(), new EHSMessage((short) 3716));
                    results.addElement("sent");
                } catch (EHSException e) {
                    results.addElement(new Integer(e.getID()));
                }
            }
        };
        // The first sender blocks in sendEHSDeviceCommand until the test takes its frame and
        // reports a null exception, which counts as success.
        Thread first = new Thread(sender);
        first.start();
        byte[] frame = (byte[]) driver.qSend.dequeue();
        assertEquals(4, frame[0]);
        driver.setResultException(frame, null);
        // The join timeout keeps the test from hanging if the sender never wakes; the assertion
        // below then fails instead.
        first.join(2000);
        assertEquals("sent", results.elementAt(0));

        Thread queued = new Thread(sender);
        queued.start();
        // The loop waits until the second sender's frame is queued, so connectionClosed finds a
        // waiting sender and must fail it with NOEHSMODEM_CONNECTION.
        while (driver.qSend.isEmpty()) {
            Thread.sleep(10);
        }
        driver.connectionClosed();
        queued.join(2000);
        assertEquals(new Integer(EHSException.NOEHSMODEM_CONNECTION), results.elementAt(1));

        // With isConnected false, the send fails at once in the test thread and qSend stays empty.
        driver.connected = false;
        sender.run();
        assertEquals(new Integer(EHSException.NOEHSMODEM_CONNECTION), results.elementAt(2));
        assertTrue(driver.qSend.isEmpty());
    }

    @Test
    public void interruptedSendersWaitForTheirResult() throws Exception {
        final Driver driver = new Driver();
        // The loop runs twice: first through sendData, then through sendDataFirst.
        for (int first = 0; first < 2; first++) {
            final boolean head = first == 1;
            final Vector results = new Vector();
            Thread sender = new Thread() {
                public void run() {
                    try {
                        if (head) {
                            driver.sendDataFirst(new byte[] {7});
                        } else {
                            driver.sendData(new byte[] {7});
                        }
                        results.addElement("sent");
                    } catch (EHSException e) {
                        results.addElement(new Integer(e.getID()));
                    }
                    results.addElement(Boolean.valueOf(isInterrupted()));
                }
            };
            sender.start();
            byte[] frame = (byte[]) driver.qSend.dequeue();
            // The interrupt comes after the frame is taken, and 300 ms later the sender must still
            // be waiting. Only the result posted through setResultException ends the wait, and the
            // sender must still see its interrupt status set afterwards.
            sender.interrupt();
            sender.join(300);
            assertTrue(results.isEmpty());
            driver.setResultException(frame, new EHSException(EHSException.MESSAGE_SENDFAILURE));
            sender.join(2000);
            assertEquals(new Integer(EHSException.MESSAGE_SENDFAILURE), results.elementAt(0));
            assertEquals(Boolean.TRUE, results.elementAt(1));
        }
    }

    @Test
    public void eventsReachEveryListener() {
        Driver driver = new Driver();
        final Vector got = new Vector();
        EHSNetworkListener l = new EHSNetworkListener() {
            public void handleNetworkEvent(byte type) {
                got.addElement(new Byte(type));
            }

            public void handleTableEvent(EHSDevice device, byte event) {
            }
        };
        // Adding the same listener twice gives two calls for one event. After one removal the next
        // event must still arrive, as its value is read at index 2.
        driver.addEHSNetworkListener(l);
        driver.addEHSNetworkListener(l);
        driver.fireConnectionBroken();
        assertEquals(2, got.size());
        driver.removeEHSNetworkListener(l);
        driver.fireSearchFinished();
        assertEquals(new Byte(EHSNetworkListener.DEVICE_SEARCH_OPERATION_FINISHED), got.elementAt(2));
        assertNotNull(driver.qSend);
    }
}
