/*
 * Models one remote EHS device. sendRequest logs each outgoing command in a bounded history and
 * hands it to the modem connection in ehsT. It then either blocks the caller on rConf until a
 * matching response result arrives or the device timeout passes, or files the command in
 * asynchRequests, where timer ticks count its remaining time down and report expiry to device
 * listeners on separate threads. Incoming traffic enters through receiveEHSMessage, which marks
 * the device online, routes response results to receiveResponseResult to release waiters, and
 * stores basic or extended identification data in the descriptor before waking a reader or calling
 * its listener. Identification reads pair a command with a wait on basicLock or extendedLock,
 * using basicListener and extListeners to tell a blocking caller, marked by the lock object
 * itself, from a callback listener.
 */
package com.zalnoren.mbs.impl.services.ehs;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.hash.HashObjLongS;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSDeviceListener;
import org.welnetra.services.ehs.EHSDeviceProperties;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.util.StringBufferPool;
import org.osgi.framework.ServiceRegistration;

/**
 * Implements TimerListener so the timer service can call timer() to age asynchronous requests.
 */
public class EHSDeviceImpl implements EHSDevice, TimerListener {

    /**
     * Device listeners; add, remove and the notification loops synchronize on this Vector, and
     * callbacks run while it is held.
     */
    private Vector dListeners;

    protected ServiceRegistration sReg = null;

    /**
     * Supplies the modem connection cMan used by sendRequest and the ehs thread starter used for
     * timeout notifications; null after releaseEHSDevice.
     */
    protected EHSTableImpl ehsT = null;

    /**
     * Starts ONLINE; changeDeviceStatus alters it, and receiveEHSMessage sets it back to ONLINE on
     * any incoming message while OFFLINE.
     */
    private int deviceStatus = ONLINE;

    protected EHSDeviceProperties deviceDescriptor = null;

    private static final int COMP_NAME = TracerMaps.EHS_DEVICE_LOG;

    /**
     * Synchronous commands awaiting a response result. Its monitor guards the send step of
     * blocking sendRequest calls and is what waiters sleep on; rConf.wait releases it, so several
     * synchronous commands can be pending together.
     */
    private Vector rConf;

    /**
     * Milliseconds a command may wait for its response result; changeDeviceTimeOut updates it
     * under asynchRequests' monitor so timer ticks see a steady value.
     */
    protected long devTimeOut;

    /**
     * History of formatted message lines, capped at 100 by addEHSMessage; null after
     * releaseEHSDevice.
     */
    private Vector msgQueue;

    /**
     * Per-device calendar reused by getDateStr when it formats a timestamp.
     */
    private ReusableCalendar cal;

    /**
     * Pending asynchronous commands mapped to their remaining milliseconds. Its monitor also
     * guards timerActive and changes to devTimeOut.
     */
    private HashObjLongS asynchRequests;

    /**
     * True while a timer notification is requested for asynchronous requests; set by startTimer
     * and cleared by timer() once the table is empty.
     */
    private boolean timerActive = false;

    /**
     * Cached timestamp text and the time it was built. Both are static and so shared by all
     * devices; getDateStr rebuilds them at most about once a second.
     */
    private static String currentDateStr;

    private static long lastTime;

    /**
     * Monitor for basic identification reads; also the marker stored in basicListener while a
     * blocking read is pending.
     */
    private Object basicLock = new Object();

    /**
     * Monitor for extended identification reads; stored in extListeners under an index while a
     * blocking read for that index is pending.
     */
    private Object extendedLock = new Object();

    /**
     * Milliseconds a blocking identification read waits for the data reply on each try; static, so
     * it applies to every device.
     */
    public static long readTimeout = 3000;

    /**
     * Number of tries for a blocking identification read. With these values a read can wait 3 x
     * 3000 ms for data, plus any confirmation wait inside sendRequest on each try.
     */
    public static int readRetry = 3;

    /**
     * Holds basicLock for a blocking reader, an IdentificationListener for an asynchronous one, or
     * null once a basic identification reply has been handled.
     */
    protected Object basicListener;

