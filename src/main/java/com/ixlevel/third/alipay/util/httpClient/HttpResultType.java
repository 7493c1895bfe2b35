/*
 * Two constants, STRING and BYTES, naming the form a result takes.
 */
package com.ixlevel.third.alipay.util.httpClient;

public enum HttpResultType {
    STRING, BYTES

}
