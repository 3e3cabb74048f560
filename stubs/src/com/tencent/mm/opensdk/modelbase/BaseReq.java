// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), a sign-in and sharing service that cannot run here.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    /** One of the ConstantsAPI.COMMAND_* values. */
    public abstract int getType();
}
