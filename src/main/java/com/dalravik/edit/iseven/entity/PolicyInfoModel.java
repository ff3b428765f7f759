/*
 * Wraps a policy response's code, message and nested PolicyInfoObjModel. The fields start at 0, an
 * empty string and a fresh object, and the setters throw on null, so these setters never make msg
 * or obj null. toString embeds obj's own toString.
 */
package com.dalravik.edit.iseven.entity;

import kotlin.jvm.internal.Intrinsics;

public final class PolicyInfoModel {


    private int code = 0;
    private String msg = "";
    private PolicyInfoObjModel obj = new PolicyInfoObjModel();

    public final int getCode() {
        return this.code;
    }

    public final String getMsg() {
        return this.msg;
    }

    public final PolicyInfoObjModel getObj() {
        return this.obj;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setMsg(String msg) {
        Intrinsics.checkNotNullParameter(msg, "<set-?>");
        this.msg = msg;
    }

    public final void setObj(PolicyInfoObjModel obj) {
        Intrinsics.checkNotNullParameter(obj, "<set-?>");
        this.obj = obj;
    }

    @Override
    public String toString() {
        return "PolicyInfoModel(code=" + this.code + ", msg='" + this.msg + "', obj=" + this.obj + ')';
    }

}
