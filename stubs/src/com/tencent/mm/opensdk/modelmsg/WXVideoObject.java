// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), a sign-in and sharing service that cannot run here.
package com.tencent.mm.opensdk.modelmsg;

/**
 * A video shared by its web address.
 */
public final class WXVideoObject implements WXMediaMessage.IMediaObject {

    private static final int LENGTH_LIMIT = 10240;

    public String videoUrl;
    public String videoLowBandUrl;

    @Override
    public boolean checkArgs() {
        boolean hasUrl = videoUrl != null && !videoUrl.isEmpty();
        boolean hasLowBandUrl = videoLowBandUrl != null && !videoLowBandUrl.isEmpty();
        if (!hasUrl && !hasLowBandUrl) {
            return false;
        }
        return (!hasUrl || videoUrl.length() <= LENGTH_LIMIT)
                && (!hasLowBandUrl || videoLowBandUrl.length() <= LENGTH_LIMIT);
    }
}
