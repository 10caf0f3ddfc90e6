package org.welnetra.services.ehs;

import com.zalnoren.util.hash.HashIntObjNS;

/**
 * Encapsulates the extended identification information.
 * @see EHSDevice
 */
public class ExtendedIdentification implements Cloneable {
    /**
     * Extension framework - store all extended identification information
     * into hash, keyed by the identification index.
     */
    private HashIntObjNS extended;

    /** Default extended identification indices used for comparison */
    private static byte[] extendedIds;

    private final static int COMPANY_MIELE = 0x01;
    private final static int BRAND_MIELE = 0x10;
    private final static int BRAND_IMPERIAL = 0x20;

    private final static int ID_BRAND_COMPANY = 0x01;
    private final static int ID_APPLIANCE_START = 0x02;
    private final static int ID_APPLIANCE_END = 0x03;
    private final static int ID_SOFTWARE_START = 0x04;
    private final static int ID_SOFTWARE_END = 0x05;
    private final static int ID_HB_INFO_START = 0x06;
    private final static int ID_HB_INFO_END = 0x09;

    private final static int ID_MNUMBER_START = 0x0A;
    private final static int ID_MNUMBER_END = 0x11;

    private final static int ID_TECH_TYPE_START = 0x14;
    private final static int ID_TECH_TYPE_END = 0x22;

    private final static int ID_NUMBERS_START = 0x23;
    private final static int ID_NUMBERS_END = 0x2B;

    /**
     * Constructs the object using the data provided.
     *
     * @param data the bytes which hold the information about
     * the devices extended identification.
     */
    public ExtendedIdentification(byte[] data) {
        // Starts with room for 5 entries; the hash grows as parsing adds indices.
        extended = new HashIntObjNS(5);
        setData(data);
    }

    private ExtendedIdentification(ExtendedIdentification orig) {
        extended = new HashIntObjNS(orig.extended.size());
        // The keys array can hold slots with no value, so only keys that still map to a value are
        // copied. The byte arrays themselves are shared with the original, not copied.
        for (int i = 0; i < orig.extended.keys.length; i++) {
            int key = orig.extended.keys[i];
            Object val = orig.extended.get(key);
            if (val != null) {
                this.extended.put(key, val);
            }
        }
    }

    /**
     * Set EHS extended identification for all members of the Identification class.
     * @param extIds - byte[] containing addresses of the extended identification data
     */
    static public void setDefaultExtendedIds(byte[] extIds) {
        // The array is static and shared by every instance, and stored by reference. Only
        // equals reads it.
        extendedIds = extIds;
    }

    /**
     * Internal method for getting and parsing the input identification byte array
     * @param data - the input identification data as byte array obtained from the network
     */
    void setData(byte[] data) {
        // data must be non-empty: data[0] is the tag and the rest is the value. Tag 0x30 also
        // reads data[2], so it needs at least 3 bytes.
        boolean doSet = true;
        if (data[0] == 0x24) {
            doSet = parseExtendedIdentification(data);
        } else if (data[0] == 0x30) {
            byte cl = data[2];
            int mieleId = 0;
            switch (cl) {
                case 0x01:
                    mieleId = 0x13;
                    break;
                case 0x03:
                case 0x04:
                    mieleId = 0x14;
                    break;
                case 0x05:
                case 0x06:
                    mieleId = 0x15;
                    break;
                case 0x07:
                    mieleId = 0x20;
                    break;
                case 0x08:
                    mieleId = 0x21;
                    break;
            }
            // Classes not listed leave mieleId at 0, so nothing is stored under key 0xFFFFFFFF
            // (-1). Example: class 0x07 stores {0x20} under -1.
            if (mieleId > 0) {
                extended.put(0xFFFFFFFF, new byte[]{(byte) mieleId});
            }
        }
        // When parseExtendedIdentification returns false, the raw value is not stored under its
        // tag.
        if (doSet) {
            byte[] val = new byte[data.length - 1];
            System.arraycopy(data, 1, val, 0, data.length - 1);
            // The byte tag widens to int with its sign, matching the lookup in getId(byte). A tag
            // of 0x80 or above becomes a negative key.
            extended.put(data[0], val);
        }
    }

