// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), a sign-in and sharing service that cannot run here.
package com.tencent.mm.opensdk.modelmsg;

/**
 * A video shared by its web address.
 */
public final class WXVideoObject implements WXMediaMessage.IMediaObject {

    public String videoUrl;
}
