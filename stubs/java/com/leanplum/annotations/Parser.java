// Stand-in for the Leanplum SDK's variable annotation parser (not served): finds nothing to define, as variables are defined with Var.define here.
package com.leanplum.annotations;

public final class Parser {

    private Parser() {
    }

    /**
     * Ignores the instances, unlike the Leanplum SDK, which defines their annotated variable
     * fields.
     */
    public static void parseVariables(Object... instances) {
    }
}
