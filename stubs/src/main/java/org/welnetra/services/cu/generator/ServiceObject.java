/*
 * Stand-in for the control-unit framework's org.welnetra.services.cu.generator.ServiceObject,
 * which no registry serves.
 */
package org.welnetra.services.cu.generator;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;

/**
 * An object that offers itself to the operator as services.
 */
public interface ServiceObject {
    public void registerService(BundleContext bc, Dictionary props);

    public void unregisterService();
}
