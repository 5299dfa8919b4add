/*
 * Sends a contact an invitation email through the Mandrill API, off the calling thread. sendInvite
 * starts an AsyncTask whose background step builds the message and makes the network call, so the
 * caller returns at once and never learns whether the send worked.
 */
package com.altalin.altspacevr.utils

import android.os.AsyncTask

import com.microtripit.mandrillapp.lutung.MandrillApi
import com.microtripit.mandrillapp.lutung.model.MandrillApiError
import com.microtripit.mandrillapp.lutung.view.MandrillMessage
import com.altalin.altspacevr.AltspaceVrApplication
import com.altalin.altspacevr.R
import com.altalin.altspacevr.vo.Contact

import java.io.IOException

object EmailUtils {
    fun sendInvite(invitee: Contact, inviteMessage: String, inviterName: String, activityName: String) {
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                // The API root URL comes from the mandrill_root_url string resource, read through
                // the application instance.
                val mandrillApi = MandrillApi("YOUR_MANDRILL_API_KEY", AltspaceVrApplication.getInstance().getString(R.string.mandrill_root_url))

                val message = MandrillMessage()
                message.setSubject("Join my VR Call - " + activityName)
                // The invite text is sent as HTML, and setAutoText asks Mandrill to derive the
                // plain-text part from it.
                message.setHtml(inviteMessage)
                message.setAutoText(true)
                message.setFromEmail("noreply@sender.example")
                message.setFromName(inviterName)
                val recipients = ArrayList<MandrillMessage.Recipient>()
                val recipient = MandrillMessage.Recipient()
                // The contact's contactItem is used as the recipient email address, so it must
                // hold an address rather than a phone number.
                recipient.setEmail(invitee.contactItem)
                recipient.setName(invitee.name)
                recipients.add(recipient)
                message.setTo(recipients)
                message.setPreserveRecipients(true)

                // Mandrill and IO failures are only printed and then swallowed, so a failed send
                // leaves nothing for the caller to check.
                try {
                    mandrillApi.messages().send(message, false)
                } catch (mandrillApiError: MandrillApiError) {
                    mandrillApiError.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                return null
            }
        }.execute()
    }
}
