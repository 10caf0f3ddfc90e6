/*
 * Builds a control unit from a Model and a Controller that both wrap the same EHS controller
 * instance.
 */
package com.zalnoren.mbs.impl.services.ehs.monitor;

import com.zalnoren.mbs.impl.services.ehs.EHSControllerImpl;

import org.welnetra.services.cu.generator.DefaultControlUnit;

public class EHSUnit extends DefaultControlUnit {
  /**
   * The Model passes this to its superclass constructor as the unit type.
   */
  public static final String EHS_UNIT_TYPE = "EHS Stack";

  public EHSUnit(EHSControllerImpl ehs, String id) {
    super(new Model(ehs, id), new Controller(ehs));
  }
}
