/*
 * Exposes code, msg and a nested obj carrying privContent as public fields with no checks; msg and
 * obj stay null until assigned.
 */
package com.dalravik.edit.iseven.entity;

public class PolicyModel {
    /**
     * 返回成功
     */
    public static final int SUCCESSCODE = 200;
    /**
     * 用户已存在
     */
    public static final int USEREXISTCODE = 1;
    /**
     * 返回错误
     */
    public static final int ERRORCODE = 0;


    public int code;
    public Obj obj;
    public String msg;

    public static class Obj {
        public String privContent;
    }
}
