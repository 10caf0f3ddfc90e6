/*
 * Part of the stand-in for the power-line modem and its network (a device these machines lack):
 * one simulated appliance, read from a line of the network file.
 */
package ehs.stubs;

import java.util.Hashtable;
import java.util.StringTokenizer;

import org.welnetra.services.ehs.EHSDeviceProperties;

/**
 * An appliance of the simulated network. A line of the network file reads
 * <pre>
 * instanceId descriptor uniqueCode group basicIdentification [ext:index=hex ...] [topic=hex ...]
 * </pre>
 * numbers in decimal or 0x hex, byte strings in hex without spaces. <code>ext:0x24=...</code> is the
 * extended identification record of that index (the index byte not included);
 * <code>3716=01</code> is what the device holds for topic 3716 (its status).
 */
public class SimDevice {
    public byte instanceId;

    public short descriptor;

    public int uniqueCode;

    public int group;

    /** The basic identification: company, brand, product type, two bytes each. */
    public byte[] basic;

    /** Extended identification records by index (Integer), each starting with its index. */
    public Hashtable records = new Hashtable();

    /** What the device holds by topic (Integer). */
    public Hashtable topics = new Hashtable();

    /** An unplugged device receives frames but answers nothing. */
    public boolean plugged = true;

    public int houseAddress;

    /**
     * Parses one line of the network file.
     */
    public SimDevice(String line) {
        StringTokenizer st = new StringTokenizer(line);
        instanceId = (byte) Integer.decode(st.nextToken()).intValue();
        descriptor = (short) Integer.decode(st.nextToken()).intValue();
        uniqueCode = (int) Long.decode(st.nextToken()).longValue();
        group = Integer.decode(st.nextToken()).intValue();
        basic = parseHex(st.nextToken());
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int eq = token.indexOf('=');
            byte[] value = parseHex(token.substring(eq + 1));
            if (token.startsWith("ext:")) {
                int index = Integer.decode(token.substring(4, eq)).intValue();
                byte[] record = new byte[value.length + 1];
                record[0] = (byte) index;
                System.arraycopy(value, 0, record, 1, value.length);
                records.put(new Integer(index & 0xFF), record);
            } else {
                topics.put(Integer.decode(token.substring(0, eq)), value);
            }
        }
    }

    /**
     * @return the properties the modem reports when it finds the device
     */
    public EHSDeviceProperties getProperties() {
        return new EHSDeviceProperties(new byte[] {0, instanceId, (byte) (descriptor >> 8),
            (byte) descriptor, 0, 0, (byte) (uniqueCode >> 24), (byte) (uniqueCode >> 16),
            (byte) (uniqueCode >> 8), (byte) uniqueCode});
    }

    /**
     * @return what the device answers to a read of the topic, or null when it holds nothing
     */
    public byte[] read(int topic, byte[] args) {
        if (topic == 3725) {
            return basic;
        }
        if (topic == 3724) {
            return args == null || args.length == 0 ? null
                : (byte[]) records.get(new Integer(args[0] & 0xFF));
        }
        return (byte[]) topics.get(new Integer(topic));
    }

    /**
     * @param hex hex digits; an odd count is read with a leading zero, so "2" gives {0x02}
     */
    public static byte[] parseHex(String hex) {
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public String toString() {
        return "0x" + EHSDeviceProperties.toHexString(instanceId & 0xFF, 2) + " descriptor 0x"
            + EHSDeviceProperties.toHexString(descriptor & 0xFFFF, 4) + " code 0x"
            + Integer.toHexString(uniqueCode) + " group " + group
            + (plugged ? "" : " (unplugged)") + " house address 0x" + Integer.toHexString(houseAddress);
    }
}
