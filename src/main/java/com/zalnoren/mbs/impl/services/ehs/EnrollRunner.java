package com.zalnoren.mbs.impl.services.ehs;

import org.welnetra.services.ehs.EHSException;

/**
 * This class is designed to enroll EHS Devices.
 * When run it searches for the devices described by the
 * controller's device descriptors.
 *
 */
final class EnrollRunner implements Runnable {
    
    private final EHSControllerImpl ehs;
    
    /**
     * Constructor.
     * @param ehs EHSControllerImpl instance.
     */
    public EnrollRunner(EHSControllerImpl ehs) {
        this.ehs = ehs;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        try {
            // Searches for every configured descriptor. An EHSException is logged only when the
            // modem tracer category is enabled; otherwise it is dropped.
            ehs.ehsT.deviceSearch(ehs.devDescriptors);
        }catch (EHSException e) {
            if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG))
                EHSActivator.logError(TracerMaps.EHS_MODEMCONTROLLER_LOG, 
                    "Error while trying to enroll all devices !", e);
        }       
    }
}
