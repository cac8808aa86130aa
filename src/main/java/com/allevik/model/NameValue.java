/*
 * Holds a name and a value string; the no-argument constructor leaves both null and the class has
 * no setters.
 */
package com.allevik.model;

public class NameValue {
    String name;
    String value;

    public NameValue() {
    }

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
