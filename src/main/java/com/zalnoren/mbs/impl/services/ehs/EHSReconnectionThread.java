package com.zalnoren.mbs.impl.services.ehs;

import org.welnetra.services.ehs.EHSException;

/**
 * This class is designed to reestablish connection to EHS Modem 
 * when disconnected or lost.
 * When run it attempts to establish connection to the ESH Modem
 * repeatedly. The number of attempts is taken from the controller's
 * reconnectionTimes (0 means no limit).
 * When finished stops again automatically.
 *
 */
class EHSReconnectionThread implements Runnable {
    
    /**
     * Whether reconnection attempts should continue.
     */
    protected boolean live;
    private EHSControllerImpl ehs;
    /**
     * Time in second before next reconnection try.
     */
    protected long recTimeOut;
    
    /**
     * Constructor.
     * @param ehs EHSControllerImpl instance.
     */
    public EHSReconnectionThread(EHSControllerImpl ehs) {
        this.ehs = ehs;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Set only after a failed attempt, so no failure message is logged when the thread is
        // stopped before trying.
        boolean fail = false; // print info msg then
        int i;
        // A copy, so a release() from another thread that clears the field cannot fail this run.
        EHSControllerImpl ehs = this.ehs;
        live = true;
        if (EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG))
            EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, 
                    "Trying to reconnect to EHS Modem !");
        
        // Runs at most reconnectionTimes attempts, for example 3 gives three tries; 0 retries
        // without limit. Either way it stops once live is cleared.
        for (i=0; (live && (i<ehs.reconnectionTimes)) || 
            live && ((ehs.reconnectionTimes==0)); i++) {
            
            // Seconds to milliseconds, for example 5 gives 5000. The wait comes before every
            // attempt, including the first, and a recTimeOut of 0 waits until notified.
            waitFor(recTimeOut*1000);
            // Checked again because releaseThread may have run during the wait.
            if (live) {
                try {
                    ehs.openConnection();
                    live=false;
                    return;
                } catch (EHSException e) {
                    fail = true;
                }
            }
        }
        if (fail && EHSActivator.log.getLevel(TracerMaps.EHS_MODEMCONTROLLER_LOG))
            EHSActivator.logInfo(TracerMaps.EHS_MODEMCONTROLLER_LOG, 
                    "Connection cannot be established in "+i+" tries !");
        live = false;
    }
    
    /**
     * Calls the wait method of this object with the 
     * specified timeout.<br>
     * @param timeOut The timeout to wait.
     */
    private final void waitFor(long timeOut){
        synchronized(this){
            try {
                // An interrupt only ends the wait early; the loop goes on while live stays true.
                // live is read under the lock, so a releaseThread() that came first is not missed.
                if (live) {
                    wait(timeOut);
                }
            } catch (InterruptedException e) {}
            
        }
    }
    
    /**
     * Sets the attribute live to false and
     * calls the notifyAll method of the wating thrread.
     */
    protected void releaseThread() {
        // Cleared before notifying, so the woken thread sees false and makes no further attempt.
        live=false;
        synchronized(this){
            notifyAll();
        }
    }

    /**
     * Releses this class. Sets the attribut live to false,
     * wakes up the waiting thread and sets ehs to null.
     */
    public void release(){
        releaseThread();
        ehs = null;
    }
}
