/*
 * Stand-in for a power-line modem driver and the EHS network behind it (a device these machines
 * lack): a ConnectionManager, built on the stack's own AbstractConnectionManager, that simulates a
 * modem and the appliances listed in a network file.
 */
package ehs.stubs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.EHSNetworkListener;
import org.welnetra.services.ehs.mdriver.EHSTableEventHandler;
import org.welnetra.services.ehs.util.AbstractConnectionManager;
import org.welnetra.services.ehs.util.Queue;

/**
 * A worker takes the frames off the send queue, releases each sender, then hands the frame to the
 * delivery thread, which sends the addressed devices' answers to the table event handler in
 * order. Search results are reported on a thread of their own. The public methods without a
 * ConnectionManager counterpart (cutLine, restoreLine, unplug, plug, leave, event, devices) are
 * for tests and the shell.
 */
public class SimulatedModem extends AbstractConnectionManager implements Runnable {
    /** Shell commands of the simulated network, in the scope "sim". */
    public static final String[] COMMANDS = {"cutLine", "restoreLine", "unplug", "plug", "leave",
                                             "event", "devices"};

    private static final String HEADER = "[EHS modem] ";

    /** The appliances of the network. */
    private Vector network = new Vector();

    /** The appliances the modem has found. */
    private Vector found = new Vector();

    private EHSTableEventHandler handler;

    private boolean connected;

    private boolean lineCut;

    private int houseAddress;

    private Random random = new Random();

    /** Work for the delivery thread: Runnables, run in order. */
    private Queue deliveries = new Queue();

    private Thread worker;

    private Thread delivery;

