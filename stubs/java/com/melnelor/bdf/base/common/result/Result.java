package com.melnelor.bdf.base.common.result;

/**
 * Stand-in for the framework's response envelope: a success flag and the data.
 */
public class Result {

    private final Object data;

    public Result(Object data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return true;
    }

    public Object getData() {
        return data;
    }
}
