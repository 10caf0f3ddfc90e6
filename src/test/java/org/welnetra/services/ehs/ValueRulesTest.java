/*
 * Checks the EHS value classes without any framework. For EHSMessage it covers how service,
 * message type and confirmation follow from the constructor and the confirmation byte, and how
 * equality, cloning and toString treat the data. It also covers how EHSDeviceProperties,
 * BasicIdentification and ExtendedIdentification parse their byte arrays, and that EHSException
 * puts its id into its message.
 */
package org.welnetra.services.ehs;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The value rules the stack rests on: messages, device properties, identifications, exceptions.
 */
public class ValueRulesTest {

    @Test
    public void messageConfirmationAndTypeBits() throws Exception {
        EHSMessage read = new EHSMessage((short) 3716);
        assertEquals(EHSMessage.SERVICE_READ, read.getService());
        assertEquals(EHSMessage.CONFIRMATION_NONE, read.getConfirmationType());
        // The one-argument read gets CONFIRMATION_NONE and a byte of 64 gets CONFIRMATION_SUCCESS;
        // a write with data asks for success confirmation by default.
        assertEquals(EHSMessage.CONFIRMATION_SUCCESS, new EHSMessage((short) 3725, (byte) 64).getConfirmationType());
        EHSMessage write = new EHSMessage((short) 0x1234, new byte[] {0x0A, (byte) 0xFF});
        assertEquals(EHSMessage.SERVICE_WRITE, write.getService());
        assertEquals(EHSMessage.CONFIRMATION_SUCCESS, write.getConfirmationType());

        // Byte 0x34 yields confirmation 0x30, and the rest of the byte gives MSGTYPE_RESPONSEDATA.
        // After both setters run the byte reads 0x28, so the two fields share one byte without
        // overwriting each other.
        EHSMessage m = new EHSMessage((short) 1, (byte) 0, (byte) 0x34, null);
        assertEquals(0x30, m.getConfirmationType());
        assertEquals(EHSMessage.MSGTYPE_RESPONSEDATA, m.getMessageType());
        m.setConfirmationType(EHSMessage.CONFIRMATION_FAIL);
        m.setMessageType(EHSMessage.MSGTYPE_RESPONSERESULT);
        assertEquals(0x28, m.getConfirmationByte());

        // clone must copy the data array. The copy is equal with the same hash at first, but
        // changing one data byte makes the two unequal, so equals looks at the data contents.
        EHSMessage copy = (EHSMessage) write.clone();
        assertEquals(write, copy);
        assertEquals(write.hashCode(), copy.hashCode());
        assertNotSame(write.getData(), copy.getData());
        copy.getData()[0] = 1;
        assertFalse(write.equals(copy));
        // toString shows the topic in hex, the service, type and confirmation names, and the data
        // as two-digit lower-case hex bytes separated by spaces.
        assertEquals("EHSMessage {MessageTopic=0x1234,Service=write,MessageType=request,"
                     + "Confirmation=success,Data=0a ff}", write.toString());
        // The static equals treats two null arrays as equal and a null against an array as
        // unequal.
        assertTrue(EHSMessage.equals(null, null));
        assertFalse(EHSMessage.equals(new byte[1], null));
    }

