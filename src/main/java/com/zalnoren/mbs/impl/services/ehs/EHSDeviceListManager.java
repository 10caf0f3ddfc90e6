package com.zalnoren.mbs.impl.services.ehs;

import com.zalnoren.util.hash.HashObjLongS;
import com.zalnoren.util.time.Time;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceListener;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.EHSNetworkListener;

/**
 * This class is used by the stack to check Devices state. Runs in a seperate
 * thread. The Devices list is read from the available Devices of the
 * controller.
 */
class EHSDeviceListManager implements Runnable, EHSDeviceListener, EHSNetworkListener {
	/**
	 * All eight keys read in checkRate() must be present in every dictionary with the wrapper type
	 * its cast expects, otherwise construction or update fails.
	 */
	private static final String		CHECK_RETRY			= "dCheckRetryTimes";

	private static final String		CHECK_TIMEOUT			= "dCheckTimeout";

	private static final String		CHECK_RATE			= "deviceCheckRate";

	private static final String		SEARCH_RATE			= "deviceSearchRate";

	private static final String		CHECK_OFFLINE_RATE	= "deviceCheckOfflineRate";

	private static final String		SHOULD_CHECK			= "deviceCheck";

	private static final String		SHOULD_SEARCH		= "deviceSearchOffline";

	private static final String		SHOULD_CHECK_OFFLINE	= "deviceCheckOffline";

	/**
	 * Interval in minutes between consequent checking. If the device hasn't
	 * connected for the period of time ,it will be checked
	 */
	private int checkRate;

	/**
	 * Interval in minutes between consequent search actions .
	 */
	private int searchRate;

	/**
	 * Interval in minutes between consequent checking for offline devices.
	 */
	private int checkOfflineRate;

	/**
	 * If true,the List Manager polls devices with missing connection
	 */
	private boolean shouldCheck;

	/**
	 * If true,List Manager must check if there are any offline devices and
	 * search for them
	 */
	private boolean shouldSearch;

	private boolean shouldCheckOffline;

	/**
	 * Timestamp for the last search action.
	 */
	private long lastSearch;

	/**
	 * Timestamp for the last check offline action.
	 */
	private long lastCheckOffline;

	/**
	 * Times the List Manager try to ping the devices in the devices list.
	 */
	private int checkRetry;

	/**
	 * Maximum time to wait for a response from device before is considered it
	 * not responding
	 */
	private long checkTimeout;

	/**
	 * Indicates if the thread must run
	 */
	private boolean shouldRun;

	/**
	 * Indicates if the thread is running
	 */
	private volatile boolean isRunning = false;

	/**
	 * Set by release(): only then does the ending thread clean up
	 */
	private volatile boolean released = false;

	/**
	 * Object used as lock for cleanup
	 */
	private Object cleanUpObj;

	/**
	 * If true devices list manager is released
	 */
	private boolean cleanedUp = false;

	/**
	 * Component id used for debug information
	 */
	private static final int		COMP_NAME				= TracerMaps.EHS_DEVICE_LIST_MANAGER_LOG;

	/**
	 * Holds stack instance
	 */
	private EHSControllerImpl	ehsContr;

	/**
	 * Holds list of devices with Online State. 
	 */
	private Vector				onlineDevices;

	/**
	 * Holds list of devices with offline State. 
	 */
	private Vector				offlineDevices;

	/**
	 * Lock for the device lists and timestamps -> This object is locked when
	 * devices are added,removed or modified
	 */
	private Object				eventsLock				= new Object();

	/**
	 * Holds key value Pairs of devices with the timestamp when last message was
	 * received from them.
	 */
	private HashObjLongS			deviceEvents;

