// Stand-in for the Leanplum SDK's variables callback (not served): called when the variables' values are ready or change.
package com.leanplum.callbacks;

public interface VariablesChangedCallback {

    void variablesChanged();
}
