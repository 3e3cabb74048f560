/*
 * Subtype of WeixinAccessToken whose of() builds an instance from an existing token's data through
 * Json.convert.
 */
package com.dorveria.transduck.feature.wrapper;

import com.dorveria.transduck.client.model.WeixinAccessToken;
import com.dorveria.transduck.common.time.Json;

/**
 * 由 {@link WeixinAccessToken} 的数据转换得到的对象
 */
public final class RequestWrapper extends WeixinAccessToken {

    public static RequestWrapper of(WeixinAccessToken token) {
        return Json.convert(token, RequestWrapper.class);
    }

}