	/**
	 * Creates new device list manager
	 * 
	 * @param layer
	 */
	public EHSDeviceListManager(EHSControllerImpl layer, Dictionary dictionary) {
		// Registering as a network listener before the device enumeration lets table events add
		// devices that are added later.
		ehsContr = layer;
		onlineDevices = new Vector();
		offlineDevices = new Vector();
		deviceEvents = new HashObjLongS(9);
		cleanUpObj = new Object();
		layer.addEHSNetworkListener(this);

		// Check available devices and add to list for manager
		for (Enumeration devs = layer.getAvailableDevices(); devs.hasMoreElements();) {
			EHSDevice dev = (EHSDevice) devs.nextElement();
			synchronized (deviceEvents) {
				// Seeding each known device with the current tick means it is not polled until
				// checkRate minutes have passed.
				deviceEvents.put(dev, Time.getTick());
			}
			if (dev.getStatus() == EHSDevice.ONLINE) {
				onlineDevices.addElement(dev);
			} else {
				offlineDevices.addElement(dev);
			}
			dev.addEHSDeviceListener(this);
		}
		// Runs last so a thread started here already sees the filled lists and listeners.
		checkRate(dictionary);
	}
	
	/**
	 * Called if properties are updated
	 */
	public void updated(Dictionary dictionary) {
		checkRate(dictionary);
	}

	/**
	 * Called when there is change in the system that affects List manager
	 * internal state
	 */
	void notifySystemTimeChanged() {
		// After a clock jump, old timestamps would make every device look stale or never due, so
		// all of them restart from now.
		synchronized (eventsLock) {
			lastSearch = Time.getTick();
			for (int i = 0; i < deviceEvents.values.length; i++) {
				deviceEvents.values[i] = Time.getTick();
			}
		}
	}

	/**
	 * Initialize intervals for checking from properties, if checking is
	 * disabled - wake up and end the thread
	 * 
	 * @param dictionary
	 */
	private void checkRate(Dictionary dictionary) {
		checkRate		= ((Integer) dictionary.get(CHECK_RATE)).intValue();
		searchRate		= ((Integer) dictionary.get(SEARCH_RATE)).intValue();
		checkOfflineRate= ((Integer) dictionary.get(CHECK_OFFLINE_RATE)).intValue();
		shouldCheck		= ((Boolean) dictionary.get(SHOULD_CHECK)).booleanValue();
		shouldSearch	= ((Boolean) dictionary.get(SHOULD_SEARCH)).booleanValue();
		shouldCheckOffline= ((Boolean) dictionary.get(SHOULD_CHECK_OFFLINE)).booleanValue();
		checkRetry		= ((Integer) dictionary.get(CHECK_RETRY)).intValue();
		checkTimeout	= ((Long) dictionary.get(CHECK_TIMEOUT)).longValue();

		// Only the check and search flags keep the thread alive; offline polling alone never
		// starts it.
		if (!shouldCheck && !shouldSearch) {
			if (isRunning) {
				shouldRun = false;
				synchronized (this) {
					// Wakes the 10 s wait in run() so the loop sees shouldRun false without
					// waiting out the timeout.
					this.notify();
				}
			}
		} else {
			if (!isRunning) {
				shouldRun = true;
				// Set before the start, so an update or release that comes first sees the thread.
				isRunning = true;
				ehsContr.startThread(this, "EHSDeviceListManager", false);
			}
		}
	}

	/**
	 * Update list of deviceEvents if a message is received from some registered
	 * device. The methods also notifies checkDevice() method to stop waiting
	 * 
	 * @param dev
	 * @param message
	 */
	public void handleMessage(EHSDevice dev, EHSMessage message) {
		// For all devices update status
		synchronized (eventsLock) {
			// Any message, not just a status reply, counts as proof the device is alive.
			deviceEvents.put(dev, Time.getTick());
			// Notify waiter
			synchronized (dev) {
				// Wakes a checkDevice() wait on this device so a reply ends the check early.
				dev.notify();
			}
		}
	}

	/**
	 * Updates lists of online,offline devices
	 */
	public void deviceStatusChanged(EHSDevice device) {
		synchronized (eventsLock) {
			if (device.getStatus() == EHSDevice.ONLINE) {
				offlineDevices.removeElement(device);
				// The contains checks keep a device in at most one list and never twice.
				if(!onlineDevices.contains(device)){
					onlineDevices.addElement(device);
				}
			} else {
				if(!offlineDevices.contains(device)){
					offlineDevices.addElement(device);
				}
				onlineDevices.removeElement(device);
			}
		}
	}

