/*
 * Receives notice of each statement parameter set and of parameters cleared.
 */
package com.albenex.pss.manager.schema;

public interface StatementParameterChangeListener{
    public void parameterChanged(int parameterIndex,Object parameterObj);
    public void parametersCleared();
}
