/*
 * Stand-in for the control-unit framework's org.welnetra.services.cu.generator.DefaultControlUnit,
 * which no registry serves: shows a unit's commands and state variables in the Gogo shell.
 */
package org.welnetra.services.cu.generator;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The controller's public <code>_cu_*</code> methods and the model's
 * <code>queryStateVariable</code> become shell commands in the scope named by the model's id.
 */
public class DefaultControlUnit implements ServiceObject {
    private static final String PREFIX = "_cu_";

    protected DefaultControlUnitModel model;

    protected Object controller;

    private ServiceRegistration controllerReg;

    private ServiceRegistration modelReg;

    public DefaultControlUnit(DefaultControlUnitModel model, Object controller) {
        this.model = model;
        this.controller = controller;
    }

    public void registerService(BundleContext bc, Dictionary props) {
        Vector names = new Vector();
        Method[] methods = controller.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            String name = methods[i].getName();
            if (name.startsWith(PREFIX) && Modifier.isPublic(methods[i].getModifiers())
                && !names.contains(name)) {
                names.addElement(name);
            }
        }
        String[] functions = new String[names.size()];
        names.copyInto(functions);
        controllerReg = bc.registerService(Object.class.getName(), controller,
                                           commandProperties(props, functions));
        modelReg = bc.registerService(Object.class.getName(), model,
                                      commandProperties(props, new String[] {"queryStateVariable"}));
    }

    private Hashtable commandProperties(Dictionary props, String[] functions) {
        Hashtable p = new Hashtable();
        if (props != null) {
            for (Enumeration e = props.keys(); e.hasMoreElements();) {
                Object k = e.nextElement();
                p.put(k, props.get(k));
            }
        }
        p.put("osgi.command.scope", model.getId());
        p.put("osgi.command.function", functions);
        return p;
    }

    public void unregisterService() {
        if (controllerReg != null) {
            controllerReg.unregister();
            controllerReg = null;
        }
        if (modelReg != null) {
            modelReg.unregister();
            modelReg = null;
        }
    }
}