	/**
	 * Does nothing
	 */
	public void handleError(EHSDevice device, EHSMessage msg, EHSException exc) {
	}

	/**
	 * Does nothing
	 */
	public void handleNetworkEvent(byte type) {
	}

	/**
	 * Used to autoRegister a list change event and add/remove to the events
	 * list
	 */
	public void handleTableEvent(EHSDevice device, byte evnType) {
		// Only type 8 adds a device; every other type is handled as a removal.
		if (evnType == DEVICE_ENROLLED) {
			synchronized (eventsLock) {
				deviceEvents.put(device, Time.getTick());
				if (device.getStatus() == EHSDevice.ONLINE) {
					onlineDevices.addElement(device);
				} else {
					offlineDevices.addElement(device);
				}
			}
			device.addEHSDeviceListener(this);
		} else {
			device.removeEHSDeviceListener(this);
			synchronized (eventsLock) {
				synchronized (deviceEvents) {
					deviceEvents.remove(device);
				}
				// The current status picks the list to remove from.
				if (device.getStatus() == EHSDevice.ONLINE) {
					onlineDevices.removeElement(device);
				} else {
					offlineDevices.removeElement(device);
				}
			}
		}
	}

	/**
	 * Thread loop
	 */
	public void run() {
		// Log
		EHSActivator.logInfo(COMP_NAME, "Thread started.");
		// Reset to 0 so the first loop pass searches and polls offline devices as soon as those
		// rates allow.
		isRunning = true;
		lastSearch = 0;
		lastCheckOffline = 0;
		// Run
		while (shouldRun) {
			try {
				// Wait or for 10 seconds or for a notification
				synchronized (this) {
					try {
						this.wait(
							10 * 1000); // 10s
					// Ignore wakeup
					} catch (InterruptedException e) {
					}
				}
				// Check for "Wakeup" -
				if (shouldRun) {
					// Time to search ?
					if (shouldSearch) {
						checkSearch();
					}
					// Time to check ?
					if (shouldCheck) {
						checkPoll();
					}
					if (shouldCheckOffline) {
						checkOfflinePoll();
					}
				}
			} catch (EHSException ex) {
				// Only an exception with ID 2 stops the thread; any other failure is logged and
				// the loop keeps running.
				EHSActivator.logError(COMP_NAME, "Error in ehs network caught by List Manager !", ex);
				if (ex.getID() == EHSException.NO_RESPONSE) {
					shouldRun = false;
					EHSActivator.logError(
						COMP_NAME,
						"Stopping List Manager !",
						ex);
				}
			} catch (Throwable t) {
				Exception exc = new Exception("Throwable: " + t.getClass() + ":" + t.getMessage());
				exc.fillInStackTrace();
				EHSActivator.logError(COMP_NAME, "ERROR in List Manager!", exc);
				t.printStackTrace();
			}
		}
		EHSActivator.logInfo(COMP_NAME, "Thread stoppped.");
		isRunning = false;
		// A thread ended by a disable leaves the manager listening, so a later update starts it
		// again. After release(), isRunning is already false, so release() goes straight to
		// cleanUp().
		if (released) {
			release();
		}
	}

	/**
	 * Clean up the object if the stack is stopped
	 */
	void cleanUp() {
		synchronized (cleanUpObj) {
			// A repeated call is a no-op; after cleanup the lists, map and controller are null and
			// must not be used.
			if (cleanedUp) {
				return;
			} else {
				ehsContr.removeEHSNetworkListener(this);
				this.ehsContr = null;
				// Copies: status changes still move devices between the lists meanwhile.
				removeDeviceListeners(((Vector) onlineDevices.clone()).elements());
				onlineDevices.removeAllElements();
				onlineDevices = null;
				removeDeviceListeners(((Vector) offlineDevices.clone()).elements());
				offlineDevices.removeAllElements();
				offlineDevices = null;
				synchronized (deviceEvents) {
					Object[] objs = deviceEvents.keys;
					for (int i = 0; i < objs.length; i++) {
						// The key array has empty slots, so only non-null entries are devices.
						if (objs[i] != null) {
							((EHSDevice) objs[i]).removeEHSDeviceListener(this);
						}
					}
				}
				deviceEvents.removeAll();
				deviceEvents = null;
				cleanedUp = true;
			}
		}
	}

