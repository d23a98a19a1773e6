package com.meizu.wifiadmin.http.jsonbean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of a free-list request. aplist starts empty, so it stays non-null when the key is absent.
 */
public class FreeApListJson implements Serializable {

    private List<ApBean> aplist = new ArrayList<>();

    public List<ApBean> getAplist() {
        return aplist;
    }
}
