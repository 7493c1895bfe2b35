/*
 * Holds WeChat Pay merchant settings and endpoint URLs, each read once from SysConf when the class
 * first loads.
 */
package com.ixlevel.third.wxpay.qrcode.config;

import com.ixlevel.global.conf.SysConf;

public class WXConfig {
    public static String ApiKey = SysConf.get("WXApiKey");
    public static String AppId = SysConf.get("WXAppId");
    public static String MchId = SysConf.get("WXMchId");
    public static String UnifiedOrderUrl = SysConf.get("WXUnifiedOrderUrl");
    public static String RefundUrl = SysConf.get("WXRefundUrl");
}
