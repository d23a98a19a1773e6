package com.meizu.wifiadmin.model;

/**
 * Holds a named check result as a plain mutable bean with status, num and value fields, giving the
 * numbers no meaning of its own.
 */
public class CheckInfo {
    private String name;
    private int status;
    private int num;
    private int value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // value is left out of the string form.
        return "CheckInfo { name = " + name + ", status = " + status + ", num = " + num + " }";
    }
}
