/*
 * Starts device enrollment once the framework has fully started. The constructor records whether
 * the system bundle is already active and registers itself through EHSActivator.bc, which must
 * therefore be set first. release unregisters the listener and drops the controller. Enrollment
 * runs on a new thread only when the controller has its ehsT set and reports that it is connected.
 */
package com.zalnoren.mbs.impl.services.ehs;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;

class EHSBundleListener implements BundleListener {
    EHSControllerImpl ehs;
    private boolean frameworkStarted;

    public EHSBundleListener(EHSControllerImpl ehs) {
        this.ehs = ehs;
        if (EHSActivator.bc.getBundle(Constants.SYSTEM_BUNDLE_ID).getState() == Bundle.ACTIVE) frameworkStarted = true;
        else
            frameworkStarted = false;
        EHSActivator.bc.addBundleListener(this);
    }

    public void bundleChanged(BundleEvent event) {
        Bundle bundle = event.getBundle();
        // Only the system bundle's STARTED event matters here, since it marks the whole framework
        // as up.
        if (bundle.getBundleId() == Constants.SYSTEM_BUNDLE_ID) {
            switch (event.getType()) {
            case BundleEvent.STARTED : {
                frameworkStarted = true;
                enrollAllDevices();
                break;
            }
            }
        }
    }

    public void enrollAllDevices() {
        // Returns quietly after release has cleared ehs, or before the controller has set ehsT.
        if (ehs == null || ehs.ehsT == null) return;
        
        if (ehs.isConnected()) 
            new Thread(new EnrollRunner(ehs), "Enroll Devices").start();
    }

    public boolean isFrameworkStarted() {
        return frameworkStarted;
    }

    public void release() {
        EHSActivator.bc.removeBundleListener(this);
        ehs = null;
    }
}
