package com.zalnoren.mbs.impl.services.ehs;

import com.zalnoren.mbs.impl.services.ehs.monitor.Model;
import com.zalnoren.util.hash.HashIntObjNS;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.EHSNetworkListener;
import org.welnetra.services.ehs.ExtendedIdentification;
import org.welnetra.services.ehs.mdriver.ConnectionManager;
import org.welnetra.services.ehs.mdriver.EHSTableEventHandler;

/**
 * This class is used to store all EHS Devices in the framework. It also 
 * provides the necessary methods to manage the table and deliver the enrollment 
 * and unenrollment process.
 * 
 */
public class EHSTableImpl implements EHSTableEventHandler, IdentificationListener {

    /**
     * The same array goes into the service properties of every device.
     */
    private static String[] devCategory = {EHSDevice.EHS_DEVICE};

    //Table
    protected ConnectionManager cMan = null;
    protected EHSControllerImpl ehs = null;
    /**
     * Shared by all instances. Every constructor call replaces it with a new empty list.
     */
    private static Vector devices = null;
    protected boolean keepOfflineDevices = true;
    private boolean haveOfflineDevicesEnrolled = false;
    // max delay between 2 consecutive messages received from device
    protected long devTimeOut = 1001L;
    /**
     * Devices under identification, keyed by instance id. They are never part of the table.
     */
    private HashIntObjNS tempDevices = new HashIntObjNS(5);
    private Vector idReplies = new Vector(5);
   

    // ConfigurationUpdate
    private Model cuModel;

    private static final Object ENROLL_SYNC = new Object();

    
    /**
     * Constructor.
     * 
     * @param cMan ConnectionManager object.
     * @param ehs EHSControllerImpl object
     */
    public EHSTableImpl(ConnectionManager cMan, EHSControllerImpl ehs) {
        this.cMan = cMan;
        this.ehs = ehs;
        devices = new Vector(8);
    }

    /**
     * Returns a list of currently enrolled EHS Devices in the framework.
     * 
     * @return a list of currently enrolled EHS Devices in the framework
     *      as an <code>Enumeration</code> object.
     */
    public Enumeration getAvailableDevices() {
        // The enumeration walks the live list, not a copy. Changes made while enumerating show
        // through.
        return devices.elements();
    }

    /**
     * Returns the EHS Device corresponding to the provided instance Id.
     * 
     * @param instanceId the EHS Device's unique address in the EHS bus segment.
     * @return the EHS Device as a <code>EHSDeviceImpl</code> object. If the 
     *      requested device doesn't exists it returns <code>null</code>.
     * @see EHSDeviceImpl
     */
    public EHSDevice getDeviceByInstanceId(byte instanceId) {
        synchronized (devices) {
            int devSize = devices.size();
            for (int i = 0; i < devSize; i++) {
                EHSDevice ehsDev = (EHSDevice) devices.elementAt(i);
                EHSDeviceProperties dDesc = ehsDev.getEHSDeviceProperties();
                // A device without properties is logged and skipped, so the lookup still covers
                // the rest of the list.
                if (dDesc == null) {
                    EHSActivator.logError(TracerMaps.EHS_MODEMCONTROLLER_LOG, "getDeviceByInstanceId: " + instanceId + " has NULL props. Device=" + ehsDev.hashCode());
                    continue;
                }
                if (instanceId == dDesc.getInstanceId()) {
                    return ehsDev;
                }
            }
            return null;
        }
    }

    /**
     * Returns the EHS Device corresponding to the provided Unique Code.
     * 
     * @param uCode the EHS device unique code.
     * @return the EHS Device as a <code>EHSDeviceImpl</code> object. If the 
     * requested device doesn't exists it returns <code>null</code>.
     *  @see EHSDeviceImpl
     */
    public EHSDevice getDeviceByUniqueCode(int uCode) {
        synchronized (devices) {
            int devSize = devices.size();
            for (int i = 0; i < devSize; i++) {
                EHSDevice dev = (EHSDevice) devices.elementAt(i);
                int unCode = dev.getEHSDeviceProperties().getDeviceUId();
                if (uCode == unCode) {
                    return dev;
                }
            }
            return null;
        }
    }

