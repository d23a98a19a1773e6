package com.meizu.wifiadmin.http.jsonbean;

import java.io.Serializable;

/**
 * One entry of the "cplist" array: a provider's name and its priority.
 */
public class CpBean implements Serializable {

    private String name;
    private int priority;

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return "{name : " + name + ", priority : " + priority + "}";
    }
}
