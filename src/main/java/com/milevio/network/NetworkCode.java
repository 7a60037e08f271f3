/*
 * Integer result codes carried in Response.Result. Zero and most negative values come from the
 * server's "ret" field and are passed through unchanged. The small positive values and
 * NETWORK_NOT_AVAILABLE are set on the client when the exchange itself fails. The request
 * subclasses shown treat only NO_ERROR as success.
 */
package com.milevio.network;

import com.milevio.utils.NotProguard;

public class NetworkCode implements NotProguard {

    public static final int NO_ERROR = 0;

    public static final int USERNAME_ERROR = -100;
    public static final int PASSWORD_ERROR = -101;
    public static final int ERROR_ACCOUNT_NOT_EXIST = -103;
    public static final int USERNAME_PASSWORD_ERROR = -104;

    public static final int USERNAME_EXISTS = -107;
    public static final int USERNAME_INVALID = -113;
    public static final int  CODE_ERROR = -122;
    public static final int ERROR_GUEST_PAY_REFUSED = -124;

    public static final int MOBILE_HAS_BIND = -120;
    //手机格式不正确
    public static final int MOBILE_INVALID = -121;
    //邮箱格式不正确
    public static final int EMAIL_FORMAT_INCORRECT = -116;
    //邮箱已经被绑定过
    public static final int EMAIL_HAS_BEEN_BOUND = -117;
    //邮箱没有被绑定过
    public static final int EMAIL_NOT_REGISTERED = -118;
    public static final int USER_HAS_BIND_MOBILE = -163;

    public static final int PAY_PASSWORD_INVALID = -401;
    public static final int PAY_ASK_INVALID = -403;
    public static final int PAY_ANSWER_ERROR = -404;
    public static final int PAY_PASSWORD_ERROR = -405;

    public static final int PAY_ORDERID_NOT_EXISTS = -19032;
    public static final int PAY_VERIFY_ORDER_FAILED = -19033;
    public static final int PAY_VERIFY_ORDER_TIMED_OUT = -19034;


    public static final int INFORMATION_ALREADY_EXISTS = -210;
    public static final int INVALID_INFORMATION_SUBMITTED = -211;
    public static final int INFORMATION_NOT_STORED = -212;
    public static final int ANTI_ADDICTION_ERROR = -213;
    public static final int OPEN_FUNCTION = -214;

    public static final int TOKEN_INVALID = -16;
    public static final int SERVER_ERROR = -10;
    public static final int INVALID_APP = -6;
    public static final int PARAMS_ERROR = -5;


    /**
     * Set by the client when no active network is found, so it never comes from the server, even
     * though it is negative like the server codes.
     */
    public static final int NETWORK_NOT_AVAILABLE = -1;

    public static final int NETWORK_TIMED_OUT = 2;//服务器连接超时

    public static final int NETWORK_INTERRUPTED = 3;//网路连接中断

    public static final int UNKNOWN_SERVER_ERROR = 4;//服务器未知错误

    public static final int UNKNOWN_HOST_ERROR = 5;//网络连接错误

    /**
     * Set when a 200 or 302 body is not a JSON object with an integer "ret"; the raw body is then
     * kept under "data".
     */
    public static final int PARSE_JSON_ERROR = 6;//解析Json错误

}
