/*
 * Top-level login and signup request codes, exposed to Java as AuthManagerKt.
 */
@file:JvmName("AuthManagerKt")

package com.altalin.altspacevr.manager

val REQUEST_CODE_LOGIN = 0x110
val REQUEST_CODE_SIGNUP = 0x111
