/*
 * Holds integer result codes: generic request results used in msg.arg1, network failures, and
 * codes for the VP service.
 */
package com.nortetec.worldscreen.phone.engine;

public class ErrorCode {

    public static final int CANCEL = 0;

    public static final int SUCCESS = 1;//成功

    public static final int ERROR_BASE = 100;
    public static final int UNKNOWN_ERROR = ERROR_BASE;//未知的错误
    public static final int SYSTEM_ERROR = ERROR_BASE + 1;//系统错误
    public static final int INVALID_PARAMETER = ERROR_BASE + 2;//无效的参数
    /**
     * Has the same value as SUCCESS, so a comparison cannot tell the two apart.
     */
    public static final int NONE = 1;//无

    public static final int NETWORK_ERROR = 200;//网络错误
    public static final int NETWORK_TIMEOUT = NETWORK_ERROR + 1;//网络超时
    public static final int SERVER_EXCEPTION = NETWORK_ERROR + 2;//服务器异常

    /**
     * FAILED and OK share their values with CANCEL and SUCCESS.
     */
    public static final int FAILED = 0;
    public static final int OK = 1;

    //企业号错误码
    public static final int VP_SUCCESS = 1;
    public static final int VP_ERROR_UNKNOWN = 0;
    public static final int VP_ERROR_EXPIRED = 3001;
    public static final int VP_ERROR_HAS_ABATE = 3002;
    public static final int VP_ERROR_SERVER_EXCEPTION = 2001;
    public static final int VP_ERROR_NOT_LOGIN = 1001;
    public static final int VP_INVALID_APP_KEY = 1002;
    public static final int VP_INVALID_DEVICE_TYPE = 1003;
    public static final int VP_INVALID_PARAM = 2002;
    public static final int VP_INVALID_VP = 3003;
    public static final int VP_ERROR_DUPLICATE = 3004;
    public static final int VP_INVALID_DEVICE = 3005;
}
