/*
 * Builds the share texts and links for VR calls, spaces and events, and opens a system share sheet
 * for them. The shareVrCall, shareEvent and shareSpace methods each pair a message with a link and
 * pass both to shareItem. shareItem wraps them in a plain-text ACTION_SEND intent, then has
 * generateCustomChooserIntent build a chooser without the two listed Facebook packages. The object
 * holds no state, so its methods can be called in any order.
 */
package com.altalin.altspacevr.utils

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import com.altalin.altspacevr.R
import com.altalin.altspacevr.activities.FacebookShareActivity

object VrCallUtils {

    fun getCallLink(callId: String): String {
        // The id is appended unchanged, with no encoding, so any characters in it go straight into
        // the URL.
        return "http://account.holoroom.example/vrcalls/" + callId
    }

    fun callMessageSMSAndShare(callName: String, callId: String): String {
        val callLink = getCallLink(callId)
        return "Join my VR Call: $callName. Click the link to enter HoloRoom: $callLink"
    }

    fun callShareSubject(callName: String): String {
        return "Join my VR Call - $callName"
    }

    fun callEmailBody(callName: String, callId: String): String {
        val callLink = getCallLink(callId)
        // The body is HTML, so the link and call name are written inside paragraph tags rather
        // than as plain text.
        var link = "<p>Join me in HoloRoom at $callName. Click the link to enter: $callLink</p><p>--<br></br>"
        link += "Download HoloRoom on the Play Store: https://play.google.com/apps/testing/YOUR_APP_ID<br>"
        link += "Having issues? Visit http://help.holoroom.example</p>"
        return link
    }

    fun getInviterName(callName: String): String {
        // Returns the text before the first apostrophe, so "Ann's call" gives "Ann". A name with
        // no apostrophe comes back whole, and an empty name gives an empty string.
        return callName.split("'", limit = 2)[0]
    }

    fun getSpaceShareMessage(spaceSidName: String): String {
        // The sender's first name comes from TokenUtil and starts the message.
        return TokenUtil.getFirstName() + " would like you to check out: " + getSpaceLink(spaceSidName)
    }

    fun getSpaceLink(spaceSidName: String): String {
        return "https://account.holoroom.example/spaces/$spaceSidName"
    }

    fun getEventShareMessage(eventId: String): String {
        return TokenUtil.getFirstName() + " would like you to check out: " + getEventLink(eventId)
    }

    fun getEventLink(eventId: String): String {
        return "https://account.holoroom.example/events/$eventId"
    }

    fun shareItem(context: Context, extraText: String, extraContentUrl: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText)
        // The link travels twice: inside the message text and as its own extra under
        // FacebookShareActivity's key.
        shareIntent.putExtra(FacebookShareActivity.EXTRA_CONTENT_URL, extraContentUrl)

        val chooserIntent = generateCustomChooserIntent(context, shareIntent)
        // No new-task flag is set, so the context passed in should be an Activity.
        context.startActivity(chooserIntent)
    }

    fun shareEvent(context: Context, eventId: String) {
        shareItem(context, getEventShareMessage(eventId), getEventLink(eventId))
    }

    fun shareSpace(context: Context, spaceSidName: String) {
        shareItem(context, getSpaceShareMessage(spaceSidName), getSpaceLink(spaceSidName))
    }

    fun shareVrCall(context: Context, callName: String, callId: String) {
        shareItem(context, callMessageSMSAndShare(callName, callId), getCallLink(callId))
    }

    // Builds a share chooser that leaves out the blacklisted Facebook apps
    fun generateCustomChooserIntent(context: Context, shareIntent: Intent): Intent {
        val blacklist = arrayOf("com.facebook.orca",
                "com.facebook.katana")

        val targetedShareIntents = ArrayList<Intent>()
        val intentMetaInfo = ArrayList<HashMap<String, String>>()
        val chooserIntent: Intent

        // Only the action and type are copied, so the query matches every app that accepts
        // plain-text sends, whatever extras the real intent carries.
        val dummyIntent = Intent(shareIntent.action)
        dummyIntent.type = shareIntent.type
        val resInfo = context.packageManager.queryIntentActivities(dummyIntent, 0)
        if (!resInfo.isEmpty()) {
            for (resolveInfo in resInfo) {
                // Skips entries with no activity info and any activity from a blacklisted package.
                if (resolveInfo.activityInfo == null || blacklist.contains(resolveInfo.activityInfo.packageName))
                    continue

                val info = HashMap<String, String>()
                info.put("packageName", resolveInfo.activityInfo.packageName)
                info.put("className", resolveInfo.activityInfo.name)
                info.put("simpleName", resolveInfo.activityInfo.loadLabel(context.packageManager).toString())
                intentMetaInfo.add(info)
            }


            if (!intentMetaInfo.isEmpty()) {
                for (metaInfo in intentMetaInfo) {
                    // Each target gets a clone, so all targets keep the same text and extras but
                    // each can point at its own component.
                    val targetedShareIntent = shareIntent.clone() as Intent

                    targetedShareIntent.`package` = metaInfo["packageName"]
                    // Both keys were always put in the loop above, so the !! lookups find values.
                    targetedShareIntent.setClassName(metaInfo["packageName"]!!, metaInfo["className"]!!)

                    targetedShareIntents.add(targetedShareIntent)
                }

                // The last target becomes the chooser's main intent, and the rest go in as initial
                // intents. With three allowed apps, the third is the main one and the first two
                // are listed alongside it.
                chooserIntent = Intent.createChooser(targetedShareIntents.removeAt(targetedShareIntents.size - 1), context.getString(R.string.action_share))
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toTypedArray<Parcelable>())
                return chooserIntent
            }

        }
        // Reached when nothing resolves or every match is blacklisted; this chooser wraps the
        // original intent without any package filter.
        return Intent.createChooser(shareIntent, context.getString(R.string.action_share))
    }
}
