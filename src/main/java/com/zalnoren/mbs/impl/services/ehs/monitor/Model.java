package com.zalnoren.mbs.impl.services.ehs.monitor;

import com.zalnoren.mbs.impl.services.ehs.EHSControllerImpl;

import java.util.Enumeration;
import java.util.Hashtable;

import org.welnetra.services.cu.generator.DefaultControlUnitModel;
import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSNetworkListener;

/**
 * Implements the Control Unit Model for EHS.
 * It contains the StateVars which maintains the EHS information.
 */
public class Model extends DefaultControlUnitModel implements EHSNetworkListener {
    private static final String SV_SEARCH          = "SearchOperationActive";
    private static final String SV_CONNECTION      = "ConnectionOpen";
    private static final String SV_MODEM           = "ModemStatus";
    private static final String SV_DEVICELIST      = "DeviceList";
  private static final String SV_MODEMINFO       = "EHS_ModemInfo";
  private static final String SV_MODEM_HOUSE_ADDRESS       = "ehsModemHA";

    /** Contains a list of all available EHS devices */
    private Hashtable          ehsDeviceList      = null;

    /** The instance of the controller which operates with the EHS stack etc */
    private EHSControllerImpl  controller         = null;


  /**
     * Constructs a EHS Control Unit instance
     * @param controller The controller instance responded for the physical communication
     * @param eoId A String represents an identifier for the eObject
     */
    public Model(EHSControllerImpl controller, String eoId) {
    super(EHSUnit.EHS_UNIT_TYPE, eoId);
        this.controller = controller;
    // Starting values are read from the controller here. Later changes arrive through
    // handleNetworkEvent.
    updateSV(SV_MODEM, new Byte(controller.getModemState()));
    updateSV(SV_MODEMINFO, controller.getModemInformation());
    updateSV(SV_CONNECTION, (controller.isConnected()) ? Boolean.TRUE : Boolean.FALSE);
    // The table is created before registering as a listener, because table callbacks read and
    // write it.
    ehsDeviceList = new Hashtable(3);
        controller.addEHSNetworkListener(this);
        controller.ehsT.setCUModel(this);
        // Devices the table already holds (restored before this listener was added) are taken in.
        for (Enumeration devs = controller.getAvailableDevices(); devs.hasMoreElements(); ) {
            handleTableEvent((EHSDevice) devs.nextElement(), EHSNetworkListener.DEVICE_ENROLLED);
        }
    }  // constructor

    /**
     * Initialize the StateVars of the Model
     * @param initValues An empty table
     * @return The table which consist of the eObject ID and the CLASS ID of the Control Unit
     */
    protected Hashtable getModelInitValues(Hashtable initValues) {
        // Superclass entries come first. The device list starts as an empty array and the house
        // address as an empty string.
        initValues = super.getModelInitValues(initValues);
        initValues.put(SV_SEARCH, Boolean.FALSE);
    initValues.put(SV_DEVICELIST, new String[0]);
    initValues.put(SV_MODEM_HOUSE_ADDRESS, "");
        return initValues;
    }

    /**
     * Implementation of the <code>EHSNetworkListener</code>. Notifies the UI for the
     * changes in the connection state and the modem state.
     * @param type A byte indicate the event
     */
    public void handleNetworkEvent(byte type) {
        // Types 1 and 2 both mark the connection closed. Types 3 to 5 are stored directly as the
        // modem state. Unlisted types are ignored.
        switch (type) {
        case EHSCONNECTION_OPENED:
            updateSV(SV_CONNECTION, Boolean.TRUE);
            break;
        case EHSCONNECTION_CLOSED:
            updateSV(SV_CONNECTION, Boolean.FALSE);
            break;
        case EHSCONNECTION_BROKEN:
            updateSV(SV_CONNECTION, Boolean.FALSE);
            break;
        case EHSMODEM_AVAILABLE:
        case EHSMODEM_TEMPORARY_UNAVAILABLE:
        case EHSMODEM_UNAVAILABLE:
            updateSV(SV_MODEM, new Byte(type));
            break;
        case DEVICE_SEARCH_OPERATION_STARTED:
            updateSV(SV_SEARCH, Boolean.TRUE);
            break;
        case DEVICE_SEARCH_OPERATION_FINISHED:
            updateSV(SV_SEARCH, Boolean.FALSE);
            break;
        default:
            break;
        }
    }

    /**
   * Returns the modem information or the modem's house address in hexadecimal format;
   * other state variables are handled by the superclass.
   * @param id the state variable id
   * @return the state variable value
     */
    public Object queryStateVariable(String id) {
    // These two variables are always read live from the controller. The house address has no
    // padding, so 0x0A gives "a".
    if (id.equals(SV_MODEMINFO))
      return controller.getModemInformation();
    else if (id.equals(SV_MODEM_HOUSE_ADDRESS))
      return Integer.toHexString(controller.getHouseAddress());
    return super.queryStateVariable(id);
    }

  /**
     * Implementation of the <code>EHSTableListener</code>. Notifies the UI for all changes in the
     * table with available EHS devices.
     * @param dev The device which is added or deleted
     * @param status The status of the device can be added or removed
     */
    public void handleTableEvent(EHSDevice dev, byte status) {
        // Status 8 adds the device, or replaces the descriptor if the instance id is already
        // present. Any other status removes the entry.
        if (status == DEVICE_ENROLLED) {
            ehsDeviceList.put(new Byte(dev.getEHSDeviceProperties().getInstanceId()),
                              new Short(dev.getEHSDeviceProperties().getDeviceDescriptor()));
        } else {
            ehsDeviceList.remove(new Byte(dev.getEHSDeviceProperties().getInstanceId()));
        }
        updateDeviceList();
    }

    /** Updates the devices list */
    private void updateDeviceList() {
    // The array is rebuilt from scratch on every change. Its order follows the Hashtable
    // enumeration, not the instance id.
    String[] value = new String[ehsDeviceList.size()];
    int i = 0;
    for (Enumeration ehsDeviceEnum = ehsDeviceList.keys(); ehsDeviceEnum.hasMoreElements(); ) {
      Byte key = (Byte) ehsDeviceEnum.nextElement();
      StringBuffer sBuf = new StringBuffer(38);
      sBuf.append("InstanceId: 0x");
      synchronized (sBuf) {
        sBuf.append(EHSDeviceProperties.toHexString(key.byteValue(), 2));
        sBuf.append("  DeviceDescriptor: 0x");
        // Padding to 2 digits is a minimum only. Instance 5 with descriptor 0x0102 gives
        // "InstanceId: 0x05  DeviceDescriptor: 0x102".
        sBuf.append(EHSDeviceProperties.toHexString(((Short) ehsDeviceList.get(key)).intValue(), 2));
      }
      value[i++] = sBuf.toString();
    }
        updateSV(SV_DEVICELIST, value);
    } // updateDeviceList

  /**
     * Implementation of the <code>EHSTableListener</code>. Notifies the UI for a changing
     * the instance id of the device with specified old instance id.
     * @param ehsDevProperties The object which represent device properties
     * @param oldInstanceId old instance id of the device
     */
    public void updateInstanceId(EHSDeviceProperties ehsDevProperties, byte oldInstanceId) {
        // The old key is removed before the new one is put, so the entry survives when both ids
        // are equal.
        ehsDeviceList.remove(new Byte(oldInstanceId));
        ehsDeviceList.put(new Byte(ehsDevProperties.getInstanceId()),
                          new Short(ehsDevProperties.getDeviceDescriptor()));
        updateDeviceList();
    }
}
