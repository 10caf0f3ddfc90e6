package org.welnetra.services.ehs;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This is exception which can be raised by all methods and objects in EHS Implementation.
 */
public class EHSException extends IOException {

  /** Modem unavailable */
  public static final int NOEHSMODEM_CONNECTION  = 1;
  /** no response */
  public static final int NO_RESPONSE            = 2;
  /** ivalid object */
  public static final int INVALID_EHS_OBJECT     = 3;
  /** illegal arguments */
  public static final int ILLEGAL_ARGUMENTS      = 4;
  /** failing message sending */
  public static final int MESSAGE_SENDFAILURE    = 5;

  /** No driver service found */
  public static final int NO_EHSMODEM_DRIVER_FOUND = 6;
  /** No device with this instance id */
  public static final int NO_SUCH_EHSDEVICE      = 7;
  /** No confirmation from the device */
  public static final int NO_REMOTE_CONFIRMATION = 8;
  /** EHS Modem Driver is not running */
  public static final int EHSMODEM_NOT_AVAILABLE = 9;
    /** Exception in driver's code */
  public static final int MODEM_DRIVER_EXCEPTION = 99;

    /**
     * Id of the exception (one of the above static constants)
     */
    private int id;

    /**
     * A nested exception is known.
     */
  private Throwable nestedExc = null;

    /**
     * Parametrized constructor
     * @param ident the id of this exception
     */
    public EHSException(int ident) {
    // The id is stored as given, with no check against the constants.
    id = ident;
    }

  /**
     * Parametrized constructor
     * @param msg a custom message per exceptin thrown
     * @param ident the id of this exception
     */
    public EHSException(String msg, int ident) {
        super(msg);
    id = ident;
    }

    /**
     * Returns the static id of this exception object (one of the above
     * exception constants)
     * @return the exception of this object
     */
    public int getID() {
    return id;
        }

	public Throwable getNested() {
		return nestedExc;
	}

	public String getMessage() {
		// The id follows the base message, so "timeout" with id 2 gives "timeout (id 2)". With the
		// id-only constructor there is no base message and it reads "(id 2)".
		String message = (super.getMessage() == null ? "" : super.getMessage() + " ")
			+ "(id " + getID() + ")";
		if (nestedExc != null) {
			message += "; nested exception is: \n\t" + nestedExc.toString();
		}
		return message;
	}

	/**
	 * When a nested exception is set, only its trace is printed, not this exception's.
	 */
	public void printStackTrace() {
		if (nestedExc == null)
			super.printStackTrace();
		else
			nestedExc.printStackTrace(System.err);
	}

	/**
	 * With a nested exception, this exception's line and then the nested trace are written under
	 * the stream's lock, so other threads using the stream cannot interleave.
	 */
	public void printStackTrace(PrintStream ps) {
		if (nestedExc == null)
			super.printStackTrace(ps);
		else
			synchronized(ps){
				ps.println(this);
				nestedExc.printStackTrace(ps);
			}
	}

	/**
	 * This does the same as the PrintStream version, but locks on the writer.
	 */
	public void printStackTrace(PrintWriter pw) {
		if (nestedExc == null)
			super.printStackTrace(pw);
		else
			synchronized(pw){
				pw.println(this);
				nestedExc.printStackTrace(pw);
			}
	}


}
