package org.welnetra.services.ehs;

/**
 * This is an interface in which you can get basic information
 * about a device, and to communicate with it
 */
public interface EHSDevice {
    /** the UI element for device descriptor */
    public static final String DEVICE_DESCRIPTOR = "Device_DeviceDescriptor";
    /** the UI element for device company */
    public static final String COMPANY_ID = "Device_CompanyId";
    /** the UI element for device brand id */
    public static final String BRAND_ID = "Device_BrandId";
    /** the UI element for instance id */
    public static final String INSTANCE_ID = "Device_IstanceId";
    /** the UI element name for device unique code */
    public static final String UNIQUE_CODE = "Device_UniqueCode";
    /** the UI element name for device class */
    public static final String DEVICE_CLASS        = "Device_deviceclass";
    /** CU type representing EHS device */
    public static final String EHS_DEVICE          = "EHS Device";

    /** Device online. */
    public final static int ONLINE  = 1;
    /** Device offline. */
    public final static int OFFLINE = 0;

/** 
 * This method returns the properties of the device
 * @return the properties of the device */
    public EHSDeviceProperties getEHSDeviceProperties();

    /**
     * This method returns the status of the device
     * @return ONLINE or OFFLINE
     */
    public int getStatus();

    /** 
     * This method is used to send to the device a request with the particular
     * EHSMessage. You can send it with or without confirmation.
     * @param cmd is an EHSMessage object which you want to send
     * @param confirmation the confirmation type which will do in this message
     * @exception EHSException if anything goes wrong
     */
    public void sendRequest(EHSMessage cmd, boolean confirmation) throws EHSException;

    /**
     * You can attach an EHSDeviceListener
     * to this EHSDevice in order to get all the events of device 
     * @param listener a EHSDeviceListener object
     */
    public void addEHSDeviceListener(EHSDeviceListener listener);

    /**
     * Removes the provided EHSDeviceListener
     * @param listener a EHSDeviceListener instance
     */
    public void removeEHSDeviceListener(EHSDeviceListener listener);
}
