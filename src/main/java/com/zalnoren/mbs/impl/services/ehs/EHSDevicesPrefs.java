package com.zalnoren.mbs.impl.services.ehs;

import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;

import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSNetworkListener;
import org.welnetra.services.ehs.ExtendedIdentification;
import org.osgi.framework.ServiceReference;

/**
 * This class manages the EHS devices preferences.
 * The preferences are stored in a DB node named EHS.
 * This node contains node per EHS Device. Each node 
 * has information about the EHS Device stored in it.
 *  
 */
class EHSDevicesPrefs implements EHSNetworkListener {
   
    //attributes' name
    
    private static final int COMP_NAME = TracerMaps.EHS_STORING_LOG;
    
    private static final String EHSNODE = "EHS";
    
    private static final String EHSDEVICENODE = "EHSDevice_";
    
    private static final String EHSDEVICE_INSTANCEID = "InstanceID";
    
    private static final String EHSDEVICE_DEVICEDESCRIPTOR = "DeviceDescriptor";
    
    private static final String EHSDEVICE_UNIQUECODE = "UniqueCode";
    
    private static final String EHSDEVICE_COMPANYID = "CompanyID";
    
    private static final String EHSDEVICE_BRANDID = "BrandID";
    
    private static final String EHSDEVICE_EXTLIST = "ExtendedList";
    
    private static final String EHSDEVICE_EXTID = "ExtendedID:";
    
    
    /**
     * Shared path buffer used by every method: [0] is the EHS root, [1] a device node, [2] an
     * attribute. A null entry addresses the shallower node. Its contents are only meaningful until
     * the next method overwrites them.
     */
    private static String[] NODES = new String[3];
    
    private EHSControllerImpl ehs = null;
    
    private ServiceReference dbServRef = null;
    
    private DB db = null;
    
    /**
     * Default constructor.
     *
     */
    public EHSDevicesPrefs() {
         // NODES is static, so every instance writes the same root name here; it must be set
         // before any DB path is used.
         NODES[0] = EHSNODE;
    }
    
    /**
     * Sets an instance of the EHSControllerImpl.
     * @param ehs EHSControllerImpl instance.
     */
    public void setEHS(EHSControllerImpl ehs) {
        this.ehs = ehs;
        // Registered before the DB is looked up; table events that arrive while db is null are
        // logged as errors and nothing is stored.
        ehs.addEHSNetworkListener(this);
        // The reference may be null when no DB service exists; getDBService then logs an error and
        // leaves db null.
        getDBService(EHSActivator.bc.getServiceReference(DB.class.getName()));
    }
    
    /**
     * Sets all persistent (off-line) EHS Devices to BDB 
     * in the EHS Devices List.
     * @return int the count of the registered EHS Devices.
     */ 
    protected int restoreOfflineDevices() {
        
        if (db!=null){
           EHSDeviceProperties[] devDesc = getEHSDevices();
           if (devDesc != null){
                EHSActivator.logDebug(TracerMaps.EHS_STORING_LOG, 
                        "Off-line device to be registered: "+devDesc.length);
                
                for (int i=0; i<devDesc.length; i++) {
                    // Null entries are devices whose read failed in getEHSDevices; instance id -1
                    // is skipped as well.
                    if (devDesc[i] != null && devDesc[i].getInstanceId() != -1) {
                        EHSDeviceImpl nDevice = 
                            new EHSDeviceImpl(devDesc[i],ehs.ehsT.devTimeOut, ehs.ehsT);
                        nDevice.changeDeviceStatus(EHSDevice.OFFLINE);
                        if (EHSActivator.log.getLevel(TracerMaps.EHS_STORING_LOG))
                            EHSActivator.logInfo(TracerMaps.EHS_STORING_LOG, "New EHS Device created.");
                        // The device is added to the table before it is registered.
                        ehs.ehsT.addEHSDevice(nDevice);
                        ehs.ehsT.registerEHSDevice(nDevice);
                    }
                }
                // This counts every stored node, including entries skipped above.
                return devDesc.length;
           }
           
           EHSActivator.logDebug(TracerMaps.EHS_STORING_LOG, 
                   "There are no persistent stored EHS Devices");
            return 0;
        }
        EHSActivator.logError(TracerMaps.EHS_STORING_LOG, "DB is not available !");
        return 0;
    }


