/*
 * Subclass of the base SysHP whose initWebPageVars leaves the given model unchanged.
 */
package com.ixlevel.global.helper;

import java.util.Map;

public class SysHP extends com.genius.server.base.helper.SysHP {

    public static void initWebPageVars(Map<String, Object> model){
    }

}
