/*
 * Holds the service base address and two endpoint paths, which have no leading slash and so follow
 * baseUrl's trailing slash when joined.
 */
package com.dalravik.edit.iseven.entity;

public class ApiConfig {

    //基地址
   public static final String baseUrl = "http://api.example/m/";

    //获取隐私协议 接口
    public static final String getPolicyInfo = "api/getPolicyInfo";

    //按key查询配置 接口
    public static final String queryConfigByKey = "api/queryConfigByKey";
}
