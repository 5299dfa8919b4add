/*
 * Adapts a list of spaces for a RecyclerView, with one header row at position 0 and one row per
 * space after it, so every item position is one more than its index in the list.
 * onCreateViewHolder and onBindViewHolder both branch on getItemViewType, which makes position 0
 * the header row and every other position a space row. Each space row loads its screenshot with
 * Picasso, shows the name and a colour-coded member count, and has click and share listeners. The
 * header row's click logs an analytics event and asks the hosting MainActivity to open the
 * make-a-call screen. animateTo hands the current list and a target list to the superclass's
 * performAnimations.
 */
package com.altalin.altspacevr.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.altalin.altspacevr.R;
import com.altalin.altspacevr.activities.MainActivity;
import com.altalin.altspacevr.utils.ImageUtil;
import com.altalin.altspacevr.utils.SELogUtil;
import com.altalin.altspacevr.utils.VrCallUtils;
import com.altalin.altspacevr.view.SpaceTemplateImageTransformation;
import com.altalin.altspacevr.vo.SpaceVo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SpacesListAdapter extends SearchableRecyclerViewAdapter {
    /**
     * Sentinel for "no image width supplied"; isImageSizeGiven compares mImageWidth against it to
     * choose the screenshot loading path.
     */
    private static final int INVALID_DIMEN = -1;

    private SELogUtil log = new SELogUtil(SpacesListAdapter.class);
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_HEADER = 1;
    private List<SpaceVo> mSpaces;
    private final SpaceListener mListener;
    private final int mImageWidth;
    private Context mContext;
    private Tracker mTracker;

    public interface SpaceListener {
        void spaceClicked(SpaceViewHolder spaceViewHolder, int position);
    }

    public SpacesListAdapter(List<SpaceVo> spaces, SpaceListener listener, int imageWidth, Context c, Tracker t) {
        // The adapter keeps its own ArrayList copy, so later changes to the caller's list do not
        // alter the rows, and animateTo can cast mSpaces to ArrayList.
        mSpaces = new ArrayList<>(spaces);
        mListener = listener;
        mImageWidth = imageWidth;
        mContext = c;
        mTracker = t;
    }

    /**
     * Replaces the backing list with a copy of the given one; no change notification is sent here,
     * so the visible rows follow the new list only after the RecyclerView is told of the change by
     * other code.
     */
    public void setSpaces(ArrayList<SpaceVo> spaces){
        mSpaces = new ArrayList<>(spaces);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type other than the two below, which getItemViewType never
        // returns.
        RecyclerView.ViewHolder vh = null;
        View v;

        switch (viewType) {
            case TYPE_ITEM:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_spaces_space_item, parent, false);
                vh = new SpaceViewHolder(v);
                break;
            case TYPE_HEADER:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_spaces_header, parent, false);
                vh = new HeaderViewHolder(v);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_ITEM:
                bindSpaceItem((SpaceViewHolder) holder, position);
                break;
            case TYPE_HEADER:
                bindHeader((HeaderViewHolder) holder);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; with three spaces, getItemCount is 4 and positions 1 to 3
        // show spaces 0 to 2.
        if (position == 0) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    private boolean isImageSizeGiven() {
        return mImageWidth != INVALID_DIMEN;
    }

    public void bindSpaceItem(final SpaceViewHolder spaceViewHolder, int position) {
        // Subtracting 1 removes the header offset, so position 1 binds mSpaces.get(0).
        final SpaceVo space = mSpaces.get(position - 1);

        // Add placeholder image whether we have an image URL or not
        Drawable placeholder = ImageUtil.getPlaceholderImage(spaceViewHolder.spaceScreenshot.getContext());
        if (isImageSizeGiven()) {
            // With an explicit image size, invalid URLs fall back to the placeholder
            if (!Patterns.WEB_URL.matcher(space.screenshot_url == null ? "" : space.screenshot_url).matches()) {
                spaceViewHolder.spaceScreenshot.setImageDrawable(placeholder);
            } else {
                // SpaceTemplateImageTransformation is built with the configured width and applied
                // to the downloaded image before it is shown.
                Picasso.with(spaceViewHolder.spaceScreenshot.getContext())
                    .load(space.screenshot_url)
                    .transform(new SpaceTemplateImageTransformation(mImageWidth))
                    .placeholder(placeholder)
                    .into(spaceViewHolder.spaceScreenshot);
            }
        } else {
            // Without a configured width, the URL is passed to Picasso as it is, with no WEB_URL
            // check and no transformation.
            Picasso.with(spaceViewHolder.spaceScreenshot.getContext())
                    .load(space.screenshot_url)
                    .placeholder(placeholder)
                    .into(spaceViewHolder.spaceScreenshot);
        }

        spaceViewHolder.spaceName.setText(space.name);

        // An empty member list shows "0" in white, and any other count is shown in the accent
        // colour on both the text and the person icon. Setting the colour in both branches matters
        // because recycled rows keep the colour from their last bind.
        if (space.members.size() == 0){
            spaceViewHolder.spaceMembers.setTextColor(Color.parseColor("#FFFFFF"));
            spaceViewHolder.spaceMembersIcon.setColorFilter(Color.WHITE);
            spaceViewHolder.spaceMembers.setText(String.valueOf(space.members.size()));
        } else{
            spaceViewHolder.spaceMembers.setTextColor(Color.parseColor("#37f0f7"));
            spaceViewHolder.spaceMembersIcon.setColorFilter(Color.parseColor("#37f0f7"));
            spaceViewHolder.spaceMembers.setText(String.valueOf(space.members.size()));
        }

        spaceViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position when the click happens, not the one captured at bind time, so
                // the listener gets the row's current adapter position. That position includes the
                // header offset.
                mListener.spaceClicked(spaceViewHolder, spaceViewHolder.getAdapterPosition());
            }
        });
        // Logs the share event with category, action and label from string resources first, then
        // starts sharing with the space's sid turned into a string.
        spaceViewHolder.spaceShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send event to GA
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(spaceViewHolder.spaceShareButton.getContext().getString(R.string.category_home))
                        .setAction(spaceViewHolder.spaceShareButton.getContext().getString(R.string.action_home_share))
                        .setLabel(spaceViewHolder.spaceShareButton.getContext().getString(R.string.label_home_card_share_btn))
                        .build());
                // Start the share
                VrCallUtils.INSTANCE.shareSpace(v.getContext(), String.valueOf(space.space_sid));
            }
        });
    }

    protected void bindHeader(final HeaderViewHolder viewHolder) {
        Log.d("bindHeader", "header created");

        // Loads the font from the app's assets on every header bind; createFromAsset throws a
        // RuntimeException if the asset cannot be found.
        Typeface vagboldrounded = Typeface.createFromAsset(mContext.getAssets(), "VAG Rounded Bold.ttf");
        viewHolder.spaceHeaderTitle.setTypeface(vagboldrounded);

        viewHolder.spaceHeaderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(mContext.getString(R.string.category_vrcalls))
                        .setAction(mContext.getString(R.string.action_vrcall_make_a_call))
                        .setLabel(mContext.getString(R.string.label_vrcall_create_header_btn))
                        .build());
                ((MainActivity)mContext).displayMakeACall();
            }
        });
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the header, so an empty space list still shows one row.
        return mSpaces.size() + 1;
    }

    /**
     * Finds the row's views once when the row is created, so binding can reuse them each time the
     * row is recycled.
     */
    public static class SpaceViewHolder extends RecyclerView.ViewHolder {
        public ImageView spaceScreenshot;
        public TextView spaceName;
        public TextView spaceScene;
        public TextView spaceMembers;
        public ImageView spaceMembersIcon;
        private ImageButton spaceShareButton;

        public SpaceViewHolder(View itemView) {
            super(itemView);
            spaceScreenshot = (ImageView) itemView.findViewById(R.id.spaceItemImage);
            spaceName = (TextView) itemView.findViewById(R.id.spaceItemName);
            spaceScene = (TextView) itemView.findViewById(R.id.spaceItemScene);
            spaceMembers = (TextView) itemView.findViewById(R.id.spaceItemPopulationText);
            spaceMembersIcon = (ImageView) itemView.findViewById(R.id.spaceItemPersonIcon);
            spaceShareButton = (ImageButton) itemView.findViewById(R.id.spaceBtnShare);

        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView spaceHeaderTitle;
        private final ImageButton spaceHeaderButton;
        private final RelativeLayout spaceHeaderContainer;

        public HeaderViewHolder(View view) {
            super(view);
            spaceHeaderTitle = (TextView) view.findViewById(R.id.spaceHeaderTitle);
            spaceHeaderButton = (ImageButton) view.findViewById(R.id.spaceHeaderBtn);
            spaceHeaderContainer = (RelativeLayout) view.findViewById(R.id.spaceHeaderContainer);

        }
    }

    public void animateTo(List<SpaceVo> spaces){
        // The raw casts need both lists to be ArrayList at runtime; mSpaces always is, but a
        // caller passing any other List type gets a ClassCastException.
        performAnimations((ArrayList) mSpaces, (ArrayList) spaces);
    }
}
