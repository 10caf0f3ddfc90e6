package org.welnetra.services.ehs;

/**
 * Represents device properties.
 */
public class EHSDeviceProperties implements Cloneable {
  /** EHSDevice instance`s id */
  protected byte instanceId;
  /** Specifies the type of device in the EHS network */
  protected short deviceDescriptor;
  /** Device Number */
  private short deviceNumber;
  /** Device unique code */ 
  private int uniqueCode;
  /** Device type of the device */
  private String deviceType = null;
  /** basic information stored on the device */
  private BasicIdentification bIdentification = null;
  /** extended information stored on the device */
  private ExtendedIdentification eIdentification = null;

  /**
   * Create an instance of the properties with known id and descriptor
   */ 
  public EHSDeviceProperties(byte instId, short descriptor) {
    instanceId = instId;
    deviceDescriptor = descriptor;
  }

  /**
   * Create an instance of the properties with known id, descriptor and number
   */ 
  public EHSDeviceProperties(byte instId, short descriptor, short dNumber) {
    instanceId = instId;
    deviceDescriptor = descriptor;
    deviceNumber = dNumber;
  }

  /**
   * Create an instance of the properties with known id and descriptor from two bytes
   */ 
  public EHSDeviceProperties(byte instId, byte dd1, byte dd2) {
    instanceId = instId;
    // dd1 is the high byte and dd2 the low byte. The mask stops sign extension, so 0x01, 0x80
    // gives 0x0180.
    deviceDescriptor = (short) ((dd1 << 8 & 0xff00) + (dd2 & 0xff));
  }

  /**
  * Create an instance of the properties with id, descriptor, number and code from
  * 10 bytes array
   * */
  public EHSDeviceProperties(byte[] data) {
    // data[0] is not read, and data needs at least 10 bytes. The layout is: 1 instance id, 2-3
    // descriptor, 4-5 number, 6-9 unique code.
    instanceId = data[1];
    deviceDescriptor = (short) ((data[2] << 8 & 0xff00) + (data[3] & 0xff));
    setDevNum(data[4], data[5]);
    setUniqueCode(data[6], data[7], data[8], data[9]);
  }

  /**
   * Copy constructor used by the clone operation
   */  
  protected EHSDeviceProperties(EHSDeviceProperties orig) {
    deviceDescriptor = orig.deviceDescriptor;
    deviceNumber = orig.deviceNumber;
    deviceType = orig.deviceType;
    instanceId = orig.instanceId;
    uniqueCode = orig.uniqueCode;

    // The identification objects are cloned so the copy shares no mutable state with the original.
    // deviceType is an immutable String.
    if (orig.bIdentification != null) {
      bIdentification = (BasicIdentification) orig.bIdentification.clone();
    }
    if (orig.eIdentification != null) {
      eIdentification = (ExtendedIdentification) orig.eIdentification.clone();
    }
  }  // constructor

  /**
   * Get the InstanceId of the device. The InstanceId is used in the communication when
   * you want to address some device.
   * @return the InstanceId of the device
   */
  public byte getInstanceId() {
    return instanceId;
  }

  /**
   * Get the device descriptor of the device. Using this value you can identify the type
   * of the device.
   * @return the device descriptor of the device
   */ 
  public short getDeviceDescriptor() {
    return deviceDescriptor;
  }

  /**
   * Get the device number of the device.
   * @return the device number of the device
   */
  public short getDeviceNumber() {
    return deviceNumber;
  }

  /**
   * Get the unique code of the device
   * @return the device code
   */
  public int getDeviceUId() {
    return uniqueCode;
  }

  /**
   * Get the device type of the device
   * @return the device type of the device
   */
  public String getDeviceType() {
    return deviceType;
  }

  /**
   * Get the object which represent basic identification data of the device
   * @return the BasicIdentification of the device
   */
  public BasicIdentification getBasicIdentification() {
    return bIdentification;
  }
    
  /**
   * Get the object which represent extended identification data of the device
   * @return the extended ident 
   */
  public ExtendedIdentification getExtendedIdentification() {
    return eIdentification;
  }

