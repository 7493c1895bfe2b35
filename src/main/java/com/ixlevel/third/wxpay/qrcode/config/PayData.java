/*
 * Holds payment request and response parameters in a map keyed by their wire names, sorted
 * alphabetically, and converts them to and from XML. Typed setters and getters read and write that
 * one map. toXml first signs the data: it hashes with MD5 the sorted key=value pairs followed by
 * the API key from WXConfig, and stores the uppercase hex as sign. fromXml parses XML into the
 * same map, checking the received sign first when return_code is SUCCESS.
 */
package com.ixlevel.third.wxpay.qrcode.config;

import com.genius.core.base.utils.StrUtil;
import com.genius.core.base.utils.XmlUtil;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

public class PayData {
    /**
     * TreeMap ordering gives toUrl its alphabetical key order; values are Strings, except
     * total_fee set through setTotalFee, which is an Integer.
     */
    private SortedMap<String, Object> data = new TreeMap<>();
    private static final String NATIVE = "NATIVE";
    public PayData(){
    }

    /**
     * Sets body, out_trade_no, total_fee and trade_type NATIVE; other fields such as appid, mch_id
     * and nonce_str must be set separately before toXml.
     */
    public PayData(String body,String tradeNo,int totalFee){
        this();
        setBody(body);
        setOutTradeNo(tradeNo);
        setTotalFee(totalFee);
        setTradeType(NATIVE);
    }

    /**
     * Copies every entry of the given map, including any sign, into the empty data map.
     */
    public PayData(Map<String, String> map) {
        fromMap(map);
    }

    public void setNotifyUrl(String notifyUrl) {
        this.data.put("notify_url", notifyUrl);
    }
    public String getNotifyUrl() {
        // Getters use String.valueOf, so a missing key yields the text "null" rather than null.
        return String.valueOf(this.data.get("notify_url"));
    }
    public void setAppId(String appId) {
        this.data.put("appid", appId);
    }
    public String getAppId() {
        return String.valueOf(this.data.get("appid"));
    }
    public void setMchId(String mchId) {
        this.data.put("mch_id", mchId);
    }
    public String getMchId() {
        return String.valueOf(this.data.get("mch_id"));
    }
    public void setTotalFee(int fen) {
        this.data.put("total_fee", fen);
    }
    public int getTotalFee() {
        // Reads either an Integer from setTotalFee or a String from parsed XML; both go through
        // toString, so "100" gives 100, while absence gives 0 and non-numeric text throws
        // NumberFormatException.
        Object fen = this.data.get("total_fee");
        if(fen == null)
            return 0;
        return Integer.valueOf(fen.toString());
    }
    public void setProductID(String id) {
        this.data.put("product_id", id);
    }
    public String getProductID() {
        return String.valueOf(this.data.get("product_id"));
    }
    public void setGoodsTag(String goodsTag) {
        this.data.put("goods_tag", goodsTag);
    }
    public String getGoodsTag() {
        return String.valueOf(this.data.get("goods_tag"));
    }
    public void setTradeType(String tradeType) {
        this.data.put("trade_type", tradeType);
    }
    public String getTradeType() {
        return String.valueOf(this.data.get("trade_type"));
    }
    public void setOutTradeNo(String tradeNo) {
        this.data.put("out_trade_no", tradeNo);
    }
    public String getOutTradeNo() {
        return String.valueOf(this.data.get("out_trade_no"));
    }
    public void setAttach(String attach) {
        this.data.put("attach", attach);
    }
    public String getAttach() {
        return String.valueOf(this.data.get("attach"));
    }
    public void setBody(String body) {
        this.data.put("body", body);
    }
    public String getBody() {
        return String.valueOf(this.data.get("body"));
    }
    public void setFeeType(String feeType) {
        this.data.put("fee_type", feeType);
    }
    public String getFeeType() {
        return String.valueOf(this.data.get("fee_type"));
    }
    public void setCodeUrl(String codeUrl) {
        this.data.put("code_url", codeUrl);
    }
    public String getCodeUrl() {
        return String.valueOf(this.data.get("code_url"));
    }
    public void setBillCreateIp(String ip) {
        this.data.put("spbill_create_ip", ip);
    }
    public String getBillCreateIp() {
        return String.valueOf(this.data.get("spbill_create_ip"));
    }
    public void setNonceStr(String rand) {
        this.data.put("nonce_str", rand);
    }
    public String getNonceStr() {
        return String.valueOf(this.data.get("nonce_str"));
    }

