/*
 * EHSMessage carries one message exchanged with an EHS device: a 16-bit message topic, a service
 * byte, a confirmation byte and an optional data array. The confirmation byte packs two fields,
 * the confirmation type in bits 0x30 and the message type in bits 0x0C, which the getters mask out
 * and the setters replace in place. Every constructor chains down to the four-argument one, which
 * stores the fields. equals and hashCode both use all four fields. toString renders through
 * toStringBuffer using a buffer borrowed from StringBufferPool.
 */
package org.welnetra.services.ehs;

import org.welnetra.services.ehs.util.StringBufferPool;

/**
 * Класс používaný pri komunikácii s EHS devices v EHS networks.
 * Objekty, ktoré inštancujú tento klas sú používané ako základné
 * nositelia informácii pri komunikácii s EHS device.
 */
public class EHSMessage implements Cloneable {
    /**
     * Private INFormation Service.
     */
    public static final byte SERVICE_INF = (byte) 0x20;

    /**
     * Private Service READ. Used to send read requests to the EHSDevice.
     */
    public static final byte SERVICE_READ = (byte) 0x40;

    /**
     * Private Service WRITE. Used to send write requests to the EHSDevice.
     */
    public static final byte SERVICE_WRITE = (byte) 0x00;

    /**
     * Private Service START.
     */
    public static final byte SERVICE_START = (byte) 0x01;

    /**
     * Private Service CANCEL.
     */
    public static final byte SERVICE_CANCEL = (byte) 0x02;

    /**
     * Private Service RUN.
     */
    public static final byte SERVICE_RUN = (byte) 0x03;

    /**
     * Private Service END.
     */
    public static final byte SERVICE_END = (byte) 0x27;

    /**
     * Private Service FAIL.
     */
    public static final byte SERVICE_FAIL = (byte) 0x28;

    /**
     * Private Service EVE.
     */
    public static final byte SERVICE_EVE = (byte) 0x21;

    /**
     * Private Service EVD.
     */
    public static final byte SERVICE_EVD = (byte) 0x22;

    /**
     * Private Service EVN.
     */
    public static final byte SERVICE_EVN = (byte) 0x23;

    /**
     * Confirmation Type – Full Confirmation.
     */
    public static final byte CONFIRMATION_FULL = (byte) 0x00;

    /**
     * Confimation Type – Success Confirmation.
     */
    public static final byte CONFIRMATION_SUCCESS = (byte) 0x10;

    /**
     * Confirmation Type – Fail Confirmation.
     */
    public static final byte CONFIRMATION_FAIL = (byte) 0x20;

    /**
     * Confirmation Type – None Confirmation.
     */
    public static final byte CONFIRMATION_NONE = (byte) 0x30;

    /**
     * Message Type – Request.
     */
    public static final byte MSGTYPE_REQUEST = (byte) 0x00;

    /**
     * Message Type – Response/Data.
     */
    public static final byte MSGTYPE_RESPONSEDATA = (byte) 0x04;

    /**
     * Message Type – Response/Result.
     */
    public static final byte MSGTYPE_RESPONSERESULT = (byte) 0x08;

    /** Skutocne message topic tejto sprave. */
    private short messageTopic;

    /** Typ sluzby tejto spravy. */
    protected byte service;

    /** Typ potvrdenia tejto spravy. */
    protected byte confByte;

    /** Data nesene touto spravou. */
    protected byte[] command = null;

    /**
     * Defaults to a read request with no confirmation, so the confirmation byte becomes 0x30 |
     * 0x00 = 0x30.
     */
    public EHSMessage(short messageTopic) {
        this(messageTopic, SERVICE_READ, (byte) (CONFIRMATION_NONE
                                                 | MSGTYPE_REQUEST));
    }

    /**
     * Keeps the given service and asks for success confirmation, giving confirmation byte 0x10.
     */
    public EHSMessage(short messageTopic, byte serv) {
        this(messageTopic, serv, (byte) (CONFIRMATION_SUCCESS | MSGTYPE_REQUEST));
    }

    public EHSMessage(short messageTopic, byte service, byte confirmationType) {
        this(messageTopic, service, confirmationType, null);
    }

    /**
     * Delegates to the (topic, confirmation, args) constructor with confirmation 0x10, so the
     * message goes out as a write carrying args.
     */
    public EHSMessage(short messageTopic, byte[] args) {
        this(messageTopic, (byte) (CONFIRMATION_SUCCESS | MSGTYPE_REQUEST), args);
    }

    /**
     * SERVICE_WRITE | MSGTYPE_REQUEST evaluates to 0x00, the write service value.
     */
    public EHSMessage(short messageTopic, byte confirmationType, byte[] args) {
        this(messageTopic, (byte) (SERVICE_WRITE | MSGTYPE_REQUEST),
                confirmationType, args);
    }

    public EHSMessage(short messageTopic, byte service, byte confirmationType,
            byte[] args) {
        // MSGTYPE_REQUEST is 0x00, so the OR leaves the caller's byte unchanged and any
        // message-type bits in it survive. The args array is stored by reference, not copied.
        this.confByte = (byte) (confirmationType | MSGTYPE_REQUEST);
        this.service = service;
        this.messageTopic = messageTopic;
        command = args;
    }
    
    public short getMessageTopic() {
        return messageTopic;
    }

    public byte getService() {
        return service;
    }

    public byte getConfirmationByte() {
        return confByte;
    }

    /**
     * Example: a confirmation byte of 0x34 masks to 0x30, the "none" confirmation.
     */
    public byte getConfirmationType() {
        return (byte) (confByte & (byte) 0x30);
    }