    /**
     * Maps an extended index, as a sign-extended int, to extendedLock or to an
     * IdentificationListener; created lazily on the first extended read. An entry leaves when the
     * reply for that index arrives.
     */
    protected HashIntObjNS extListeners;

    /**
     * No timer is registered here; sendRequest starts one on the first asynchronous request.
     */
    public EHSDeviceImpl(EHSDeviceProperties devDesc, long devTimeOut, EHSTableImpl ehsT) {

        this.devTimeOut = devTimeOut;
        dListeners = new Vector(5);
        msgQueue = new Vector(3);
        rConf = new Vector(11);
        asynchRequests = new HashObjLongS(9);
        deviceDescriptor = devDesc;
        this.ehsT = ehsT;
        cal = new ReusableCalendar();
    }

    public EHSDeviceProperties getEHSDeviceProperties() {
        return deviceDescriptor;
    }

    public int getStatus() {
        return deviceStatus;
    }

    protected void changeDeviceTimeOut(long deviceTimeOut) {

        synchronized (asynchRequests) {
            devTimeOut = deviceTimeOut;
        }
    }

    /**
     * Acts only on a real change. It records the new status first, so listeners read it through
     * getStatus, then calls deviceStatusChanged on each listener on the calling thread while
     * holding dListeners.
     */
    protected void changeDeviceStatus(int devStatus) {

        if (devStatus != deviceStatus) {
            if (EHSActivator.log.getLevel(EHSDeviceImpl.COMP_NAME)) {
                if (devStatus == ONLINE) {
                    EHSActivator.logInfo(EHSDeviceImpl.COMP_NAME,
                                         "Changing status of device 0x" +
                                         EHSDeviceProperties.toHexString(deviceDescriptor.getInstanceId(), 2) +
                                         " to ONLINE state.");
                } else {
                    EHSActivator.logInfo(EHSDeviceImpl.COMP_NAME,
                                         "Changing status of device 0x" +
                                         EHSDeviceProperties.toHexString(deviceDescriptor.getInstanceId(), 2) +
                                         " to OFFLINE state.");
                }
            }
            deviceStatus = devStatus;

            synchronized (dListeners) {
                int dListenersSize = dListeners.size();
                for (int i = 0; i < dListenersSize; i++) {
                    EHSDeviceListener dList = (EHSDeviceListener) dListeners.elementAt(i);
                    dList.deviceStatusChanged(this);
                }
            }

        }
    }

    /**
     * Both callers hold asynchRequests' monitor. Without the timer service it only logs an error,
     * and timerActive keeps its old value.
     */
    private void startTimer() {

        if (EHSActivator.timer != null) {
            EHSActivator.timer.addNotifyListener(this, 5, 0, 100, 30509);
            timerActive = true;
        } else {
            EHSActivator.logError(EHSDeviceImpl.COMP_NAME, "The timer service is not initialized, cannot start a timer");
        }
    }

