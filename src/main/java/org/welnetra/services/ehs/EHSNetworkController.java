package org.welnetra.services.ehs;

import java.util.Enumeration;

/**
 * Tento interface definuje funkcie service-u EHSNetwork controllera.
 * Pomocou tohoto interface-u je umoznene rozhranie dnu EHSNetwork.
 */
public interface EHSNetworkController {
    /**
     * Returns an Enumeration of the devices which are known to
     * the EHS network.
     *
     * @return an Enumeration with all devices which are known to
     * be in the network.
     */
    public Enumeration getAvailableDevices();

    /**
     * This method starts the procedure for search of the EHSDevices in
     * the EHSNetwork, which support the given messageTopic. The
     * method only issues the necessary commands for starting a search
     * operation and it is expected, that
     * the EHSDevices which support the given messageTopic will react.
     * Their reaction will handled asynchronously through the EHSNetworkListener(s).
     *
     * @param messageTopic the messageTopic which will be used as criteria.
     */
    public void deviceSearch(short messageTopic) throws EHSException;

    /**
     * This method starts the procedure for search of every EHSDevice
     * within the EHSNetwork. The reaction of every EHSDevice
     * is asynchronous and is handled by the EHSNetworkListener(s).
     */
    public void deviceSearchAll() throws EHSException;

    /**
     * This method unenrol the given EHSDevice from the EHSNetwork.
     * The result of EHSDevice unenrollment is handled asynchronously
     * through the EHSNetworkListener(s).
     * @param device The EHSDevice to be unenrolled from the EHSNetwork.
     *
     * @throws EHSException when the device given could not be unenrolled.
     */
    public void unenrolDevice(EHSDevice device) throws EHSException;

    /**
     * Sends the given EHSMessage as a command to the device group identified by groupId. The
     * message's own service and confirmation bits decide what the devices are asked to do and
     * whether they confirm. EHSException signals that the command could not be issued. As with the
     * search and unenrol operations, any reaction from the devices is separate from this call
     * returning.
     */
    public void sendGroupCommand(int groupId, EHSMessage msg) throws EHSException;

    /**
     * Returns whether the EHSNetwork is available for communication.
     * @return true if the EHSNetwork is available for communication,
     * false otherwise.
     */
    public boolean isEHSNetworkAvailable();

    /**
     * Add an EHSNetworkListener to the EHSCore's network listener list.
     *
     * @param listener the object which should receive notifications from EHSCore for
     * network state changes or device table event.
     */
    public void addEHSNetworkListener(EHSNetworkListener listener);

    /**
     * Remove an EHSNetworkListener from the EHSCore's network listener
     * list.
     * @param listener the object which should be removed as listener from EHSCore.
     */
    public void removeEHSNetworkListener(EHSNetworkListener listener);

    /**
     * Returns the instance of EHSModemController
     * @return EHSModemController
     */
    public EHSModemController getEHSModemController();
}