    public void setReturnCode(String returnCode) {
        this.data.put("return_code", returnCode);
    }
    public String getReturnCode() {
        return String.valueOf(this.data.get("return_code"));
    }
    public void setReturnMsg(String returnMsg) {
        this.data.put("return_msg", returnMsg);
    }
    public String getReturnMsg() {
        return String.valueOf(this.data.get("return_msg"));
    }
    public void setResultCode(String resultCode) {
        this.data.put("result_code", resultCode);
    }
    public String getResultCode() {
        return String.valueOf(this.data.get("result_code"));
    }
    public void setSign(String sign) {
        this.data.put("sign", sign);
    }
    public String getSign() {
        return String.valueOf(this.data.get("sign"));
    }
    public void setOpenId(String openid) {
        this.data.put("openid", openid);
    }
    public String getOpenId() {
        return String.valueOf(this.data.get("openid"));
    }
    public void setBankType(String bankType) {
        this.data.put("bank_type", bankType);
    }
    public String getBankType() {
        return String.valueOf(this.data.get("bank_type"));
    }
    public void setCashFee(String cashFee) {
        this.data.put("cash_fee", cashFee);
    }
    public String getCashFee() {
        return String.valueOf(this.data.get("cash_fee"));
    }
    public void setTransactionId(String transactionId) {
        this.data.put("transaction_id", transactionId);
    }
    public String getTransactionId() {
        return String.valueOf(this.data.get("transaction_id"));
    }
    public void setTimeEnd(String timeEnd) {
        this.data.put("time_end", timeEnd);
    }
    public String getTimeEnd() {
        return String.valueOf(this.data.get("time_end"));
    }    

    /**
     * Entries are merged into the existing data rather than replacing it; a null or empty parse
     * leaves data unchanged and still returns this.
     */
    public PayData fromXml(String xml) {
        Map<String, String> map = XmlUtil.parseXmlToMap(xml);
        if (map != null && map.size() > 0) {
            // The signature is checked only when return_code is SUCCESS; other responses are
            // merged without a check.
            if ("SUCCESS".equals(map.get("return_code"))) {
                if (CheckSign(map) == false) {
                    System.err.println("CheckSign failed!");
                    // Returning null here leaves data untouched, so callers must test the result
                    // before using it.
                    return null;
                }
            }
            fromMap(map);
        }
        return this;
    }

    private void fromMap(Map<String, String> map) {
        data.putAll(map);
    }

    public String toXml() {
        // Returns null when no fields are set, before any signing.
        if (data.size() > 0) {
            // Signing first puts a fresh sign into the sorted map, so it is written among the
            // other elements in key order.
            sign();
            StringBuilder sb = new StringBuilder("<xml>");
            for (Map.Entry<String, Object> item : data.entrySet()) {
                // Entries with null values are skipped, so such keys produce no element.
                if (item != null && item.getValue() != null) {
                    // The value is a boxed object, so isPrimitive is false even for the Integer
                    // total_fee and every value is written inside a CDATA section.
                    if (item.getValue().getClass().isPrimitive()) {
                        sb.append("<").append(item.getKey()).append(">").append(item.getValue().toString()).append("</").append(item.getKey()).append(">");
                    } else {
                        sb.append("<").append(item.getKey()).append(">").append("<![CDATA[").append(item.getValue().toString()).append("]]></").append(item.getKey()).append(">");
                    }
                }
            }
            sb.append("</xml>");
            return sb.toString();
        } else {
            return null;
        }
    }

    private void sign() {
        data.put("sign", createSign());
    }

    private String createSign(){
        // Removing sign first keeps any previous signature out of the hashed string; this also
        // mutates data until sign() puts the new one back.
        data.remove("sign");
        return DigestUtils.md5Hex(toUrl()).toUpperCase();
    }

    private boolean CheckSign(Map<String, String> map) {
        String validStr = map.get("sign");
        if (StrUtil.isNotEmpty(validStr)) {
            // Hashing a copy built from the received map leaves the caller's map and this object's
            // data untouched, because createSign removes sign only from the copy.
            PayData d = new PayData(map);
            return validStr.equals(d.createSign());
        }
        // A missing or empty sign counts as a failed check.
        return false;
    }

    private String toUrl() {
        StringBuilder sb = new StringBuilder("");
        for (Map.Entry<String, Object> item : data.entrySet()) {
            // Entries whose value StrUtil.isNotEmpty rejects are left out of the signed string.
            if (item != null && StrUtil.isNotEmpty(item.getValue())) {
                sb.append(item.getKey()).append("=").append(item.getValue()).append("&");
            }
        }
        // The API key always comes last, after the sorted pairs; for example, body=A and
        // total_fee=1 give body=A&total_fee=1&key= followed by the key.
        sb.append("key=").append(WXConfig.ApiKey);
        return sb.toString();
    }

}