    /**
     * Example: 0x34 masks to 0x04, a response/data message.
     */
    public byte getMessageType() {
        return (byte) (confByte & (byte) 0x0C);
    }

    public byte[] getData() {
        return command;
    }

    public void setConfirmationType(byte confirmationType) {
        // 0xCF clears bits 0x30 and then ORs in the new value, leaving the message-type bits
        // intact. Example: 0x34 with CONFIRMATION_SUCCESS gives 0x04 | 0x10 = 0x14. The argument
        // is not masked, so it should hold only bits within 0x30.
        confByte = (byte) ((confByte & (byte) 0xCF) | confirmationType);
    }

    public void setMessageType(byte messageType) {
        // 0xF3 clears bits 0x0C before the new message type is ORed in. Example: 0x14 with
        // MSGTYPE_RESPONSERESULT gives 0x18.
        confByte = (byte) ((confByte & (byte) 0xF3) | messageType);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Starts from the topic-only constructor and then overwrites its default service and
        // confirmation byte. The data array is cloned so that the copy does not share bytes with
        // this message.
        EHSMessage ret = new EHSMessage(messageTopic);
        ret.service = service;
        ret.confByte = confByte;
        
        if (command != null) {
            ret.command = (byte[]) command.clone();
        }
        return ret;
    }

    @Override
    public int hashCode() {
        int ret = 0;
        // ORs each data byte shifted left by its index. Bytes are sign-extended, so a negative
        // byte sets every higher bit. Example: {0x01, 0x02} gives 0x01 | 0x04 = 0x05.
        for (int i = 0; command != null && i < command.length; i++) {
            ret |= (command[i] << i);
        }
        
        // Shifts bind tighter than |, so the three shifted fields are combined first and then
        // XORed into the data hash. Equal fields always produce equal hashes, which keeps hashCode
        // consistent with equals.
        ret ^= messageTopic<<8 | confByte<<16 | service<<24;
        return ret;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        
        if (obj instanceof EHSMessage) {
            EHSMessage o = (EHSMessage) obj;
            return o.messageTopic == this.messageTopic &&
                    o.confByte == this.confByte &&
                    o.service == this.service &&
                    EHSMessage.equals(o.command, this.command);
        }
        return false;
    }
    
    /**
     * Tato metoda pomaha pri porovnavani 2 poli datatype byte[].
     * @param first - prvy objekt na porovnanie (moze byt null)
     * @param second - druhy objekt na porovnanie (moze byt null)
     * @return true, ak objekty su rovnake, false v opacnom pripade.
     */
    public static final boolean equals(byte[] first, byte[] second) {
        // The identity test also covers the case where both arguments are null.
        if (first == second) {
            return true;
        }

        if (first == null && second == null) {
            return true;
        }

        // Returns false when only one side is null or the lengths differ. Otherwise the bytes are
        // compared one by one.
        if (first != null && second != null && first.length == second.length) {
            for (int i = 0; i < first.length; i++) {
                if (first[i] != second[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public StringBuffer toStringBuffer(StringBuffer sb) {
        sb.append("EHSMessage {");
        // Writes the topic as four hex digits after the 0x prefix.
        sb.append("MessageTopic=0x").append(EHSDeviceProperties.toHexString(getMessageTopic(), 4));
        sb.append(",Service=");
        // Only read, write and inf get a readable name; any other service byte is printed in hex.
        switch (getService()) {
            case EHSMessage.SERVICE_READ:
                sb.append("read");
                break;
            case EHSMessage.SERVICE_WRITE:
                sb.append("write");
                break;
            case EHSMessage.SERVICE_INF:
                sb.append("inf");
                break;
            default:
                sb.append("0x").append(EHSDeviceProperties.toHexString(getService(), 2));
        }

        sb.append(",MessageType=");
        switch (getMessageType()) {
            case EHSMessage.MSGTYPE_REQUEST:
                sb.append("request");
                break;
            case EHSMessage.MSGTYPE_RESPONSEDATA:
                sb.append("data");
                break;
            case EHSMessage.MSGTYPE_RESPONSERESULT:
                sb.append("result");
                break;
            default:
                sb.append("0x").append(EHSDeviceProperties.toHexString(getMessageType(), 2));
        }

        sb.append(",Confirmation=");
        switch (getConfirmationType()) {
            case EHSMessage.CONFIRMATION_FULL:
                sb.append("full");
                break;
            case EHSMessage.CONFIRMATION_FAIL:
                sb.append("fail");
                break;
            case EHSMessage.CONFIRMATION_SUCCESS:
                sb.append("success");
                break;
            case EHSMessage.CONFIRMATION_NONE:
                sb.append("none");
                break;
            default:
                sb.append("0x").append(EHSDeviceProperties.toHexString(getConfirmationType(), 2));
                break;
        }

        if (command != null) {
            sb.append(",Data=");
            for (int i = 0; i < command.length; i++) {
                // Masking to 0..255 avoids sign extension, and single digits get a leading zero.
                // Example: 5 prints as "05" and -1 as "ff".
                int bs = command[i] & 0xFF;
                if (bs <= 0xF) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(bs));
                if (i != command.length - 1) {
                    sb.append(' ');
                }
            }
        }
        sb.append('}');
        return sb;
    }

    @Override
    public String toString() {
        // The String is built before the buffer goes back to the pool, because a released buffer
        // may be handed to another caller.
        StringBuffer sb = StringBufferPool.get();
        String ret = toStringBuffer(sb).toString();
        StringBufferPool.release(sb);
        return ret;
    }

}