    /**
     * Gets all EHS Devices saved in BDB in their 
     * current state.
     * @return EHSDeviceProperties[] the array of the saved EHS Devices in their 
     *                               current state. May be null, if nothing is loaded.
     */
    protected synchronized EHSDeviceProperties[] getEHSDevices() {
        String children[] = null;
        try {
            // Clearing [1] makes the list call return the children of the EHS root.
            NODES[1] = null;
            children = db.list(NODES, (byte) 0);
        }
        catch (IOException ex) {
            EHSActivator.logError(TracerMaps.EHS_STORING_LOG, 
                    "Error while getting children of EHS NODE !!!", ex);
        }
        
        // Null is returned both when listing failed and when nothing is stored.
        if ((children == null) || (children.length == 0)) {
            if (EHSActivator.log.getLevel(TracerMaps.EHS_STORING_LOG))
                EHSActivator.logError(TracerMaps.EHS_STORING_LOG, 
                "There are no Children of EHS NODE !!!");
            return null;
        }
        
        // Entries whose read threw IOException stay null, so callers must check each element.
        EHSDeviceProperties[] descriptors = new EHSDevicePropertiesImpl[children.length];
        for (int i=0; i<children.length; i++) {
            try {
                descriptors[i] = getEHSDevice(children[i]);
            }
            catch (IOException e) {
                EHSActivator.logError(TracerMaps.EHS_STORING_LOG, 
                    "Exception while getting device: " + children[i], e);
            }
        }
        return descriptors;
    }

    /**
     * Removes the specified EHSDeviceProperties from the persistent 
     * storage of BDB.
     * @param devDesc The EHSDeviceProperties to be removed.
     * @throws IOException If problems with saving in DB occured.
     *
     */
    protected synchronized void removeEHSDevice(EHSDeviceProperties devDesc) 
    throws IOException {
        removeEHSDevice(devDesc.getInstanceId());
    }
    
    /**
     * Removes EHS device from DB using device's instance Id.
     * @param instId Device's instance ID.
     * @throws IOException If problems in storing device in DB ocured.
     */
    private void removeEHSDevice(int instId) throws IOException {
        if (db!=null){
            // One node per instance id, for example id 5 gives "EHSDevice_5".
            NODES[1] = EHSDEVICENODE + instId;
            // Clearing [2] makes isPresent and delete act on the whole device node.
            NODES[2] = null;
            
            // remove the device node if it is stored
            if (db.isPresent(NODES)){ 
                db.delete(NODES);
                EHSActivator.logDebug(TracerMaps.EHS_STORING_LOG,
                    "Removing node: " + NODES[1]);
            }
            else
                EHSActivator.logDebug(TracerMaps.EHS_STORING_LOG, 
                "Cannot remove un-existent node: " + NODES[1]);
        }
        
        else
            EHSActivator.logError(TracerMaps.EHS_STORING_LOG, 
                "Cannot remove EHSDevice 0x" + 
                EHSDeviceProperties.toHexString(instId,2)
                + ". DB is not available !");
    }
    
    /**
     * Removes out-dated devProp and saves updated devDesc
     * @param devDesc
     * @param oldId
     */
    void updateInstanceId(EHSDeviceProperties devDesc, int oldId) {
        // The old node must go first because node names are keyed by instance id. If removal
        // throws, the new properties are not saved.
        try {
            // removing out-dated devProp
            removeEHSDevice(oldId);
            // save updated devProp
            setEHSDevice(devDesc);
        } catch (IOException e) {
            EHSActivator.logError(TracerMaps.EHS_STORING_LOG, 
                "Exception while updating device in DB !",e);
        }

    }    
               
