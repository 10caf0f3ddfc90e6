package com.zalnoren.mbs.impl.services.ehs.monitor;

import com.zalnoren.mbs.impl.services.ehs.EHSActivator;
import com.zalnoren.mbs.impl.services.ehs.EHSControllerImpl;
import com.zalnoren.mbs.impl.services.ehs.EHSDeviceImpl;

import java.util.Vector;

import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.util.StringBufferPool;

/**
 * Basic control unit of EHS, for controlling EHSStackModem and whole EHSStack. Control unit
 * handles EHSStackExtenter's commands and do all necessary operation for executing them.
 */
public class Controller {
    /** Controller of EHSStackModem and EHSStack */
    private EHSControllerImpl ehs;

    public Controller(EHSControllerImpl controller) {
        this.ehs = controller;
    }

    /** Command extentor, for monitoring and controlling of available EHSDevices from database */
	public void _cu_dumpDBStoredEHSDevices() {
		ehs.dumpDevicesInDB();
	}

    /**
     * Command extentor, for monitoring and controlling of available EHSDevices from database
     * Reset the EHSModem.
     * @param mode the reset mode
     */
    public void _cu_resetModem(int mode) throws EHSException {
        // Only the low 8 bits of mode reach the modem, so 257 is sent as 1.
        ehs.resetModem((byte)mode);
    }

    /**
     * Command extentor, for monitoring and controlling of available EHSDevices from database
     * Disconnect one device from the stack
     * @param instanceId instance id of the device
     */
    public void _cu_unenrollDevice(int instanceId) throws EHSException {
        // The id is narrowed to a byte, so 0x105 and 0x05 address the same device. A null lookup
        // result is passed on to unenrolDevice as it is.
        EHSDevice device = ehs.getEHSTable().getDeviceByInstanceId((byte) instanceId);
        ehs.unenrolDevice(device);
    }

    /**
     * Command extentor, for monitoring and controlling of available EHSDevices from database
     * Enrol new device with one Device Descriptor.
     * @param deviceDescriptor New device descriptor
     */
    public void _cu_enrollDevice(int deviceDescriptor) throws EHSException {
        // The descriptor is narrowed to 16 bits, so 0x12345 is sent as 0x2345.
        ehs.deviceSearch((short) deviceDescriptor);
    }

    /** Command extentor, for monitoring and controlling of available EHSDevices from database
     * Start Device Search in Gateway mode
     */
    public void _cu_enrollAllDevices() throws EHSException {
        ehs.deviceSearchAll();
    }

    /** Command extentor, for monitoring and controlling of available EHSDevices from database
     * Unenroll all EHSDevices from EHS Stack.
     */
    public void _cu_unenrollAllDevices() throws EHSException {
        ehs.unenrollAllDevices();
    }

    /** Command extentor, for monitoring and controlling of available EHSDevices from database
     * Generates different house address.
     */
    public void _cu_createHouseAddress() throws EHSException {
        ehs.createHouseAddress();
    }

    /** Command extentor, for monitoring and controlling of available EHSDevices from database
     * Distributes house address to all connected devices.
     */
    public void _cu_distributeHouseAddress() throws EHSException {
        ehs.distributeHouseAddress();
    }

    /** Command extentor, for monitoring and controlling of available EHSDevices from database
     * Establish connection to EHS Bus.
     */
    public void _cu_connect() throws EHSException {
        // The request is logged before opening, so it is recorded even if openConnection throws.
        EHSActivator.logInfo(EHSControllerImpl.COMP_NAME, "Open connection on user request.");
        ehs.openConnection();
    }

    /** Command extentor, for monitoring and controlling of available EHSDevices from database
     * Close connection to EHS Bus.
     */
    public void _cu_disconnect() {
        ehs.closeConnection();
    }

    /**
     * Command extentor, for monitoring and controlling of available EHSDevices from database
     * Send EHS message to a single device or as a group command.
     */
    public void _cu_sendMessage(boolean individualMsg, int instanceId, short messageTopic, byte service,
                                byte confirmationType, byte[] args)
            throws Exception {
        // The message is built once, before branching, so both the individual and the group path
        // send the same object.
        EHSMessage cmd = new EHSMessage(messageTopic, service, confirmationType, args);
        if (individualMsg) {
            EHSDevice device = ehs.getEHSTable().getDeviceByInstanceId((byte) instanceId);
            // A missing device is reported with a plain Exception rather than an EHSException.
            if (device != null) {
                device.sendRequest(cmd, true);
            } else {
                throw new Exception("There is no device with the specified instance ID");
            }
        } else {
            // In group mode instanceId is passed as a full int and is not narrowed to a byte.
            ehs.sendGroupCommand(instanceId, cmd);
        }
    }  // _cu_sendMessage

    /**
     * Command extentor, for monitoring and controlling of available EHSDevices from database
     * Display messages from device.
     * @param instanceId Device id
     */
    public String _cu_getDeviceMessages(int instanceId) throws Exception {
        EHSDeviceImpl device = (EHSDeviceImpl)
                ehs.getEHSTable().getDeviceByInstanceId((byte) instanceId);
        if (device != null) {
            Vector messages = device.getEHSMessages();
            if (messages != null) {
                // The result stays null for an empty message list, so callers get null rather than
                // an empty string.
                String ret = null;
                if (messages.size() > 0) {
                    // The pooled buffer goes back to the pool only after toString has taken its
                    // text.
                    StringBuffer sb = StringBufferPool.get();
                    // The buffer is presized at 40 characters per message, so 5 messages reserve
                    // 200.
                    sb.ensureCapacity(messages.size() * 40);
                    int size = messages.size();
                    for (int i = 0; i < size; i++) {
                        sb.append(messages.elementAt(i)).append('\n');
                    }
                    ret = sb.toString();
                    StringBufferPool.release(sb);
                }
                return ret;
            }
        } else {
            throw new Exception("There is no device with the specified instance ID");
        }
        // This is reached only when the device exists but has no message vector.
        return null;
    }
}
