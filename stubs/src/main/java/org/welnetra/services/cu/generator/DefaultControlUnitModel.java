/*
 * Stand-in for the control-unit framework's
 * org.welnetra.services.cu.generator.DefaultControlUnitModel, which no registry serves: the state
 * variables of a control unit.
 */
package org.welnetra.services.cu.generator;

import java.util.Hashtable;

public class DefaultControlUnitModel {
    public static final String SV_TYPE = "type";

    public static final String SV_ID = "id";

    private String type;

    private String id;

    private Hashtable stateVariables;

    public DefaultControlUnitModel(String type, String id) {
        this.type = type;
        this.id = id;
        stateVariables = getModelInitValues(new Hashtable());
    }

    /**
     * Seeds the state variables. Subclasses add theirs to what this puts.
     * @param initValues the table to fill
     * @return the filled table
     */
    protected Hashtable getModelInitValues(Hashtable initValues) {
        initValues.put(SV_TYPE, type);
        initValues.put(SV_ID, id);
        return initValues;
    }

    public void updateSV(String name, Object value) {
        if (value != null) {
            stateVariables.put(name, value);
        }
    }

    /**
     * @return the state variable's value, or null when there is none
     */
    public Object queryStateVariable(String id) {
        return stateVariables.get(id);
    }

    public String getId() {
        return id;
    }
}