	/**
	 * Remove this ListManager from registered listener of Devices in the
	 * Enumeration
	 * 
	 * @param list
	 */
	void removeDeviceListeners(Enumeration list) {
		while (list.hasMoreElements()) {
			EHSDevice dev = (EHSDevice) list.nextElement();
			dev.removeEHSDeviceListener(this);
		}
	}

	/**
	 * Check for offline devices and search for them
	 * 
	 * @throws EHSException
	 */
	private void checkSearch() throws EHSException {
		// Check if it's time to search
		if ((Time.getTick() - lastSearch) >= searchRate * 60 * 1000) {
			// Collect descriptors of all offline devices
			short[] descriptors;
			synchronized (eventsLock) {
				descriptors = new short[offlineDevices.size()];
				for (int i = 0; i < offlineDevices.size(); i++) {
					EHSDevice dev = (EHSDevice) offlineDevices.elementAt(i);
					// Add device descriptor
					descriptors[i] = dev.getEHSDeviceProperties()
						.getDeviceDescriptor();
				}
			}
			// Send cmd - if offline devices list isn't empty
			if (descriptors.length > 0) {
				if(EHSActivator.log.getLevel(COMP_NAME)){
					EHSActivator.logInfo(COMP_NAME, "Starting search for: "+descriptors.length+ " devices.");
				}
			}
			if (descriptors.length > 0) {
				// lastSearch changes only when a search is sent, so with no offline devices this
				// test passes again on every wake.
				ehsContr.cMan.startDeviceSearchOperation(descriptors);
				// Save search time
				lastSearch = Time.getTick();
			}
		}
	}
	
	private void checkOfflinePoll() {
		//check if it is time to poll offline devices
		if((Time.getTick() - lastCheckOffline) >= checkOfflineRate * 60 * 1000){
			// A copy: a device that answers goes online and leaves offlineDevices during the loop.
			Enumeration offlineDevicesToPoll = ((Vector) offlineDevices.clone()).elements();
			int i = offlineDevices.size();
			if(offlineDevicesToPoll != null){
				while(offlineDevicesToPoll.hasMoreElements()){
					EHSDevice dev = (EHSDevice) offlineDevicesToPoll.nextElement();
					try {
						// An error from one device is logged and polling goes on with the next.
						readDeviceStatus(dev);
					} catch (EHSException ex) {
						EHSActivator.logError(COMP_NAME, "Error while polling offline device ["
								+dev.getEHSDeviceProperties().getInstanceId()+"] !",ex);
					}
				}
			}
			if(i > 0)
			{
				if(EHSActivator.log.getLevel(COMP_NAME)){
					EHSActivator.logInfo(COMP_NAME, "Offline polling: "+i+ " devices.");
				}
			}
			// Updated even when nothing was polled, so the next round waits a full
			// checkOfflineRate.
			lastCheckOffline = Time.getTick();
		}
	}

	/**
	 * Check if any device is not responding. In this case device is set as off
	 * line.
	 * 
	 * @throws EHSException
	 */
	private void checkPoll() throws EHSException {
		// Due devices are collected under the lock but checked outside it, because checkDevice()
		// blocks and handleMessage() needs eventsLock to record replies.
		Vector devicesToCheck = new Vector();
		// First find devices to check
		synchronized (eventsLock) {
			for (int i = 0; i < onlineDevices.size(); i++) {
				EHSDevice dev = (EHSDevice) onlineDevices.elementAt(i);
				// Check last event from
				long lastMsg = deviceEvents.get(dev);
				// If device was online in the last "checkRate" minutes -> skip
				if ((Time.getTick() - lastMsg) >= (checkRate * 60 * 1000)) {
					// Must be added for checking !
					devicesToCheck.addElement(dev);
				}
			}
		}
		if(devicesToCheck.size()>0){
			if(EHSActivator.log.getLevel(COMP_NAME)){
				EHSActivator.logInfo(COMP_NAME, "Checking: "+devicesToCheck.size()+ " devices.");
			}
		}
		for (int i = 0; i < devicesToCheck.size(); i++) {
			EHSDevice dev = (EHSDevice) devicesToCheck.elementAt(i);
			checkDevice(dev);
		}
		if(devicesToCheck.size()>0){
			if(EHSActivator.log.getLevel(COMP_NAME)){
				EHSActivator.logInfo(COMP_NAME, "Exit checking: "+devicesToCheck.size()+ " devices.");	
			}
		}
		devicesToCheck.removeAllElements();
		devicesToCheck = null;
	}

