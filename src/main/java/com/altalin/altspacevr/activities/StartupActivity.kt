package com.altalin.altspacevr.activities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.altalin.altspacevr.manager.AuthManager

/**
 * Launcher: without a network it shows NoNetworkActivity, signed out the sign-in-or-register
 * choice (handing on the extras of an external start, which become the redirect after sign-in),
 * signed in MainActivity.
 */
class StartupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val next = if (connMgr.activeNetworkInfo?.isConnected != true) {
            Intent(this, NoNetworkActivity::class.java)
        } else if (!AuthManager().isUserLoggedIn()) {
            Intent(this, LoginActivity::class.java).putExtras(intent).putExtra("signIn", true)
        } else {
            Intent(this, MainActivity::class.java)
        }
        startActivity(next)
        finish()
    }
}
