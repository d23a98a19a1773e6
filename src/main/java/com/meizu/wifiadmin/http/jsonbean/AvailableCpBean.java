/*
 * Holds a decoded response: a text status code, message, key and a list of CpBean entries.
 */
package com.meizu.wifiadmin.http.jsonbean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AvailableCpBean implements Serializable {

    private String code;
    private String msg;
    private String key;
    private List<CpBean> cplist;

    public AvailableCpBean() {
        // Starts with an empty list, which stays in place when the JSON has no cplist field.
        cplist = new ArrayList<CpBean>();
    }

    public String getMsg() {
        return msg;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public int getCode() {
        // code is kept as text and parsed on each call; a missing or non-numeric code throws
        // NumberFormatException.
        return Integer.parseInt(code);
    }

    public String getKey() {
        return key;
    }

    public List<CpBean> getCpList() {
        return cplist;
    }

    @Override
    public String toString() {
        return "AvailableCpJson [code = " + code + ", msg = " + msg
                + ", cplist = " + cplist + "]";
    }
}
