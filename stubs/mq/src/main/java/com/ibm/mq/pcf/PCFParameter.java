// Stand-in for the queue manager's com.ibm.mq.pcf.PCFParameter: one PCF parameter (id and an
// Integer or String value); called members only.
package com.ibm.mq.pcf;

public class PCFParameter {
    final int parameter;
    final Object value;

    PCFParameter(int parameter, Object value) {
        this.parameter = parameter;
        this.value = value;
    }

    public int getParameter() {
        return parameter;
    }
}
