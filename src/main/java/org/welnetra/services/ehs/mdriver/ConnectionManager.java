package org.welnetra.services.ehs.mdriver;

import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.EHSModemController;
import org.welnetra.services.ehs.EHSNetworkListener;

/**
* Represents functionality which is common for all kinds of PL modems.
*/
public interface ConnectionManager extends EHSModemController {
   /**
    * Sends specific command to the EHS Modem Driver.
    *
    * <p>Precondition: The EHS Modem Driver is in operational state.
    *
    * @param destDevice Destination device for the command. Can be identified
    *                   either by its serial number or group.
    * @param msg The message to be sent to the destination device.
    *
    * @throws EHSException If the command cannot be sent due to errors in the
    *                      Modem Driver.
    */
   void sendEHSDeviceCommand (EHSDevice destDevice, EHSMessage msg)
      throws EHSException;

   /**
    * Sends specific command to a device with corresponding group.
    *
    * <p>Precondition: The EHS Modem Driver is in operational state.
    * @param destGroup The destination Group for the command.
    * @param msg The message to be sent to the destination group.
    *
    * @throws EHSException If the command cannot be sent due to errors in the
    *                      Modem Driver.
    */
   void sendGroupCommand (int destGroup, EHSMessage msg)
      throws EHSException;

   /**
    * Sets the EHS Table Event Handler. The specified handler will receive all
    * messages coming from the home network, except those received due to a
    * sendEHSDeviceCommand call.
    */

   void setEHSTableEventHandler (EHSTableEventHandler handler);

   /**
    * Initiates search for all ES Devices.
    *
    * <p>Searching devices is a time demanding, asynchronous operation. Results
    * about this operation are reported via the methods of the registered
    * EHSTableEventHandler.
    *
    * <p>Precondition: This operation can be started only after an
    * openConnection call.
    *
    * @param deviceTypes Can contain device types for the devices to be searched.
    *        If null is passed then all devices are searched.
    *
    * @throws EHSException - If the device search operation cannot be initiated
    *                       for some reason.
    */
   void startDeviceSearchOperation (short[] deviceTypes) throws EHSException;

   /**
    * Initiates search for the devices of specific type.
    * @param deviceType Device type for the devices to be searched for.
    * @throws EHSException - If the device search operation cannot be initiated
    *                       for some reason.
    */
   void startDeviceSearchOperation (short deviceType) throws EHSException;

   /**
    * Removes device from the device table.
    *
    * <p>Precondition: This operation can be started only after an
    * openConnection call.
    *
    * @throws EHSException - If remove operation cannot be initiated
    *                       for some reason.
    */
   void removeDevice (EHSDevice device) throws EHSException;

   /**
    * Open connection to the Physical Modem. Used to enable operations with
    * the EHS Modem Driver.
    * @param portParameters Parameters (if any) for the port to be opened.
    * @throws EHSException If the physical modem cannot be opened.
    */
   void openConnection (short[] portParameters) throws EHSException;

   /**
    * Adds listener for events from the EHS Modem Driver.
    * @param nl - The listener to be registered.
    */
   void addEHSNetworkListener (EHSNetworkListener nl);

   /**
    * Releases listener from events from the EHS Modem Driver.
    * @param nl - The listener to be removed.
    */
   void removeEHSNetworkListener (EHSNetworkListener nl);

   /**
    * Returns string describing the physical modem.
    * @return Returns the modem description.
    */
   String getEHSModemInformation ();

   /**
    * Returns house address of the driver.
    * @return Returns the house address.
    */
   int getHouseAddress ();
}
