/*
 * Feeds a RecyclerView with one header row followed by space cards and event cards drawn from a
 * list of HomeItemVo. Adapter position 0 is always the header, so every item lookup subtracts one
 * from the position and the count adds one. onCreateViewHolder and onBindViewHolder both branch on
 * getItemViewType, which picks the space layout when item_type is "Space" and the event layout
 * otherwise. Card clicks go to a HomeItemListener, and share and header taps send Google Analytics
 * events. The event star button toggles a reminder through AlarmUtils and the static
 * MainActivity.alarmIds collection.
 */
package com.altalin.altspacevr.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.design.widget.Snackbar;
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
import com.altalin.altspacevr.utils.AlarmUtils;
import com.altalin.altspacevr.utils.ImageUtil;
import com.altalin.altspacevr.utils.SELogUtil;
import com.altalin.altspacevr.utils.VrCallUtils;
import com.altalin.altspacevr.view.SpaceTemplateImageTransformation;
import com.altalin.altspacevr.vo.EventVo;
import com.altalin.altspacevr.vo.HomeItemVo;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HomeItemsListAdapter extends SearchableRecyclerViewAdapter {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM_SPACE = 1;
    public static final int TYPE_ITEM_EVENT = 2;
    /**
     * A width of -1 passed to the constructor means no target width. Images then load without
     * SpaceTemplateImageTransformation, and space screenshot URLs are not validated.
     */
    private static final int INVALID_DIMEN = -1;
    private final HomeItemListener mListener;
    private List<HomeItemVo> mHomeItems;
    /**
     * Either INVALID_DIMEN or a pixel width handed to SpaceTemplateImageTransformation.
     */
    private final int mImageWidth;
    private Tracker mTracker;
    /**
     * Must be a MainActivity, because the header click casts it and any other Context throws
     * ClassCastException there. It also supplies the assets for the header typeface.
     */
    private Context mContext;
    private SELogUtil log = new SELogUtil(HomeItemsListAdapter.class);

    public HomeItemsListAdapter(List<HomeItemVo> homeItems, HomeItemListener listener, int imageWidth, Context context, Tracker tracker) {
        // The list is copied into a new ArrayList, so later adds or removes on the caller's list
        // do not change what this adapter shows. animateTo also relies on mHomeItems being an
        // ArrayList.
        mHomeItems = new ArrayList<>(homeItems);
        mListener = listener;
        mImageWidth = imageWidth;
        mContext = context;
        mTracker = tracker;
    }

    /**
     * Replaces the backing list with a fresh ArrayList copy. This method sends no change
     * notification to the RecyclerView.
     */
    public void setHomeItems(ArrayList<HomeItemVo> homeItems) {
        mHomeItems = new ArrayList<>(homeItems);
    }

    /**
     * The item shown at this adapter position, after any search (position 0 is the header).
     */
    public HomeItemVo getHomeItem(int position) {
        return mHomeItems.get(position - 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.adapter_spaces_header, viewGroup, false);
            holder = new HeaderViewHolder(v);
        } else if (viewType == TYPE_ITEM_SPACE) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.adapter_spaces_space_item, viewGroup, false);
            holder = new SpaceViewHolder(v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.adapter_event_item, viewGroup, false);

            holder = new EventViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast in each case matches the holder class built by onCreateViewHolder for the same
        // view type, so both methods must keep their type checks in step.
        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                bindHeader((HeaderViewHolder) holder);
                break;
            case TYPE_ITEM_SPACE:
                bindSpaceItem((SpaceViewHolder) holder, position);
                break;
            case TYPE_ITEM_EVENT:
                bindEventItem((EventViewHolder) holder, position);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header, and position n maps to mHomeItems index n - 1. The match on
        // "Space" is exact and case-sensitive, so any other item_type, including "space", is drawn
        // as an event.
        if (position == 0) {
            return TYPE_HEADER;
        } else if (mHomeItems.get(position - 1).item_type.equals("Space")) {
            return TYPE_ITEM_SPACE;
        } else {
            return TYPE_ITEM_EVENT;
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still shows the header (count 1).
        return mHomeItems.size() + 1;
    }

    private boolean isImageSizeGiven() {
        return mImageWidth != INVALID_DIMEN;
    }

    public void bindSpaceItem(final SpaceViewHolder spaceViewHolder, final int position) {
        // position comes from onBindViewHolder, so list index 0 is adapter position 1.
        final HomeItemVo space = mHomeItems.get(position - 1);
        Drawable placeholder = ImageUtil.getPlaceholderImage(spaceViewHolder.spaceScreenshot.getContext());
        if (isImageSizeGiven()) {
            // With a target width, the screenshot URL must match Android's WEB_URL pattern before
            // Picasso loads it. A null URL is tested as "" and fails, so the card shows the
            // placeholder instead.
            Pattern urlPattern = Patterns.WEB_URL;
            Matcher matcher = urlPattern.matcher(space.item.screenshot_url == null ? "" : space.item.screenshot_url);
            if (!matcher.matches()) {
                spaceViewHolder.spaceScreenshot.setImageDrawable(placeholder);
            } else {
                Picasso.with(spaceViewHolder.spaceScreenshot.getContext())
                        .load(space.item.screenshot_url)
                        .transform(new SpaceTemplateImageTransformation(mImageWidth))
                        .placeholder(placeholder)
                        .into(spaceViewHolder.spaceScreenshot);
            }
        } else {
            // Without a target width, the URL goes straight to Picasso, unchecked and
            // untransformed.
            Picasso.with(spaceViewHolder.spaceScreenshot.getContext())
                    .load(space.item.screenshot_url)
                    .placeholder(placeholder)
                    .into(spaceViewHolder.spaceScreenshot);
        }
        spaceViewHolder.spaceName.setText(space.item.name);
        // Zero members draws the count and person icon in white, while one or more draws both in
        // #37f0f7. The count text itself is the same in both branches.
        if (space.item.members.size() == 0) {
            spaceViewHolder.spaceMembers.setTextColor(Color.parseColor("#FFFFFF"));
            spaceViewHolder.spaceMembersIcon.setColorFilter(Color.WHITE);
            spaceViewHolder.spaceMembers.setText(String.valueOf(space.item.members.size()));
        } else {
            spaceViewHolder.spaceMembers.setTextColor(Color.parseColor("#37f0f7"));
            spaceViewHolder.spaceMembersIcon.setColorFilter(Color.parseColor("#37f0f7"));
            spaceViewHolder.spaceMembers.setText(String.valueOf(space.item.members.size()));
        }
        spaceViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time rather than using the bound position,
                // so the listener reports the row's current place after insertions or removals.
                // The value still includes the header offset, so getHomeItem maps it back to the
                // item.
                mListener.homeItemClicked(spaceViewHolder, spaceViewHolder.getAdapterPosition());
            }
        });
        spaceViewHolder.spaceShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(spaceViewHolder.spaceShareButton.getContext().getString(R.string.category_home))
                        .setAction(spaceViewHolder.spaceShareButton.getContext().getString(R.string.action_home_share))
                        .setLabel(spaceViewHolder.spaceShareButton.getContext().getString(R.string.label_home_card_share_btn))
                        .build());
                // The analytics hit is sent first, then the share uses space_sid converted to a
                // string.
                VrCallUtils.INSTANCE.shareSpace(view.getContext(), String.valueOf(space.item.space_sid));
            }
        });
    }

    /**
     * Binds an event item view holder
     */
    public void bindEventItem(final EventViewHolder eventViewHolder, final int position) {
        final HomeItemVo event = mHomeItems.get(position - 1);

        // Stored on the holder so setReminderFromMainActivity, called from the star button, can
        // read the event id and build an EventVo without a position.
        eventViewHolder.event = event;

        eventViewHolder.eventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(eventViewHolder.spaceName.getContext().getString(R.string.category_events))
                        .setAction(eventViewHolder.spaceName.getContext().getString(R.string.action_event_share))
                        .setLabel(eventViewHolder.spaceName.getContext().getString(R.string.label_event_card_share_btn))
                        .build());
                VrCallUtils.INSTANCE.shareEvent(view.getContext(), String.valueOf(event.item.event_id));
            }
        });

        // if the alarm id is already in the list, highlight the alarm icon
        if (MainActivity.alarmIds.contains(""+event.item.event_id)) {
            // alarmIds is searched with the event id as a string, hence the "" + id conversion.
            // The same check in setReminderFromMainActivity decides whether a tap sets or removes
            // the reminder.
            eventViewHolder.statusIconUpcoming.setImageResource(R.drawable.star_full);
        } else {
            eventViewHolder.statusIconUpcoming.setImageResource(R.drawable.star_outline);
        }

        // set up preview image
        Drawable placeholder = ImageUtil.getPlaceholderImage(eventViewHolder.spaceName.getContext());
        // Same width rule as space cards, but the preview URL is not checked against WEB_URL here.
        if (isImageSizeGiven()) {
            Picasso.with(eventViewHolder.thumbnail.getContext())
                    .load(event.item.preview_image_url)
                    .transform(new SpaceTemplateImageTransformation(mImageWidth))
                    .placeholder(placeholder)
                    .into(eventViewHolder.thumbnail);
        } else {
            Picasso.with(eventViewHolder.thumbnail.getContext())
                    .load(event.item.preview_image_url)
                    .placeholder(placeholder)
                    .into(eventViewHolder.thumbnail);
        }

        eventViewHolder.spaceName.setText(event.item.name);

        eventViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As for space cards, the position is read at click time so it reflects the row's
                // current place.
                mListener.homeItemClicked(eventViewHolder, eventViewHolder.getAdapterPosition());
            }
        });

        eventViewHolder.statusIconUpcoming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setReminderFromMainActivity(view, eventViewHolder);
            }
        });

        // get the start date for the event
        Date statusTime = new Date();
        // statusTime starts as the current time. If start_time cannot be parsed, the difference to
        // now is 0 minutes, which passes the under-30-minutes test below, so the card is shown as
        // live.
        SimpleDateFormat eventTimeFormat;
        // Expects a timestamp with a T separator, milliseconds and a zone offset. Locale.US keeps
        // parsing independent of the device language.
        eventTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
        try {
            statusTime = eventTimeFormat.parse(event.item.start_time);
        } catch (ParseException e) {
            log.e(e,"setupViews");
        }

        // setup the status text view
        Calendar statusCal = Calendar.getInstance();
        statusCal.setTime(statusTime);
        Calendar currentCal = Calendar.getInstance();

        // Live when the start is already past or under 30 whole minutes away. Integer division
        // truncates the minutes, so 29 minutes 59 seconds ahead (1,799,000 ms → 1799 s → 29) still
        // counts as live, while exactly 30 minutes does not.
        if (statusCal.before(currentCal) || (statusCal.getTimeInMillis() - currentCal.getTimeInMillis()) / 1000 / 60 < 30) {

            // set status text to Event Live
            // show population view

            eventViewHolder.statusTextView.setText(R.string.event_live_now);
            eventViewHolder.statusTextView.setTextColor(eventViewHolder.spaceName.getContext().getResources().getColor(R.color.accent));
            eventViewHolder.eventPopulationText.setVisibility(View.VISIBLE);
            eventViewHolder.eventPersonIcon.setVisibility(View.VISIBLE);
            // Starts at "0" and is replaced only when pending_space has members, so the catch
            // branch below shows 0.
            eventViewHolder.eventPopulationText.setText("0");

            // test population
            try {
                // Any null along pending_space.space.members throws NullPointerException, which
                // the catch turns into a white 0 count. A positive count uses #37f0f7 as on space
                // cards.
                if (event.item.pending_space.space.members.size() > 0) {
                    eventViewHolder.eventPopulationText.setText(String.valueOf(event.item.pending_space.space.members.size()));
                    eventViewHolder.eventPopulationText.setTextColor(Color.parseColor("#37f0f7"));
                    eventViewHolder.eventPersonIcon.setColorFilter(Color.parseColor("#37f0f7"));
                } else {
                    eventViewHolder.eventPopulationText.setTextColor(Color.parseColor("#FFFFFF"));
                    eventViewHolder.eventPersonIcon.setColorFilter(Color.WHITE);
                }
            } catch (NullPointerException e) {
                eventViewHolder.eventPopulationText.setTextColor(Color.WHITE);
                eventViewHolder.eventPersonIcon.setColorFilter(Color.WHITE);
            }

        } else {

            // Only events at least 30 whole minutes ahead reach here. The population views are
            // hidden and the status text is white.
            eventViewHolder.statusIconUpcoming.setVisibility(View.VISIBLE);
            eventViewHolder.eventPersonIcon.setVisibility(View.GONE);
            eventViewHolder.eventPopulationText.setVisibility(View.GONE);
            eventViewHolder.statusTextView.setTextColor(Color.WHITE);

            // Whole seconds until the start.
            long timeleft = (statusCal.getTimeInMillis() - currentCal.getTimeInMillis()) / 1000;
            if(timeleft < 60) {
                eventViewHolder.statusTextView.setText(R.string.event_live_less_than_minute);
            } else {
                // Minutes as a fraction. From 30 to just under 59 the count is shown in minutes,
                // so 58.6 minutes still reads as 59 minutes.
                double minutesleft = timeleft/60.0;
                // 30 is included, 59 is not. For example, 45.4 minutes rounds to 45 and the same number
                // picks the plural form.
                if(minutesleft >= 30 && minutesleft < 59) {
                    // minutes
                    eventViewHolder.statusTextView.setText(
                            eventViewHolder.spaceName.getContext().getResources().getQuantityString(R.plurals.event_live_in_minutes_short,
                                    (int)Math.round(minutesleft), Math.round(minutesleft)));
                } else {
                    // hours
                    double hoursleft = minutesleft/60.0;
                    // From 59 minutes on, the value is shown in rounded hours. For example, 59
                    // minutes is 0.98 hours and rounds to 1, 90 minutes is 1.5 and rounds to 2,
                    // and 11.6 hours rounds to 12.
                    if(hoursleft < 12) {
                        eventViewHolder.statusTextView.setText(
                                eventViewHolder.spaceName.getContext().getResources().getQuantityString(
                                        R.plurals.event_live_in_hours_short, (int)Math.round(hoursleft), Math.round(hoursleft)));
                    } else {
                        // set up date
                        DateFormat hourFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy h:mm a");
                        // Twelve hours or more shows the full start date and time. This format has
                        // no Locale, so day and month names follow the device's default locale.
                        eventViewHolder.statusTextView.setText(hourFormat.format(statusCal.getTime()));
                    }
                }
            }
        }
    }


    /**
     * Sets a reminder from main activity
     */
    public void setReminderFromMainActivity(View v, final EventViewHolder svh) {

        // svh.event is set in bindEventItem, so this must only be called for a holder that has
        // been bound.
        log.d("click button from main activity");
        log.d("event id: " + svh.event.item.event_id);

        // Membership in alarmIds decides the toggle: absent sets a reminder (analytics value 1),
        // and present removes it (analytics value 0). v must be the star ImageButton, since both
        // branches cast it to one.
        if (!MainActivity.alarmIds.contains(""+svh.event.item.event_id)) {

            // GA
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(v.getContext().getString(R.string.category_events))
                    .setAction(v.getContext().getString(R.string.action_event_reminder))
                    .setLabel(v.getContext().getString(R.string.label_event_card_reminder_btn))
                    .setValue(1)
                    .build());

            // set the alarm icon
            ((ImageButton)v).setImageResource(R.drawable.star_full);


            // set up undo snackbar
            final Context context = v.getContext();
            // Final copies let the anonymous UNDO listener reach the button and context, since the
            // parameter v is not final.
            final View vButton = v;

            // The snackbar is anchored to the star button's parent view. UNDO resets the star to
            // outline and removes the alarm by event id.
            Snackbar undoDeleteSnackbar = Snackbar
                    .make((View)v.getParent(), "Reminder set.", Snackbar.LENGTH_LONG)
                    .setAction("UNDO", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Snackbar snackbar = Snackbar.make((View)view.getParent(), "Reminder deleted.", Snackbar.LENGTH_SHORT);
                            snackbar.show();

                            ((ImageButton)vButton).setImageResource(R.drawable.star_outline);
                            AlarmUtils.removeAlarm(svh.event.item.event_id, context);
                        }
                    });

            undoDeleteSnackbar.show();
            // The alarm is set after the snackbar is shown, from an EventVo built from the home
            // item.
            AlarmUtils.setAlarm(getEventFromHomeItem(svh.event), v.getContext());

        } else {

            // GA - Disabling button
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(v.getContext().getString(R.string.category_events))
                    .setAction(v.getContext().getString(R.string.action_event_reminder))
                    .setLabel(v.getContext().getString(R.string.label_event_card_reminder_btn))
                    .setValue(0)
                    .build());
            // set icon to default
            ((ImageButton)v).setImageResource(R.drawable.star_outline);

            // The icon is reset before the alarm is removed, and the confirmation snackbar
            // follows.
            AlarmUtils.removeAlarm(svh.event.item.event_id, v.getContext());
            log.d("remove from button");

            // show snackbar
            Snackbar snackbar = Snackbar
                    .make((View)v.getParent(), "Reminder deleted.", Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    /**
     * Converts a HomeItem to an EventVo
     * @param event the HomeItemVo
     */
    private EventVo getEventFromHomeItem(HomeItemVo event) {

        // Passes the nine item fields to EventVo's constructor in its parameter order, so a change
        // to that constructor must be mirrored here.
        return new EventVo(event.item.event_id, event.item.preview_image_url,
                event.item.description, event.item.name, event.item.start_time, event.item.duration,
                event.item.event_organizer_name, event.item.is_featured, event.item.pending_space);
    }

    protected void bindHeader(final HeaderViewHolder holder) {
        Log.d("bindHeader", "header created");
        // The font is loaded from assets on every header bind, and the file name must match an
        // asset exactly.
        Typeface vagboldrounded = Typeface.createFromAsset(mContext.getAssets(), "VAG Rounded Bold.ttf");
        holder.spaceHeaderTitle.setTypeface(vagboldrounded);

        holder.spaceHeaderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The analytics hit goes out before control passes to
                // MainActivity.displayMakeACall.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(mContext.getString(R.string.category_vrcalls))
                        .setAction(mContext.getString(R.string.action_vrcall_make_a_call))
                        .setLabel(mContext.getString(R.string.label_vrcall_create_header_btn))
                        .build());
                ((MainActivity)mContext).displayMakeACall();
            }
        });
    }

    public void animateTo(List<HomeItemVo> spaces) {
        // The raw cast holds for mHomeItems because it is only ever assigned a new ArrayList. The
        // spaces argument must itself be an ArrayList, or the cast throws ClassCastException.
        performAnimations((ArrayList) mHomeItems, (ArrayList) spaces);
    }

    /**
     * Holds the views of a space card, looked up once by id when the holder is created.
     * spaceShareButton is private but reachable from the enclosing adapter.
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

    /**
     * The thumbnail, name, status and population views used in bindEventItem come from
     * EventsListAdapter.ViewHolder. This class only adds the bound HomeItemVo.
     */
    public static class EventViewHolder extends EventsListAdapter.ViewHolder {
        private HomeItemVo event;

        public EventViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * spaceHeaderContainer takes the click that opens the make-a-call screen, and the title
     * receives the custom typeface.
     */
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

    /**
     * Receives the clicked holder and its adapter position, which counts the header, so the
     * position should go to getHomeItem rather than index the list directly.
     */
    public interface HomeItemListener {
        void homeItemClicked(RecyclerView.ViewHolder holder, int position);
    }
}
