/*
 * Exercises requests to devices, unsolicited device messages, the per-device message history and
 * group commands. Tests build EHSMessage requests with the write and read helpers, send them with
 * or without waiting, and observe the results through a Recorder attached as device listener or by
 * reading the simulated modem's device stores. Time-outs depend on devTimeOut being 400 ms in the
 * harness defaults.
 */
package com.zalnoren.mbs.impl.services.ehs;

import java.util.Vector;

import org.junit.Test;
import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSMessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Requests to devices, messages from devices, message history and group commands.
 */
public class MessagingTest extends EHSTestSupport {

    private static final byte SUCCESS = EHSMessage.CONFIRMATION_SUCCESS;

    private static EHSMessage write(int topic, byte[] data) {
        return new EHSMessage((short) topic, EHSMessage.SERVICE_WRITE, SUCCESS, data);
    }

    private static EHSMessage read(int topic, byte confirmation) {
        return new EHSMessage((short) topic, EHSMessage.SERVICE_READ, confirmation, null);
    }

    /** What the device answered last for the topic, through its listener. */
    private static byte[] lastData(Recorder r, int topic) {
        // Walks backward, so the newest response carrying data for the topic wins, and returns
        // null if there is none.
        for (int i = r.messages.size() - 1; i >= 0; i--) {
            EHSMessage m = (EHSMessage) r.messages.elementAt(i);
            if (m.getMessageTopic() == topic && m.getMessageType() == EHSMessage.MSGTYPE_RESPONSEDATA) {
                return m.getData();
            }
        }
        return null;
    }

    @Test
    public void requestsThatWait() throws Exception {
        start();
        waitForDevices(3);
        EHSDevice washer = service(1);
        Recorder r = new Recorder();
        washer.addEHSDeviceListener(r);
        // Writes 7,8 to topic 1234 and then reads it back; the listener gets the data as a
        // response-data message.
        washer.sendRequest(write(1234, new byte[] {7, 8}), true);
        washer.sendRequest(read(1234, SUCCESS), true);
        waitFor("read data", 3000, new Condition() {
            protected boolean holds() {
                return lastData(r, 1234) != null;
            }
        });
        assertArrayEquals(new byte[] {7, 8}, lastData(r, 1234));

        // The unplugged washer never answers, so a fully confirmed read waits at least devTimeOut
        // (400 ms) and then throws id 8.
        modem.unplug(1);
        long t = System.currentTimeMillis();
        try {
            washer.sendRequest(read(3716, EHSMessage.CONFIRMATION_FULL), true);
            fail("no confirmation expected");
        } catch (org.welnetra.services.ehs.EHSException e) {
            assertEquals(8, e.getID());
        }
        assertTrue(System.currentTimeMillis() - t >= 400);
        // A read that asks only for success confirmation does not throw, although the washer stays
        // unplugged.
        washer.sendRequest(read(3716, SUCCESS), true);

        // two senders wait on the silent washer; a response to the later one releases only it
        final Vector ids = new Vector();
        // Each sender is started only once the one before is blocked, so both requests are pending
        // before the result arrives.
        Thread earlier = waitingSend(washer, 1300, ids);
        Thread later = waitingSend(washer, 1301, ids);
        EHSMessage result = new EHSMessage((short) 1301, EHSMessage.SERVICE_READ, EHSMessage.CONFIRMATION_FULL,
                                           new byte[] {1});
        result.setMessageType(EHSMessage.MSGTYPE_RESPONSERESULT);
        // A result for 1301 is delivered straight to the device object, which should release only
        // the later sender, with -1 meaning no exception.
        device(1).receiveEHSMessage(result);
        later.join(300);
        assertEquals("1301:-1", ids.elementAt(0));
        // The earlier sender gets no answer and times out with id 8 within the 2000 ms join.
        earlier.join(2000);
        assertEquals("1300:8", ids.elementAt(1));
    }

    /** Starts a thread that sends a fully confirmed read and records "topic:exception id". */
    private Thread waitingSend(final EHSDevice device, final int topic, final Vector ids) throws Exception {
        final Thread t = new Thread() {
            public void run() {
                try {
                    // Records "topic:id" using Call, where -1 means the request returned without
                    // an exception.
                    ids.addElement(topic + ":" + new Call() {
                        protected void run() throws Exception {
                            device.sendRequest(read(topic, EHSMessage.CONFIRMATION_FULL), true);
                        }
                    }.id());
                } catch (Exception e) {
                    ids.addElement(e.toString());
                }
            }
        };
        t.start();
        waitFor("sender waiting", 3000, new Condition() {
            protected boolean holds() {
                // TIMED_WAITING shows that the sender is blocked waiting for its confirmation.
                return t.getState() == Thread.State.TIMED_WAITING;
            }
        });
        return t;
    }

