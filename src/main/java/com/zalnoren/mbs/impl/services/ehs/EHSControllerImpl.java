/*
 * Connects the EHS stack to an OSGi ConnectionManager service. It registers itself as a
 * ManagedService and waits briefly for configuration. On the first complete configuration it binds
 * the connection manager, copies its listener list into it and opens the modem connection. Network
 * events come back through handleNetworkEvent, which starts reconnection when the link breaks,
 * marks devices offline when it closes, and creates or releases the device list manager as the
 * modem comes and goes. The listener Vector is guarded by its own lock and mirrored onto the
 * connection manager whenever one is bound. Configuration is applied under the synch lock.
 */
package com.zalnoren.mbs.impl.services.ehs;

import com.zalnoren.util.ref.ManagedLog;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.EHSModemController;
import org.welnetra.services.ehs.EHSNetworkController;
import org.welnetra.services.ehs.EHSNetworkListener;
import org.welnetra.services.ehs.ExtendedIdentification;
import org.welnetra.services.ehs.mdriver.ConnectionManager;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

/** The implementation of the osgi.ehs. */
public class EHSControllerImpl implements EHSModemController, EHSNetworkController,
		EHSNetworkListener, ManagedService {

	/**
	 * Keys of the configuration dictionary read by updated. Each value is cast there to a fixed
	 * type: Long, Boolean, Integer, a Vector of String, or a String array for the
	 * skipped-identification key.
	 */
	private final static String devTimeOutS = "devTimeOut";
	private final static String Reconnection = "reconnection";
	private final static String ReconnectionTimes = "reconnectionTimes";
	private final static String ReconnectionTimeOut = "reconnectionTimeOut";
	private final static String KeepOfflineDevices = "keepOfflineDevices";
	private final static String persKeepDevicesS = "persKeepDevices";
	private final static String readBasicIdentificationS = "readBasicIdentification";
	private final static String extendedIdentificationS = "extendedIdentification";
	private final static String skippedInitialIdentificationS = "skippedInitialIdentification";
	private final static String deviceDescriptors = "deviceDescriptors";
	private final static String DEVICE_RETRY="dCheckRetryTimes";
	private final static String DEVICE_TIMEOUT="dCheckTimeout";
	private final static String syncReadS = "syncRead";
	
	//Allocate space for 3 listeners
	private Vector nListeners = null;
	
	/**
	 * Created in the constructor while cMan is still null; obtainService later sets its cMan field
	 * and releaseConnection clears it.
	 */
	public EHSTableImpl ehsT = null;
	private ServiceRegistration reg;
	private final static String CONF_PID="ehs.configuration.pid";
	private final static String DEBUG_PID = "ehs.debug";
	
	/**
	 * Non-null only between obtainService and releaseConnection, which is why most methods test it
	 * before delegating.
	 */
	protected ConnectionManager cMan = null;
	protected EHSBundleListener bundlList = null;	
	protected EHSReconnectionThread ehsRecThread = null;
	protected EHSDeviceListManager deviceListManager = null;	
	protected EHSDevicesPrefs ehsPrefs = null;
	// executor thread pool
	private ThreadPoolManager thpManager = null;
	/**
	 * Reference of the bound connection manager. While it is non-null, createConnection will not
	 * bind again; releaseConnection clears it.
	 */
	private ServiceReference mSpecificRef = null;
	public final static int COMP_NAME=TracerMaps.EHS_MODEMCONTROLLER_LOG;
	/**
	 * Becomes true after the first accepted configuration. It gates createConnection, the one-time
	 * restore thread and the constructor's wait.
	 */
	private boolean isUpdated = false;
	
	////////////////////////////////////////////////////////////////////////////
	//   Configuration options                                                //
	////////////////////////////////////////////////////////////////////////////
	
	//auto reconnection parameters
	protected short[] devDescriptors = null;
	/**
	 * Last accepted configuration, handed to each new EHSDeviceListManager when the modem becomes
	 * available; null until updated accepts one.
	 */
	protected Dictionary dict;
	protected boolean reconnection;
	protected int reconnectionTimes;
	protected boolean keepOfflineDevices;
	protected boolean persKeepDevices;
	protected long devTimeOut;
	protected boolean readBasicIdentification;	
	protected byte[] extendedIndices;
	protected short[] skippedIdendification;
	/**
	 * Kept up to date from network events, but returned by getModemState only when no connection
	 * manager is bound.
	 */
	private byte modemState= EHSMODEM_UNAVAILABLE;
	protected boolean syncRead;
	/**
	 * Lock and monitor shared by the constructor's timed wait and the notify in updated.
	 */
	private Object synch = new Object();
	
	/**
	 * The steps run in this order because each one relies on the previous. The listener Vector
	 * must exist before addEHSNetworkListener(this), and the ManagedService registration can
	 * trigger updated on another thread before this constructor returns.
	 */
	public EHSControllerImpl(EHSDevicesPrefs ehsPrefs_) {
		EHSActivator.log = new ManagedLog("ehs_stack.log", false, EHSActivator.bc, 
				TracerMaps.getConfigMap(),DEBUG_PID,this);
		
		bundlList = new EHSBundleListener(this);
					
		ehsRecThread = new EHSReconnectionThread(this);
	
		nListeners = new Vector(3);
		
		// cMan is always null at this point, so the table starts without a connection manager
		// until obtainService supplies one.
		ehsT = new EHSTableImpl(cMan, this);
		
		ehsPrefs = ehsPrefs_;

		// ehsPrefs_ must not be null, since it is dereferenced here.
		ehsPrefs.setEHS(this);
		
		//put this as first listener
		this.addEHSNetworkListener(this);

		/**CM register*/
		Hashtable conf = new Hashtable(3);
	    conf.put("service.pid", CONF_PID);
	    // Once registered, configuration admin may call updated at any time, possibly while the
	    // constructor is still running.
	    reg = EHSActivator.bc.registerService(ManagedService.class.getName(), this, conf);
	    
	    // Waits only if no configuration has been accepted yet. wait releases synch so updated can
	    // enter. The constructor resumes on notify or after 1500 ms, whichever comes first, and an
	    // interrupt is ignored. If no configuration arrives in time, construction finishes without
	    // it and the first later updated does the binding.
	    synchronized (synch) {
			if (!isUpdated) {
				try {
					synch.wait(1500); // wait for the configuration to arrive
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * Ignores null dictionaries and dictionaries without devTimeOut, keeping the previous values.
	 * Otherwise it parses every key, pushes values into the table, EHSDeviceImpl statics and the
	 * list manager, and on the first acceptance binds the connection manager.
	 */
	public synchronized void updated(Dictionary dictionary) {
		synchronized (synch) {
			if (dictionary == null) {
				if (EHSActivator.log.getLevel(COMP_NAME)) {
					EHSActivator.logInfo(COMP_NAME,
							"Null dictionary !!!");
				}
				return;
			}
	
			// A dictionary without this key is treated as not yet usable, so no field changes.
			if (dictionary.get("devTimeOut") == null)
				return;
	
			dict = dictionary; // store the configuration data
			
			devTimeOut = ((Long) dictionary.get(devTimeOutS)).longValue();
			//propagate remote device time out to the ehs table
			if (ehsT != null) {
				ehsT.setRemoteConfTimeOut(devTimeOut);	
			}
			
			reconnection = ((Boolean) dictionary.get(Reconnection)).booleanValue();
			reconnectionTimes = ((Integer) dictionary.get(ReconnectionTimes)).intValue();
			ehsRecThread.recTimeOut = ((Long) dictionary.get(ReconnectionTimeOut)).longValue();		
			keepOfflineDevices = ((Boolean) dictionary.get(KeepOfflineDevices)).booleanValue();
			// ehs table is initialized earlier than configuration file is updated
			if (ehsT != null) {
				ehsT.keepOfflineDevices = this.keepOfflineDevices;
			}
	
			Vector descs = (Vector) dictionary.get(deviceDescriptors);
			// Short.decode accepts decimal, hex with 0x or #, and octal with a leading 0; for
			// example "0x1A" gives 26 and "012" gives 10.
			devDescriptors = new short[descs.size()];
			// convert all device descriptors as short
			for (int i = 0; i < descs.size(); i++) {
				devDescriptors[i] = Short.decode((String) descs.elementAt(i))
						.shortValue();
			}
	
			readBasicIdentification = ((Boolean) dictionary.get(readBasicIdentificationS)).booleanValue();
			Vector eIds = (Vector) dictionary.get(extendedIdentificationS);
			// Byte.decode uses the same syntax but only accepts results in -128..127; for example
			// "0x7F" gives 127, while "0x80" throws NumberFormatException.
			extendedIndices = new byte[eIds.size()];
			for (int i = 0; i < eIds.size(); i++) {
				extendedIndices[i] = Byte.decode((String) eIds.elementAt(i))
						.byteValue();
			}
			
			// The only key that may be absent; when it is, skippedIdendification becomes null
			// rather than an empty array.
			String[] skippedIdentStr = (String[])dictionary.get(skippedInitialIdentificationS);
			if (skippedIdentStr == null) {
				skippedIdendification = null;
			}
			else {
				skippedIdendification = new short[skippedIdentStr.length];
				for (int i = 0; i < skippedIdentStr.length; i++) {
					skippedIdendification[i] = Short.decode(skippedIdentStr[i]).shortValue();
				}
			}
			//set default extended ids
			ExtendedIdentification.setDefaultExtendedIds(extendedIndices);
	
			persKeepDevices = ((Boolean) dictionary.get(persKeepDevicesS)).booleanValue();		
			
			//extract time out and retry values
			EHSDeviceImpl.readTimeout = ((Long)dictionary.get(DEVICE_TIMEOUT)).longValue();		
			EHSDeviceImpl.readRetry = ((Integer)dictionary.get(DEVICE_RETRY)).intValue();		
					
			syncRead =  ((Boolean) dictionary.get(syncReadS)).booleanValue();
			
			// Wakes the constructor if it is still waiting. It actually resumes only after this
			// synchronized block exits, because notify is called while synch is held.
			synch.notify();
			
			// Exists only while the modem is available, and then receives each later configuration
			// as well.
			if (deviceListManager != null) {
				deviceListManager.updated(dictionary);
			}
	
			// Started only on the first accepted configuration, and only when persKeepDevices is
			// true. It runs on its own thread, outside synch.
			if (!isUpdated && persKeepDevices) {
				Thread t = new Thread(new Runnable() {
					public void run() {
						if (ehsT != null) {
							ehsT.notifyDevicesEnrolled(null);
						}
					}
				}, "Restore Offline Devices");
				t.start();
			}
			if (EHSActivator.log.getLevel(COMP_NAME))
				EHSActivator.logInfo(COMP_NAME,
						"Configuration has been updated !!!");
	
			// Only the first accepted configuration binds the connection manager; later ones just
			// refresh fields. If no service is registered, the reference is null, createConnection
			// logs an error and nothing is bound.
			if (!isUpdated) {
				isUpdated = true;
				createConnection(EHSActivator.bc.getServiceReference(ConnectionManager.class.getName()));
			}
		}
	}

	/**
	 * Binds only when no manager is bound yet and configuration has arrived. Listeners added while
	 * cMan was null exist only in nListeners, so they are copied into the manager here. If opening
	 * fails, the reconnection thread starts, provided reconnection is enabled and the thread is
	 * not already live.
	 */
	protected void createConnection(ServiceReference servRef) {
		if ((mSpecificRef == null)&&(isUpdated)) {
			if (servRef != null) {
				// The assignment inside the argument records the reference before obtainService
				// fetches the service object.
				obtainService(mSpecificRef = servRef);
				//add all given listeners if any
				synchronized (nListeners) {
				   for (int i = 0; i < nListeners.size(); i++) {
					  cMan.addEHSNetworkListener((EHSNetworkListener)nListeners.elementAt(i));	 
				   }
				}

				try {
					openConnection();
				} catch (EHSException e) {
					EHSActivator.logError(COMP_NAME,"Exception while trying to open connection !",e);
					if (reconnection && !ehsRecThread.live) {
						startThread(ehsRecThread, "EHS Reconnection Thread", true);
					}
				}
			} else {
				EHSActivator.logError(COMP_NAME,
						"Modem Connection service not found !");
			}
		}
	}

	// obtain service from the common container
	private void obtainService(ServiceReference sRef) {
		if (EHSActivator.log.getLevel(COMP_NAME))
			EHSActivator.logInfo(COMP_NAME,
					"Getting Modem Service.");
		// retrive the Modem Driver Object
		cMan = (ConnectionManager) EHSActivator.bc.getService(sRef);
		// The table gets the same manager so its operations go through it, and the manager reports
		// table events back to the table.
		ehsT.cMan = cMan;
		cMan.setEHSTableEventHandler(ehsT);		
	}

	// closed by the common container
	protected void releaseConnection(ServiceReference sRef) {
		// References other than the bound one, including null, are ignored, so repeated or stale
		// releases do nothing.
		if ((mSpecificRef != null) && (mSpecificRef.equals(sRef))) {
			if (EHSActivator.log.getLevel(COMP_NAME)){
				EHSActivator.logInfo(COMP_NAME,"Releasing Modem Service !");
			}
			
			//expect no further events
			fireNetworkEvent(EHSCONNECTION_CLOSED);
			fireNetworkEvent(EHSMODEM_UNAVAILABLE);
			//remove listeners
			synchronized (nListeners) {
			   // Undoes the mirroring done by createConnection and addEHSNetworkListener before
			   // the manager is dropped.
			   for (int i = 0; i < nListeners.size(); i++) {
			      cMan.removeEHSNetworkListener((EHSNetworkListener)nListeners.elementAt(i));	 
			   }
			}
			
			EHSActivator.bc.ungetService(mSpecificRef);
			ehsT.cMan = null;
			// Set to null the reference held
			cMan = null; //avoid future false memory leaks
			mSpecificRef = null; //avoid dealing with the same service reference
		}
	}

	public EHSTableImpl getEHSTable() {
		return ehsT;
	}

	public void openConnection() throws EHSException {		
		if (cMan != null) {
			cMan.openConnection(devDescriptors);
		} else {
			throw new EHSException("There is no registered Connection Manager Service !", EHSException.NO_EHSMODEM_DRIVER_FOUND);
		}
	}

	/**
	 * When not connected, it only logs an error and returns; it does not throw.
	 */
	public void closeConnection() {		
		if (isConnected()) {
			if (EHSActivator.log.getLevel(COMP_NAME)) {				
				EHSActivator.logInfo(COMP_NAME, "Closing Modem Connection.");
			}
			cMan.closeConnection();
		}
		else {
			//attach to log service
			EHSActivator.logError(COMP_NAME, "There is no connection with EHS Modem !");
		}
	}

	/**
	 * Same guard as the other modem commands: with no live connection it throws
	 * NOEHSMODEM_CONNECTION before anything is sent.
	 */
	public void createHouseAddress() throws EHSException {
		if (!isConnected()) {
			throw new EHSException(
					"There is no connection with EHS Modem !",
					EHSException.NOEHSMODEM_CONNECTION);
		}

		if (EHSActivator.log.getLevel(COMP_NAME)) {			
			EHSActivator.logInfo(COMP_NAME, "Creating House Address.");
		}

		cMan.createHouseAddress();
	}

	public void distributeHouseAddress() throws EHSException {
		if (!isConnected()) {
			throw new EHSException(
					"There is no connection with EHS Modem !",
					EHSException.NOEHSMODEM_CONNECTION);
		}

		if (EHSActivator.log.getLevel(COMP_NAME)) {			
			EHSActivator.logInfo(COMP_NAME, "Distributing House Address.");
		}

		cMan.distributeHouseAddress();
	}

	public void resetModem(byte rMode) throws EHSException {		
		if (!isConnected()) {
			throw new EHSException(
					"There is no connection with EHS Modem !",
					EHSException.NOEHSMODEM_CONNECTION);
		}
		
		if (EHSActivator.log.getLevel(COMP_NAME)) {			
			EHSActivator.logInfo(COMP_NAME, "Reseting Modem.");
		}
		
		// After the reset, every device in the table is set OFFLINE directly, without waiting for
		// a network event.
		cMan.resetModem(rMode);
		//Change all device's status to offline
		Enumeration e = ehsT.getAvailableDevices();
		if (e != null) {
			while (e.hasMoreElements()) {
				EHSDeviceImpl dev = (EHSDeviceImpl) e.nextElement();
				dev.changeDeviceStatus(EHSDevice.OFFLINE);
			}
		}		
	}
	
	/**
	 * The manager call is made on every invocation, but the local list skips duplicates, so
	 * createConnection re-adds each listener only once.
	 */
	public void addEHSNetworkListener(EHSNetworkListener nListener) {
		if (nListener == null) {
			throw new NullPointerException("Value for the network listener is null !!!");
		}
		//add the listener to the connection manager if available
		if (cMan != null) {
			cMan.addEHSNetworkListener(nListener);
		}
		//and also to our listener list		
		synchronized (nListeners) {
		   if (!nListeners.contains(nListener)) {
			  nListeners.addElement(nListener);
		   }
		}
	}	
	public Enumeration getAvailableDevices() {
		return ehsT.getAvailableDevices();
	}
	
	public void deviceSearch(short dDescriptor) throws EHSException {
		ehsT.deviceSearch(dDescriptor);
	}

	/**
	 * Before the framework has started, this returns quietly without searching or throwing.
	 */
	public void deviceSearchAll() throws EHSException {
		if (bundlList.isFrameworkStarted()) {
				bundlList.enrollAllDevices();
		}
	}
	
	public void unenrolDevice(EHSDevice device) throws EHSException {
		// Logging is skipped for a null device; the table still receives the call.
		if (EHSActivator.log.getLevel(COMP_NAME) && device!=null) {
			EHSActivator.logInfo(COMP_NAME, "Unenroll device ["
					+ device.getEHSDeviceProperties().getInstanceId() + "].");
		}
		ehsT.unenrolDevice(device);
	}
	
	public void sendGroupCommand(int groupAddress, EHSMessage msg) throws EHSException {
		if (!isConnected()) {
			throw new EHSException(
					"There is no connection with EHS Modem !",
					EHSException.NOEHSMODEM_CONNECTION);
		}
		cMan.sendGroupCommand(groupAddress, msg);
	}
	
	public void unenrollAllDevices() throws EHSException {
		if (EHSActivator.log.getLevel(COMP_NAME)) {
			EHSActivator.logInfo(COMP_NAME, "Unenroll ALL device .");
		}
		ehsT.unenrollAllDevices();
	}
	
	/**
	 * Registered as the first listener, so this receives events both from the connection manager
	 * and from fireNetworkEvent.
	 */
	public void handleNetworkEvent(byte type) {
		switch (type) {
			case EHSCONNECTION_OPENED:
				// stop reconnection thread
				ehsRecThread.releaseThread();
				// try to enroll all devices from bundles
				if (bundlList.isFrameworkStarted()) {
					bundlList.enrollAllDevices();
				}
				break;
			// No break here: a broken connection also gets the offline handling of
			// CONNECTION_CLOSED.
			case EHSCONNECTION_BROKEN:
				// start thread for Network re-creation
				if (reconnection && !ehsRecThread.live) {
					startThread(ehsRecThread, "EHS Reconnection Thread", true);
				}
				// falls through: the devices go offline as well
			case EHSCONNECTION_CLOSED:
			    modemState = EHSMODEM_UNAVAILABLE;
				// Change all device's status to offline
				Enumeration e = ehsT.getAvailableDevices();
				if (e != null) {
					while (e.hasMoreElements()) {
						EHSDeviceImpl dev = (EHSDeviceImpl) e.nextElement();
						dev.changeDeviceStatus(EHSDevice.OFFLINE);
					}
				}
				// Released so that the next EHSMODEM_AVAILABLE builds a fresh manager from dict.
				if (deviceListManager != null) {
					deviceListManager.release();
					deviceListManager = null;
				}
				break;
			case EHSMODEM_AVAILABLE:
			    modemState = EHSMODEM_AVAILABLE;
				if (deviceListManager == null) {
					// Uses the last accepted configuration, which is null if none has been
					// accepted yet.
					deviceListManager = new EHSDeviceListManager(this, dict);
				}
				else {
					//should never happen 
					EHSActivator.logError(COMP_NAME, "Event: EHSMODEM_AVAILABLE received, but List Manager already started ?!");
				}
				break;
			case EHSMODEM_TEMPORARY_UNAVAILABLE:
			    modemState = EHSMODEM_TEMPORARY_UNAVAILABLE; //currently not handled
			    break;
			default:
				break;
		}
	}
	
	public void handleTableEvent(EHSDevice device, byte evnType) {		
		// NONE HANDLED
	}

	/**
	 * Calls every listener synchronously on the caller's thread while holding the nListeners lock.
	 * Adding or removing a listener from another thread blocks until it finishes.
	 */
	protected void notifyEhsTableEvent(EHSDevice device, byte evnType) {
		synchronized (nListeners) {
		   for (int i = 0; i < nListeners.size(); i++) {
			  EHSNetworkListener listener = (EHSNetworkListener)nListeners.elementAt(i);
			  listener.handleTableEvent(device, evnType);
		   }
		}
	}
	
	public void removeEHSNetworkListener(EHSNetworkListener nListener) {
		if (nListener == null) {
			throw new NullPointerException("Value for the network listener is null !!!");
		}
		//remove the listener from the connection manager
		if (cMan != null) {
			cMan.removeEHSNetworkListener(nListener);
		}
		//also removed the listener from our list
		synchronized (nListeners) {
		  nListeners.removeElement(nListener);
		}
	}
	
	/**
	 * True only when a link is up and the last modem event handled here was EHSMODEM_AVAILABLE.
	 */
	public boolean isEHSNetworkAvailable() {
		//Return if EHS network is available		
		return isConnected() && (modemState == EHSMODEM_AVAILABLE); 
	}
	
	public EHSModemController getEHSModemController() {
		//return ourselves, who connect to the modem manager
		//which is hidden behind this layer
		return this;
	}
	
	public boolean isConnected() {		
		if (cMan != null) {			
			return cMan.isConnected();
		}
		return false;
	}
	
	public byte getModemState() {
		if (cMan != null) {
			//leave the driver/cman to give us the correct modem state
			return cMan.getModemState();
		}
		return modemState;		
	}
	
	public String getModemInformation() {
		if (cMan != null) {
			return cMan.getEHSModemInformation();
		}
		return "No Modem Information";
	}	
	
	/**
	 * Returns 0 when no connection manager is bound.
	 */
	public int getHouseAddress() {
		if (cMan != null) {
			return cMan.getHouseAddress();
		}
		return 0;
	}
	
	public void dumpDevicesInDB() {
		EHSDeviceProperties[] ehsDevices = ehsPrefs.getEHSDevices();
		if (ehsDevices == null) {
			//cheep but it works (and locks very short :)
			System.out.println("Currently there are no EHS Devices stored in the DB !");
			return;
		}
		
		// Capacity is sized at roughly 100 characters per device, so for example 5 devices reserve
		// 500.
		StringBuffer sb = new StringBuffer(ehsDevices.length * 100);	
		System.out.println("[EHS Stack]");
		sb.append("EHS Devices stored into the DB "+ehsDevices.length+":\n");
		for (int i=0; i<ehsDevices.length; i++) {
			sb.append(ehsDevices[i].toFullString());
		}
		//cheep but it works (and locks very short :)
		System.out.println(sb.toString());		
	}
	
	public void setThreadPoolManager(ThreadPoolManager thpManager_) {
		thpManager = thpManager_;
	}

	void startThread(Runnable r, String name, boolean inThreadPool) {
		startThread(r, Thread.NORM_PRIORITY, name, inThreadPool);
	}

	/**
	 * The pool is used only when one has been set and the caller asks for it; otherwise a new
	 * thread is started with the given priority.
	 */
	void startThread(Runnable r, int priority, String name, boolean inThreadPool) {
		if (thpManager != null && inThreadPool) {
			thpManager.execute(r, priority, name);
		}
		else {
			Thread th = new Thread(r, name);
			// set appropriate priority for the thread
			th.setPriority(priority);
			// start the thread
			th.start();
		}
	}
	
	/**
	 * Creates one notifier per listener and runs each as its own task. Delivery is asynchronous,
	 * so events from successive calls may reach a listener out of order.
	 */
	protected void fireNetworkEvent(byte eventId) {
		synchronized (nListeners) {
			   for (int i = 0; i < nListeners.size(); i++) {
			      NetworkEventNotifier notifier = new NetworkEventNotifier();
			      //provide the actual listener
			      notifier.setEHSNetworkListener((EHSNetworkListener)nListeners.elementAt(i));
			      //provide the event id
			      notifier.setEventId(eventId);
			      //the thread name does not carry info about the Listener type
			      startThread(notifier, "EHS Network Event (Notifier: "+notifier.toString()+")", true);
			   }
		}		
	}
	
	
	/**
	 * Removes itself as a listener first, so its own events stop being handled, then releases the
	 * helpers. It closes and releases the connection, which fires CLOSED and UNAVAILABLE to any
	 * listeners still registered, and only then clears the list and table and unregisters the
	 * ManagedService.
	 */
	protected void close() {
		removeEHSNetworkListener(this);		
		if (deviceListManager != null) {
			deviceListManager.release();		
			deviceListManager = null;
		}
		if (ehsRecThread != null) {
			ehsRecThread.release();
			ehsRecThread = null;
		}
		if (bundlList != null) {
			bundlList.release();
			bundlList = null;
		}
		ehsPrefs = null;
		
		closeConnection();
		releaseConnection(mSpecificRef);
		
		nListeners.removeAllElements();
		ehsT.releaseEHSTable();	    
	    
	    reg.unregister();
	    reg = null;
	    
	    thpManager = null;
	}
	/**
	 * Delivers one event to one listener. Both setters must be called before run, and run drops
	 * the listener reference once the event is delivered.
	 */
	public static class NetworkEventNotifier implements Runnable {		
		private EHSNetworkListener nl;
		private byte eventId;
		public void run() {
			// fire network event to the connected
			// EHSNetworkListener
			nl.handleNetworkEvent(eventId);
			nl = null;
		}
		void setEHSNetworkListener(EHSNetworkListener nl) {
			this.nl = nl;
		}
		void setEventId(byte eventId) {
			this.eventId = eventId;
		}
	}
}
