package org.welnetra.services.ehs.util;

import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.ehs.EHSDevice;
import org.welnetra.services.ehs.EHSException;
import org.welnetra.services.ehs.EHSMessage;
import org.welnetra.services.ehs.EHSNetworkListener;
import org.welnetra.services.ehs.mdriver.ConnectionManager;
import org.welnetra.services.ehs.mdriver.EHSTableEventHandler;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
* Implements functionality which is common for all kinds of PL modems.
*/

public abstract class AbstractConnectionManager implements ConnectionManager {
   protected Queue qSend = null;

   public static class NetworkEventNotifier implements Runnable {
         private EHSNetworkListener nl;

         private byte eventId;

         public void run () {
            // Clearing the listener after the call means a notifier that is kept around does not
            // keep the listener reachable.
            nl.handleNetworkEvent (eventId);
            nl = null;
         }


         void setEHSNetworkListener (EHSNetworkListener nl) {
            this.nl = nl;
         }


         void setEventId (byte eventId) {
            this.eventId = eventId;
         }
      }
      
   protected BundleContext bc;
   protected Vector netwListeners = null;
   private Hashtable invokersExceptions;

   protected AbstractConnectionManager (BundleContext bundleContext) {
      qSend = new Queue ();
      bc = bundleContext;
      netwListeners = new Vector (5);
      invokersExceptions = new Hashtable(15);
   }

   /**
    * Creates a byte array from an EHSDevice and an EHSMessage, which
    * will be send to a PL modem.
    */
   protected abstract byte[] createCommand
      (EHSDevice destDevice, EHSMessage msg);


   public void sendEHSDeviceCommand (EHSDevice destDevice, EHSMessage msg)
      throws EHSException {
      // The connection is checked before the modem state. Code 99 below is used when the subclass
      // returns no command.
      if (!isConnected ()) {
         throw new EHSException (EHSException.NOEHSMODEM_CONNECTION);
      }
      if (getModemState () == EHSNetworkListener.EHSMODEM_TEMPORARY_UNAVAILABLE)
         throw new EHSException (EHSException.EHSMODEM_NOT_AVAILABLE);
      byte[] cmd = createCommand (destDevice, msg);
      if (cmd == null)
         throw new EHSException ("Command badly formatted from the " +
                                       "EHS Modem Driver !",
                                       EHSException.MODEM_DRIVER_EXCEPTION);
      sendData (cmd);
   }

   /*Adds the command in the common queue "qSend" and waits
   for its processing. After notification it verifies if the command processing
   has thrown an exception.*/
   protected void sendData (byte[] cmd) throws EHSException {
      // The array itself is both the monitor and the key for invokersExceptions, and arrays
      // compare by identity, so every call needs its own array instance. Enqueuing while holding
      // the monitor means the worker's notifyAll in setResultException cannot run until this
      // thread is already waiting. Only a stored result ends the wait: a spurious wake-up or an
      // interrupt waits on, and the interrupt is passed on afterwards.
      boolean interrupted = false;
      synchronized (cmd) {
         qSend.enqueue (cmd);
         while (!invokersExceptions.containsKey(cmd)) {
            try {
               cmd.wait ();
            } catch (InterruptedException e) {
               interrupted = true;
            }
         }
      }
      if (interrupted)
         Thread.currentThread().interrupt();
      // The stored result is removed, not just read, so a command leaves no entry behind.
      Object tmp = invokersExceptions.remove(cmd);
      if (tmp instanceof EHSException)
         throw (EHSException) tmp;
   }
   /*Inserts the command into top of common queue "qSend" and waits
   for its processing. After notification it verifies if the command processing
   has thrown an exception.*/
   protected void sendDataFirst (byte[] cmd) throws EHSException {
      // Same handshake as sendData, but the command goes to the head of the queue instead of the
      // tail.
      boolean interrupted = false;
      synchronized (cmd) {
         qSend.insert (cmd);
         while (!invokersExceptions.containsKey(cmd)) {
            try {
               cmd.wait ();
            } catch (InterruptedException e) {
               interrupted = true;
            }
         }
      }
      if (interrupted)
         Thread.currentThread().interrupt();
      Object tmp = invokersExceptions.remove(cmd);
      if (tmp instanceof EHSException)
         throw (EHSException) tmp;
   }
   /* Stores the exception (if any) for the "byte[] cmd" command
   and notifies the waiting sender.*/
   protected void setResultException (byte[] cmd, EHSException exc) {
      // A null command has no waiting sender and is ignored.
      if (cmd != null) {
         // The result is stored before the notify so the woken sender finds it. A null exc
         // means success and stores Boolean.TRUE.
         invokersExceptions.put(cmd, exc != null ? (Object) exc : Boolean.TRUE);
         synchronized (cmd) {
            cmd.notifyAll();
         }
      }
   }

