/*
 * Shows one option of a registration page as a tinted circle with an optional icon and label, and
 * reports a tap on it to a RegisterInterface callback. The adapter passes in the shared item list,
 * the page and the callback when it creates the holder, then calls bind for each position. bind
 * sizes the row and places the circle by where the row sits in the list, and it installs the click
 * listener. A tap outlines the circle in orange, then clears the outline and reports the position
 * half a second later.
 */
package com.brisavel.uvpatch.register;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brisavel.uvpatch.R;
import com.brisavel.uvpatch.widget.CustomTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class CircleViewHolderItem extends RecyclerView.ViewHolder implements View.OnClickListener {
    private int viewHolderPosition;

    /**
     * Data for one circle: an imageResource of 0 hides the icon, and null or empty text hides the
     * label.
     */
    public static class CircleItem {
        public String text;
        public int imageResource;
        public int colorBackground;

        public CircleItem(String text, int imageResource, int colorBackground) {
            this.text = text;
            this.imageResource = imageResource;
            this.colorBackground = colorBackground;
        }

        /**
         * Colour-only circle: bind hides both the icon and the label for it.
         */
        public CircleItem(int colorBackground) {
            this.colorBackground = colorBackground;

            this.text = null;
            this.imageResource = 0;
        }
    }

    ArrayList<CircleItem> items;
    RegistrationPage page;
    private CustomTextView text;
    private ImageView icon;
    private CircleImageView circleImageView;
    public interface RegisterInterface{
        void userSelectedOption(int position);
    }

    private RegisterInterface registerInterface;

    /**
     * bind reads items by adapter position, so this must be the same list the adapter counts.
     */
    public CircleViewHolderItem(View itemView, ArrayList<CircleItem> items, RegistrationPage page, RegisterInterface registerInterface) {
        super(itemView);
        this.items = items;
        this.page = page;
        this.registerInterface = registerInterface;

        text = (CustomTextView) itemView.findViewById(R.id.text);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        circleImageView = (CircleImageView) itemView.findViewById(R.id.circleImageView);
    }

    /**
     * The first row is 3/4 of the screen wide and its circle is centred at screen/2. The last row
     * is also 3/4 wide, but its circle is centred at screen/4. Each middle row is half the screen
     * wide and its circle is centred at screen/4, the row's own middle. For example, with a 1080
     * px screen and a 200 px circle_dimen, the margins are 440, 170 and 170, and the widths are
     * 810, 810 and 540.
     */
    public void bind(int position) {
        Context context = itemView.getContext();
        this.viewHolderPosition = position;
        itemView.setOnClickListener(this);

        // In a list of one item, position 0 is also the last, but only this first branch runs.
        if (position == 0) {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            View v = (View) circleImageView.getParent();
            v.getLayoutParams().width = (screenWidth * 3 / 4);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleImageView.getLayoutParams();
            params.leftMargin = screenWidth / 2 - (int) (context.getResources().getDimension(R.dimen.circle_dimen) / 2.f);
            circleImageView.setLayoutParams(params);

        } else if (position == items.size() - 1) {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            View v = (View) circleImageView.getParent();
            v.getLayoutParams().width = (screenWidth * 3 / 4);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleImageView.getLayoutParams();
            params.leftMargin = screenWidth / 4 - (int) (context.getResources().getDimension(R.dimen.circle_dimen) / 2.f);
            circleImageView.setLayoutParams(params);

        } else {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            View v = (View) circleImageView.getParent();
            v.getLayoutParams().width = screenWidth / 2;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleImageView.getLayoutParams();
            params.leftMargin = screenWidth / 4 - (int) (context.getResources().getDimension(R.dimen.circle_dimen) / 2.f);
            circleImageView.setLayoutParams(params);
        }

        // The layout above is set before the content, so a recycled row never keeps the width from
        // its old position.
        CircleItem item = items.get(position);
        if (item.imageResource == 0) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(item.imageResource);
        }
        if(item.text == null || item.text.isEmpty()){
            text.setVisibility(View.GONE);
        }
        else{
            text.setVisibility(View.VISIBLE);
            text.setLocalisedText(item.text);
        }

        // colorBackground tints the circle's image through a colour filter rather than setting a
        // view background.
        circleImageView.setColorFilter(item.colorBackground);
        // The tag joins the enum constant's name and the position, for example "PAGE_HAIR_2".
        circleImageView.setTag(page + "_" + String.valueOf(position));
    }


    @Override
    public void onClick(View v) {
        // The position is captured at tap time, so the delayed callback reports the item that was
        // tapped. RecyclerView returns NO_POSITION (-1) if the item is no longer in the adapter.
        final int position = getAdapterPosition();
        circleImageView.setBorderColor(ContextCompat.getColor(v.getContext(), R.color.orangeSelected));
        // The delay keeps the highlight visible before the selection advances the pager. The
        // border is reset to transparent first, so a revisited page shows no highlight.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                circleImageView.setBorderColor(Color.TRANSPARENT);
                registerInterface.userSelectedOption(position);
            }
        }, 500);

    }
}
