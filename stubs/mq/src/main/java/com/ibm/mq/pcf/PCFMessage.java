// Stand-in for the queue manager's com.ibm.mq.pcf.PCFMessage: a PCF command with its parameters;
// called members only.
package com.ibm.mq.pcf;

import java.util.LinkedHashMap;
import java.util.Map;

public class PCFMessage {
    final int command;
    /** Parameters in the order added, keyed by id. */
    final Map<Integer, Object> parameters = new LinkedHashMap<Integer, Object>();

    public PCFMessage(int command) {
        this.command = command;
    }

    public void addParameter(int parameter, String value) {
        parameters.put(parameter, value);
    }

    public void addParameter(int parameter, int value) {
        parameters.put(parameter, value);
    }

    public void addParameter(PCFParameter parameter) {
        parameters.put(parameter.parameter, parameter.value);
    }

    /** The value (Integer or String) of the parameter, or null when it is absent. */
    public Object getParameterValue(int parameter) {
        return parameters.get(parameter);
    }
}