    @Test
    public void requestsThatDoNotWait() throws Exception {
        start();
        waitForDevices(3);
        EHSDevice oven = service(2);
        final Recorder r = new Recorder();
        oven.addEHSDeviceListener(r);
        oven.sendRequest(read(3716, SUCCESS), false);
        // The pause lets the answer come in; the device reports it to the listener and no time-out
        // error is given.
        Thread.sleep(1200);
        assertTrue(r.got.contains("message:3716"));
        assertTrue(!r.got.contains("error:8"));

        modem.unplug(2);
        long t = System.currentTimeMillis();
        oven.sendRequest(read(3716, SUCCESS), false);
        // A request that does not wait returns at once even to an unplugged device, and the
        // time-out comes later through handleError as error:8.
        assertTrue(System.currentTimeMillis() - t < 300);
        waitFor("time-out reported", 3000, new Condition() {
            protected boolean holds() {
                return r.got.contains("error:8");
            }
        });
    }

    @Test
    public void messagesFromDevicesAndTheirHistory() throws Exception {
        start();
        waitForDevices(3);
        final Recorder r = new Recorder();
        service(3).addEHSDeviceListener(r);
        // The simulated fridge sends an unsolicited message with data 02 on topic 3716.
        modem.event(3, 3716, "02");
        waitFor("message from the fridge", 3000, new Condition() {
            protected boolean holds() {
                return r.got.contains("message:3716");
            }
        });
        assertArrayEquals(new byte[] {2}, lastData(r, 3716));

        modem.leave(3);
        waitFor("fridge offline", 3000, new Condition() {
            protected boolean holds() {
                return r.got.contains("status:0");
            }
        });
        // A message from the offline fridge brings it back online, reported as status 1.
        modem.event(3, 3716, "03");
        waitFor("fridge back online", 3000, new Condition() {
            protected boolean holds() {
                return r.got.contains("status:1") && device(3).getStatus() == EHSDevice.ONLINE;
            }
        });

        String history = (String) command("_cu_getDeviceMessages", new Object[] {new Integer(3)});
        // Each history line is "dd.dd|hh:mm:ss|EHSMessage {...}" followed by a newline, and the
        // pattern requires at least one line.
        assertTrue(history, history.matches("(?s)(\\d\\d\\.\\d\\d\\|\\d\\d:\\d\\d:\\d\\d\\|EHSMessage \\{[^\n]*\\}\n)+"));
        assertTrue(history, history.indexOf("MessageTopic=0x0e84,Service=inf,MessageType=data,Confirmation=none,Data=03}") >= 0);
        assertTrue(history.indexOf("MessageTopic=0x0e84,Service=inf,MessageType=data,Confirmation=none,Data=02}") >= 0);
        try {
            command("_cu_getDeviceMessages", new Object[] {new Integer(9)});
            fail();
        } catch (Exception e) {
            assertEquals("There is no device with the specified instance ID", e.getMessage());
        }
    }

    @Test
    public void shellAndGroupCommands() throws Exception {
        start();
        waitForDevices(3);
        // Arguments are: wait, instance id 3, topic 1300, read service, success confirmation and
        // no data.
        command("_cu_sendMessage", new Object[] {Boolean.TRUE, new Integer(3), new Short((short) 1300),
                                                 new Byte(EHSMessage.SERVICE_READ), new Byte(SUCCESS), null});
        String history = (String) command("_cu_getDeviceMessages", new Object[] {new Integer(3)});
        assertTrue(history.indexOf("MessageTopic=0x0514,Service=read,MessageType=result,Confirmation=success,Data=74}") >= 0);

        // Writes 5 to topic 1300 on device 1 without waiting; the group command then writes 6 to
        // topic 1301 for group 2.
        command("_cu_sendMessage", new Object[] {Boolean.FALSE, new Integer(1), new Short((short) 1300),
                                                 new Byte(EHSMessage.SERVICE_WRITE), new Byte(SUCCESS), new byte[] {5}});
        ehs.sendGroupCommand(2, write(1301, new byte[] {6}));
        final Recorder r = new Recorder();
        for (int id = 1; id <= 3; id++) {
            service(id).addEHSDeviceListener(r);
            service(id).sendRequest(read(1300, SUCCESS), true);
            service(id).sendRequest(read(1301, SUCCESS), true);
        }
        waitFor("group writes read back", 3000, new Condition() {
            protected boolean holds() {
                // The test waits until the listener has received three messages in all from the
                // six reads.
                return r.messages.size() == 3;
            }
        });
        // The values are read directly from the simulated devices' stores to confirm which devices
        // each write reached.
        assertArrayEquals(new byte[] {5}, modem.getDevice(1).read(1300, null));
        assertArrayEquals(new byte[] {5}, modem.getDevice(2).read(1300, null));
        assertArrayEquals(new byte[] {6}, modem.getDevice(3).read(1301, null));
        assertEquals(null, modem.getDevice(3).read(1300, null));

        try {
            command("_cu_sendMessage", new Object[] {Boolean.TRUE, new Integer(9), new Short((short) 1300),
                                                     new Byte(EHSMessage.SERVICE_READ), new Byte(SUCCESS), null});
            fail();
        } catch (Exception e) {
            assertEquals("There is no device with the specified instance ID", e.getMessage());
        }
        // Once the connection is closed, a group command is refused with exception id 1.
        ehs.closeConnection();
        assertEquals(1, new Call() {
            protected void run() throws Exception {
                ehs.sendGroupCommand(1, write(1301, new byte[] {6}));
            }
        }.id());
    }
}
