/*
 * Shows users as rows in a RecyclerView; concrete subclasses supply the user or header text for
 * each position through getUser and getHeaderText. This class does not override getItemViewType,
 * so the library default of 0 makes every row a user row unless a subclass overrides it. For a
 * user row, bindUser fills the name and online state, then picks one of three avatar paths by the
 * avatar sid. A sid in the robothead list loads a single profile image. A sid in primarySecondary
 * loads a headshot, tinted by the user's highlight hue, into the holder acting as a Picasso
 * Target. Any other sid is drawn as three stacked layers: skin, clothing and hair.
 */
package com.altalin.altspacevr.adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.altalin.altspacevr.R;
import com.altalin.altspacevr.utils.ColorFilterGenerator;
import com.altalin.altspacevr.utils.SELogUtil;
import com.altalin.altspacevr.vo.UserVo;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

public abstract class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private SELogUtil log = new SELogUtil(UserListAdapter.class);
    public static final int TYPE_USER = 0;
    public static final int TYPE_HEADER = 1;

    private ArrayList<String> robothead;
    private ArrayList<String> primarySecondary;

    public UserListAdapter() {
       // Fills the two sid lookup lists, so they exist before any row is bound.
       init();
    }

    protected abstract UserVo getUser(int position);

    protected abstract String getHeaderText(int position);

    public void init() {
        log.d("init");

        robothead = new ArrayList<String>();
        robothead.add("robothead-roundguy-01");
        robothead.add("robothead-propellerhead-01");

        primarySecondary = new ArrayList<String>();
        primarySecondary.add("pod-classic");
        primarySecondary.add("s-series-f01");
        primarySecondary.add("s-series-m01");
        primarySecondary.add("x-series-m01");
        primarySecondary.add("x-series-m02");
        primarySecondary.add("a-series-m01");

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View v;

        switch (viewType) {
            case TYPE_USER:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_user_item, parent, false);
                vh = new UserViewHolder(v);
                break;
            case TYPE_HEADER:
                TextView userHeader = (TextView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.adapter_user_header, parent, false);
                vh = new HeaderViewHolder(userHeader);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        log.d("onBindViewHolder");

        switch (getItemViewType(position)) {
            case TYPE_USER:
                bindUser((UserViewHolder) viewHolder, getUser(position));
                break;
            case TYPE_HEADER:
                bindHeader((HeaderViewHolder) viewHolder, getHeaderText(position));
                break;
        }
    }

    /**
     * A Picasso transformation that redraws the image with a hue-shifting colour filter built from
     * the given hue. It is an inner class, so it uses the outer adapter's logger.
     */
    public class ColorFilterTransformation implements Transformation {

        private float mHue;
        public ColorFilterTransformation(float hue) {
            mHue = hue;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int width = source.getWidth();
            int height = source.getHeight();
            // Draws onto a new ARGB_8888 bitmap of the same size. Picasso requires the source to
            // be recycled when a different bitmap is returned, which is why source.recycle()
            // follows the draw.
            Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(dest);
            Paint paint = new Paint();

            paint.setAntiAlias(true);

            log.d("transformation hue: " + mHue);
            paint.setColorFilter(ColorFilterGenerator.adjustHue(mHue));
            canvas.drawBitmap(source, 0, 0, paint);
            source.recycle();
            return dest;
        }

        @Override
        public String key() {
            // The hue is part of the key, so Picasso caches each tint separately instead of
            // reusing a bitmap tinted for another user.
            return  "ColorFilterTransformation(color=" + mHue + ")";
            }
        }

    protected void bindUser(UserViewHolder viewHolder, final UserVo u) {
        log.d("bindUser");

        // A recycled row may still show the rubenoid overlays from its last user; hiding them here
        // means only the rubenoid path makes them visible again.
        viewHolder.userImageClothing.setVisibility(View.GONE);
        viewHolder.userImageHair.setVisibility(View.GONE);
        // Either earlier avatar request may still be loading into this recycled row.
        Picasso.with(viewHolder.userImage.getContext()).cancelRequest(viewHolder);
        Picasso.with(viewHolder.userImage.getContext()).cancelRequest(viewHolder.userImage);

        // Any failure, such as a null anywhere in u.user_avatar.config.avatar or an empty colour
        // array, is caught and logged. The row then keeps whatever was bound before the exception.
        try {
            bindUserDetails(viewHolder, u);

            String avatar_sid = u.user_avatar.config.avatar.avatar_sid;
            log.d("name: " + u.display_name + " avatar: " + avatar_sid);

            if(robothead.contains(avatar_sid)){
                String robotheadUrl = "https://avatars.example/";
                String avatar = avatar_sid;
                // For sid "robothead-roundguy-01" the path after the base URL is
                // "robothead-roundguy-01/robothead-roundguy-01_profile.png".
                String imageUrl =  robotheadUrl + avatar + "/" + avatar + "_profile.png";
                log.d(u.display_name, "imageUrl=" + imageUrl);

                Picasso.with(viewHolder.userImage.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_social_person)
                    .into(viewHolder.userImage);
            }
            else if(primarySecondary.contains(avatar_sid)) {
                String primaryPart = u.user_avatar.config.avatar.getPrimaryColor()[0];
                String avatar = avatar_sid;

                int [] highlightColor = u.user_avatar.config.avatar.getHighlightColor();
                float[] hsv = new float[3];
                // RGBToHSV puts the hue, in degrees from 0 to 360, into hsv[0]; a highlight of [0,
                // 255, 0] gives hue 120, which becomes the filter's hue.
                Color.RGBToHSV(highlightColor[0], highlightColor[1], highlightColor[2], hsv);
                float hue = hsv[0];

                log.d(u.display_name, "primary color: " + primaryPart);
                log.d(u.display_name, "highlight color: [" + highlightColor[0] + ", " +  highlightColor[1] + ", " + highlightColor[2] + "]");

                String robotheadUrl = "https://avatars.example/";
                // Only the file name has its hyphens replaced. For sid "s-series-f01" and primary
                // part "p" the path is "s-series-f01/s_series_f01_p_headshot.png".
                String imageUrl =  robotheadUrl + avatar + "/" +
                        avatar.replaceAll("-", "_") + "_" + primaryPart + "_headshot.png";
                log.d(u.display_name, "imageUrl=" + imageUrl);

                int color = 0xfe010000 + highlightColor[0] * 0xff00 + highlightColor[1] * 0xff + highlightColor[2];
                log.d("hue: " + hue + " color: " + color);
                Picasso.with(viewHolder.userImage.getContext())
                        .load(imageUrl)
                        .placeholder(R.drawable.ic_social_person)
                        .transform(new ColorFilterTransformation(hue))
                        .into(viewHolder);
            }

            else{
                bindRubenoidAvatar(viewHolder, u, avatar_sid);
            }
        } catch (Exception e) {
            log.e(e, "onBindViewHolder");
        }
    }

    private void bindRubenoidAvatar(UserViewHolder viewHolder, final UserVo u, String avatar_sid) {
        String genderPart;
        String hairNum;
        String skinNum;
        String clothingNum;

        String rubenoidUrl = "https://avatars.example/";
        // Only the exact sid "rubenoid-male-01" uses the male textures; every other sid that
        // reaches here uses the female ones. The first value of texture 1, 2 and 3 is taken as the
        // hair, skin and clothing number.
        if (avatar_sid.equals("rubenoid-male-01")) {
            genderPart = "male";

            hairNum = u.user_avatar.config.avatar.getRubenoidMaleTexture1()[0];
            skinNum = u.user_avatar.config.avatar.getRubenoidMaleTexture2()[0];
            clothingNum = u.user_avatar.config.avatar.getRubenoidMaleTexture3()[0];
        } else {
            genderPart = "female";
            hairNum = u.user_avatar.config.avatar.getRubenoidFemaleTexture1()[0];
            skinNum = u.user_avatar.config.avatar.getRubenoidFemaleTexture2()[0];
            clothingNum = u.user_avatar.config.avatar.getRubenoidFemaleTexture3()[0];
        }

        // Clearing the overlays before showing them keeps the previous user's hair and clothing
        // from appearing while the new layers load.
        viewHolder.userImageClothing.setImageDrawable(null);
        viewHolder.userImageHair.setImageDrawable(null);

        viewHolder.userImageClothing.setVisibility(View.VISIBLE);
        viewHolder.userImageHair.setVisibility(View.VISIBLE);

        // A skin number "3" for a male avatar gives
        // "rubenoid-male-01/rubenoid-male-01_skin-03_profile.png"; the number is appended after a
        // fixed "-0".
        String imageUrlSkin = rubenoidUrl + "rubenoid-" + genderPart + "-01/" + "rubenoid-" + genderPart +  "-01_skin-0" + skinNum + "_profile.png";
        Picasso.with(viewHolder.userImage.getContext())
                .load(imageUrlSkin)
                .placeholder(R.drawable.ic_social_person)
                .into(viewHolder.userImage);

        String imageUrlClothing = rubenoidUrl + "rubenoid-" + genderPart + "-01/" + "rubenoid-" + genderPart + "-01_clothing-0" + clothingNum + "_profile.png";
        // The clothing and hair layers load without a placeholder, so they stay empty until their
        // images arrive, while the skin layer shows the person icon meanwhile.
        Picasso.with(viewHolder.userImage.getContext())
                .load(imageUrlClothing)
                .into(viewHolder.userImageClothing);

        String imageUrlHair = rubenoidUrl + "rubenoid-" + genderPart + "-01/" + "rubenoid-" + genderPart + "-01_hair-0" + hairNum + "_profile.png";
        Picasso.with(viewHolder.userImage.getContext())
                .load(imageUrlHair)
                .into(viewHolder.userImageHair);
    }

    private void bindUserDetails(UserViewHolder viewHolder, final UserVo u) {
        log.d("bindUserDetails", u.display_name);
        viewHolder.userDisplayName.setText(u.display_name);

        // Both conditions must hold for the online icon, and that state also hides paddingFrame.
        // An offline user, or an online one with no current space, gets the offline icon with
        // paddingFrame shown.
        if (u.online == true && u.current_space != null) {
            viewHolder.userStatus.setImageResource(R.drawable.ic_social_online);
            viewHolder.paddingFrame.setVisibility(View.GONE);

            String[] parts = u.current_space.space_sid.split("-");
            String camelCaseString = "";

            for (String part : parts){
                camelCaseString = camelCaseString + part.substring(0,1).toUpperCase() + part.substring(1,part.length()) + " ";
            }

        } else {
            viewHolder.userStatus.setImageResource(R.drawable.ic_social_offline);
            viewHolder.paddingFrame.setVisibility(View.VISIBLE);
        }
    }

    protected void bindHeader(HeaderViewHolder viewHolder, String headerText) {
        log.d("bindHeader", headerText);
        viewHolder.spaceHeader.setText(headerText);
    }

    /**
     * Serves as the Picasso Target for the tinted headshot as well as the row holder, so the
     * loaded bitmap and placeholder go to userImage.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder implements Target {
        private final TextView userDisplayName;
        private final ImageView userStatus;
        private final ImageView userImage;
        private final ImageView userImageClothing;
        private final ImageView userImageHair;
        private final FrameLayout paddingFrame;
        private final FrameLayout blueTrim;

        public UserViewHolder(View itemView) {
            super(itemView);

            userDisplayName = (TextView) itemView.findViewById(R.id.userDisplayName);
            userStatus = (ImageView) itemView.findViewById(R.id.userStatus);
            userImage = (ImageView) itemView.findViewById(R.id.userAvatar);
            userImageClothing = (ImageView) itemView.findViewById(R.id.userAvatarClothing);
            userImageHair = (ImageView) itemView.findViewById(R.id.userAvatarHair);
            blueTrim = (FrameLayout) itemView.findViewById(R.id.followingBlueTrim);
            paddingFrame = (FrameLayout) itemView.findViewById(R.id.paddingFrame);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            userImage.setImageBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            userImage.setImageDrawable(placeHolderDrawable);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView spaceHeader;

        /**
         * The header layout's root is the TextView itself, so the holder keeps that view as its
         * only field.
         */
        public HeaderViewHolder(TextView v) {
            super(v);
            spaceHeader = v;
        }
    }


}
