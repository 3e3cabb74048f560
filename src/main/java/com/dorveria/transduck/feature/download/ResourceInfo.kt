package com.dorveria.transduck.feature.download

import org.json.JSONObject

/**
 * A file stored in Qiniu: its key, the upload's answer and its hash. The file is served at the
 * bucket's domain, the setting transduck.qiniuDomain, followed by its key.
 */
class ResourceInfo(val key: String?, val json: JSONObject?, val hash: String?) {

    val url: String?
        get() = key?.let { domain.trimEnd('/') + "/" + it }

    companion object {
        @JvmStatic
        var domain: String = System.getProperty("transduck.qiniuDomain", "http://localhost/")
    }
}
