/*
 * Launches the AltspaceVR client and the Oculus store app, reads the client's installed version,
 * and manages one login-prompt toast. launchIntoOculusStore shows that toast just before starting
 * the store, keeping it in a shared field. Once init subscribes this object to the default
 * EventBus, a PAUSED ActivityTransitionEvent cancels the toast if still visible.
 */
package com.altalin.altspacevr.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.support.design.widget.Snackbar
import android.util.Log
import android.view.View
import android.widget.Toast

import com.altalin.altspacevr.R
import com.altalin.altspacevr.event.ActivityTransitionEvent

import de.greenrobot.event.EventBus

object VrAppUtils {
    internal val ALTVR_PACKAGE_NAME = "com.altvr.AltspaceVR_Client"

    /**
     * Holds only the most recently shown toast; each showOculusLoginToast call replaces it.
     */
    private var oculusLoginToast: Toast? = null

    class VrAppDetails(var versionName: String?, var versionCode: Int)

    /**
     * Returns false when the package manager has no launch intent for the client package; both
     * arguments must be non-null or the !! operators throw.
     */
    fun openAppWithSignIn(context: Context?, altspaceUrl: String?): Boolean {
        Log.d("VrAppUtils", "Launching into altspace. Url: " + altspaceUrl)

        val pm = context!!.packageManager
        val intent = pm.getLaunchIntentForPackage(ALTVR_PACKAGE_NAME)
        if (intent == null) {
            Log.w("VrAppUtils", "launch intent not found for " + ALTVR_PACKAGE_NAME)
            return false
        }
        /**
         * The client receives the scene URL and the value of TokenUtil.getEncryptedSignInKey as
         * extras.
         */
        intent.putExtra("altspace.scene_url", altspaceUrl!!)
        intent.putExtra("altspace.sign_in_key", TokenUtil.getEncryptedSignInKey())
        context.startActivity(intent)
        return true
    }

    /**
     * Method for launching into the Oculus Store.
     */
    fun launchIntoOculusStore(context: Context, view: View) {
        val pm = context.packageManager
        var packageInstalled: Boolean
        val packageName = "com.oculus.horizon"
        // getPackageInfo throws NameNotFoundException for a missing package, which is how
        // installation is detected here.
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            packageInstalled = true
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("AltspaceVR", "Oculus package not found!")
            packageInstalled = false
        }

        if (packageInstalled) {
            val i = Intent(Intent.ACTION_VIEW)
            i.setClassName("com.oculus.horizon", "com.oculus.horizon.deeplinking.DeepLinkResponseHandler")
            i.addCategory(Intent.CATEGORY_DEFAULT)
            i.data = Uri.parse("oculus.store:/products?item_id=YOUR_OCULUS_STORE_ITEM_ID")
            // FLAG_ACTIVITY_NEW_TASK lets this start even when context is not an Activity.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            showOculusLoginToast(context)
            context.startActivity(i)
        } else {
            Snackbar.make(view, "Please install Gear VR software and try again", Snackbar.LENGTH_LONG).show()
        }
    }

    fun showOculusLoginToast(context: Context) {
        oculusLoginToast = Toast.makeText(context, R.string.oculus_login_prompt, Toast.LENGTH_SHORT)
        oculusLoginToast!!.show()
    }

    fun cancelOculusLoginToast() {
        if (oculusLoginToast != null) {
            // Cancels only while the toast's window is visible, leaving one that already timed out
            // alone.
            if (oculusLoginToast!!.view.windowVisibility == View.VISIBLE) {
                oculusLoginToast!!.cancel()
            }
        }
    }

    /**
     * Returns null when the client package is not installed, otherwise its versionName, which may
     * be null, and versionCode.
     */
    fun getVrAppVersionDetails(context: Context): VrAppDetails? {
        var result: VrAppDetails? = null
        var pInfo: PackageInfo? = null
        try {
            pInfo = context.packageManager.getPackageInfo(ALTVR_PACKAGE_NAME, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return result
        }
        val versionName = pInfo!!.versionName
        val versionCode = pInfo.versionCode
        result = VrAppDetails(versionName, versionCode)
        return result
    }

    /**
     * Must run before onEvent can fire; the isRegistered check keeps repeated calls to a single
     * registration.
     */
    fun init() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Any transition status other than PAUSED is ignored.
     */
    fun onEvent(event: ActivityTransitionEvent) {
        if (event.status == ActivityTransitionEvent.TransitionStatus.PAUSED) {
            VrAppUtils.cancelOculusLoginToast()
        }
    }
}
