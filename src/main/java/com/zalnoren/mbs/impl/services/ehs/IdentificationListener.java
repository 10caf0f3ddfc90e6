package com.zalnoren.mbs.impl.services.ehs;

import org.welnetra.services.ehs.EHSDevice;

/**
 * This interface is designed to notify the 
 * listeners about receiving basic 
 * or extended identification.
 *
 */
public interface IdentificationListener {
    
    /**
     * Called when Basic Identification is received. This is the only 
     * identification which comes together with the registration event.
     * @param device EHSDevice device The Basic Identification received for this device.
     */
    void basicIdentificationReceived(EHSDevice device);

    /**
     * Called when Extended Identification is received. 
     * @param device EHSDevice device The Extended Identification received for this device.
     * @param index byte The Extended Identification index according to which the listener can distinguish between them.
     */
    void extendedIdentificationReceived(EHSDevice device, byte index);
}
