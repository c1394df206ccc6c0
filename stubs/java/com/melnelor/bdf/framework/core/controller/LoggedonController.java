package com.melnelor.bdf.framework.core.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.melnelor.bdf.base.common.result.Result;

/**
 * Stand-in for the framework's base controller. The sign-in service behind it is not rebuilt: this
 * stand-in checks no login. The success methods answer the JSON text of a Result.
 */
public abstract class LoggedonController {

    protected String success() {
        return success(null);
    }

    protected String success(Object data) {
        return JSON.toJSONString(new Result(data), SerializerFeature.DisableCircularReferenceDetect);
    }

    protected String success(String json, boolean isJson) {
        return success(isJson ? JSON.parse(json) : json);
    }
}
