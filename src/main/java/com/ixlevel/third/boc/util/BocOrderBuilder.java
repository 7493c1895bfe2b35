/*
 * Builds a pipe-separated order string and signs it with a PKCS7 signer, and checks signatures
 * with a PKCS7 verifier. The signer and verifier are static, loaded once from the PFX, password
 * and certificate settings in SysConf, and shared by every instance and by signOrderStrForQuery.
 * An instance holds the order fields, and getSignatureData signs the string that
 * getOrderBuilderStr produces from them. If loading fails, the exception is printed and the field
 * stays null.
 */
package com.ixlevel.third.boc.util;

import com.ixlevel.global.conf.SysConf;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class BocOrderBuilder {
	private static PKCS7Tool tool = null;
	private static PKCS7Tool verifier = null;
	private static final String PFX_PATH = SysConf.BankBocBasePath + SysConf.BankBocPfxFilePath;
	private static final String PASSWD = SysConf.BankBocPasswd;
	private static final String CER_PATH = SysConf.BankBocBasePath + SysConf.BankBocCerFilePath;

	static{  
        try {  	      
            // The same password value is passed for both password parameters of getSigner.
            tool = PKCS7Tool.getSigner(PFX_PATH, PASSWD, PASSWD);  
            verifier = PKCS7Tool.getVerifier(CER_PATH);
  
        } catch (GeneralSecurityException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }       
    }  
	
	/**订单号*/
	private String orderNo;
	/**订单时间*/
	private String orderTime;
	/** 币种，缺省人民币*/
	private String curCode = "001";
	/**订单金额*/
	private String orderAmout = "1";
	/**商户号*/
	private String merchantNo = "YOUR_MERCHANT_NO";
	
	private StringBuilder orderSb = new StringBuilder();
	
	
	private String split = "|";
	
	public BocOrderBuilder(){}
	
	
	public BocOrderBuilder(String orderNo,String orderTime,String orderAmout){
		this.orderNo = orderNo;
		this.orderTime = orderTime;
		this.orderAmout = orderAmout;
	}
	
	
	public String  getOrderBuilderStr(){
		// Clears the reused builder so that repeated calls do not append to an earlier result.
		orderSb.setLength(0);
		// Fields are joined in a fixed order; for example, orderNo A1 and orderTime T with
		// defaults give A1|T|001|1|YOUR_MERCHANT_NO, and a null field appears as the text null.
		orderSb.append(orderNo).append(split).append(orderTime).append(split).append(curCode).append(split).append(orderAmout).append(split).append(merchantNo);                                             
		return orderSb.toString();
	}
	
	/**
	 * @Title: getSignatureData 中行签名
	 * @throws Exception
	 * @return String 
	 */
	public String getSignatureData() throws Exception{
		// getBytes uses the platform default charset, so the signed bytes depend on it.
		return tool.sign(getOrderBuilderStr().getBytes());
	}
	
	
	/**
	 * @Title: verifyData 验证签名
	 * @param signature	验证的数据
	 * @param data 原始数据
	 * @param dn 签名人
	 * @throws Exception
	 * @return boolean
	 */
	public boolean verifyData(String signature,String data,String dn)throws Exception{
		// Reports true only when verify returns without throwing; any exception is printed and
		// turned into false.
		try {
			verifier.verify(signature, data.getBytes(), dn);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	

	
	/** 中行订单签名  @Title signOrderStrForQuery 
	 * @return String */
	public static String signOrderStrForQuery(String queryStr){
		// Stays the empty string when signing throws, so callers get an empty signature instead of
		// an exception.
		String data = "";
		try {
			data = tool.sign(queryStr.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return data;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public String getCurCode() {
		return curCode;
	}

	public void setCurCode(String curCode) {
		this.curCode = curCode;
	}

	public String getOrderAmout() {
		return orderAmout;
	}

	public void setOrderAmout(String orderAmout) {
		this.orderAmout = orderAmout;
	}


	public String getMerchantNo() {
		return merchantNo;
	}


	public void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}
	
	
}
