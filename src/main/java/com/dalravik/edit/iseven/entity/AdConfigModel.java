/*
 * Holds a config response as plain fields with unchecked getters and setters: an int code with
 * named constants to compare it against, a message, a string map in obj and two further int
 * fields. The ints start at 0 and msg and obj at null until set.
 */
package com.dalravik.edit.iseven.entity;

import java.util.Map;

public class AdConfigModel {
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


    private int closeAd;
    private int code;
    private String msg;
    private Map<String,String> obj;
    private int vacation;

    public int getCloseAd() {
        return closeAd;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Map<String,String> getObj() {
        return obj;
    }

    public int getVacation() {
        return vacation;
    }

    public void setCloseAd(int closeAd) {
        this.closeAd = closeAd;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setObj(Map<String,String> obj) {
        this.obj = obj;
    }

    public void setVacation(int vacation) {
        this.vacation = vacation;
    }
}
