package org.welnetra.services.ehs;

/**
 * This is a listener for events associated with a specific EHSDevice
 */
public interface EHSDeviceListener {
  /**
   * Called when a message is received
   * @param device the device from which this message came
   * @param message the message itself
   */
  public void handleMessage(EHSDevice device, EHSMessage message);
  /**
   * Called when device status has changed
   * @param source the device who's status is changed
   */
  public void deviceStatusChanged(EHSDevice source);

  /**
   * Called when a problem occurs during sending or receiving data
   * @param device the source of the error
   * @param e the error itself
   * @param msg if the error occurs during sending, this is the message which
   * was not delivered. Otherwise, if it is the result of a received data, this is null
   */
  public void handleError(EHSDevice device, EHSMessage msg, EHSException e);
}
