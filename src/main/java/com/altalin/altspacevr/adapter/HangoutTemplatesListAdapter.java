/*
 * Backs a RecyclerView of hangout templates, each row showing a screenshot and a name. Row taps go
 * to a HangoutTemplatesListener with the row's current position. The template list is used by
 * reference, not copied. The context for the placeholder image is taken in onCreateViewHolder;
 * RecyclerView always creates a holder before binding it, so the context is set before the first
 * bind.
 */
package com.altalin.altspacevr.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalin.altspacevr.R;
import com.altalin.altspacevr.utils.ImageUtil;
import com.altalin.altspacevr.utils.SELogUtil;
import com.altalin.altspacevr.view.SpaceTemplateImageTransformation;
import com.altalin.altspacevr.vo.HangoutTemplateVo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class HangoutTemplatesListAdapter extends RecyclerView.Adapter<HangoutTemplatesListAdapter.HangoutTemplatesViewHolder> {
    private ArrayList<HangoutTemplateVo> mHangoutTemplates;
    private final HangoutTemplatesListener mListener;
    private final int mImageWidth;
    /**
     * Width that means none was given: the screenshot then loads without resizing or URL checking.
     */
    private static final int INVALID_DIMEN = -1;
    private SELogUtil log = new SELogUtil(HangoutTemplatesListAdapter.class);

    /**
     * Set from the parent view in onCreateViewHolder and read by onBindViewHolder; it stays null
     * until the first holder is created.
     */
    private Context context;

    public HangoutTemplatesListAdapter(ArrayList<HangoutTemplateVo> hangoutTemplates,
                                       HangoutTemplatesListAdapter.HangoutTemplatesListener listener,
                                       int imageWidth) {
        super();
        mHangoutTemplates = hangoutTemplates;
        mListener = listener;
        mImageWidth = imageWidth;
    }

    public HangoutTemplatesListAdapter(ArrayList<HangoutTemplateVo> hangoutTemplates,
                                       HangoutTemplatesListener listener) {
        // Without a width, the images load at their own size.
        this(hangoutTemplates, listener, INVALID_DIMEN);
    }

    @Override
    public HangoutTemplatesViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.adapter_hangout_template_item, viewGroup, false);
        context = viewGroup.getContext();
        return new HangoutTemplatesViewHolder(v);
    }

    private boolean isImageSizeGiven() {
        return mImageWidth != INVALID_DIMEN;
    }

    @Override
    public void onBindViewHolder(final HangoutTemplatesViewHolder hangoutTemplatesViewHolder, int pos) {
        HangoutTemplateVo hangoutTemplate = mHangoutTemplates.get(pos);

        Drawable placeholderImage = ImageUtil.getPlaceholderImage(context);
        // With a width, image_large is checked against Patterns.WEB_URL before loading; without a
        // width it goes to Picasso unchecked.
        if (isImageSizeGiven()) {
            // only load image_large when it looks like a url, otherwise show the placeholder
            if (!Patterns.WEB_URL.matcher(hangoutTemplate.image_large).matches()) {
                hangoutTemplatesViewHolder.spaceScreenshot.setImageDrawable(placeholderImage);
            } else {
                // The transformation is given the configured width; the placeholder shows until
                // the image arrives.
                Picasso.with(hangoutTemplatesViewHolder.spaceScreenshot.getContext())
                        .load(hangoutTemplate.image_large)
                        .transform(new SpaceTemplateImageTransformation(mImageWidth))
                        .placeholder(placeholderImage)
                        .into(hangoutTemplatesViewHolder.spaceScreenshot);
            }
        } else {
            Picasso.with(hangoutTemplatesViewHolder.spaceScreenshot.getContext())
                    .load(hangoutTemplate.image_large)
                    .placeholder(placeholderImage)
                    .into(hangoutTemplatesViewHolder.spaceScreenshot);
        }

        // activity_name is shown when present, and name is the fallback when it is null.
        hangoutTemplatesViewHolder.hangoutTemplateName.setText(!(hangoutTemplate.activity_name == null) ? hangoutTemplate.activity_name : hangoutTemplate.name);
        hangoutTemplatesViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at tap time, so it stays right even if rows have
                // shifted since binding.
                mListener.hangoutTemplateClicked(hangoutTemplatesViewHolder,
                        hangoutTemplatesViewHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mHangoutTemplates.size();
    }

    public static class HangoutTemplatesViewHolder extends RecyclerView.ViewHolder {
        public ImageView spaceScreenshot;
        public TextView hangoutTemplateName;
        public TextView spaceTemplate;

        public HangoutTemplatesViewHolder(View v) {
            super(v);
            spaceScreenshot = (ImageView) v.findViewById(R.id.hangouts_template_list_adapter_screenshot_imageview);
            hangoutTemplateName = (TextView) v.findViewById(R.id.hangoutTemplateItemName);
            spaceTemplate = (TextView) v.findViewById(R.id.hangoutTemplateItemName);
        }
    }

    /**
     * Callback for row taps; it receives the tapped holder and its adapter position.
     */
    public interface HangoutTemplatesListener {
        void hangoutTemplateClicked(HangoutTemplatesViewHolder rowView, int position);
    }
}
