/*
 * Pairs each legal document with a display title and a relative H5 route that carries a Chinese
 * language query.
 */
package com.velsano.app.auth.ui

/**
 * 隐私政策 + 用户协议两类法律文档：标题与对应的 H5 路由。
 */
enum class LegalKind(
    val title: String,
    /**
     * Web 路由 path，使用 `?l=zh` 指定中文。这里只记录路径。
     */
    val h5Route: String,
) {
    UserAgreement(
        title = "职芽用户协议",
        h5Route = "/legal/user-agreement?l=zh",
    ),

    PrivacyPolicy(
        title = "职芽个人信息保护政策",
        h5Route = "/legal/privacy-policy?l=zh",
    ),
}
