/*
 * Backs a RecyclerView of event cards. Each row shows a preview image, the event name, a share
 * button and a reminder star. It also shows either a live badge with a member count or the time
 * left until the start. Rows are bound from a private copy of the event list, and animateTo
 * reshapes that copy in place through remove, add and move steps so the RecyclerView can animate
 * the change. Click handlers are set again on every bind; card taps go to the OnItemClickListener,
 * while share and reminder taps also send an analytics event through the Tracker. The reminder
 * star reads its state from MainActivity.alarmIds and changes alarms through AlarmUtils.
 */
package com.altalin.altspacevr.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.altalin.altspacevr.R;
import com.altalin.altspacevr.activities.MainActivity;
import com.altalin.altspacevr.interfaces.OnItemClickListener;
import com.altalin.altspacevr.utils.AlarmUtils;
import com.altalin.altspacevr.utils.ImageUtil;
import com.altalin.altspacevr.utils.SELogUtil;
import com.altalin.altspacevr.utils.VrCallUtils;
import com.altalin.altspacevr.view.SpaceTemplateImageTransformation;
import com.altalin.altspacevr.vo.EventVo;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventsListAdapter extends RecyclerView.Adapter<EventsListAdapter.ViewHolder> {
    /**
     * Width value that means no width was given; with it, preview images load without the resizing
     * transformation.
     */
    private static final int INVALID_DIMEN = -1;
    private final OnItemClickListener mListener;
    /**
     * Private copy owned by the adapter; animateTo and the item methods change it in place, each
     * sending the matching notify call.
     */
    private List<EventVo> mEvents;
    private final int mImageWidth;
    private final Resources resources;
    private SELogUtil log = new SELogUtil(EventsListAdapter.class);
    private Context context;
    private Tracker mTracker;

    public EventsListAdapter(Resources res, List<EventVo> events, OnItemClickListener listener, int imageWidth, Context ctx, Tracker tracker) {
        super();
        // Copies the list so the removals and insertions done by animateTo never touch the
        // caller's list.
        mEvents = new ArrayList<>(events);
        mListener = listener;
        mImageWidth = imageWidth;
        resources = res;
        context = ctx;
        mTracker = tracker;
    }

    public void setEvents(ArrayList<EventVo> events) {
        // Swaps in a copy of the given list but sends no change notification, so rows only redraw
        // once the adapter is notified by the caller.
        mEvents = new ArrayList<>(events);
    }

    /**
     * The event shown at this position, after any search.
     */
    public EventVo getEvent(int position) {
        return mEvents.get(position);
    }

    @Override
    public EventsListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.adapter_event_item, viewGroup, false);
        return new ViewHolder(v);
    }

    private boolean isImageSizeGiven() {
        return mImageWidth != INVALID_DIMEN;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int pos) {
        final EventVo e = mEvents.get(pos);
        // Holders are reused for other rows, so the event is stored here for the reminder handler
        // to read the one currently bound.
        viewHolder.event = e;

        viewHolder.eventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(context.getString(R.string.category_events))
                        .setAction(context.getString(R.string.action_event_share))
                        .setLabel(context.getString(R.string.label_event_card_share_btn))
                        .build());
                // The share call takes the event id as a string.
                VrCallUtils.INSTANCE.shareEvent(v.getContext(), String.valueOf(e.event_id));
            }
        });

        // alarmIds holds event ids as strings, so the numeric id is turned into a string before
        // the lookup; a full star marks an event with a reminder set.
        if (MainActivity.alarmIds.contains(""+e.event_id)) {
            viewHolder.statusIconUpcoming.setImageResource(R.drawable.star_full);
        } else {
            viewHolder.statusIconUpcoming.setImageResource(R.drawable.star_outline);
        }

        Drawable placeholderImage = ImageUtil.getPlaceholderImage(context);
        // With a width, Picasso resizes through SpaceTemplateImageTransformation; otherwise the
        // image loads at its own size. The placeholder shows until it arrives.
        if (isImageSizeGiven()) {
            Picasso.with(viewHolder.thumbnail.getContext())
                    .load(e.preview_image_url)
                    .transform(new SpaceTemplateImageTransformation(mImageWidth))
                    .placeholder(placeholderImage)
                    .into(viewHolder.thumbnail);
        } else {
            Picasso.with(viewHolder.thumbnail.getContext())
                    .load(e.preview_image_url)
                    .placeholder(placeholderImage)
                    .into(viewHolder.thumbnail);
        }

        viewHolder.spaceName.setText(e.name);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at tap time, so the position stays right even if rows
                // have moved since this bind.
                mListener.onItemClicked(viewHolder, viewHolder.getAdapterPosition());
            }
        });

        viewHolder.statusIconUpcoming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setReminderFromMainActivity(v, viewHolder);
            }
        });

        // If start_time can't be parsed, d keeps the current time, so the event is shown as live
        // now.
        Date d = new Date();
        // Locale.US keeps parsing of the fixed pattern independent of the device language.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
        try {
            d = formatter.parse(e.start_time);
        } catch (ParseException ex) {
            log.e(ex, "setupViews");
        }
        Calendar timeToLiveCal = Calendar.getInstance();
        timeToLiveCal.setTime(d);
        Calendar now = Calendar.getInstance();
        // An event counts as live if it has started or starts in under 30 whole minutes. Integer
        // division turns the millisecond gap into minutes, so a start 29 min 59 s away gives 29
        // and shows live now.
        if (timeToLiveCal.before(now)
                || (timeToLiveCal.getTimeInMillis() - now.getTimeInMillis()) / 1000 / 60 < 30) {
            viewHolder.statusTextView.setText(R.string.event_live_now);
            viewHolder.statusTextView.setTextColor(context.getResources().getColor(R.color.accent));
            viewHolder.eventPopulationText.setVisibility(View.VISIBLE);
            viewHolder.eventPersonIcon.setVisibility(View.VISIBLE);
            // The reset matters because a reused holder may still show the count of the event
            // bound to it before.
            viewHolder.eventPopulationText.setText("0");
            // If pending_space, its space or the member list is null, the count stays "0" in white.
            try {
                if (e.pending_space.space.members.size() > 0) {
                    viewHolder.eventPopulationText.setText(String.valueOf(e.pending_space.space.members.size()));
                    viewHolder.eventPopulationText.setTextColor(Color.parseColor("#37f0f7"));
                    viewHolder.eventPersonIcon.setColorFilter(Color.parseColor("#37f0f7"));
                } else {
                    viewHolder.eventPopulationText.setTextColor(Color.parseColor("#FFFFFF"));
                    viewHolder.eventPersonIcon.setColorFilter(Color.WHITE);
                }
            } catch (NullPointerException exception) {
                viewHolder.eventPopulationText.setTextColor(Color.WHITE);
                viewHolder.eventPersonIcon.setColorFilter(Color.WHITE);
            }
        } else {
            // Seconds until the start; in this branch the start is at least 30 whole minutes away.
            long timeDifference = ((timeToLiveCal.getTimeInMillis() - now.getTimeInMillis()) / 1000);
            // if the event starts less than a minute from now
            if (timeDifference < 60) {
                viewHolder.statusTextView.setText(R.string.event_live_less_than_minute);
                // if event begins in less than an hour
            } else {
                // For example, a gap of 2,700 s gives 45.0 minutes, which falls in the 30 to 59
                // range and is shown with quantity 45 after rounding.
                double timeDifferenceMinutes = (double)timeDifference / 60.0;
                if (timeDifferenceMinutes >= 30 && timeDifferenceMinutes < 59) {
                    viewHolder.statusTextView.setText(resources.getQuantityString(R.plurals.event_live_in_minutes_short,
                            (int)Math.round(timeDifferenceMinutes), Math.round(timeDifferenceMinutes)));
                } else {
                    // Gaps of 59 minutes or more fall through to hours. For example, 59.5 minutes
                    // gives about 0.99 hours, which rounds to 1, and 150 minutes gives 2.5 hours,
                    // which Math.round turns into 3.
                    double timeDifferenceHours = timeDifferenceMinutes / 60.0;
                    // if event begins in less than 12 hours
                    if (timeDifferenceHours < 12) {
                        viewHolder.statusTextView.setText(resources.getQuantityString(R.plurals.event_live_in_hours_short,
                                (int)Math.round(timeDifferenceHours), Math.round(timeDifferenceHours)));
                        // if event begins in 12 hours or longer
                    } else {
                        // Twelve hours or more shows the full start date and time, formatted with
                        // the device's default locale and time zone.
                        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy h:mm a");
                        viewHolder.statusTextView.setText(dateTimeFormat.format(timeToLiveCal.getTime()));
                    }
                }
            }
            // A live binding may have shown the population widgets on this reused holder, so
            // upcoming rows hide them and reset the status colour.
            viewHolder.statusIconUpcoming.setVisibility(View.VISIBLE);
            viewHolder.eventPersonIcon.setVisibility(View.GONE);
            viewHolder.eventPopulationText.setVisibility(View.GONE);
            viewHolder.statusTextView.setTextColor(Color.WHITE);
        }
    }

    private void displayTimeUntilEvent(Calendar liveDate, Calendar now) {
    }

    @Override
    public int getItemCount() {
        return mEvents.size();
    }

    /* sets a reminder for the event chosen.
     */
    public void setReminderFromMainActivity(View button, ViewHolder viewHolder) {
        log.d("click button from main activity");
        log.d("event id: " + viewHolder.event.event_id);
        // Toggles the reminder: an id missing from alarmIds sets an alarm, and an id already
        // present removes it. The analytics value is 1 for set and 0 for removed.
        if (!MainActivity.alarmIds.contains(""+viewHolder.event.event_id)) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(context.getString(R.string.category_events))
                    .setAction(context.getString(R.string.action_event_reminder))
                    .setLabel(context.getString(R.string.label_event_card_reminder_btn))
                    .setValue(1)
                    .build());
            ((ImageButton) button).setImageResource(R.drawable.star_full);
            // The UNDO action shows a short confirmation, turns the star back to outline and
            // removes the alarm set below.
            Snackbar snackbar = Snackbar
                    .make((View)button.getParent(), "Reminder set.", Snackbar.LENGTH_LONG)
                    .setAction("UNDO", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Snackbar snackbar1 = Snackbar.make((View)view.getParent(), "Reminder deleted.", Snackbar.LENGTH_SHORT);
                            snackbar1.show();
                            ((ImageButton) button).setImageResource(R.drawable.star_outline);
                            AlarmUtils.removeAlarm(viewHolder.event.event_id, context);
                        }
                    });

            snackbar.show();

            AlarmUtils.setAlarm(viewHolder.event, context);
        } else {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(context.getString(R.string.category_events))
                    .setAction(context.getString(R.string.action_event_reminder))
                    .setLabel(context.getString(R.string.label_event_card_reminder_btn))
                    .setValue(0)
                    .build());
            ((ImageButton) button).setImageResource(R.drawable.star_outline);
            // The star flips to outline and the alarm is removed right away, before the
            // confirmation snackbar appears.
            AlarmUtils.removeAlarm(viewHolder.event.event_id, context);
            log.d("remove from button");
            Snackbar snackbar1 = Snackbar.make((View)button.getParent(), "Reminder deleted.", Snackbar.LENGTH_LONG);
            snackbar1.show();
        }
    }

    /**
     * Holds the row's views, found once when the holder is created, and the event it currently
     * shows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView spaceName;
        final ImageView statusIconUpcoming;
        final TextView statusTextView;
        final ImageButton eventButton;
        final ImageView eventPersonIcon;
        final TextView eventPopulationText;
        EventVo event;

        public ViewHolder(View v) {
            super(v);
            thumbnail = (ImageView) v.findViewById(R.id.eventItemImage);
            spaceName = (TextView) v.findViewById(R.id.eventItemName);
            statusIconUpcoming = (ImageView) v.findViewById(R.id.eventStatusIconUpcoming);
            statusTextView =  (TextView) v.findViewById(R.id.eventStatus);
            eventButton = (ImageButton) v.findViewById(R.id.eventBtnShare);
            eventPersonIcon = (ImageView) v.findViewById(R.id.eventPersonIcon);
            eventPopulationText = (TextView) v.findViewById(R.id.eventPopulationText);
        }


    }

    /**
     * Turns the current list into the given one in three passes, in this order. Removals keep only
     * events also in the new list, additions insert missing ones at their target index, and moves
     * fix the order. For example, [A,B,C] to [C,A,D]: B is removed giving [A,C], D is added at
     * index 2 giving [A,C,D], then A moves from 0 to 1 giving [C,A,D]. Matching uses EventVo
     * equality through contains and indexOf.
     */
    public void animateTo(List<EventVo> events) {
        applyAndAnimateRemovals(events);
        applyAndAnimateAdditions(events);
        applyAndAnimateMovedItems(events);
    }

    private void applyAndAnimateRemovals(List<EventVo> newEvents) {
        // Walks backwards so a removal doesn't shift the indices still to be visited.
        for (int i = mEvents.size() - 1; i >= 0; i--) {
            final EventVo model = mEvents.get(i);
            if (!newEvents.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<EventVo> newEvents) {
        for (int i = 0, count = newEvents.size(); i < count; i++) {
            final EventVo model = newEvents.get(i);
            if (!mEvents.contains(model)) {
                // When index i is reached, every earlier event of the new list is already in
                // mEvents, so with distinct events i never exceeds the list size.
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<EventVo> newEvents) {
        // Going from the last target down puts each event at its final index without disturbing
        // those already placed after it.
        for (int toPosition = newEvents.size() - 1; toPosition >= 0; toPosition--) {
            final EventVo model = newEvents.get(toPosition);
            final int fromPosition = mEvents.indexOf(model);
            // indexOf gives -1 for an event not in the list; such events are skipped.
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    public EventVo removeItem(int position) {
        final EventVo model = mEvents.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, EventVo model) {
        mEvents.add(position, model);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        // Removing and then inserting at toPosition gives the same reordering that notifyItemMoved
        // describes to the RecyclerView.
        final EventVo model = mEvents.remove(fromPosition);
        mEvents.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

}