   /**
    * Each command still queued fails with code 1, which wakes its blocked sender in sendData or
    * sendDataFirst.
    */
   protected synchronized void connectionClosed () {
      byte[] obj;
      if (qSend != null) {
         while (!qSend.isEmpty ()) {
            try {
               obj = (byte[]) qSend.dequeue ();
               setResultException (obj, new EHSException ("There is no connection to the Physical modem !", EHSException.NOEHSMODEM_CONNECTION));
            } catch (InterruptedException e) {}
         }
      }
   }



   /**
    * Adds listener for events from the EHS Modem Driver.
    *
    * @param nl - The listener to be registered.
    */
   public void addEHSNetworkListener (EHSNetworkListener nl) {
      if (nl != null)
         netwListeners.addElement (nl);
   }

   /**
    * Releases listener from events from the EHS Modem Driver.
    *
    * @param nl - The listener to be removed.
    */
   public void removeEHSNetworkListener (EHSNetworkListener nl) {
      if (nl != null)
         netwListeners.removeElement (nl);
   }

   /**
    * Only the listeners are cleared. The send queue is left as it is.
    */
   protected void release () {
      netwListeners.removeAllElements ();
   }

   protected void fireConnectionOpened () {
      fireNetworkEvent (EHSNetworkListener.EHSCONNECTION_OPENED);
   }

   protected void fireConnectionClosed () {
      fireNetworkEvent (EHSNetworkListener.EHSCONNECTION_CLOSED);
   }

   protected void fireConnectionBroken () {
      fireNetworkEvent (EHSNetworkListener.EHSCONNECTION_BROKEN);
   }

   protected void fireSearchStarted () {
      fireNetworkEvent (EHSNetworkListener.DEVICE_SEARCH_OPERATION_STARTED);
   }


   protected void fireSearchFinished () {
      fireNetworkEvent (EHSNetworkListener.DEVICE_SEARCH_OPERATION_FINISHED);
   }

   protected void fireModemAvailable () {
      fireNetworkEvent (EHSNetworkListener.EHSMODEM_AVAILABLE);
   }

   protected void fireModemUnAvailable () {
      fireNetworkEvent (EHSNetworkListener.EHSMODEM_TEMPORARY_UNAVAILABLE);
   }

   protected void fireNetworkEvent (byte e) {
      // Holding the Vector's lock keeps add and remove from changing its size during the loop.
      synchronized (netwListeners) {
         for (int i = 0; i < netwListeners.size (); i++) {
            // Each listener gets its own notifier and task, so one slow listener does not hold up
            // the others. The order of delivery is not fixed.
            NetworkEventNotifier neNotifier = new NetworkEventNotifier ();
            neNotifier.setEHSNetworkListener ( (EHSNetworkListener) netwListeners.elementAt (i));
            neNotifier.setEventId (e);
            String nEventInfo = "EHS Network Event" +
               " (Notifier: " + neNotifier.toString () + ")" +
               ", Event ID: " + e;
            startThread (neNotifier, nEventInfo);
         }
      }
   }

   /* Runs the task in the thread pool if one is registered, otherwise in a new thread. */
   void startThread (Runnable cName, String tName) {
      // The pool service is looked up on every call and released right after execute. Without it,
      // the task gets a new thread.
      ServiceReference thpReference = bc.getServiceReference (ThreadPoolManager.class.getName ());
      if (thpReference != null) {
         ThreadPoolManager thpManager = (ThreadPoolManager) bc.getService (thpReference);
         thpManager.execute (cName, Thread.NORM_PRIORITY, tName);
         bc.ungetService (thpReference);
         thpReference = null;
         thpManager = null;
      } else {
         Thread th = new Thread (cName, tName);
         th.start ();
      }
   }

   public abstract int getHouseAddress ();

   public abstract String getEHSModemInformation ();

   public abstract void openConnection (short[] portParameters) throws EHSException;

   public abstract void removeDevice (EHSDevice device) throws EHSException;

   public abstract void startDeviceSearchOperation (short deviceType) throws EHSException;

   public abstract void startDeviceSearchOperation (short[] deviceTypes) throws EHSException;

   public abstract void setEHSTableEventHandler (EHSTableEventHandler handler);

   public abstract void sendGroupCommand (int destGroup, EHSMessage msg) throws EHSException;

   public abstract byte getModemState ();

   public abstract boolean isConnected ();

   public abstract void resetModem (byte mode) throws EHSException;

   public abstract void createHouseAddress () throws EHSException;

   public abstract void distributeHouseAddress () throws EHSException;

   public abstract void closeConnection ();

   public abstract void openConnection () throws EHSException;
}
