// Stand-in for the Leanplum SDK's Var (not served): defines a variable with its default value, which stays its value as no server changes it.
package com.leanplum;

public class Var<T> {

    private final String name;
    private final T defaultValue;

    private Var(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public static <T> Var<T> define(String name, T defaultValue) {
        Leanplum.defineVariable(name, defaultValue);
        return new Var<>(name, defaultValue);
    }
}