    /**
     * Each call counts 100 ms off every pending asynchronous request. Example: devTimeOut 250
     * leaves 150, then 50, then -50, so the request expires on the third call.
     */
    public void timer(int event) {

        synchronized (asynchRequests) {
            Object[] objs = asynchRequests.keys;
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] != null) {
                    long val = asynchRequests.get(objs[i]);
                    val -= 100;

                    asynchRequests.put(objs[i], val);

                    if (val <= 0) {
                        // Passing devTimeOut as the elapsed time makes FULL and SUCCESS requests
                        // report failure, so each listener gets handleError with
                        // NO_REMOTE_CONFIRMATION on its own notifier thread. A FAIL request that
                        // heard nothing, or any other type, is dropped quietly.
                        if (!processConfirmation((EHSMessage) objs[i], devTimeOut)) {
                            for (int j = dListeners.size() - 1; j >= 0; j--) {
                                ehsT.ehs.startThread(new EHSDeviceEventNotifier((EHSDeviceListener) dListeners.elementAt(j),
                                                                                this,
                                                                                (EHSMessage) asynchRequests.keys[i],
                                                                                new EHSException("No remote confirmation from the EHS Device !",
                                                                                                 EHSException.NO_REMOTE_CONFIRMATION)),
                                                     " EHS Device Notifier", true);
                            }
                        }
                        asynchRequests.remove(objs[i]);
                    }
                }
            }

            // Another timer call is requested while any request remains; otherwise timerActive
            // goes false, so the next asynchronous send restarts the timer.
            if (asynchRequests.size() > 0) {
                startTimer();
            } else {
                timerActive = false;
            }
        }
    }

    public void sendRequest(EHSMessage command, boolean holdThread)
    throws EHSException {
        // Records the command in the history before any check, so even a refused command appears
        // there.
        addEHSMessage(command);
        Object toLock = null;
        // holdThread picks the lock: rConf for a blocking send, asynchRequests for a queued one.
        if (holdThread) {
            toLock = rConf;
        } else {
            toLock = asynchRequests;
        }

        synchronized (toLock) {
            if (deviceDescriptor == null) {
                throw new EHSException("There is no such EHS Device.", EHSException.NO_SUCH_EHSDEVICE);
            }

            if (ehsT.cMan == null) {
                throw new EHSException("There is no connection with EHS Modem !", EHSException.NOEHSMODEM_CONNECTION);
            }

            trace(command, false);

            ehsT.cMan.sendEHSDeviceCommand(this, command);

            // Blocking send: CONFIRMATION_NONE returns at once. When the wait ends without the
            // expected outcome, only CONFIRMATION_FULL throws; SUCCESS and FAIL return normally.
            if (holdThread) {
                if (command.getConfirmationType() != EHSMessage.CONFIRMATION_NONE) {
                    if (!waitForRemoteConfirmation(command)) {
                        if (command.getConfirmationType() == EHSMessage.CONFIRMATION_FULL) {
                            throw new EHSException("No remote confirmation from the EHS Device !", EHSException.NO_REMOTE_CONFIRMATION);
                        }
                    }
                }
            } else {
                // Queued send: the remaining time starts at devTimeOut, and timer() counts it
                // down.
                asynchRequests.put(command, devTimeOut);
                if (!timerActive) {
                    startTimer();
                }
            }

        }
    }

    /**
     * Debug trace; fromGateway only chooses the Received or Send wording.
     */
    private final void trace(EHSMessage msg, boolean fromGateway) {
        if (EHSActivator.log.getDebug()) {
            int instId = getEHSDeviceProperties().getInstanceId();
            EHSActivator.log.debug(
                    new StringBuffer()
                    .append(fromGateway ? "[EHS Stack] Received " : "[EHS Stack] Send ")
                    .append(msg)
                    .append(" for device ")
                    .append(instId)
                    .append(".")
                    .toString(), null);
        }
    }


    /**
     * Must be called holding rConf's monitor, as sendRequest does, because rConf.wait requires it.
     * Returns processConfirmation's verdict for the measured elapsed time.
     */
    private boolean waitForRemoteConfirmation(EHSMessage command) {

        long commandTimeOut = Time.getTick();

        rConf.addElement(command);

        // The 30 ms margin makes a wait that runs out measure at or above devTimeOut, which
        // processConfirmation reads as no answer. A response takes its own command out of rConf,
        // so a wake-up for another command or an interrupt waits on for the rest of the time.
        boolean interrupted = false;
        long left = devTimeOut + 30;
        while (left > 0 && rConf.contains(command)) {
            try {
                rConf.wait(left);
            } catch (InterruptedException e) {
                interrupted = true;
                if (EHSActivator.log.getLevel(EHSDeviceImpl.COMP_NAME)) {
                    EHSActivator.logError(EHSDeviceImpl.COMP_NAME, "Interrupted while waiting for Remote confirmation !!!");
                }
            }
            left = devTimeOut + 30 - (Time.getTick() - commandTimeOut);
        }
        commandTimeOut = Time.getTick() - commandTimeOut;
        // The interrupt status is restored after the loop, so callers still see it.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // Has no effect when the response already removed the command; after a timeout it keeps
        // the stale entry from being matched later.
        rConf.removeElement(command);
        if (EHSActivator.log.getLevel(EHSDeviceImpl.COMP_NAME)) {
            EHSActivator.logDebug(EHSDeviceImpl.COMP_NAME, "Received message response after " + commandTimeOut + " milliseconds");
        }

        // With devTimeOut 1000, a reply after 200 ms makes FULL or SUCCESS true and FAIL false. A
        // wait that ran out measures at least 1030 ms, making FULL or SUCCESS false and FAIL true.
        return processConfirmation(command, commandTimeOut);
    }

    /**
     * Turns the elapsed time into success. FULL and SUCCESS need a reply before devTimeOut. FAIL
     * treats a reply before devTimeOut as failure and silence as success. Any other type is true.
     */
    private boolean processConfirmation(EHSMessage message, long commandTimeOut) {
        switch (message.getConfirmationType()) {

        case EHSMessage.CONFIRMATION_FULL:
            if (commandTimeOut >= devTimeOut) {
                if (EHSActivator.log.getLevel(EHSDeviceImpl.COMP_NAME)) {
                    EHSActivator.logError(EHSDeviceImpl.COMP_NAME, "The EHS Device is not responding !!!");
                }
                return false;
            }
            break;

        case EHSMessage.CONFIRMATION_SUCCESS:
            if (commandTimeOut >= devTimeOut) {
                if (EHSActivator.log.getLevel(EHSDeviceImpl.COMP_NAME)) {
                    EHSActivator.logError(EHSDeviceImpl.COMP_NAME,
                                          "There is no Remote confirmation for the sent command: " +
                                          message);
                }
                return false;
            }
            break;

        case EHSMessage.CONFIRMATION_FAIL:
            if (commandTimeOut < devTimeOut) {
                return false;
            }
            break;
        }

        return true;
    }


    /**
     * Blocking read of basic identification. It stores basicLock as the marker, so the reply
     * handler clears it without calling back, then sends and waits for the data reply up to
     * readRetry times.
     */
    public void readBasicIdentification() {

        if (EHSActivator.log.getLevel(EHSDeviceImpl.COMP_NAME)) {
            EHSActivator.logInfo(EHSDeviceImpl.COMP_NAME,
                                 "Request for reading basic id (sync) for device instance id: 0x" +
                                 EHSDeviceProperties.toHexString(deviceDescriptor.getInstanceId(), 2));
        }

        synchronized (basicLock) {
            basicListener = basicLock;

            EHSMessage ehsCmd = new EHSMessage((short) 3725, EHSMessage.SERVICE_READ);

            for (int i = 0; i < readRetry; i++) {

                try {
                    // sendRequest may block for a confirmation while basicLock is held. A data
                    // reply arriving then waits on basicLock in receiveEHSMessage until
                    // basicLock.wait below releases the monitor, so its notify cannot be missed.
                    sendRequest(ehsCmd, true);
                } catch (EHSException ex) {
                    if (EHSActivator.log.getLevel(EHSDeviceImpl.COMP_NAME)) {
                        EHSActivator.logError(EHSDeviceImpl.COMP_NAME, "Error while reading Basic Identification.", ex);
                    }
                }

                try {
                    // A timeout, a notify or an interrupt ends this wait; only a cleared
                    // basicListener ends the loop. After the last failed try the method returns
                    // silently, with basicListener still set to basicLock.
                    basicLock.wait(readTimeout);
                } catch (InterruptedException e) {}

                if (basicListener == null) {
                    return;
                }
            }
        }
    }

    /**
     * Non-blocking variant: the reply calls l.basicIdentificationReceived. Only one listener is
     * kept, so a later call made before the reply replaces l.
     */
    public void readBasicIdentification(IdentificationListener l) {

        if (EHSActivator.log.getLevel(EHSDeviceImpl.COMP_NAME)) {
            EHSActivator.logInfo(EHSDeviceImpl.COMP_NAME,
                                 "Request for reading basic id with listener (async) for device instance id: 0x" +
                                 EHSDeviceProperties.toHexString(deviceDescriptor.getInstanceId(), 2));
        }

        synchronized (basicLock) {
            basicListener = l;

            EHSMessage ehsCmd = new EHSMessage((short) 3725, EHSMessage.SERVICE_READ);

            try {
                sendRequest(ehsCmd, false);
            } catch (EHSException ex) {
                if (EHSActivator.log.getLevel(EHSDeviceImpl.COMP_NAME)) {
                    EHSActivator.logError(EHSDeviceImpl.COMP_NAME, "Error while reading Basic Identification.", ex);
                }
            }
        }
    }

    /**
     * Blocking read of one extended identification entry, keyed by index. It uses the same
     * try-and-wait pattern as the basic read, but on extendedLock and extListeners.
     */
    public void readExtendedIdentification(byte index) {

        if (EHSActivator.log.getLevel(EHSDeviceImpl.COMP_NAME)) {
            EHSActivator.logInfo(EHSDeviceImpl.COMP_NAME,
                                 new StringBuffer()
            .append("Request for reading extended id (sync): 0x")
            .append(EHSDeviceProperties.toHexString(index, 2))
            .append(" for device instance id: 0x")
            .append(Integer.toHexString(deviceDescriptor.getInstanceId()))
            .toString());
        }

        if (extListeners == null) {
            extListeners = new HashIntObjNS();
        }

        synchronized (extendedLock) {
            extListeners.put(index, extendedLock);

            // receiveEHSMessage looks the entry up by the reply's data[0], so a reply must carry
            // the same byte for this read to end.
            EHSMessage ehsCmd = new EHSMessage((short) 3724, EHSMessage.SERVICE_READ,
                                               EHSMessage.CONFIRMATION_SUCCESS, new byte[] {index});

            for (int i = 0; i < readRetry; i++) {

                try {
                    sendRequest(ehsCmd, true);
                } catch (EHSException ex) {
                    if (EHSActivator.log.getLevel(EHSDeviceImpl.COMP_NAME)) {
                        EHSActivator.logError(EHSDeviceImpl.COMP_NAME, "Error while reading Basic Identification.", ex);
                    }
                }

                try {
                    extendedLock.wait(readTimeout);
                } catch (InterruptedException e) {}

                // A byte key is sign-extended to int here and in receiveEHSMessage alike, so an
                // index of (byte) 0x80 is key -128 on both sides.
                if (extListeners.get(index) == null) {
                    return;
                }
            }
        }
    }

    /**
     * Non-blocking variant. Reads for different indexes can be pending together, while a second
     * call for the same index replaces its listener.
     */
    public void readExtendedIdentification(byte index, IdentificationListener l) {

        if (EHSActivator.log.getLevel(EHSDeviceImpl.COMP_NAME)) {
            EHSActivator.logInfo(EHSDeviceImpl.COMP_NAME,
                                 "Request for reading extended id (async with listener): 0x" +
                                 EHSDeviceProperties.toHexString(index, 2) +
                                 " for device instance id: 0x" +
                                 Integer.toHexString(deviceDescriptor.getInstanceId()));
        }

        if (extListeners == null) {
            extListeners = new HashIntObjNS();
        }

        synchronized (extendedLock) {
            extListeners.put(index, l);

            EHSMessage ehsCmd = new EHSMessage((short) 3724, EHSMessage.SERVICE_READ, EHSMessage.CONFIRMATION_SUCCESS,
                                               new byte[] {index});

            try {
                sendRequest(ehsCmd, false);
            } catch (EHSException ex) {
                if (EHSActivator.log.getLevel(EHSDeviceImpl.COMP_NAME)) {
                    EHSActivator.logError(EHSDeviceImpl.COMP_NAME, "Error while reading Basic Identification.", ex);
                }
            }
        }
    }

    /**
     * Entry point for every incoming message: it traces and records the message, and any message
     * brings an OFFLINE device back ONLINE. Response results stop at receiveResponseResult; every
     * other message, identification replies included, ends at the device listeners.
     */
    protected void receiveEHSMessage(EHSMessage mes) {
        trace(mes, true);
        addEHSMessage(mes);

        if (deviceStatus == OFFLINE) {
            changeDeviceStatus(ONLINE);
        }

        if (mes.getMessageType() == EHSMessage.MSGTYPE_RESPONSERESULT) {
            receiveResponseResult(mes);
            return;
        } else {
            if (mes.getMessageTopic() == 3725) {
                deviceDescriptor.setBasicIdentification(mes.getData());

                if (EHSActivator.log.getLevel(EHSDeviceImpl.COMP_NAME)) {
                    EHSActivator.logInfo(EHSDeviceImpl.COMP_NAME,
                                         "Basic id was received for device: 0x" +
                                         EHSDeviceProperties.toHexString(deviceDescriptor.getInstanceId(), 2));
                }

                synchronized (basicLock) {

                    // The blocking reader's marker is basicLock, not an IdentificationListener, so
                    // that reader gets only the notify. Callbacks run on this thread while
                    // basicLock is held.
                    if (basicListener != null && basicListener instanceof IdentificationListener) {

                        ((IdentificationListener) basicListener).basicIdentificationReceived(this);
                    }
                    basicListener = null;
                    // notify wakes a single waiter, which is enough because basicLock lets only
                    // one reader wait at a time.
                    basicLock.notify();
                }

            } else if (mes.getMessageTopic() == 3724) {
                synchronized (extendedLock) {
                    deviceDescriptor.setExtendedIdentification(mes.getData());

                    if (EHSActivator.log.getLevel(EHSDeviceImpl.COMP_NAME)) {
                        EHSActivator.logInfo(EHSDeviceImpl.COMP_NAME,
                                             "Extended id: 0x" +
                                             EHSDeviceProperties.toHexString(mes.getData()[0], 2) +
                                             " was received for device: 0x" +
                                             EHSDeviceProperties.toHexString(deviceDescriptor.getInstanceId(), 2));
                    }

                    Object extListener = null;
                    if (extListeners != null) {
                        // Removing the entry is what ends a blocking extended read for that index.
                        extListener = extListeners.remove(mes.getData()[0]);
                    }

                    if (extListener != null && extListener instanceof IdentificationListener) {

                        ((IdentificationListener) extListener).extendedIdentificationReceived(this, mes.getData()[0]);
                    }
                    extListener = null;
                    extendedLock.notify();
                }
            }
        }

        notifyEHSDeviceListeners(mes);
    }

    /**
     * Debug text for a response result byte, read unsigned: (byte) 0xFF falls through to "255".
     */
    final static String responseResult(byte b) {
        switch (b & 0xff) {
        case 0x0:
            return "Operation completed successfully @ layer 2";
        case 0x1:
            return "Operation completed successfully @ layer 7";
        case 0x2:
            return "Operation will succeed, but is not currently executed";
        case 0x20:
            return "Destination removed (not responding)";
        case 0x21:
            return "Byte count exceeds maximum";
        case 0x70:
            return "Command badly formatted";
        case 0x74:
            return "The object in command is no understood";
        case 0x75:
            return "Invalid service";
        case 0x77:
            return "Data out of range";
        case 0x7d:
            return "The device is not properly enrolled";
        case 0x7f:
            return "Unable to execute now";
        }
        return Integer.toString(b & 0xff);
    }

    /**
     * Matches a response result, whose data[0] is the result code, to a pending command by topic,
     * service and confirmation type.
     */
    private void receiveResponseResult(EHSMessage mes) {

        byte respRes = mes.getData()[0];

        EHSMessage rCmd = null;

        EHSActivator.logDebug(EHSDeviceImpl.COMP_NAME, EHSDeviceImpl.responseResult(respRes));

        // Codes 0 and 1 are not errors; any code above 1, read unsigned, is logged with its
        // readable text and the message.
        if ((respRes & 0xff) > 1) {
            EHSActivator.logError(EHSDeviceImpl.COMP_NAME, getReadableResponse(respRes & 0xff) + mes.toString(), null);
        }

        synchronized (rConf) {
            for (int i = 0; i < rConf.size(); i++) {
                if (compareMessages((EHSMessage) rConf.elementAt(i), mes)) {
                    // Only code 1 can release a synchronous waiter, and the first matching command
                    // in rConf order is taken. Example: two pending blocking reads of topic 3724
                    // with equal service and type are told apart only by order, so the older one
                    // is released.
                    if (respRes == 1) {
                        rCmd = (EHSMessage) rConf.elementAt(i);
                        break;
                    }
                }
            }
        }

        if (rCmd != null) {
            synchronized (rConf) {
                // compareMessages already required equal confirmation types, so this is the sent
                // command's type. Type 48 never waits and is not notified. The answered command
                // leaves rConf, so of all the waiters woken only its sender stops waiting.
                switch (mes.getConfirmationType()) {
                case EHSMessage.CONFIRMATION_FULL:
                    if (respRes == 1) {
                        rConf.removeElement(rCmd);
                        rConf.notifyAll();
                    }
                    break;
                case EHSMessage.CONFIRMATION_SUCCESS:
                case EHSMessage.CONFIRMATION_FAIL:
                    rConf.removeElement(rCmd);
                    rConf.notifyAll();
                    break;
                }
            }
        } else {
            // Any other code, or a code 1 with no waiting command, clears the first matching
            // asynchronous request, but only while timerActive. A cleared request then raises no
            // timeout error.
            synchronized (asynchRequests) {
                if (timerActive) {
                    Object[] objs = asynchRequests.keys;
                    for (int i = 0; i < objs.length; i++) {
                        if (objs[i] != null) {
                            if (compareMessages((EHSMessage) objs[i], mes)) {
                                asynchRequests.remove(objs[i]);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Error-log text for a result code already masked to 0 to 255; unknown codes fall back to
     * EHSDeviceProperties.toHexString.
     */
    private String getReadableResponse(int responseCode) {
        switch (responseCode) {

        case 0:
            return "Successfull transmission on Layer 2.\n";

        case 1:
            return "Successfull transmission on Layer 7.\n";

        case 2:
            return "Transmission would succeed, but is not currently executed.\n";

        case 32:
            return "Destination is not responding (removed).\n";

        case 33:
            return "Byte count exceeds maximum.\n";

        case 112:
            return "Command badly formatted.\n";

        case 116:
            return "The object in command is not understood.\n";

        case 117:
            return "The service in command is not understood.\n";

        case 119:
            return "Data out of range.\n";

        case 125:
            return "The device is not properly enrolled.\n";

        case 127:
            return "Unable to execute now.\n";
        }
        return "Response code: " + EHSDeviceProperties.toHexString(responseCode, 2) + ".\n";
    }

    /**
     * Matches by topic, service and confirmation type only. Data bytes are not compared, so
     * commands that differ only in their data look alike.
     */
    private static boolean compareMessages(EHSMessage sentCmd, EHSMessage ehsMsg) {
        if (sentCmd.getMessageTopic() == ehsMsg.getMessageTopic() &&
                sentCmd.getService() == ehsMsg.getService() &&
                sentCmd.getConfirmationType() == ehsMsg.getConfirmationType()) {
            return true;
        }
        return false;
    }


    /**
     * Appends a timestamp of the form MM.DD|HH:MM:SS| to strBuf. Example: 5 March at 14:07:09
     * gives 03.05|14:07:09|.
     */
    private StringBuffer getDateStr(StringBuffer strBuf) {
        long now = System.currentTimeMillis();
        // The text is rebuilt only after more than 1000 ms, so it can lag: text built at
        // 10:00:00.900 is still returned for a call at 10:00:01.800.
        if (currentDateStr == null || (now - lastTime) > 1000) { // update date once per second
            lastTime = now;
            cal.setTimeInMillis(lastTime);
            // month
            if (cal.get(Calendar.MONTH) < 9) {
                strBuf.append('0');
            }
            strBuf.append(cal.get(Calendar.MONTH) + 1).append('.');
            // day
            if (cal.get(Calendar.DAY_OF_MONTH) < 10) {
                strBuf.append('0');
            }
            strBuf.append(cal.get(Calendar.DAY_OF_MONTH)).append('|');
            // hour
            if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
                strBuf.append('0');
            }
            strBuf.append(cal.get(Calendar.HOUR_OF_DAY)).append(':');
            // min
            if (cal.get(Calendar.MINUTE) < 10) {
                strBuf.append('0');
            }
            strBuf.append(cal.get(Calendar.MINUTE)).append(':');
            // sec
            if (cal.get(Calendar.SECOND) < 10) {
                strBuf.append('0');
            }
            strBuf.append(cal.get(Calendar.SECOND)).append('|');
            // The cache stores the whole buffer at this point, so any text strBuf already held
            // becomes part of every later timestamp until the next rebuild.
            currentDateStr = strBuf.toString();
        } else {
            strBuf.append(currentDateStr);
        }

        return strBuf;
    }

    protected void addEHSMessage(EHSMessage msg) {
        // A released device keeps no history; sendRequest then fails with code 7.
        if (msgQueue == null) {
            return;
        }
        cal.setTimeInMillis(System.currentTimeMillis());
        StringBuffer strBuf = StringBufferPool.get();
        getDateStr(strBuf);
        msg.toStringBuffer(strBuf);
        // Keeps at most 100 lines, dropping the oldest first.
        if (msgQueue.size() >= 100) {
            msgQueue.removeElementAt(0);
        }
        msgQueue.addElement(strBuf.toString());
        // The pooled buffer is returned after toString has copied out its text.
        StringBufferPool.release(strBuf);
    }

    /**
     * Returns the live history Vector, not a copy; it is null after releaseEHSDevice.
     */
    public Vector getEHSMessages() {
        return msgQueue;
    }

    public void addEHSDeviceListener(EHSDeviceListener mListener) {

        if (mListener != null) {
            synchronized (dListeners) {
                dListeners.addElement(mListener);
            }
        }
    }

    /**
     * handleMessage runs on the caller's thread while dListeners is held, so a slow listener
     * delays message handling and blocks adding or removing listeners.
     */
    protected void notifyEHSDeviceListeners(EHSMessage mes) {

        synchronized (dListeners) {
            int dListenersSize = dListeners.size();
            for (int i = 0; i < dListenersSize; i++) {

                ((EHSDeviceListener) dListeners.elementAt(i)).handleMessage(this, mes);
            }
        }
    }

    public void removeEHSDeviceListener(EHSDeviceListener mListener) {

        synchronized (dListeners) {
            dListeners.removeElement(mListener);
        }
    }

    /**
     * Emptying rConf means a thread waiting in waitForRemoteConfirmation leaves its loop the next
     * time it wakes, since its command is no longer in the list.
     */
    protected void releaseDeviceListeners() {
        dListeners.removeAllElements();

        for (int i = 0; i < rConf.size(); i++) {
            EHSMessage rCmd = (EHSMessage) rConf.elementAt(i);
            synchronized (rCmd) {
                rCmd.notify();
            }
        }
        rConf.removeAllElements();
    }

    /**
     * Pending asynchronous requests are left in place; when they expire they notify nobody, as
     * dListeners is already empty.
     */
    protected void releaseEHSDevice() {

        releaseDeviceListeners();

        deviceDescriptor = null;

        msgQueue.removeAllElements();
        msgQueue = null;

        ehsT = null;

    }

    /**
     * Carries one error report, so timer() can deliver handleError to each listener on its own
     * thread.
     */
    public class EHSDeviceEventNotifier implements Runnable {
        private EHSDeviceListener dL;

        private EHSDevice device;

        private EHSMessage message;

        private EHSException exception;

        public EHSDeviceEventNotifier(EHSDeviceListener deviceListener, EHSDevice _device, EHSMessage _message, EHSException _exception) {
            dL = deviceListener;

            device = _device;
            message = _message;
            exception = _exception;
        }

        public void run() {
            dL.handleError(device, message, exception);
        }
    }

    /**
     * Thin subclass whose setTimeInMillis only delegates to GregorianCalendar.
     */
    static class ReusableCalendar extends GregorianCalendar {
        public void setTimeInMillis(long millis) {
            super.setTimeInMillis(millis);
        }
    }

    /**
     * Devices are equal when their descriptors are equal. A released device, whose descriptor is
     * null, equals nothing, not even itself.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof EHSDeviceImpl)) {
            return false;
        }

        EHSDeviceImpl other = (EHSDeviceImpl) obj;

        if (this.deviceDescriptor == null) {
            return false;
        }

        if (other.deviceDescriptor == null) {
            return false;
        }

        return this.deviceDescriptor.equals(other.deviceDescriptor);
    }

    public String toString() {
        return deviceDescriptor.toString();
    }
}