  /**
   * Set the device number of the EHSDevice
   * @param devN1 byte
   * @param devN2 byte
   */
  protected void setDevNum(byte devN1, byte devN2) {
    // This is big-endian, so 0x00, 0xFF gives 0x00FF.
    deviceNumber = (short) ((devN1 << 8 & 0xff00) + (devN2 & 0xff));
  }  // setDevNum

  /**
   * Set the unique code of the device from four bytes
   * @param _uniqueCode1 byte
   * @param _uniqueCode2 byte
   * @param _uniqueCode3 byte
   * @param _uniqueCode4 byte
   */
  protected void setUniqueCode(byte _uniqueCode1, byte _uniqueCode2, byte _uniqueCode3, 
                               byte _uniqueCode4) {
    // The first byte needs no mask because shifting by 24 pushes its sign bits out. 0x80, 0, 0, 1
    // gives 0x80000001, which is a negative int.
    uniqueCode = (_uniqueCode1 << 24) + (_uniqueCode2 << 16 & 0xff0000) + 
                 (_uniqueCode3 << 8 & 0xff00) + (_uniqueCode4 & 0xff);
  }  // setUniqueCode

  /**
   * Stores the unique code
   * @param dUniqueCode unique code
   */
  public void setUniqueCode(int dUniqueCode) {
    uniqueCode = dUniqueCode;
  }  // setUniqueCode

