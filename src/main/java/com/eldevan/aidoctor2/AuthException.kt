package com.eldevan.aidoctor2

/** 登录失效（HTTP 401）：Api.respOrThrow 抛出，redirectIfAuthError 据此跳回登录页。 */
class AuthException(msg: String) : Exception(msg)
