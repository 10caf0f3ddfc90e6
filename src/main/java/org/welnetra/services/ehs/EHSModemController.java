package org.welnetra.services.ehs;

/**
 * This interface define the capabilities for EHSModem control.
 */
public interface EHSModemController {
    /**
     * Opens a connection to the EHSModem.
     *
     * @throws EHSException when the connection cannot be established.
     */
    public void openConnection() throws EHSException;

    /** Closes an already established connection to the EHSModem. */
    public void closeConnection();

    /**
     * Redistributes an EHS house address to the EHS Devices within the EHS Network.
     */
    public void distributeHouseAddress() throws EHSException;
    
    /**
     * Creates an EHS house address, failing with EHSException like the other modem operations.
     */
    public void createHouseAddress() throws EHSException;

    /**
     * Resets the EHSModem according to the resetType.
     *
     * @param resetType the kind of reset to perform.
     */
    public void resetModem(byte resetType) throws EHSException;

    /**
     * Detects whether there is a connection established to the EHSModem.
     *
     * @return true if there is an active connection to the EHSModem,
     * false otherwise.
     */
    public boolean isConnected();

    /**
     * Returns the modem state as a single byte. Unlike the other state-changing operations, it
     * declares no EHSException.
     */
    public byte getModemState();
}
