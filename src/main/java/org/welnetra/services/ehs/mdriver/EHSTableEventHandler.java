package org.welnetra.services.ehs.mdriver;

import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSMessage;

/**
* Represents a callback which handles events regarding event table of the EHS Modem Driver.
*/
public interface EHSTableEventHandler {

   /**
    * Notifies subscribers that one or more devices have entered the home network.
    */
   void notifyDevicesEnrolled ( EHSDeviceProperties[] devProps);

   /**
    * Notifies subscribers that one device has left the home network.
    */
   void notifyDeviceUnenrolled (EHSDeviceProperties devProps);

   /**
    * Notifies subscribers that a message has been received from a certain device.
    * The <code>sourceDevice</code> specifies which device has originated the
    * message and <code>msg</code> contains the actual message received.
    *
    * @param sourceDevice Contains the information about the device that has sent
    *                     the message.
    * @param msg The message received.
    */
   void notifyDeviceEvent (EHSDeviceProperties sourceDevice, EHSMessage msg);

}
