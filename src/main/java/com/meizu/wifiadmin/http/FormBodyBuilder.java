/*
 * Builds a signed form POST: setUrl stores the target, addParams adds each entry plus a trailing
 * sign field, and build wraps both in an HttpRequest2, so setUrl must come first.
 */
package com.meizu.wifiadmin.http;

import com.squareup.okhttp.FormEncodingBuilder;

import java.util.Map;
import java.util.Set;

public class FormBodyBuilder {
    private FormEncodingBuilder formBuilder;
    private String url;

    FormBodyBuilder() {
        formBuilder = new FormEncodingBuilder();
    }

    public FormBodyBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public FormBodyBuilder addParams(Map<String, String> params) {
        if (params != null) {
            // Only the values are signed, not the keys; a null map adds no fields and no sign.
            Object[] forSign = params.values().toArray();

            Set<String> keys = params.keySet();
            String value;
            for (String key : keys) {
                value = params.get(key);
                formBuilder.add(key, value);
            }
            // Add a sign at last
            formBuilder.add("sign", HttpUtils.sign(forSign));
        }
        return this;
    }

    public HttpRequest2 build() {
        return new HttpRequest2(url, formBuilder.build());
    }

}