    @Test
    public void devicePropertiesFromBytes() {
        // Worked parse: the instance id is 5 from index 1, and the descriptor 0x5604 is read
        // big-endian from indexes 2 and 3. The device number comes out as 0xFF (255), not -1, and
        // the unique code is 0x80000001 from the last four bytes.
        EHSDeviceProperties p = new EHSDeviceProperties(new byte[] {0, 5, 0x56, 0x04, 0, (byte) 0xFF,
                                                                    (byte) 0x80, 0, 0, 1});
        assertEquals(5, p.getInstanceId());
        assertEquals(0x5604, p.getDeviceDescriptor());
        assertEquals(0xFF, p.getDeviceNumber());
        assertEquals(0x80000001, p.getDeviceUId());
        assertEquals(" Id:0x05 DD:0x5604 Uc:0x80000001", p.toString());
        // toHexString pads with zeros to the given width but never cuts: 10 at width 2 gives "0a",
        // and 0x12345 keeps all five digits. toString(short) turns 0x4142 into its two characters
        // "AB".
        assertEquals("0a", EHSDeviceProperties.toHexString(10, 2));
        assertEquals("12345", EHSDeviceProperties.toHexString(0x12345, 2));
        assertEquals("AB", EHSDeviceProperties.toString((short) 0x4142));

        // The first four identification bytes appear in toString as company 'ZL' and brand 'WA'.
        p.setBasicIdentification(new byte[] {0x5A, 0x4C, 0x57, 0x41, 0x56, 0x04});
        assertEquals(" Id:0x05 DD:0x5604 CI:'ZL' BI:'WA' Uc:0x80000001", p.toString());
        // equals and hashCode ignore the instance id, so a clone with id 9 stays equal, while a
        // different unique code makes it unequal.
        EHSDeviceProperties moved = (EHSDeviceProperties) p.clone();
        moved.instanceId = 9;
        assertEquals(p, moved);
        assertEquals(p.hashCode(), moved.hashCode());
        moved.setUniqueCode(2);
        assertFalse(p.equals(moved));
    }

    @Test
    public void basicIdentification() {
        // Six bytes split into three big-endian shorts: company 0x1284, brand 1 and product type
        // 0x5604. A different product type alone makes two objects unequal.
        BasicIdentification b = new BasicIdentification(new byte[] {0x12, (byte) 0x84, 0, 1, 0x56, 0x04});
        assertEquals(0x1284, b.getCompanyId());
        assertEquals(1, b.getBrandId());
        assertEquals(0x5604, b.getProductTypeId());
        assertEquals(b, b.clone());
        assertFalse(b.equals(new BasicIdentification((short) 0x1284, (short) 1, (short) 0x5E06)));
    }

    @Test
    public void extendedIdentificationRecord0x24() {
        // From this 18-byte record, the value 0x0001 in bytes 1 and 2 gives "WM" under 0x09 and
        // 0x5604 under 0x0A. Bytes 4 and 5 are stored under 0x08 and the eight bytes from index 10
        // under 0x06, while 0x24 holds 17 of the record's bytes.
        byte[] record = {0x24, 0x00, 0x01, 0x00, 0x10, 0x01, 0, 0, 0, 1,
                         'W', 'M', '-', '1', '0', '0', '0', 0};
        ExtendedIdentification e = new ExtendedIdentification(record);
        assertEquals("WM", e.getIdAsString((byte) 0x09));
        assertArrayEquals(new byte[] {0x56, 0x04}, e.getId((byte) 0x0A));
        assertArrayEquals(new byte[] {0x10, 0x01}, e.getId((byte) 0x08));
        assertArrayEquals(new byte[] {'W', 'M', '-', '1', '0', '0', '0', 0}, e.getId((byte) 0x06));
        assertEquals(17, e.getId((byte) 0x24).length);
        assertTrue(e.toString().indexOf("EID:0x09=WM") >= 0);

        // an empty record stores nothing under its index; an unknown type names no appliance
        assertNull(new ExtendedIdentification(new byte[] {0x24, 0, 0, 0}).getId((byte) 0x24));
        assertNull(new ExtendedIdentification(new byte[] {0x24, 0, 0x7F, 0}).getId((byte) 0x09));
    }

    @Test
    public void exceptionCarriesItsId() {
        // NO_RESPONSE has id 2, and the message gets " (id 2)" appended to its text.
        EHSException e = new EHSException("timeout", EHSException.NO_RESPONSE);
        assertEquals(2, e.getID());
        assertEquals("timeout (id 2)", e.getMessage());
    }
}