    /**
     * @param bc the context of the bundle that registers the modem
     * @param networkFile the network file
     */
    public SimulatedModem(BundleContext bc, String networkFile) throws IOException {
        super(bc);
        loadNetwork(networkFile);
        houseAddress = 1 + random.nextInt(0xFFFE);
        worker = new Thread(this, "EHS modem worker");
        worker.setDaemon(true);
        worker.start();
        delivery = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Runnable r = (Runnable) deliveries.dequeue();
                        try {
                            r.run();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (InterruptedException e) {
                    // modem released
                }
            }
        }, "EHS modem delivery");
        delivery.setDaemon(true);
        delivery.start();
    }

    /**
     * Replaces the network with the appliances listed in the file; none of them is found yet.
     */
    public synchronized void loadNetwork(String networkFile) throws IOException {
        Vector devs = new Vector();
        BufferedReader in = new BufferedReader(new FileReader(networkFile));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    devs.addElement(new SimDevice(line));
                }
            }
        } finally {
            in.close();
        }
        network = devs;
        found.removeAllElements();
    }

    /**
     * @return the appliance of the network with that instance id, or null
     */
    public synchronized SimDevice getDevice(int instanceId) {
        for (int i = 0; i < network.size(); i++) {
            SimDevice d = (SimDevice) network.elementAt(i);
            if (d.instanceId == (byte) instanceId) {
                return d;
            }
        }
        return null;
    }

    private synchronized SimDevice getFoundDevice(byte instanceId) {
        for (int i = 0; i < found.size(); i++) {
            SimDevice d = (SimDevice) found.elementAt(i);
            if (d.instanceId == instanceId) {
                return d;
            }
        }
        return null;
    }

    // ------------------------------------------------------------
    // ConnectionManager
    // ------------------------------------------------------------

    public void openConnection() throws EHSException {
        openConnection(null);
    }

    public void openConnection(short[] portParameters) throws EHSException {
        synchronized (this) {
            if (lineCut) {
                throw new EHSException("The modem's line is cut !", EHSException.NOEHSMODEM_CONNECTION);
            }
            if (connected) {
                return;
            }
            connected = true;
        }
        System.out.println(HEADER + "connection opened");
        fireConnectionOpened();
        fireModemAvailable();
    }

    public void closeConnection() {
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        connectionClosed();
        System.out.println(HEADER + "connection closed");
        fireConnectionClosed();
        fireNetworkEvent(EHSNetworkListener.EHSMODEM_UNAVAILABLE);
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public byte getModemState() {
        return isConnected() ? (byte) 3 : (byte) 5;
    }

    public synchronized String getEHSModemInformation() {
        return "Simulated EHS modem: " + network.size() + " appliances, " + found.size()
            + " found, house address 0x" + Integer.toHexString(houseAddress);
    }

    public synchronized int getHouseAddress() {
        return houseAddress;
    }

    public void setEHSTableEventHandler(EHSTableEventHandler handler) {
        this.handler = handler;
    }

    public void createHouseAddress() throws EHSException {
        checkConnected();
        synchronized (this) {
            int old = houseAddress;
            while (houseAddress == old) {
                houseAddress = 1 + random.nextInt(0xFFFE);
            }
        }
    }

    public void distributeHouseAddress() throws EHSException {
        checkConnected();
        synchronized (this) {
            for (int i = 0; i < network.size(); i++) {
                SimDevice d = (SimDevice) network.elementAt(i);
                if (d.plugged) {
                    d.houseAddress = houseAddress;
                }
            }
        }
    }

    public void resetModem(byte mode) throws EHSException {
        checkConnected();
        synchronized (this) {
            found.removeAllElements();
        }
        System.out.println(HEADER + "reset, mode " + mode);
    }

    public void removeDevice(EHSDevice device) throws EHSException {
        checkConnected();
        SimDevice d = getFoundDevice(device.getEHSDeviceProperties().getInstanceId());
        synchronized (this) {
            found.removeElement(d);
        }
    }

    public void startDeviceSearchOperation(short deviceType) throws EHSException {
        startDeviceSearchOperation(new short[] {deviceType});
    }

    public void startDeviceSearchOperation(final short[] deviceTypes) throws EHSException {
        checkConnected();
        fireSearchStarted();
        new Thread(new Runnable() {
            public void run() {
                search(deviceTypes);
            }
        }, "EHS modem search").start();
    }

    /**
     * Finds the plugged appliances of the asked descriptors (all for null), reports them, then
     * fires search finished.
     */
    private void search(short[] deviceTypes) {
        try {
            // the appliances answer the search call over the line
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        Vector props = new Vector();
        synchronized (this) {
            for (int i = 0; connected && i < network.size(); i++) {
                SimDevice d = (SimDevice) network.elementAt(i);
                if (d.plugged && isAsked(d.descriptor, deviceTypes)) {
                    if (!found.contains(d)) {
                        found.addElement(d);
                    }
                    props.addElement(d.getProperties());
                }
            }
        }
        System.out.println(HEADER + "search found " + props.size() + " device(s)");
        if (!props.isEmpty() && handler != null) {
            EHSDeviceProperties[] p = new EHSDeviceProperties[props.size()];
            props.copyInto(p);
            handler.notifyDevicesEnrolled(p);
        }
        fireSearchFinished();
    }

    private static boolean isAsked(short descriptor, short[] deviceTypes) {
        if (deviceTypes == null) {
            return true;
        }
        for (int i = 0; i < deviceTypes.length; i++) {
            if (deviceTypes[i] == descriptor) {
                return true;
            }
        }
        return false;
    }

    public void sendGroupCommand(int destGroup, EHSMessage msg) throws EHSException {
        checkConnected();
        sendData(frame((byte) 1, destGroup, msg));
    }

    /**
     * A frame: kind (0 a device, 1 a group), the address in 4 bytes, the topic in 2 bytes, the
     * service, the confirmation byte, then the data.
     */
    protected byte[] createCommand(EHSDevice destDevice, EHSMessage msg) {
        EHSDeviceProperties p = destDevice.getEHSDeviceProperties();
        return p == null ? null : frame((byte) 0, p.getInstanceId(), msg);
    }

    private static byte[] frame(byte kind, int address, EHSMessage msg) {
        byte[] data = msg.getData();
        byte[] f = new byte[9 + (data == null ? 0 : data.length)];
        f[0] = kind;
        f[1] = (byte) (address >> 24);
        f[2] = (byte) (address >> 16);
        f[3] = (byte) (address >> 8);
        f[4] = (byte) address;
        f[5] = (byte) (msg.getMessageTopic() >> 8);
        f[6] = (byte) msg.getMessageTopic();
        f[7] = msg.getService();
        f[8] = msg.getConfirmationByte();
        if (data != null) {
            System.arraycopy(data, 0, f, 9, data.length);
        }
        return f;
    }

    private void checkConnected() throws EHSException {
        if (!isConnected()) {
            throw new EHSException("There is no connection to the Physical modem !",
                                   EHSException.NOEHSMODEM_CONNECTION);
        }
    }

    // ------------------------------------------------------------
    // Worker and delivery
    // ------------------------------------------------------------

    /**
     * The worker: takes each frame off the queue, releases its sender, then hands the frame to
     * the delivery thread.
     */
    public void run() {
        while (true) {
            final byte[] f;
            try {
                f = (byte[]) qSend.dequeue();
            } catch (InterruptedException e) {
                return;
            }
            int address = ((f[1] & 0xFF) << 24) | ((f[2] & 0xFF) << 16) | ((f[3] & 0xFF) << 8) | (f[4] & 0xFF);
            byte[] data = null;
            if (f.length > 9) {
                data = new byte[f.length - 9];
                System.arraycopy(f, 9, data, 0, data.length);
            }
            final EHSMessage msg = new EHSMessage((short) (((f[5] & 0xFF) << 8) | (f[6] & 0xFF)),
                                                  f[7], f[8], data);
            final Vector targets = new Vector();
            EHSException exc = null;
            synchronized (this) {
                if (!connected) {
                    exc = new EHSException("There is no connection to the Physical modem !",
                                           EHSException.NOEHSMODEM_CONNECTION);
                } else if (f[0] == 0) {
                    SimDevice d = getFoundDevice((byte) address);
                    if (d == null) {
                        exc = new EHSException("The modem has no device 0x"
                            + Integer.toHexString(address & 0xFF) + " !", EHSException.MESSAGE_SENDFAILURE);
                    } else {
                        targets.addElement(d);
                    }
                } else {
                    for (int i = 0; i < network.size(); i++) {
                        SimDevice d = (SimDevice) network.elementAt(i);
                        if (d.group == address) {
                            targets.addElement(d);
                        }
                    }
                }
            }
            System.out.println(HEADER + "frame to " + (f[0] == 0 ? "device 0x" : "group 0x")
                               + Integer.toHexString(f[0] == 0 ? address & 0xFF : address) + ": " + msg
                               + (exc == null ? "" : " failed: " + exc.getMessage()));
            setResultException(f, exc);
            if (exc == null) {
                deliveries.enqueue(new Runnable() {
                    public void run() {
                        for (int i = 0; i < targets.size(); i++) {
                            answer((SimDevice) targets.elementAt(i), msg);
                        }
                    }
                });
            }
        }
    }

    /**
     * The device's answers to a command: a response result (type 0x08, first data byte the
     * result code) when the command asks for one, then for a read the data it holds.
     */
    private void answer(SimDevice d, EHSMessage cmd) {
        if (!d.plugged) {
            return;
        }
        byte[] data = null;
        byte code;
        if (cmd.getService() == EHSMessage.SERVICE_READ) {
            data = d.read(cmd.getMessageTopic(), cmd.getData());
            code = data == null ? (byte) 0x74 : (byte) 0x01;
        } else if (cmd.getService() == EHSMessage.SERVICE_WRITE) {
            synchronized (this) {
                d.topics.put(new Integer(cmd.getMessageTopic()), cmd.getData() == null ? new byte[0] : cmd.getData());
            }
            code = 0x01;
        } else {
            code = 0x75;
        }
        byte ct = cmd.getConfirmationType();
        if (ct == EHSMessage.CONFIRMATION_FULL || ct == EHSMessage.CONFIRMATION_SUCCESS
            || (ct == EHSMessage.CONFIRMATION_FAIL && code != 0x01)) {
            reply(d, new EHSMessage(cmd.getMessageTopic(), cmd.getService(),
                                    (byte) (ct | EHSMessage.MSGTYPE_RESPONSERESULT), new byte[] {code}));
        }
        if (data != null) {
            reply(d, new EHSMessage(cmd.getMessageTopic(), cmd.getService(),
                                    (byte) (EHSMessage.CONFIRMATION_NONE | EHSMessage.MSGTYPE_RESPONSEDATA),
                                    data));
        }
    }

    private void reply(SimDevice d, EHSMessage msg) {
        System.out.println(HEADER + "reply from device 0x" + Integer.toHexString(d.instanceId & 0xFF) + ": " + msg);
        if (handler != null) {
            handler.notifyDeviceEvent(d.getProperties(), msg);
        }
    }

    // ------------------------------------------------------------
    // The simulated line and appliances (tests and the shell)
    // ------------------------------------------------------------

    /**
     * Cuts the modem's line: the connection breaks and cannot be opened until restored.
     */
    public void cutLine() {
        boolean was;
        synchronized (this) {
            lineCut = true;
            was = connected;
            connected = false;
        }
        connectionClosed();
        System.out.println(HEADER + "line cut");
        if (was) {
            fireConnectionBroken();
            fireNetworkEvent(EHSNetworkListener.EHSMODEM_UNAVAILABLE);
        }
    }

    public synchronized void restoreLine() {
        lineCut = false;
        System.out.println(HEADER + "line restored");
    }

    /** Unplugs the appliance: it answers nothing, and the modem does not notice. */
    public void unplug(int instanceId) {
        setPlugged(instanceId, false);
    }

    public void plug(int instanceId) {
        setPlugged(instanceId, true);
    }

    private synchronized void setPlugged(int instanceId, boolean plugged) {
        SimDevice d = getDevice(instanceId);
        if (d != null) {
            d.plugged = plugged;
        }
    }

    /**
     * The appliance leaves the network: the modem forgets it and reports it unenrolled.
     */
    public void leave(int instanceId) {
        final SimDevice d = getDevice(instanceId);
        if (d == null) {
            return;
        }
        synchronized (this) {
            found.removeElement(d);
        }
        deliveries.enqueue(new Runnable() {
            public void run() {
                System.out.println(HEADER + "device 0x" + Integer.toHexString(d.instanceId & 0xFF) + " left");
                if (handler != null) {
                    handler.notifyDeviceUnenrolled(d.getProperties());
                }
            }
        });
    }

    /**
     * The appliance sends a message of its own: the topic's data, in hex.
     */
    public void event(int instanceId, int topic, String hex) {
        final byte[] data = SimDevice.parseHex(hex);
        final SimDevice d = getDevice(instanceId);
        if (d == null) {
            return;
        }
        final EHSMessage msg = new EHSMessage((short) topic, EHSMessage.SERVICE_INF,
            (byte) (EHSMessage.CONFIRMATION_NONE | EHSMessage.MSGTYPE_RESPONSEDATA), data);
        deliveries.enqueue(new Runnable() {
            public void run() {
                reply(d, msg);
            }
        });
    }

    /**
     * @return the appliances of the network, one a line
     */
    public synchronized String devices() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < network.size(); i++) {
            SimDevice d = (SimDevice) network.elementAt(i);
            sb.append(d).append(found.contains(d) ? " found" : "").append('\n');
        }
        return sb.toString();
    }

    /**
     * Stops the worker and the delivery thread.
     */
    public void release() {
        closeConnection();
        worker.interrupt();
        delivery.interrupt();
        super.release();
    }
}
