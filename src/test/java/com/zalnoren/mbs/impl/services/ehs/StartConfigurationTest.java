/*
 * Starts the stack with no configuration and checks that it stays unconnected, then supplies
 * ehs.configuration.pid and checks that the connection is made and that each configured value
 * reaches its field.
 */
package com.zalnoren.mbs.impl.services.ehs;

import java.util.Hashtable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Start in Felix and configuration from ehs.configuration.pid.
 */
public class StartConfigurationTest extends EHSTestSupport {

    @Test
    public void configurationIsAppliedAndTheConnectionMadeOnceConfigured() throws Exception {
        Hashtable conf = config;
        conf.put("dCheckTimeout", new Long(1234));
        conf.put("dCheckRetryTimes", new Integer(4));
        conf.put("reconnection", Boolean.TRUE);
        conf.put("reconnectionTimes", new Integer(7));
        conf.put("reconnectionTimeOut", new Long(2));
        // config is cleared before start() and the table is delivered only afterwards, so the test
        // can see the stack wait unconnected until configure() supplies it.
        config = null;
        start();
        assertNotNull(controller());
        assertFalse(ehs.isConnected());

        configure("ehs.configuration.pid", conf);
        waitFor("connected once configured", 5000, new Condition() {
            protected boolean holds() {
                return ehs.isConnected();
            }
        });
        assertEquals(1234, EHSDeviceImpl.readTimeout);
        assertEquals(4, EHSDeviceImpl.readRetry);
        assertTrue(ehs.reconnection);
        assertEquals(7, ehs.reconnectionTimes);
        assertEquals(2, ehs.ehsRecThread.recTimeOut);
        // devTimeOut 400 and the three descriptors, with 0x5E06 second, are not set in this test;
        // they must come from the rest of the configuration.
        assertEquals(400, ehs.getEHSTable().devTimeOut);
        assertEquals(3, ehs.devDescriptors.length);
        assertEquals((short) 0x5E06, ehs.devDescriptors[1]);
    }
}