    /**
     * Saves the specified EHSDeviceProperties to the persistent 
     * storage of BDB. If the specified EHSDeviceProperties is 
     * already saved nothing happens.
     * @param devDesc The EHSDeviceProperties to be saved.
     * @throws IOException If problems with saving in DB occured.
     */
    protected synchronized void setEHSDevice(EHSDeviceProperties devDesc) 
    throws IOException {
        if (db!=null){
            NODES[1] = EHSDEVICENODE + devDesc.getInstanceId();
            NODES[2] = null;
            
            // update device properties in DB
            if (!db.isPresent(NODES)){ 
                EHSActivator.logDebug(TracerMaps.EHS_STORING_LOG,
                    "Saving node: " + NODES[1]);
                NODES[2] = EHSDEVICE_INSTANCEID;
                // Only the low 8 bits survive, for example 200 is stored and read back as -56.
                // getEHSDevice casts this value back to Byte, so the stored type must match.
                db.setValue(NODES, new Byte((byte)devDesc.getInstanceId()), (byte) 12);

                NODES[2] = EHSDEVICE_DEVICEDESCRIPTOR;
                // Truncated to 16 bits and read back as Short.
                db.setValue(NODES, new Short((short)devDesc.getDeviceDescriptor()), (byte) 6);
                
                NODES[2] = EHSDEVICE_UNIQUECODE;
                db.setValue(NODES, new Integer(devDesc.getDeviceUId()), (byte) 4);
    
                // CompanyID and BrandID are written as a pair; getEHSDevice only checks CompanyID
                // before reading both.
                if (devDesc.getBasicIdentification() != null) {
                    NODES[2] = EHSDEVICE_COMPANYID;
                    db.setValue(NODES, 
                            new Short((short)devDesc.getBasicIdentification().getCompanyId()),
                            (byte) 6);
                    NODES[2] = EHSDEVICE_BRANDID;
                    db.setValue(NODES,
                        new Short((short)devDesc.getBasicIdentification().getBrandId()),
                        (byte) 6);
                }
                else {
                    NODES[2] = EHSDEVICE_COMPANYID;
                    db.delete(NODES);
                    NODES[2] = EHSDEVICE_BRANDID;
                    db.delete(NODES);
                }
                
                ExtendedIdentification eId = devDesc.getExtendedIdentification();
                if (eId != null) {
                    // save extended identification - write parts
                    NODES[2] = EHSDEVICE_EXTLIST;
                    // getEHSDevice reads ExtendedID:0 up to this count minus one.
                    db.setValue(NODES, new Integer(eId.size()), (byte) 4);

                    byte[] data;
                    byte[] edata;
                    // j counts only parts that have data, so the keys run ExtendedID:0,
                    // ExtendedID:1 and so on with no gaps.
                    int j = 0;
                    for (int i=0; i<eId.getIndices().length; i++) {
                        data = eId.getId((byte)eId.getIndices()[i]);
                        if (data != null) {
                            // Each record is the index byte followed by the data. For example,
                            // index 3 with data {0x10,0x20} is stored as {3,0x10,0x20};
                            // getEHSDevice passes it back unchanged.
                            edata = new byte[data.length+1];
                            System.arraycopy(data, 0, edata, 1, data.length);
                            edata[0] = (byte) eId.getIndices()[i];
                            NODES[2] = EHSDEVICE_EXTID+j;
                            db.setValue(NODES, edata, (byte) 13);
                            j++;
                        }
                    }
                }
                else {
                    NODES[2] = EHSDEVICE_EXTLIST;
                    db.delete(NODES);
                }
            }
        }
        
        else
            EHSActivator.logError(TracerMaps.EHS_STORING_LOG, 
                "Cannot save EHSDevice 0x" + 
                EHSDeviceProperties.toHexString(devDesc.getInstanceId(),2)
                + ". DB is not available !");
    }
  
