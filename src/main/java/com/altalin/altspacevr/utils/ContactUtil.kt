/*
 * Builds one contact list cursor from the device's phone and email data rows, and looks up a
 * contact's photo or content URI by id. execute runs two ContentResolver queries with the same
 * filter and ordering, walks them side by side with a CursorJoiner, and copies the one-sided rows
 * into an in-memory MatrixCursor whose columns match the shared query columns.
 */
package com.altalin.altspacevr.utils

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.database.CursorJoiner
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract

import com.altalin.altspacevr.R

class ContactUtil {
    private val phoneProjection = arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
    private val emailProjection = arrayOf(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.CONTACT_ID)

    /**
     * An empty search lists every row with a non-null display_name and data1; any other value adds
     * a substring match, so "an" becomes the argument "%an%" and keeps a name such as "Dana".
     */
    fun execute(ctx: Context, search: String = ""): Cursor {
        var order = "display_name"
        var selection = "display_name is not null and data1 is not null"
        var selectionArgs: Array<String>? = null
        if (search != "") {
            selection = "display_name is not null and data1 is not null and display_name like ?"
            selectionArgs = arrayOf("%" + search + "%")
        }
        // data1 holds the number in phone rows and the address in email rows, so one selection
        // string and one output column serve both queries.
        var cursorPhones = ctx.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection, selection, selectionArgs, order)
        var cursorEmails = ctx.contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emailProjection, selection, selectionArgs, order)
        var cursor: MatrixCursor = MatrixCursor(arrayOf("display_name", "data1", "contact_id"))
        // The joiner compares rows on all three projected columns, so a phone row and an email row
        // only pair as BOTH when name, data1 value and contact id are all equal.
        var cursorsJoiner = CursorJoiner(cursorPhones, phoneProjection, cursorEmails, emailProjection)
        for (joinerResult in cursorsJoiner) {
            // LEFT rows exist only in the phone cursor and RIGHT rows only in the email cursor;
            // BOTH falls into else and adds nothing to the result.
            when (joinerResult) {
                CursorJoiner.Result.LEFT -> {
                    cursor.addRow(arrayOf(cursorPhones.getString(cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)), cursorPhones.getString(cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), cursorPhones.getString(cursorPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID))))
                }
                CursorJoiner.Result.RIGHT -> cursor.addRow(arrayOf(cursorEmails.getString(cursorEmails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY)), cursorEmails.getString(cursorEmails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)), cursorEmails.getString(cursorEmails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID))))
                else -> {}
            }
        }
        // The source cursors can be closed here because addRow copied their strings into the
        // MatrixCursor that is returned.
        cursorPhones.close()
        cursorEmails.close()
        return cursor
    }

    /**
     * Decodes the contact's stored photo from the stream, or the contact_placeholder drawable when
     * openContactPhotoInputStream returns null because the contact has no photo.
     */
    fun getContactPhoto(ctx: Context, id: Long): Bitmap? {
        var contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)
        var photoStream = ContactsContract.Contacts.openContactPhotoInputStream(ctx.contentResolver, contactUri)
        val conf = Bitmap.Config.ARGB_8888
        Bitmap.createBitmap(1, 1, conf)
        return if (photoStream == null) BitmapFactory.decodeResource(ctx.resources, R.drawable.contact_placeholder) else BitmapFactory.decodeStream(photoStream)
    }

    /**
     * Gives the contact's own content URI, the same one getContactPhoto opens, not a separate
     * photo resource URI.
     */
    fun getPhotoUri(ctx: Context, id: Long): Uri? {
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)
    }
}
