package com.dorveria.stubs

/**
 * Starts the stand-in servers once per JVM, on this machine only, and points the app at them
 * through its settings (system properties read when TransDuckApplication starts).
 */
object StandIns {

    val backend: BackendStub by lazy { BackendStub().apply { start() } }
    val qiniu: QiniuStub by lazy { QiniuStub(backend).apply { start() } }
    val xunfei: XunfeiStub by lazy { XunfeiStub().apply { start() } }
    val fontHost: FontHostStub by lazy { FontHostStub().apply { start() } }
    val mediaHost: MediaHostStub by lazy { MediaHostStub().apply { start() } }

    fun start() {
        System.setProperty("transduck.baseUrl", backend.url)
        System.setProperty("wechat.stub.url", backend.url)
        System.setProperty("transduck.qiniuDomain", qiniu.url)
        System.setProperty("transduck.qiniuUpHost", qiniu.upHost)
        System.setProperty("transduck.xunfeiUrl", xunfei.url)
        System.setProperty("transduck.fontHost", fontHost.url)
        System.setProperty("transduck.mediaUrl", mediaHost.url)
    }
}
