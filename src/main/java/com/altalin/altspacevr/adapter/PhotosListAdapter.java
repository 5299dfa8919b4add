package com.altalin.altspacevr.adapter;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altalin.altspacevr.R;
import com.altalin.altspacevr.interfaces.OnItemClickListener;
import com.altalin.altspacevr.utils.ImageUtil;
import com.altalin.altspacevr.utils.SELogUtil;
import com.altalin.altspacevr.view.SpaceTemplateImageTransformation;
import com.altalin.altspacevr.vo.PhotoVo;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Photo grid cells. The list is held as passed, not copied, so the caller refills it in place and
 * calls notifyDataSetChanged. Clicks go to the listener with the holder and its adapter position.
 */
public class PhotosListAdapter extends RecyclerView.Adapter<PhotosListAdapter.ViewHolder> {

    /**
     * Cells per row; PhotosFragment lays the grid out with two columns.
     */
    private static final int COLUMNS = 2;

    private final List<PhotoVo> mPhotos;
    private final OnItemClickListener mListener;
    private final int mImageWidth;
    private SELogUtil log = new SELogUtil(PhotosListAdapter.class);

    public PhotosListAdapter(Resources resources, List<PhotoVo> photos, OnItemClickListener listener) {
        super();
        mPhotos = photos;
        mListener = listener;
        // Each picture is scaled to the width of one cell, so the grid does not hold full-size
        // bitmaps.
        mImageWidth = resources.getDisplayMetrics().widthPixels / COLUMNS;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.adapter_photo_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int pos) {
        PhotoVo photo = mPhotos.get(pos);

        Drawable placeholder = ImageUtil.getPlaceholderImage(viewHolder.thumbnail.getContext());
        // Picasso rejects an empty path, so a photo without a url shows the placeholder only.
        if (TextUtils.isEmpty(photo.primary_image_url)) {
            Picasso.with(viewHolder.thumbnail.getContext()).cancelRequest(viewHolder.thumbnail);
            viewHolder.thumbnail.setImageDrawable(placeholder);
        } else {
            Picasso.with(viewHolder.thumbnail.getContext())
                    .load(photo.primary_image_url)
                    .transform(new SpaceTemplateImageTransformation(mImageWidth))
                    .placeholder(placeholder)
                    .into(viewHolder.thumbnail);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens; it is NO_POSITION while a layout is
                // pending, and such a click is dropped because the caller indexes its list with it.
                int position = viewHolder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    mListener.onItemClicked(viewHolder, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mPhotos.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;

        public ViewHolder(View v) {
            super(v);
            thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
        }
    }
}
