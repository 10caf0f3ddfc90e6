package org.welnetra.services.ehs;

/**
 * Represents the basic identification of the EHS device.
 */
public class BasicIdentification implements Cloneable {
  /** manufacturer id */
  private short companyId;
  /** brand id */
  private short brandId;
  /** device type id */
  private short productTypeId;

  public BasicIdentification(short cId, short bId, short pTypeId)  {
    setData(cId, bId,pTypeId);
  }

  public BasicIdentification(byte[] data) {
    setData(data);
  }

  /**
   * This constructor is used by clone. All fields are primitives, so the copy is fully
   * independent.
   */
  private BasicIdentification(BasicIdentification orig) {
    companyId     = orig.companyId;
    brandId       = orig.brandId;
    productTypeId = orig.productTypeId;
  }

  /**
   * Stores the basic identification data
   * @param data array storing basic identification
   */
  public void setData(byte[] data) {
    // Each id is two big-endian bytes, and data needs at least 6 entries. The mask on the low byte
    // stops sign extension, so {0x12, 0x84} gives 0x1284.
    companyId     = (short) ((data[0]<<8 & 0xff00) + (data[1] & 0xff));
    brandId       = (short) ((data[2]<<8 & 0xff00) + (data[3] & 0xff));
    productTypeId = (short) ((data[4]<<8 & 0xff00) + (data[5] & 0xff));
  }  // setData

  /** 
   * Stores the basic identification data 
   * @param cId company id
   * @param bId brand id
   * @param pTypeId device type id
   */
  public void setData(short cId, short bId, short pTypeId) {
    companyId     = cId;
    brandId       = bId;
    productTypeId = pTypeId;
  }  // setData

  /**
   * Gets the company id
   * @return company id
   */
  public short getCompanyId() {
    return companyId;
  }  // getCompanyId

  /**
   * Gets the brand id
   * @return brand id
   */
  public short getBrandId() {
    return brandId;
  }  // getBrandId

  /**
   * Gets the device type id
   * @return device type id
   */ 
  public short getProductTypeId() {
    return productTypeId;
  }  // getProductTypeId

  /**
   * Create a clone of the object
   * @return returns the clone
   */ 
  public Object clone() {
    return new BasicIdentification(this);
  }  // clone

  /** 
   * Compares this object against the specified object
   * @param obj  the object to compare with
   */ 
  public boolean equals(Object obj) {
    // All three ids must match. The order of the comparisons does not affect the result.
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof BasicIdentification)) {
      return false;
    }
    BasicIdentification other = (BasicIdentification)obj;
    if (brandId != other.brandId) {
      return false;
    }
    if (companyId != other.companyId) {
      return false;
    }
    if (productTypeId != other.productTypeId) {
      return false;
    }
    return true;
  }  // equals

  /**
   * Built from the three ids that equals compares.
   */
  public int hashCode() {
    return companyId << 16 ^ brandId << 8 ^ productTypeId;
  }  // hashCode
}