  /**
   * Stores the device type
   * @param dType array storing bytes representing the device type
   */
  public void setDeviceType(byte[] dType) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < dType.length; i++) {
      // Each byte becomes one char without any charset decoding, so 0x41 becomes 'A'.
      buf.append((char) dType[i]);
    }
    deviceType = buf.toString();
  }  // setDeviceType

  /**
   * Stores the device type
   * @param dType device type
   */
  public void setDeviceType(String dType) {
    deviceType = dType;
  }  // setDeviceType

  /**
   * Stores the basic identification of the device
   * @param companyId company id
   * @param brandId brand id
   * @param devDesc device type id
   */
  public void setBasicIdentification(short companyId, short brandId, short devDesc) {
    // An existing object is updated in place, so references already returned by
    // getBasicIdentification see the new values.
    if (bIdentification == null) {
      bIdentification = new BasicIdentification(companyId, brandId, devDesc);
    } else {
      bIdentification.setData(companyId, brandId, devDesc);
    }
  }  // setBasicIdentification

  /**
   * Stores the basic identification of the device
   * @param data byte array storing the data
   */
  public void setBasicIdentification(byte[] data) {
    // An existing object is updated in place, as in the short-based overload.
    if (bIdentification == null) {
      bIdentification = new BasicIdentification(data);
    } else {
      bIdentification.setData(data);
    }
  }  // setBasicIdentification

  /**
   * Set the extended identification for read or write extended identification operation.
   * @param data array with all necessary data
   */
  public void setExtendedIdentification(byte[] data) {
    if (eIdentification == null) {
      eIdentification = new ExtendedIdentification(data);
    } else {
      eIdentification.setData(data);
    }
  }

  /**
   * Returns true if this EHSDeviceProperties have the same descriptor, unique code and
   * identification data as the argument device properties.
   * @param obj EHSDeviceProperties object
   */
  public boolean equals(Object obj) {
    // instanceId, deviceNumber and deviceType are not compared, so the same device stays equal
    // after getting a new instance id.
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof EHSDeviceProperties)) {
      return false;
    }
    EHSDeviceProperties other = (EHSDeviceProperties) obj;
    if (deviceDescriptor != other.deviceDescriptor) {
      return false;
    }
    if (uniqueCode != other.uniqueCode) {
      return false;
    }
    if (eIdentification == null && other.eIdentification != null) {
      return false;
    }
    if (eIdentification != null && other.eIdentification == null) {
      return false;
    }
    if (eIdentification != null && other.eIdentification != null) {
      if (!eIdentification.equals(other.eIdentification)) {
        return false;
      }
    }
    if (bIdentification == null && other.bIdentification != null) {
      return false;
    }
    if (bIdentification != null && other.bIdentification == null) {
      return false;
    }
    if (bIdentification != null && other.bIdentification != null) {
      if (!bIdentification.equals(other.bIdentification)) {
        return false;
      }
    }
    return true;
  }  // equals()

  /**
   * Built from the descriptor and unique code, which equals compares, so equal properties hash
   * alike.
   */
  public int hashCode() {
    return deviceDescriptor << 16 ^ uniqueCode;
  }  // hashCode()

  /**
   * Return most important information about the device: instance id, device descriptor,
   * company and brand id (if known) and unique code.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(100);
    sb.append(" Id:0x").append(toHexString(instanceId & 0xFF, 2));
    sb.append(" DD:0x").append(toHexString(deviceDescriptor, 4));
    if(bIdentification!=null) {
      sb.append(" CI:'").append(toString(bIdentification.getCompanyId())).append('\'');
      sb.append(" BI:'").append(toString(bIdentification.getBrandId())).append('\'');
    }
    // Four digits is only a minimum, so 0x12345678 prints as "12345678".
    sb.append(" Uc:0x").append(toHexString(uniqueCode, 4));
    return sb.toString();
  }  // toString()

  /**
   * Return Full informaion about the device. Contain all the possible data stored in
   * EHSDeviceProperties.
   * @return the device info
   */
  public String toFullString() {
    StringBuffer sb = new StringBuffer(200);
    sb.append("EHSDevice:\n");
    sb.append(" Instance Id: 0x").append(toHexString(instanceId & 0xFF, 2)).append("\n");
    sb.append(" Device Descriptor: 0x").append(toHexString(deviceDescriptor, 4)).append("\n");
    if (bIdentification != null) {
      sb.append(" Company Id: '").append(toString(bIdentification.getCompanyId()));
      sb.append("'\n");
      sb.append(" Brand Id: '").append(toString(bIdentification.getBrandId()));
      sb.append("'\n");
    } else {
      sb.append(" No basic identification stored.\n");
    }
    sb.append(" Unique Code: 0x").append(toHexString(uniqueCode, 4)).append("\n");
    if (eIdentification != null) {
      int[] indx = eIdentification.getIndices();
      sb.append(" Extended Indices length: ").append(eIdentification.size()).append("\n");
      for (int i=0; i<indx.length; i++) {
        // Only indices that have a stored id are listed.
        if (eIdentification.getId((byte) indx[i]) != null) {
          sb.append("    Ext Id: 0x").append(toHexString(indx[i], 2)).append('=').
                    append(eIdentification.getIdAsString((byte) indx[i])).append("\n");
        }
      }
    } else {
      sb.append(" No extended identification stored.\n");
    }
    sb.append("-----------------------\n\n");
    return sb.toString();
  }  // toFullString

  /**
   *  Create clone of the object
   */  
  public Object clone() {
    return new EHSDeviceProperties(this);
  } 

  /**
   * Transform number to a string representing this number in hexadecimal format, padded
   * with leading zeros up to 'len' digits. Longer results are returned unchanged.
   * @param num number which will be transform
   * @param len minimum hex length in digits
   */
  public static final String toHexString(int num, int len) {
    String res = Integer.toHexString(num);
    // A result that is already long enough is returned as it is. A shorter one is zero-padded, so
    // (0xA, 2) gives "0a".
    if (res.length() == len) {
      return res;
    }
    StringBuffer sb = new StringBuffer();
    for (int strLen = res.length(); strLen < len; strLen++) {
      sb.append('0');
    }
    sb.append(res);
    return sb.toString();
  }  // toHexString

  /**
   * Creates a string from two bytes
   * @param descriptor two bytes form the string
   * @return string containing the two bytes
   */
  public static String toString(short descriptor) {
      // The high byte comes first, and the platform default charset is used, so 0x4142 gives "AB".
      byte[] bytes = new byte[2];
      bytes[0] = (byte) ((descriptor & 0xff00) >> 8);
      bytes[1] = (byte) (descriptor & 0xff);
      return new String(bytes);
    }  // toString()
}
