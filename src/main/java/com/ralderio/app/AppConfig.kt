package com.ralderio.app

/** 由 WebSocket 地址（ws://host[:port]/ws）推出同一服务的 HTTP 地址与条款链接。 */
object AppConfig {
    fun httpBase(server: String): String {
        val s = server.trim()
        val http = when {
            s.startsWith("wss://") -> "https://" + s.removePrefix("wss://")
            s.startsWith("ws://") -> "http://" + s.removePrefix("ws://")
            else -> s
        }
        val slash = http.indexOf('/', http.indexOf("//") + 2)
        return if (slash >= 0) http.substring(0, slash) else http.trimEnd('/')
    }

    fun termsUrl(server: String): String = httpBase(server) + "/terms"

    fun privacyUrl(server: String): String = httpBase(server) + "/privacy"
}