    /**
     * Returns the EHS identification information for a particular address.
     *
     * @param index extended identification tag (address) data for which is returned .
     * @return a byte array with the EHS information for the
     * corresponding address.
     */
    public byte[] getId(byte index) {
        return (byte[]) extended.get(index);
    }

    private byte[] getId(int index) {
        return (byte[]) extended.get(index);
    }

    /**
     * Returns the EHS identification information for a particular address.
     *
     * @param index extended identification tag (address) data for which is returned.
     * @return a String with the EHS information for the
     * corresponding address.
     */
    public String getIdAsString(byte index) {
        byte[] data = getId(index);
        // The bytes are decoded with the platform default charset.
        return data == null? null: new String(data);
    }

    /**
     * Метода возвращает индексы расширенной идентификации
     * @return массив с индексами extented data
     */
    public int[] getIndices() {
        // Returns the hash's own keys array, not a copy. It may contain indices with no value, so
        // callers should skip those whose getId is null, as toString does.
        return extended.keys;
    }

    public int size() {
        return extended.size();
    }

    /**
     * Only sizes and the default indices are compared; with no defaults set, equal sizes are
     * enough.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ExtendedIdentification)) {
            return false;
        }
        
        ExtendedIdentification other = (ExtendedIdentification) obj;
        if (extended.size() != other.extended.size()) {
            return false;
        }

        if (extendedIds != null) {
            for (int i = 0; i < extendedIds.length; i++) {
                byte[] otherData = other.getId(extendedIds[i]);
                byte[] thisData = this.getId(extendedIds[i]);
                if (!this.compareArrays(thisData, otherData)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean compareArrays(byte[] first, byte[] second) {
        // A null on either side counts as unequal, even when both are null. So an index missing
        // from both objects makes equals return false.
        if (first == null || second == null) {
            return false;
        }

        if (first == second) {
            return true;
        }
        
        if (first.length != second.length) {
            return false;
        }
        
        for (int i = 0; i < first.length; i++) {
            if (first[i] != second[i]) {
                return false;
            }
        }
        
        return true;
    }

    public Object clone() {
        // A shallow copy: the clone shares the value arrays with this object.
        return new ExtendedIdentification(this);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(50);
        int[] indx = getIndices();
        for (int i = 0; i < indx.length; i++) {
            if (getId(indx[i]) != null) {
                sb.append("EID:0x" + EHSDeviceProperties.toHexString(indx[i], 2)).append('=').append(getIdAsString((byte) indx[i])).append("; ");
            }
        }
        // Drops the trailing "; ". The guard keeps an empty result at length 0.
        int len = sb.length() - (sb.length() == 0 ? 0 : 2);
        sb.setLength(len);
        return sb.toString();
    }

    private boolean parseExtendedIdentification(byte[] data) {
        // A single payload byte, or a payload of only zero bytes, stores nothing. A one-byte data
        // array also ends up here, because the empty loop leaves isEmpty true.
        if (data.length == 2) {
            return false;
        }

        // check for empty
        boolean isEmpty = true;
        for (int i = 1; i < data.length; i++) {
            if (data[i] != 0) {
                isEmpty = false;
                break;
            }
        }
        if (isEmpty) {
            return false;
        }

        if (data.length > 1) {
            // The low nibble holds the company and the high nibble the brand. Example: 0x11 gives
            // company 0x01 and brand 0x10.
            int company = data[1] & 0x0F;
            int brand = data[1] & 0xF0;
            if (company == COMPANY_MIELE) {
                extended.put(ID_BRAND_COMPANY, "Miele".getBytes());
                extended.put(ID_BRAND_COMPANY + 1, "MI".getBytes());
            }
            if (brand == BRAND_MIELE) {
                extended.put(0x03, "Miele".getBytes());
                extended.put(0x04, "MI".getBytes());
            } else if (brand == BRAND_IMPERIAL) {
                extended.put(0x03, "Imperial".getBytes());
            }
        }

        // extract device type
        if (data.length > 3) {
            // The type is little-endian: data {.., 0x0E, 0x00} gives type 0x000E.
            int type = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
            
            int dd = getDeviceDescriptor(type);
            if (dd != -1) {
                // The descriptor is stored big-endian: 0x5E03 becomes {0x5E, 0x03}. Every
                // descriptor that getDeviceDescriptor returns has a name, so the value put under
                // 0x09 is never null.
                extended.put(0x0A, new byte[]{ (byte) (dd >> 8), (byte) dd });
                extended.put(0x09, getDeviceName(dd));
                // Only the low byte of the type is kept.
                extended.put(0xFFFFFFFF, new byte[]{ (byte) type });
            }
        }
        
        // Each length guard equals the end of its slice. Bytes 4..5 need length 6, 6..9 need 10,
        // 10..17 need 18, 20..34 need 35, and 35..43 need 44. Bytes 18..19 are never read.
        if (data.length > 5) {
            byte[] tmp = new byte[2];
            System.arraycopy(data, 4, tmp, 0, tmp.length);
            extended.put(0x08, tmp);
        }
        
        if (data.length > 9) {
            byte[] tmp = new byte[4];
            System.arraycopy(data, 6, tmp, 0, tmp.length);
            extended.put(0x20, tmp);
        }

        if (data.length > 17) {
            byte[] tmp = new byte[8];
            System.arraycopy(data, 10, tmp, 0, tmp.length);
            extended.put(0x06, tmp);
        }

        if (data.length > 34) {
            byte[] tmp = new byte[15];
            System.arraycopy(data, 20, tmp, 0, tmp.length);
            // transform each 0xFF into 0x00
            for (int i = 0; i < tmp.length; i++) {
                // In the stored value, every 0xFF byte becomes 0.
                if ((tmp[i] & 0xFF) == 0xFF) {
                    tmp[i] = 0;
                }
            }
            extended.put(0x05, tmp);
        }

        if (data.length > 43) {
            byte[] tmp = new byte[9];
            System.arraycopy(data, 35, tmp, 0, tmp.length);
            extended.put(0x22, tmp);
        }
        return true;
    }

    /**
     * Gets the device descriptor.
     * @param type the appliance type
     * @return device type(descriptor), or -1 if the type is unknown
     */
    private static final int getDeviceDescriptor(int type) {
        // Unknown types return -1 and store no device entries. Types 0x000F and 0x001F share
        // descriptor 0x5E08.
        switch (type) {
            case 0x0001:
            case 0x0003:
            case 0x0005:
                return 0x5604;
            case 0x0002:
            case 0x0004:
            case 0x0006:
                return 0x5602;
            case 0x0007:
            case 0x0008:
            case 0x0009:
                return 0x5601;
            case 0x000A:
            case 0x000B:
                return 0x5E07;
            case 0x000C:
            case 0x000D:
                return 0x5E06;
            case 0x000E:
                return 0x5E03;
            case 0x000F:
                return 0x5E08;
            case 0x0010:
                return 0x5E05;
            case 0x0011:
                return 0x5E0A;
            case 0x0012:
                return 0x5E04;
            case 0x0013:
                return 0x6603;
            case 0x0014:
                return 0x6602;
            case 0x0015:
                return 0x6601;
            case 0x0018:
                return 0x5603;
            case 0x001B:
                return 0x5E09;
            case 0x001F:
                return 0x5E08;
            default:
                return -1;
        }
    }

    /**
     * Returns the device extended information (names) according to the descriptor table
     * @param dd - descriptor
     * @return the short device name as bytes, or null for an unknown descriptor
     */
    private final static byte[] getDeviceName(int dd) {
        String name = null;
        switch (dd) {
            case 0x5604:name = "WM";break;
            case 0x5603: name = "WD";break;
            case 0x5602: name = "TD";break;
            case 0x5601: name = "DW";break;
            case 0x5E08: name = "ST";break;
            case 0x5E0A: name = "CS";break;
            case 0x5E09: name = "IH";break;
            case 0x5E07: name = "RG";break;
            case 0x5E06: name = "OV";break;
            case 0x5E05: name = "MW";break;
            case 0x5E02: name = "GT";break;
            case 0x5E03: name = "HB";break;
            case 0x5E04: name = "HD";break;
            case 0x5E01: name = "GO";break;
            case 0x6603: name = "RE";break;
            case 0x6602: name = "FZ";break;
            case 0x6601: name = "FR";break;
            case 0x6604: name = "WC";break;
        }


        return name == null ? null : name.getBytes();
    }
}
