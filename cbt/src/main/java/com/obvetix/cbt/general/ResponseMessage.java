package com.obvetix.cbt.general;

/**
 * 接口应答 {code, msg, data}
 */
public class ResponseMessage {

    /**
     * 成功应答的 code
     */
    public static final String SUCCESS_CODE = "200";
}
