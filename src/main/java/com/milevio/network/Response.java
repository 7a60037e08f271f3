/*
 * Callback type for a finished request: a subclass implements onResponse, which receives a Result
 * holding a numeric status code and a JSON payload, both fixed at construction.
 */
package com.milevio.network;

import org.json.JSONObject;

public abstract class Response {

    public abstract void onResponse(Result result);

    public static class Result {

        private final int code;
        private final JSONObject data;

        public Result(int code, JSONObject data) {
            this.code = code;
            this.data = data;
        }

        public int getCode() {
            return code;
        }

        public JSONObject getData() {
            return data;
        }
    }
}
