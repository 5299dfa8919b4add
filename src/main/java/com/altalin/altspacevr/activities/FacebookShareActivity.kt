/*
 * Shows a Facebook link-share dialog built from the launching intent's extras, then closes.
 * onCreate reads the subject, text, content URL and image URL, starts the SDK and passes the built
 * ShareLinkContent to a ShareDialog. If links cannot be shown or setup throws, the activity
 * finishes at once. When the dialog returns, onActivityResult forwards the result to the callback
 * manager created in onCreate and then finishes.
 */
package com.altalin.altspacevr.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

class FacebookShareActivity : Activity() {
    companion object {

        /**
         * These keys carry the link target and preview image; title and description come from the
         * standard Intent.EXTRA_SUBJECT and Intent.EXTRA_TEXT.
         */
        val EXTRA_CONTENT_URL = "content_url"
        val EXTRA_IMAGE_URL = "image_url"
    }

    /**
     * Created in onCreate; onActivityResult dereferences it with !!, so it must exist before the
     * dialog returns.
     */
    private var mFBCallbackManager: CallbackManager? = null
    private var mFBShareDialog: ShareDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val contentTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT)
        val contentDescription = intent.getStringExtra(Intent.EXTRA_TEXT)
        val contentURL = intent.getStringExtra(EXTRA_CONTENT_URL)
        val imageURL = intent.getStringExtra(EXTRA_IMAGE_URL)

        try {

            FacebookSdk.sdkInitialize(this.applicationContext)
            mFBCallbackManager = CallbackManager.Factory.create()
            mFBShareDialog = ShareDialog(this)
            // When the dialog cannot show link content, nothing is shared and the activity
            // finishes.
            if (ShareDialog.canShow(ShareLinkContent::class.java)) {

                // Each field is set only when its extra is present, so absent extras leave the
                // builder's defaults.
                val builder = ShareLinkContent.Builder()

                if (contentTitle != null)
                    builder.setContentTitle(contentTitle)

                if (contentDescription != null)
                    builder.setContentDescription(contentDescription)

                if (contentURL != null)
                    builder.setContentUrl(Uri.parse(contentURL))


                if (imageURL != null) {
                    builder.setImageUrl(Uri.parse(imageURL))
                }
                mFBShareDialog!!.show(builder.build())
            } else {
                finish()
            }
        } catch (ex: Exception) {
            // Failures in SDK setup or in showing the dialog are printed, and the activity
            // finishes.
            ex.printStackTrace()
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        mFBCallbackManager!!.onActivityResult(requestCode, resultCode, data)
        // The share dialog has returned, shared or cancelled: nothing is left to show here.
        finish()
    }
}
