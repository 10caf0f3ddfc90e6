package org.welnetra.services.ehs;

/**
 * The interface definition for any object which wants to receive
 * notifications from the EHS core.
 */
public interface EHSNetworkListener {
    /** The EHSNetwork connection open event. */
    public static final byte EHSCONNECTION_OPENED = 0x00;
    
    /** The EHSNetwork connection close event. */
    public static final byte EHSCONNECTION_CLOSED = 0x01;
    
    /** The EHSNetwork connection broken event. */
    public static final byte EHSCONNECTION_BROKEN = 0x02;
    
    /** The EHSNetwork is fully operational and fully available event. */
    public static final byte EHSMODEM_AVAILABLE = 0x03;
    
    /** The EHSNetwork is not correctly operational and is available event. */
    public static final byte EHSMODEM_TEMPORARY_UNAVAILABLE = 0x04;
    
    /** The EHSNetwork is no longer operational and available event. */
    public static final byte EHSMODEM_UNAVAILABLE = 0x05;
    
    /** The device search operation start event. */
    public static final byte DEVICE_SEARCH_OPERATION_STARTED = 0x06;
    
    /** The device search operation finish event. */
    public static final byte DEVICE_SEARCH_OPERATION_FINISHED = 0x07;
    
    /** The EHSDevice enrol event. */
    public static final byte DEVICE_ENROLLED = 0x08;
    
    /** The EHSDevice unenrol event. */
    public static final byte DEVICE_UNENROLLED = 0x09;

    /**
     * The method which will be called when an EHSNetwork event occurs.
     * @param networkState the new state of the EHS network.
     */
    public void handleNetworkEvent(byte networkState);

    /**
     * The method which will be called when an EHSDeviceTable event occurs.
     * @param device the device related to the event
     * @param event is one of the events defined in this class
     */
    public void handleTableEvent(EHSDevice device, byte event);
}