	/**
	 * Check device by sending a device status read request
	 * 
	 * @param dev
	 * @throws EHSException
	 */
	private void checkDevice(EHSDevice dev) throws EHSException {
		int instId = dev.getEHSDeviceProperties().getInstanceId();
		if(EHSActivator.log.getLevel(COMP_NAME)){
			EHSActivator.logInfo(COMP_NAME,"Check device with instanceId "+instId+".");
		}
		// With checkRetry 0 the loop is skipped and the device is set offline at once. At most
		// checkRetry waits of checkTimeout each are made; for example, 3 × 5000 ms is about 15 s
		// per device.
		for (int i = 0; i < checkRetry; i++) {
			// Send status request -> only checking if connection is alive
			try {
				if(EHSActivator.log.getLevel(COMP_NAME)){
					EHSActivator.log.debug("[EHS Stack] Send check command to device "+instId+".", null);
				}
				readDeviceStatus(dev);
			} catch (EHSException ex) {
				// Skip error ->not responding
				if (ex.getID() != EHSException.MESSAGE_SENDFAILURE) {
					throw ex;
				}
			}
			long lastMsg;

			try {
				// Check last event from
				lastMsg = deviceEvents.get(dev);
				if ((Time.getTick() - lastMsg) < checkRate * 60 * 1000) { 
					// device responded while sending read status 
					return;
				}
				
				try {
					synchronized (dev) {
						// Ends early when handleMessage() notifies on the same device.
						dev.wait(checkTimeout);
					}
				} catch (InterruptedException e) {
					// Just wake up (don't pay attention !)
				}
				// Check again !
				// Check last event from
				lastMsg = deviceEvents.get(dev);
				long timeout = (Time.getTick() - lastMsg);
				if (timeout < checkRate * 60 * 1000) {// device responded the check before timeout
					return;
				}
				if(EHSActivator.log.getLevel(COMP_NAME)){
					EHSActivator.logError(COMP_NAME, "Check command reply not received in "+timeout+"ms for device "+instId+"!",null);
				}
			} catch (NoSuchElementException ex) {
				// Device has no entry in the events table -> stop checking
				return;
			}
		}

		// Device hasn't responded after "checkRetry" attempts -> set it as
		// offline
		((EHSDeviceImpl) dev).changeDeviceStatus(EHSDevice.OFFLINE);

	}

	/**
	 * Send eDiagnostics Read Basic Identification Data (Short)
	 */
	public void readBasicIdentificationSimple(EHSDevice dev) throws EHSException {
		EHSMessage ehsCmd = new EHSMessage(
			(short) 3725,
			EHSMessage.SERVICE_READ);
		dev.sendRequest(ehsCmd, true);
	}

	/**
	 * Send eDiagnostics Read Device Status
	 */
	public void readDeviceStatus(EHSDevice dev) throws EHSException {
		// The reply arrives through handleMessage(), which refreshes the device timestamp.
		EHSMessage ehsCmd = new EHSMessage(
			(short) 3716,
			EHSMessage.SERVICE_READ);
		dev.sendRequest(ehsCmd, true);
	}

	/**
	 * Releases the object -> stops the thread and waits for cleanUp(), or
	 * calls cleanUp() directly if the thread is not running
	 */
	public void release() {
		released = true;
		if (isRunning) {
			shouldRun = false;
			synchronized (this) {
				this.notify();
			}
			// Wait for cleanup
			while (!cleanedUp) {
				synchronized (this) {
					try {
						this.wait(
							100);
					} catch (InterruptedException e) {
					}
				}
			}
		} else {
			cleanUp();
		}
	}
}