    /**
     * Gets EHSDeviceProperties from DB.
     * @param deviceNode String The device's DB node.
     * @return EHSDeviceProperties The EHSDeviceProperties from DB.
     * @throws IOException If problems with storing occur.
     */
    private EHSDeviceProperties getEHSDevice(String deviceNode) 
    throws IOException {
        NODES[1] = deviceNode;
        NODES[2] = EHSDEVICE_INSTANCEID;
        // Each cast must match the boxed type written by setEHSDevice (Byte, Short, Integer,
        // byte[]).
        byte instanceId = (Byte)db.getValue(NODES);

        NODES[2] = EHSDEVICE_DEVICEDESCRIPTOR;
        short deviceDescriptor = (Short)db.getValue(NODES);

        NODES[2] = EHSDEVICE_UNIQUECODE;
        int uniqueCode = (Integer)db.getValue(NODES);

        EHSDeviceProperties devProp = new EHSDevicePropertiesImpl(instanceId, deviceDescriptor);
        devProp.setUniqueCode(uniqueCode);
        
        NODES[2] = EHSDEVICE_COMPANYID;
        if (db.isPresent(NODES)) {
            short companyId = (Short)db.getValue(NODES);
            NODES[2] = EHSDEVICE_BRANDID;
            short brandId = (Short)db.getValue(NODES);
            devProp.setBasicIdentification(companyId, brandId, deviceDescriptor);
        }
        
        NODES[2] = EHSDEVICE_EXTLIST;
        if (db.isPresent(NODES)) {
            int size = (Integer)db.getValue(NODES);
            byte[] data;
            // Parts are restored in the order they were written.
            for (int i=0; i<size; i++) {
                NODES[2] = EHSDEVICE_EXTID+i;
                data = (byte[])db.getValue(NODES);
                devProp.setExtendedIdentification(data);
            }
        }
        
        return devProp;
    }

    /**
     * Gets the DB from the OSGi framework.
     * @param reference ServiceReference service reference of DB.
     */
    protected void getDBService(ServiceReference reference) {
        // Only the first reference is taken; later registrations are ignored while one is held.
        if (dbServRef==null){
            EHSActivator.logDebug(TracerMaps.EHS_STORING_LOG, "DB service registered event");
            // Stored even when null, so a later call with a real reference can still bind.
            dbServRef = reference;
            if (reference!=null)
                db = (DB)EHSActivator.bc.getService(dbServRef);
            else
                EHSActivator.logError(TracerMaps.EHS_STORING_LOG, "DB Service is not available !");
        }
    }
    
    /**
     * Unregisters (ungets from OSGi framework) the DB if it 
     * has been got.
     * @param reference ServiceReference service reference of DB.
     */
    protected void ungetDBService(ServiceReference reference) {
        // Only the reference actually held releases the service; other references are ignored.
        if ((dbServRef!=null) && (dbServRef.equals(reference))){
            EHSActivator.logDebug(TracerMaps.EHS_STORING_LOG, "DB service unregistering event");
            EHSActivator.bc.ungetService(dbServRef);
            dbServRef = null;
            db = null;
        }    
    }

    /* (non-Javadoc)
     * @see org.welnetra.services.ehs.EHSNetworkListener#handleNetworkEvent(byte)
     */
    public void handleNetworkEvent(byte type) {
    }
    
    /* (non-Javadoc)
     * @see org.welnetra.services.ehs.EHSNetworkListener#handleTableEvent(org.welnetra.services.ehs.EHSDevice, byte)
     */
    public void handleTableEvent(EHSDevice device, byte evnType) {
        // Type 8 stores the device, and only when persKeepDevices is set; every other type deletes
        // its stored node.
        if (evnType == DEVICE_ENROLLED) {
            // keep devices
            if (ehs.persKeepDevices) {
                try {
                    setEHSDevice(device.getEHSDeviceProperties());
                }
                catch (IOException e) {
                    EHSActivator.logError(TracerMaps.EHS_STORING_LOG, 
                        "Exception while saving device from DB !", e);
                }            
            }
        }                    
        else {
            // delete a device
            try {
                removeEHSDevice(device.getEHSDeviceProperties());
            }
            catch (IOException e) {
                EHSActivator.logError(TracerMaps.EHS_STORING_LOG, 
                    "Exception while removing device from DB !", e);
            }  
        }          
    }
    
    /**
     * Releses this class. Unregister the event listener and
     * unget the offered DB if it has been got.
     *
     */
    public void release() {
        ehs.removeEHSNetworkListener(this);
        // Passes its own reference, so a held DB service is always released.
        ungetDBService(dbServRef);
        ehs = null;
    }
}
