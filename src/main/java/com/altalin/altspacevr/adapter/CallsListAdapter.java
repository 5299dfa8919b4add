/*
 * Binds a list of CallVo objects to RecyclerView rows, showing each call's screenshot, name,
 * direction icon, invitee text and member count, and forwards row taps to a CallsListener. The
 * adapter works on its own ArrayList copy of the calls. animateTo brings that copy in line with a
 * new list through removeItem, addItem and moveItem, and each of those sends a matching notify
 * call so RecyclerView can animate the change. onBindViewHolder reads the context stored by
 * onCreateViewHolder, so a holder must be created before any row is bound, which RecyclerView
 * guarantees.
 */
package com.altalin.altspacevr.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalin.altspacevr.R;
import com.altalin.altspacevr.utils.DatabaseUtils;
import com.altalin.altspacevr.utils.ImageUtil;
import com.altalin.altspacevr.utils.SELogUtil;
import com.altalin.altspacevr.utils.VrCallUtils;
import com.altalin.altspacevr.view.SpaceTemplateImageTransformation;
import com.altalin.altspacevr.vo.CallVo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CallsListAdapter extends RecyclerView.Adapter<CallsListAdapter.CallsViewHolder>{

    public static class CallsViewHolder extends RecyclerView.ViewHolder {
        public ImageView spaceScreenshot;
        public ImageView lockIcon;
        public TextView callName;
        public TextView inviteesText;
        public ImageView sentOrReceivedIcon;
        public TextView inviteeCount;
        public ImageView callsPersonIcon;

        public CallsViewHolder(View itemView) {
            super(itemView);

            spaceScreenshot = (ImageView) itemView.findViewById(R.id.hangouts_list_adapter_hangout_screenshot_imageview);
            lockIcon = (ImageView) itemView.findViewById(R.id.lockIcon);
            callName = (TextView) itemView.findViewById(R.id.hangoutsItemName);
            inviteesText = (TextView) itemView.findViewById(R.id.hangoutsItemInvitees);
            sentOrReceivedIcon = (ImageView) itemView.findViewById(R.id.sentOrReceivedIcon);
            inviteeCount = (TextView) itemView.findViewById(R.id.callMemberCount);
            callsPersonIcon = (ImageView) itemView.findViewById(R.id.callsPersonIcon);
        }
    }

    public interface CallsListener {
        public void callClicked(CallsViewHolder rowView, int position);
    }

    private SELogUtil log = new SELogUtil(CallsListAdapter.class);
    private ArrayList<CallVo> mCalls;
    private Context context;
    private final CallsListener mListener;
    /**
     * Width handed to SpaceTemplateImageTransformation; INVALID_DIMEN (-1) means no width was
     * given, so images load without a transformation and without the URL check.
     */
    private final int mImageWidth;

    private static final int INVALID_DIMEN = -1;

    public CallsListAdapter(ArrayList<CallVo> calls, CallsListener listener, int imageWidth) {
        mCalls = new ArrayList<>(calls);
        mListener = listener;
        mImageWidth = imageWidth;
    }

    public CallsListAdapter(ArrayList<CallVo> calls, CallsListener listener) {
        this(calls, listener, INVALID_DIMEN);
    }

    /**
     * Replaces the copy without any notify call, so the rows on screen only change once the caller
     * notifies the adapter.
     */
    public void setCalls(ArrayList<CallVo> calls) {
        mCalls = new ArrayList<>(calls);
    }

    @Override
    public CallsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.adapter_hangouts_hangout_item, viewGroup, false);
        // Stored on every holder creation because onBindViewHolder needs a context to build the
        // placeholder drawable.
        context = viewGroup.getContext();
        return new CallsViewHolder(v);
    }

    private boolean isImageSizeGiven() {
        return mImageWidth != INVALID_DIMEN;
    }

    @Override
    public void onBindViewHolder(final CallsViewHolder callsViewHolder, int i) {
        final CallVo call = mCalls.get(i);
        Drawable placeholderImage = ImageUtil.getPlaceholderImage(context);
        if (isImageSizeGiven()){
            // With a width given, image_large must match the WEB_URL pattern or the placeholder is
            // shown and Picasso is never called; the no-width branch below skips this check.
            if(!Patterns.WEB_URL.matcher(call.image_large).matches()){
                callsViewHolder.spaceScreenshot.setImageDrawable(placeholderImage);
            }
            else {
                Picasso.with(callsViewHolder.spaceScreenshot.getContext())
                        .load(call.image_large)
                        .transform(new SpaceTemplateImageTransformation(mImageWidth))
                        .placeholder(placeholderImage)
                        .into(callsViewHolder.spaceScreenshot);
            }
        } else {
            Picasso.with(callsViewHolder.spaceScreenshot.getContext())
                    .load(call.image_large)
                    .placeholder(placeholderImage)
                    .into(callsViewHolder.spaceScreenshot);
        }
        callsViewHolder.callName.setText(call.name);
        //Displaying drawable based on sent or received invite
        if (call.is_received_invite)
            callsViewHolder.sentOrReceivedIcon.setImageResource(R.drawable.icon_incoming_call);
        else
            callsViewHolder.sentOrReceivedIcon.setImageResource(R.drawable.icon_outgoing_call);
        //Notify the listener when the call item is clicked
        callsViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is read at click time rather than the bind-time index, so a
                // row that has moved since it was bound reports its current position.
                mListener.callClicked(callsViewHolder, callsViewHolder.getAdapterPosition());
            }
        });
        //Displaying invitees names for sent invites, or the inviter for received ones
        ArrayList<String> invitees = new DatabaseUtils(callsViewHolder.inviteesText.getContext()).getInviteesForCallId(call.hangout_id);
        if (!call.is_received_invite) {
            if(invitees != null)
                callsViewHolder.inviteesText.setText("Invites have been sent to " + DatabaseUtils.getCommaSeparatedInviteesFromArrayList(invitees));
            else
                callsViewHolder.inviteesText.setText(R.string.no_invites_sent);
        }
            else
                callsViewHolder.inviteesText.setText("You received an invite from " + VrCallUtils.INSTANCE.getInviterName(call.name));

        // A non-zero member count is drawn in cyan together with the person icon, while an empty
        // space shows "0" in white.
        if(call.space.members.size()>0){
            callsViewHolder.inviteeCount.setText(Integer.toString(call.space.members.size()));
            callsViewHolder.inviteeCount.setTextColor(Color.parseColor("#37f0f7"));
            callsViewHolder.callsPersonIcon.setColorFilter(Color.parseColor("#37f0f7"));
        }else{
            callsViewHolder.inviteeCount.setText("0");
            callsViewHolder.inviteeCount.setTextColor(Color.parseColor("#FFFFFF"));
            callsViewHolder.callsPersonIcon.setColorFilter(Color.parseColor("#FFFFFF"));
        }
    }

    @Override
    public int getItemCount() {
        return mCalls.size();
    }

    public CallVo getCall(int position) {
        return mCalls.get(position);
    }

    /**
     * The order matters: removals first leave only calls that are also in the new list, additions
     * then insert at their target indices, and moves finally fix the order. Example: [A,B,C] to
     * [C,A,D] removes B giving [A,C], adds D at 2 giving [A,C,D], then moves A from 0 to 1 giving
     * [C,A,D]. Matching uses CallVo's equals.
     */
    public void animateTo(List<CallVo> calls) {

        applyAndAnimateRemovals(calls);
        applyAndAnimateAdditions(calls);
        applyAndAnimateMovedItems(calls);
    }

    private void applyAndAnimateRemovals(List<CallVo> newCalls) {
        // Walks backwards so that removing index i never shifts an index still to be visited.
        for (int i = mCalls.size() - 1; i >= 0; i--) {
            final CallVo call = mCalls.get(i);
            if (!newCalls.contains(call)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<CallVo> newCalls) {
        for (int i = 0, count = newCalls.size(); i < count; i++) {
            final CallVo call = newCalls.get(i);
            if (!mCalls.contains(call)) {
                // Inserting in ascending order keeps the index in range: by step i every earlier
                // new call is already in mCalls, so its size is at least i.
                addItem(i, call);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<CallVo> newCalls) {
        for (int toPosition = newCalls.size() - 1; toPosition >= 0; toPosition--) {
            final CallVo call = newCalls.get(toPosition);
            final int fromPosition = mCalls.indexOf(call);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    public CallVo removeItem(int position) {
        final CallVo call = mCalls.remove(position);
        notifyItemRemoved(position);
        return call;
    }

    public void addItem(int position, CallVo call) {
        mCalls.add(position, call);
        notifyItemInserted(position);
    }

    /**
     * Removes before inserting, so toPosition is counted in the shortened list, which is the same
     * meaning notifyItemMoved uses.
     */
    public void moveItem(int fromPosition, int toPosition) {
        final CallVo call = mCalls.remove(fromPosition);
        mCalls.add(toPosition, call);
        notifyItemMoved(fromPosition, toPosition);
    }

}