    /**
     * Sets the time interval between 2 consecutive received messages from one 
     * EHS Device after those the current EHS Device should be consider as offline.
     * 
     * @param _devTimeOut the new timeout interval.
     */
    public void setRemoteConfTimeOut(long _devTimeOut) {
        // Stored first so devices created later start with the new timeout. Existing devices are
        // updated under the list lock.
        devTimeOut = _devTimeOut;

        synchronized (devices) {
            for (int i = 0, devSize = devices.size(); i < devSize; i++) {
                EHSDeviceImpl dev = (EHSDeviceImpl) devices.elementAt(i);
                dev.changeDeviceTimeOut(_devTimeOut);
            }
        }
    }

    /**
     * Searches for available EHS Devices, matching specified deviceDescriptor.
     * If enrolled returns the search result to the ConnectionManager.
     * 
     * @param dDescriptor the devices basic identification descriptor.
     * 
     * @throws EHSException If there is no active EHS Controller.
     */
    public void deviceSearch(short dDescriptor) throws EHSException {
        // Without a modem connection the search fails with error code 1.
        if (ehs.isConnected()) {
            cMan.startDeviceSearchOperation(dDescriptor);
        } else {
            throw new EHSException("There is no connection with EHS Modem !", EHSException.NOEHSMODEM_CONNECTION);
        }
    }

   /**
    * Searches for available EHS Devices, matching specified deviceDescriptor's.
    * If enrolled returns the search result to the ConnectionManager.
    * 
    * @param dDescriptor the devices basic identification descriptor.
    * 
    * @throws EHSException If there is no active EHS Controller.
    */
   public void deviceSearch(short[] dDescriptor) throws EHSException {
       if (ehs.isConnected()) {
           cMan.startDeviceSearchOperation(dDescriptor);
       } else {
           throw new EHSException("There is no connection with EHS Modem !", EHSException.NOEHSMODEM_CONNECTION);
       }
   }

    /**
     * Unenrolls all enrolled devices.
     * 
     * @throws EHSException If a device cannot be unenrolled.
     */
    protected void unenrollAllDevices() throws EHSException {
        synchronized (devices) {
            // The loop walks backwards because each unenrolDevice removes the element just read,
            // and the lower indices stay valid. Re-entering the same monitor from unenrolDevice is
            // allowed.
            for (int i = devices.size(); i > 0; i--) {
                EHSDevice dev = (EHSDevice) devices.elementAt(i - 1);
                unenrolDevice(dev);
            }
        }
    }

