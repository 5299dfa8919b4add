/*
 * Shows device contacts from a Cursor holding display name, phone number and contact id columns,
 * with an alphabet header letter on the first row of each initial. A null cursor is replaced by an
 * empty MatrixCursor with the same columns, so the rest of the code never checks for null. The
 * first row of each letter is worked out once in the constructor. Tapping a row inside a
 * ContactsListActivity toggles the contact in the caller's selectedContacts list, tells the
 * activity, and redraws that row's checkmark. Binding and the letter scan both move the shared
 * cursor's position, so every read is preceded by a moveToPosition.
 */
package com.altalin.altspacevr.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altalin.altspacevr.R;
import com.altalin.altspacevr.activities.ContactsListActivity;
import com.altalin.altspacevr.vo.Contact;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;

public class ContactsListAdapter extends RecyclerView.Adapter<ContactsListAdapter.ViewHolder>{
    private final String mDBNameField = ContactsContract.Data.DISPLAY_NAME;
    private final String mDBContactItem = ContactsContract.CommonDataKinds.Phone.NUMBER;
    private final String mDBContactID = ContactsContract.Data.CONTACT_ID;
    private int mDBNameFieldIndex;
    private int mDBContactItemIndex;
    private int mDBContactIDIndex;
    private Cursor mDataset;
    /**
     * The caller's own list, kept by reference and changed in place, so the caller sees each
     * selection change; entries are phone numbers, not contact ids.
     */
    private List<String> selectedContacts;
    private boolean firstIteration;
    private Context ctx;
    private char leadingLetter;
    private HashMap<String,Integer> letters;
    private  ViewHolder currentViewHolder;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView contactName;
        public TextView contactItem;
        public CircleImageView contactImage;
        public ImageView checkmarkOverlay;
        public TextView leadingLetterText;
        public LinearLayout contactRow;
        public ViewHolder(View v) {
            super(v);
            contactName = (TextView)v.findViewById(R.id.contactText);
            contactItem = (TextView)v.findViewById(R.id.contactPhoneNumber);
            contactImage = (CircleImageView)v.findViewById(R.id.contactImage);
            checkmarkOverlay = (ImageView)v.findViewById(R.id.checkmarkImage);
            leadingLetterText = (TextView)v.findViewById(R.id.leadingLetterText);
            contactRow = (LinearLayout)v.findViewById(R.id.contactRow);

        }

    }

    public ContactsListAdapter(Cursor contacts, Context context, List<String> contactsSelected) {

        mDataset = contacts;
        if(mDataset !=null)
            mDataset.moveToFirst();
        else
            mDataset = new MatrixCursor(new String[]{mDBNameField, mDBContactItem, mDBContactID});

        // getColumnIndex returns -1 for a column the cursor lacks; these indices are read on every
        // bind and during the letter scan.
        mDBNameFieldIndex = mDataset.getColumnIndex(mDBNameField);
        mDBContactItemIndex = mDataset.getColumnIndex(mDBContactItem);
        mDBContactIDIndex = mDataset.getColumnIndex(mDBContactID);
        selectedContacts = contactsSelected;
        ctx=context;

        firstIteration = true;
        //Storing the positioning of each leading letter to be used as delimiters
        letters = new HashMap<String, Integer>();
        // Must run after the column indices and the letters map exist, since the scan uses both.
        getLeadingLetterPositions();
    }

    @Override
    public ContactsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.adapter_contact_view_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        mDataset.moveToPosition(position);
        currentViewHolder = holder;

        final String contactName = mDataset.getString(mDBNameFieldIndex);
        final String contactPhoneOrEmailAddr = mDataset.getString(mDBContactItemIndex);
        final String contactID = mDataset.getString(mDBContactIDIndex);

        holder.contactName.setText(contactName);
        holder.contactItem.setText(contactPhoneOrEmailAddr);
        setContactImage(holder, contactID, contactPhoneOrEmailAddr);
        setLeadingLetter(holder, contactName, position);
        holder.contactRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection only works when the adapter was built with a ContactsListActivity
                // context; with any other context a tap does nothing.
                if(ctx instanceof ContactsListActivity) {
                    // The raw contact id string is wrapped as a Uri; selectContact later passes
                    // getPhotoUri().toString() to setContactImage, which parses that value as a
                    // long.
                    Contact currentContact = new Contact(contactName, contactPhoneOrEmailAddr, Uri.parse(contactID));
                    selectContact(holder, currentContact);

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.getCount();
    }

    public void getLeadingLetterPositions(){
        for(int i=0;i<mDataset.getCount();i++){
            mDataset.moveToPosition(i);
            String firstLetter = String.valueOf(mDataset.getString(mDBNameFieldIndex).charAt(0));
            // Keeps only the first row index for each initial, compared case-sensitively by exact
            // character. Example: Adam, Alice, Bob gives {A=0, B=2}.
            if(!letters.containsKey(firstLetter)){
                letters.put(firstLetter, i);
            }
        }
        Log.d("letterPositions", letters.toString());
    }

    public void setLeadingLetter(ViewHolder holder, String contactName, int position){

        //Displaying the leading letter of a name if the position matches any of the leading letter positions
        if(letters.containsValue(position)){
            String firstLetter = String.valueOf(contactName.charAt(0));
            holder.leadingLetterText.setText(firstLetter);
            Log.d("bindLetterPosition", String.valueOf(position));
        }
        else
            holder.leadingLetterText.setText("");
    }

    public void setContactImage(ViewHolder holder, String id, String phoneNumberOrEmail){

        // The id is parsed as a long and built into a contact content URI for Picasso; a
        // placeholder shows until the photo loads or if none exists.
        Picasso.with(ctx)
                .load(getPhotoUri(Long.parseLong(id)))
                .placeholder(R.drawable.contact_placeholder)
                .into(holder.contactImage);

        // The checkmark is keyed by phone number, so two rows sharing a number are checked or
        // unchecked together.
        if(selectedContacts.contains(phoneNumberOrEmail)){
            holder.checkmarkOverlay.setVisibility(View.VISIBLE);
        }else
            holder.checkmarkOverlay.setVisibility(View.INVISIBLE);
    }

    public void selectContact(ViewHolder holder, Contact currentContact){

        // Toggles the selection: the number is added to or removed from selectedContacts, and the
        // activity is told which Contact changed.
        if(selectedContacts.contains(currentContact.getContactItem())) {
            selectedContacts.remove(currentContact.getContactItem());
            ((ContactsListActivity) ctx).removeContact(currentContact);
            Log.d("contactRemoved", currentContact.getName());

        }
        else {
            selectedContacts.add(currentContact.getContactItem());
            ((ContactsListActivity) ctx).addContact(currentContact);
            Log.d("contactAdded", currentContact.getName());
        }
        Log.d("a Contact", currentContact.getName());
        // Redraws only this holder's checkmark right away, without notifying the adapter.
        setContactImage(holder, currentContact.getPhotoUri().toString(), currentContact.getContactItem());

    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<String> getSelectedContacts(){
        return selectedContacts;
    }


    private Uri getPhotoUri(Long id) {

        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        return uri;
    }
}
