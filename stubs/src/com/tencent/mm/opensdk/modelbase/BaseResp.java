// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), a sign-in and sharing service that cannot run here.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        /**
         * Unlike the SDK, lacks ERR_UNSUPPORT and ERR_BAN.
         */
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
    public String transaction;

    /** One of the ConstantsAPI.COMMAND_* values. */
    public abstract int getType();
}