    /**
     * Unenrolls the selected EHS Device.
     * 
     * @throws EHSException If the provided device is <code>null</code>.
     */
    public void unenrolDevice(EHSDevice device) throws EHSException {
        if (device != null) {
            if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
                EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Unenrolling device: " + device);
            }
            // The device leaves the table and the framework first. The connection manager is told
            // only while connected, and the device is released last.
            removeEHSDevice(device);
            unregisterEHSDevice((EHSDeviceImpl) device);
            if (ehs.isConnected()) {
                cMan.removeDevice(device);
            }
            ((EHSDeviceImpl) device).releaseEHSDevice();
            
            if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
                EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Device unenrolled.");
            }
        } else {
            if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
                EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "There is no such device.");
            }
            // A null device is reported with error code 7.
            throw new EHSException("No such EHS Device !", EHSException.NO_SUCH_EHSDEVICE);
        }
    }

    /**
     * Adds the provided device to the EHS Devices list.
     * 
     * @param device the EHS Device to be added.
     */
    protected void addEHSDevice(EHSDevice device) {
    	synchronized (devices) {
            devices.addElement(device);
        }
        EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Device added in table: " + device.hashCode());
        // The device stays in the table even without properties. The anomaly is only logged with a
        // stack trace.
        if (device.getEHSDeviceProperties() == null) {
            EHSActivator.logError(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Added device with null props.");
            System.out.println("[EHSControllerImpl] Added device with null props");
            Thread.dumpStack();
        } else {
            EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Device added in table: " + device);
        }
    }

    /**
     * Removes the provided device from the EHS Devices list.
     * 
     * @param device the EHS Device to be removed.
     */
    protected void removeEHSDevice(EHSDevice device) {
    	synchronized (devices) {
            devices.removeElement(device);
        }
        EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Device removed from table: " + device.hashCode());
        if (device.getEHSDeviceProperties() == null) {
            EHSActivator.logError(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Removed device with null props.");
            System.out.println("[EHSControllerImpl] Removed device with null props");
            Thread.dumpStack();
        } else {
            EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Device removed from table: " + device);
        }
        EHSActivator.log.info("[EHS] Device Removed: " + device.toString());
        if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
            EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Device removed from table: " + device);
        }        
    }

    /**
     * Registers the specified EHS Device in the system. The service is registered under
     * the EHSDevice class.
     * 
     * @param device the EHS Device to be registered.
     * @see EHSDevice
     */
    protected void registerEHSDevice(EHSDeviceImpl device) {
        if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
            EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Registering EHS Device in Framework: " + device);
        }
        // sReg is kept for later updates and unregistering. updateServiceRegistration needs it to
        // be set.
        device.sReg = EHSActivator.bc.registerService
            (EHSDevice.class.getName(), device, prepareDeviceProperties(device));
        
        ehs.notifyEhsTableEvent(device, EHSNetworkListener.DEVICE_ENROLLED);
        EHSActivator.log.info("[EHS] New Device Added: " + device.toString());
    }
    
    /**
     * Updates the service registration, corresponding to the provided EHS
     * Device.
     * 
     * @param device the EHS Device corresponding to the service to be updated.
     */
    protected void updateServiceRegistration(EHSDeviceImpl device) {
        if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
            EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Updating EHS Device service properties in Framework.");
        }
        // Only valid after registerEHSDevice. sReg is null before that and after unregistering.
        device.sReg.setProperties(prepareDeviceProperties(device));
    }

    /**
     * Prepares device properties for different Service un/register Event scenarios
     * @param device the EHS Device whose properties are prepared
     * @return the service properties of the device
     */
    private Dictionary prepareDeviceProperties(EHSDeviceImpl device) {
        // Holds up to nine entries, the most this method puts, with load factor 1 and no rehash.
        Dictionary props = new Hashtable(9, 1);
 
        if (device.deviceDescriptor.getExtendedIdentification() != null) {
            props.put("DEVICE_DESCRIPTION", device.deviceDescriptor.getExtendedIdentification().toString());
            byte[] sw = device.deviceDescriptor.getExtendedIdentification().getId((byte) 8);
            // With fewer than two bytes the version property is left out.
            if (sw != null && sw.length > 1) {
                // Two bytes, low byte first. {0x34, 0x12} gives 0x1234 = 4660. The masks stop sign
                // extension, so 0x90 counts as 144, not -112.
                int ver = ((sw[1] & 0x00FF) << 8) | (sw[0] & 0x00FF); 
                props.put("Device_SoftwareVersion", String.valueOf(ver));
            }
        }
        else {           
            props.put("DEVICE_DESCRIPTION", "NO_EXTENDED_ID");
        }
        String devClass = device.deviceDescriptor.getDeviceType();
        if(devClass != null) {
            props.put("Device_IP", devClass);
        }
        

        props.put("DEVICE_CATEGORY", devCategory);
        props.put(EHSDevice.UNIQUE_CODE, "0x" + EHSDeviceProperties.toHexString(device.deviceDescriptor.getDeviceUId(), 4));
        props.put(EHSDevice.DEVICE_DESCRIPTOR, "0x" + EHSDeviceProperties.toHexString(device.deviceDescriptor.getDeviceDescriptor(), 4));
        props.put(EHSDevice.INSTANCE_ID, "0x" + EHSDeviceProperties.toHexString(device.deviceDescriptor.getInstanceId(), 2));
        if (device.deviceDescriptor.getBasicIdentification() != null) {
            props.put(EHSDevice.COMPANY_ID, EHSDeviceProperties.toString(device.deviceDescriptor.getBasicIdentification().getCompanyId()));
            props.put(EHSDevice.BRAND_ID, EHSDeviceProperties.toString(device.deviceDescriptor.getBasicIdentification().getBrandId()));
        }
        else {
            props.put(EHSDevice.COMPANY_ID, "NO_BASIC_ID");
            props.put(EHSDevice.BRAND_ID, "NO_BASIC_ID");
        }
        
        return props;
    }

    /**
     * Unregisters the provided device from the Framework (stops the service 
     * corresponding to the provided device).
     * 
     * @param device the EHS Device to be unregisterd.
     */
    protected void unregisterEHSDevice(EHSDeviceImpl device) {
        // sReg is null when the device was never registered or was already unregistered, and
        // clearing it stops a second unregister. The event and the listener release still happen
        // either way.
        if (device.sReg != null) {
            if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
                EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "UnRegistering EHS Device from Framework.");
            }
            device.sReg.unregister();
            device.sReg = null;
            if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
                EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Device service unregistered: " + device);
            }
        }
        ehs.notifyEhsTableEvent(device, EHSNetworkListener.DEVICE_UNENROLLED);
        device.releaseDeviceListeners();
    }

    /**
     * Checks if the table contains an EHS Device with the same properties.
     * @param dDesc - EHSDeviceProperties to check for match
     * @param fullMatch - if true an EHSDeviceProperties.equals check is made, else the device descriptor and
     * device unique code are checked. 
     * @return the device with the same properties if such is found.
     */
    protected EHSDeviceImpl matchEHSDevice(EHSDeviceProperties dDesc, boolean fullMatch) {
        for (int i = 0; i < devices.size(); i++) {
            EHSDeviceImpl device = (EHSDeviceImpl) devices.elementAt(i);
            if (matchEHSDeviceProperties(device.deviceDescriptor, dDesc, fullMatch)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Receives information about newly enrolled devices and according to the current
     * state of controller, identification of already enrolled device and the differencies
     * of their properties these devices are created, configured and registered in the
     * framework as services.
     * @param devDesc the complete devices properties
     */
    public void notifyDevicesEnrolled(EHSDeviceProperties[] devDesc) {
        // A null array is a signal, not a batch. Offline devices are restored from preferences at
        // most once per instance. The flag is set even when persistence is off.
        if (devDesc == null) {
            if (!haveOfflineDevicesEnrolled) {
                if (ehs.persKeepDevices) {
                    EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Restore EHS Devices from DB.");
                    ehs.ehsPrefs.restoreOfflineDevices(); 
                }
                haveOfflineDevicesEnrolled = true;
            }
            return;
        }
        // The lock is static, so enrollments of all table instances are serialized.
        synchronized (ENROLL_SYNC) {
            // Identification for the whole batch is read before any device is matched. Devices
            // whose descriptor is in the skipped list are left out here and read one at a time in
            // scenario 4.
            readBasicAndExtended(devDesc);
            for (int i = 0; i < devDesc.length; i++) {
                notifyDeviceEnrolled(devDesc[i]);
            }
        }
    }
    
    /**
     * Checks device properties match
     * @param device the properties of a table device
     * @param devDesc the properties to compare with
     * @param fullMatch if true an equals check is made, else the device descriptor and
     * device unique code are compared
     * @return true if the properties match
     */
    private static boolean matchEHSDeviceProperties(EHSDeviceProperties device, EHSDeviceProperties devDesc, boolean fullMatch) {
        
        if (fullMatch) {
            return device.equals(devDesc);
        } else {
            // This partial match is used for devices whose identification is skipped, since their
            // basic and extended ids have not been read when matching happens.
            return (device.getDeviceDescriptor() == devDesc.getDeviceDescriptor() && device.getDeviceUId() == devDesc.getDeviceUId());
        }
    }

    /**
     * Receives information about newly enrolled devices and according to the current
     * state of controller, identification of already enrolled device and the differencies
     * of their properties these devices are created, configured and registered in the
     * framework as services. Runs correctly only in a synchronized
     * environment.
     * @param devDesc - the complete devices properties
     */
    private void notifyDeviceEnrolled(EHSDeviceProperties devDesc) {
        if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
            EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Notification for device enrollment: " + devDesc.toFullString());
        }
        // The device is looked up by instance id first. Scenario 1: same id and matching
        // properties, so only the status changes. Scenario 2: same id with different properties.
        // Scenario 3: no device with this id, but matching properties, so the id has moved.
        // Scenario 4: an entirely new device.
        EHSDeviceImpl device = (EHSDeviceImpl) getDeviceByInstanceId(devDesc.getInstanceId());
        boolean isIdentSkipped = isIdentificationSkipped(devDesc.getDeviceDescriptor());
        
        if (device != null) {
            // A full equals match is used unless identification is skipped for this descriptor. In
            // that case only descriptor and unique code are compared.
            if (matchEHSDeviceProperties(device.getEHSDeviceProperties(), devDesc, !isIdentSkipped)) {
                if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
                    EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Enrollment scenario 1.");
                }
                device.changeDeviceStatus(EHSDevice.ONLINE);
            } else {
                if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
                    EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Enrollment scenario 2.");
                }
                unregisterEHSDevice(device);
                removeEHSDevice(device);
                device.releaseEHSDevice();
                // The old device was removed above, so it cannot match itself. This lookup always
                // uses full equality.
                EHSDeviceImpl eDevice = findSameDevice(devDesc);
                if (eDevice != null) {
                    byte oldId = eDevice.deviceDescriptor.getInstanceId();
                    if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
                        EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Enrollment scenario 2. changing from id: 0x"
                                        + EHSDeviceProperties.toHexString(oldId, 2) + " to id: 0x"
                                        + EHSDeviceProperties.toHexString(devDesc.getInstanceId(), 2));
                    }
                    
                    ((EHSDevicePropertiesImpl) eDevice.deviceDescriptor).setInstanceId(devDesc.getInstanceId());
                    updateServiceRegistration(eDevice);
                    eDevice.changeDeviceStatus(EHSDevice.ONLINE);
                    
                    // The old id is passed along because the descriptor already carries the new
                    // one.
                    ehs.ehsPrefs.updateInstanceId(eDevice.deviceDescriptor, oldId);
                    // cuModel must have been set through setCUModel before any id change reaches
                    // this line.
                    cuModel.updateInstanceId(eDevice.deviceDescriptor, oldId);
                } else {
                    EHSDevicePropertiesImpl newProps = new EHSDevicePropertiesImpl(devDesc);                  
                    EHSDeviceImpl nDevice = new EHSDeviceImpl(newProps, devTimeOut, this);
                    if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
                        EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Enrollment Scenario 2. New EHS Device created.");
                    }
                    addEHSDevice(nDevice);
                    registerEHSDevice(nDevice);
                    nDevice.changeDeviceStatus(EHSDevice.ONLINE);
                }
            }
        } else {
            device = matchEHSDevice(devDesc, !isIdentSkipped);
            if (device != null) {
                byte oldId = device.deviceDescriptor.getInstanceId();
                if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
                    EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Enrollment scenario 3. changing from id: 0x"
                                    + EHSDeviceProperties.toHexString(oldId, 2) + " to id: 0x"
                                    + EHSDeviceProperties.toHexString(devDesc.getInstanceId(), 2));
                }
                
                ((EHSDevicePropertiesImpl) device.deviceDescriptor).setInstanceId(devDesc.getInstanceId());
                updateServiceRegistration(device);
                device.changeDeviceStatus(EHSDevice.ONLINE);
                
                ehs.ehsPrefs.updateInstanceId(device.deviceDescriptor, oldId);
                cuModel.updateInstanceId(device.deviceDescriptor, oldId);
            } else {
                if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
                    EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Enrollment scenario 4.");
                }
                EHSDevicePropertiesImpl newProps = new EHSDevicePropertiesImpl(devDesc);
                EHSDeviceImpl nDevice = new EHSDeviceImpl(newProps, devTimeOut, this);
                if (isIdentSkipped) {
                    // The device is parked in tempDevices only while its identification is read,
                    // so replies are routed to it. It joins the table and is registered
                    // afterwards.
                    tempDevices.put(devDesc.getInstanceId(), nDevice);
                    EHSDeviceProperties[] tempDesc = new EHSDeviceProperties[]{devDesc};
                    if (ehs.syncRead) {
                        readBasicAndExtendedSync(tempDesc);
                    } else {
                        readBasicAndExtendedASync(tempDesc);
                    }
                    tempDevices.remove(devDesc.getInstanceId());
                }
                if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
                    EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Enrollment scenario 4. New EHS Device created.");
                }
                addEHSDevice(nDevice);
                registerEHSDevice(nDevice);
                nDevice.changeDeviceStatus(EHSDevice.ONLINE);
            }
        }
    }
    
    /**
     * Read the full identification (basic, extended) for the
     * specified devices.
     * @param devDesc the devices that need identification
     */
    private void readBasicAndExtended(EHSDeviceProperties[] devDesc) {
        // Leftovers from an earlier batch are cleared. Only devices that need identification are
        // staged, keyed by instance id.
        tempDevices.removeAll();
        for (int i = 0; i < devDesc.length; i++) {
            if (!isIdentificationSkipped(devDesc[i].getDeviceDescriptor())) {
                EHSDeviceImpl dev = new EHSDeviceImpl(devDesc[i], devTimeOut, this);
                tempDevices.put(devDesc[i].getInstanceId(), dev);
            }
        }
        // When every device in the batch is skipped, nothing is read.
        if (tempDevices.size() > 0) {
            if (ehs.syncRead) {
                // The whole array is passed. The read methods ignore entries that are not staged
                // in tempDevices.
                readBasicAndExtendedSync(devDesc);
            } else {
                readBasicAndExtendedASync(devDesc);
            }
            tempDevices.removeAll();
        }
       
    }
    
    private boolean isIdentificationSkipped(short devDescr) {
        short[] skipped = ehs.skippedIdendification;
        if (skipped != null) {
            for (int i = 0; i < skipped.length; i++) {
                if (skipped[i] == devDescr) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Sends identification requests to the specified devices and
     * waits for notifications for including their identification in the
     * devices properties.
     * @param devDesc the devices that need identification
     */
    private void readBasicAndExtendedSync(EHSDeviceProperties[] devDesc) {
        if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
            String ids = ". Instance id(s): ";
            for (int i = 0; i < devDesc.length; i++) {
                ids = ids + "0x" + EHSDeviceProperties.toHexString(devDesc[i].getInstanceId(), 2) + " ";
            }
            EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Start reading of basic and extended ids synchronously. Device count=" + devDesc.length + ids);
        }
        for (int i = 0; i < devDesc.length; i++) {
            EHSDeviceImpl dev = (EHSDeviceImpl) tempDevices.get(devDesc[i].getInstanceId());
            if (dev != null) {
                if (ehs.readBasicIdentification) {
                    dev.readBasicIdentification();
                }
                // Extended id 36 is always requested. The configured fallback indices are tried
                // only when 36 did not arrive.
                dev.readExtendedIdentification((byte) 36);
                ExtendedIdentification ids = dev.getEHSDeviceProperties().getExtendedIdentification();
                if ((ids == null || ids.getId((byte) 36) == null) && ehs.extendedIndices != null) {
                    for (int j = 0; j < ehs.extendedIndices.length; j++) {
                        dev.readExtendedIdentification(ehs.extendedIndices[j]);
                    }
                }
            }
        }
        if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
            String ids = ". Instance id(s): ";
            for (int i = 0; i < devDesc.length; i++) {
                ids = ids + "0x" + EHSDeviceProperties.toHexString(devDesc[i].getInstanceId(), 2) + " ";
            }
            EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "End of reading of basic and extended" + ids);
        }
    }

    /**
     * Sends identification requests to the specified devices and
     * waits for notifications for including their identification in the
     * devices properties.
     * @param devDesc the devices that need identification
     */
    private void readBasicAndExtendedASync(EHSDeviceProperties[] devDesc) {
        if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
            String ids = ". Instance id(s): ";
            for (int i = 0; i < devDesc.length; i++) {
                ids = ids + "0x" + EHSDeviceProperties.toHexString(devDesc[i].getInstanceId(), 2) + " ";
            }
            EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "Start reading of basic and extended ids asynchronously. Device count=" + devDesc.length + ids);
        }
        // Pending request keys are the instance id alone for a basic read, or "id+index" for an
        // extended read. The listener callbacks remove keys, and the last removal wakes the
        // waiter. A byte instance id prints signed, so instance 0x85 gives "-123" and "-123+36".
        idReplies.removeAllElements();
        String[] temp = null;
        int tempSize = 0;
        for (int i = 0; i < devDesc.length; i++) {
            EHSDeviceImpl dev = (EHSDeviceImpl) tempDevices.get(devDesc[i].getInstanceId());
            if (dev != null) {
                if (ehs.readBasicIdentification) {
                    // The key is queued before the request is sent, so an early reply finds
                    // something to remove.
                    idReplies.addElement(String.valueOf(devDesc[i].getInstanceId()));
                    dev.readBasicIdentification(this);
                }
                idReplies.addElement(devDesc[i].getInstanceId() + "+" + 36);
                dev.readExtendedIdentification((byte) 36, this);
            }
        }
        // Each round waits up to readTimeout for the pending list to empty. If entries are still
        // pending and this is not the last round, they are copied out and requested again. With
        // readRetry = 3 that gives three waits and two resends, so each request goes out at most
        // three times.
        for (int i = 1; i <= EHSDeviceImpl.readRetry; i++) {
            synchronized (idReplies) {
                // Replies may all arrive before this lock is taken, and their notify is then
                // already spent. Waiting without this check would sit out the full timeout for
                // nothing.
                if (!idReplies.isEmpty()) {
                    try {
                        // The wait can end on timeout, on notify or spuriously, so only the
                        // emptiness check below decides. An interrupt is kept for the thread and
                        // the round goes on.
                        idReplies.wait(EHSDeviceImpl.readTimeout);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                if (idReplies.isEmpty() || i == EHSDeviceImpl.readRetry) {
                    break;                    
                }
                // The array is made once, at the first pending size. In this phase entries are
                // only removed, so later copies always fit.
                if (temp == null) {
                    temp = new String[idReplies.size()];
                }
                idReplies.copyInto(temp);
                tempSize = idReplies.size();
            }
            // The resend runs outside the lock, so replies can take the lock and remove entries
            // while requests go out.
            resendIdReplies(temp, tempSize);
        }
        // Second phase: devices still lacking extended id 36 have the configured fallback indices
        // requested, and these are awaited the same way.
        if (ehs.extendedIndices != null && ehs.extendedIndices.length > 0) {
            idReplies.removeAllElements();
            for (int i = 0; i < devDesc.length; i++) {
                EHSDeviceImpl dev = (EHSDeviceImpl) tempDevices.get(devDesc[i].getInstanceId());
                if (dev != null) {
                    ExtendedIdentification ids = dev.getEHSDeviceProperties().getExtendedIdentification();
                    if (ids == null || ids.getId((byte) 36) == null) {
                        for (int j = 0; j < ehs.extendedIndices.length; j++) {
                            idReplies.addElement(devDesc[i].getInstanceId() + "+" + ehs.extendedIndices[j]);
                            dev.readExtendedIdentification(ehs.extendedIndices[j], this);
                        }
                    }
                }
            }
            if (!idReplies.isEmpty()) {
                for (int i = 1; i <= EHSDeviceImpl.readRetry; i++) {
                    synchronized (idReplies) {
                        if (!idReplies.isEmpty()) {
                            try {
                                idReplies.wait(EHSDeviceImpl.readTimeout);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        if (idReplies.isEmpty() || i == EHSDeviceImpl.readRetry) {
                            break;                    
                        }
                        // The pending list was rebuilt for the fallback indices and may be longer
                        // than in the first phase, so the size is checked again.
                        if (temp == null || temp.length < idReplies.size()) {
                            temp = new String[idReplies.size()];
                        }
                        idReplies.copyInto(temp);
                        tempSize = idReplies.size();
                    }
                    resendIdReplies(temp, tempSize);
                }
            }
        }
        if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
            String ids = ". Instance id(s): ";
            for (int i = 0; i < devDesc.length; i++) {
                ids = ids + "0x" + EHSDeviceProperties.toHexString(devDesc[i].getInstanceId(), 2) + " ";
            }
            EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "End of reading of basic and extended" + ids);
        }
    }

    /**
     * Resends the identification requests that are still awaiting a reply.
     * @param rep the pending requests ("instanceId" or "instanceId+extendedId")
     * @param len the number of valid entries in rep
     */
    private void resendIdReplies(String[] rep, int len) {
        // A key without '+' is a basic request. "5" rereads the basic id of instance 5, and "5+36"
        // rereads extended id 36 of instance 5. The parsed instance id is the same signed value
        // used as the tempDevices key.
        for (int i = 0; i < len; i++) {            
            int ind = rep[i].indexOf('+');
            if (ind < 0) {
                EHSDeviceImpl dev = (EHSDeviceImpl) tempDevices.get(Integer.valueOf(rep[i]));
                dev.readBasicIdentification(this);
            } else {
                int instId = Integer.valueOf(rep[i].substring(0, ind));
                byte eId = Byte.valueOf(rep[i].substring(ind + 1));
                EHSDeviceImpl dev = (EHSDeviceImpl) tempDevices.get(instId);
                dev.readExtendedIdentification(eId, this);
            }
        }        
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.ehs.IdentificationListener#basicIdentificationReceived(org.welnetra.services.ehs.EHSDevice)
     */
    public void basicIdentificationReceived(EHSDevice device) {
        // The unlocked check is only a quick exit. Removal and notify happen under the lock.
        // Replies whose key is not pending are ignored.
        if (!idReplies.isEmpty()) {
            synchronized (idReplies) {
                idReplies.removeElement(String.valueOf(device.getEHSDeviceProperties().getInstanceId()));
                if (idReplies.isEmpty()) {
                    idReplies.notify();
                }
            }
        }        
    }
    
    /* (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.ehs.IdentificationListener#extendedIdentificationReceived(org.welnetra.services.ehs.EHSDevice, byte)
     */
    public void extendedIdentificationReceived(EHSDevice device, byte id) {
        if (!idReplies.isEmpty()) {
            synchronized (idReplies) {
                idReplies.removeElement(device.getEHSDeviceProperties().getInstanceId() + "+" + id);
                if (idReplies.isEmpty()) {
                    idReplies.notify();
                }
            }
        } 
    }

    /**
     * Receives notification that a device has left the system.
     * @param devDesc The devices' properties
     */
    public synchronized void notifyDeviceUnenrolled(EHSDeviceProperties devDesc) {
        EHSDeviceImpl device = null;
        // With keepOfflineDevices the device stays listed with status 0. Otherwise it is dropped
        // and released, and unlike unenrolDevice the connection manager is not told.
        if (keepOfflineDevices) {
            if ((device = (EHSDeviceImpl) getDeviceByInstanceId(devDesc.getInstanceId())) != null) {
                device.changeDeviceStatus(EHSDevice.OFFLINE);
            } else if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
                EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "The corresponding device with instance id 0x" + EHSDeviceProperties.toHexString(devDesc.getInstanceId(), 2)
                                    + " and Unique Code 0x" + EHSDeviceProperties.toHexString(devDesc.getDeviceUId(), 4) + " does not exists");
            }            
        } else {
            if ((device = (EHSDeviceImpl) getDeviceByInstanceId(devDesc.getInstanceId())) != null) {
                removeEHSDevice(device);
                unregisterEHSDevice(device);
                device.releaseEHSDevice();
            } else if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
                EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "The corresponding device with instance id 0x" + EHSDeviceProperties.toHexString(devDesc.getInstanceId(), 2)
                                    + " and Unique Code 0x" + EHSDeviceProperties.toHexString(devDesc.getDeviceUId(), 4) + " does not exists");
            }
        }
    }

    /**
     * Finds a table device whose properties are equal to the provided ones.
     * @param devDesc the properties to look for
     * @return the matching device or <code>null</code>
     */
    private EHSDeviceImpl findSameDevice(EHSDeviceProperties devDesc) {
        for (int i = 0; i < devices.size(); i++) {
            EHSDeviceImpl dev = (EHSDeviceImpl) devices.elementAt(i);
            if (devDesc.equals(dev.getEHSDeviceProperties())) {
                return dev;
            }
        }
        return null;
    }

    
    /**
     * General receiver for device messages.
     * @param devDesc - Device properties
     * @param msg - Device message
     */
    public void notifyDeviceEvent(EHSDeviceProperties devDesc, EHSMessage msg) {
        EHSDeviceImpl device = null;
        byte instanceId = devDesc.getInstanceId();
        boolean found = false;
        
        // Replies for devices still under identification go to the temporary instance in
        // tempDevices, which is not in the table yet. Basic replies go there only while a basic
        // listener is set.
        if (msg.getMessageTopic() == 3725) {
            device = (EHSDeviceImpl) tempDevices.get(instanceId);
            if (device != null && (device.basicListener != null)) {
                device.receiveEHSMessage(msg);
                found = true;
            }
        }
        if (msg.getMessageTopic() == 3724) {
            device = (EHSDeviceImpl) tempDevices.get(instanceId);
            // Delivered when an extended listener exists for the index in the first data byte, or
            // for message type 8. The message data must hold at least one byte here.
            if (device != null && device.extListeners != null) {
                if (device.extListeners.get(msg.getData()[0]) != null 
                        || (msg.getMessageType() == EHSMessage.MSGTYPE_RESPONSERESULT)) {
                    device.receiveEHSMessage(msg);
                    found = true;
                }
            }
        }

        // Anything the temporary instances did not take goes to the table device with that
        // instance id. An unknown id is only logged.
        if (!found) {
            device = (EHSDeviceImpl) getDeviceByInstanceId(instanceId);

            if (device != null) {
                device.receiveEHSMessage(msg);
            } else if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG)) {
                EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, "There is not such device with instance id 0x" + EHSDeviceProperties.toHexString(devDesc.getInstanceId(), 2) + " ! Message: " + msg);
            }
        }
    }

    /**
     * @param cuM the configuration update model
     */
    public void setCUModel(Model cuM) {
        cuModel = cuM;
    }

    /**
     * Unenrolls and stops any started service or used resources
     */
    protected void releaseEHSTable() {
        // Everything is unregistered and released, then the list is cleared in one step. Removal
        // happens after the loop, so forward iteration is fine here.
        synchronized (devices) {
            for (int i = 0; i < devices.size(); i++) {
                EHSDeviceImpl dev = (EHSDeviceImpl) devices.elementAt(i);
                unregisterEHSDevice(dev);
                dev.releaseEHSDevice();
            }
            devices.removeAllElements();
        }
        // After release, any method that goes through ehs, cMan or cuModel fails with a
        // NullPointerException.
        cMan = null;
        ehs = null;
        cuModel = null;
    }

}
