package org.welnetra.services.ehs;

/**
 * Interface to be implemented by objects that need to get group messages.
 */
public interface EHSGroupMessagesListener {
    /**
     * Callback method invoked when a group message is received.
     * @param frame the contents of the received group message
     */
    public void groupMessageReceived(byte[] frame);
}
