package com.zalnoren.mbs.impl.services.ehs;

import org.welnetra.services.ehs.EHSDeviceProperties;

/**
 * This object is used as base class for the Properties stored for the devices.
 * This class implements additional methods.
 * 
 */
public class EHSDevicePropertiesImpl extends EHSDeviceProperties {

	/**
	 * Create full characteristics device Object
	 */
	public EHSDevicePropertiesImpl(byte instId, short descriptor) {
		super(instId, descriptor);
		
	}

	/**
	 * Create copy device properties object from an existing one
	 * 
	 * @param orig
	 */
	public EHSDevicePropertiesImpl(EHSDeviceProperties orig) {
		super(orig);
	}

	/**
	 * Writes the base class field directly.
	 */
	public void setInstanceId(byte _instanceId) {
		super.instanceId = _instanceId;
	}

	/**
	 * Clones the object
	 */
	public Object clone() {
		// Public and delegating to the base class, so callers can clone properties through this
		// type.
		return super.clone();
	}
}
