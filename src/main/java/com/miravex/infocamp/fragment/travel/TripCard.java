package com.miravex.infocamp.fragment.travel;

import android.text.SpannableString;

/**
 * this is a helpers to create the grid
 * grid is dynamic, built from arrays of this class, where each item of the grid is treated as object with some proprieties
 */
public class TripCard {
    private int mImageDrawable;
    private String mName;
    private SpannableString mBadge;
    private String mId;

    public TripCard(int imageResource, String name, SpannableString badge, String id) {
        mImageDrawable = imageResource;
        mName = name;
        mBadge = badge;
        mId = id;
    }


    public SpannableString getmBadge() {
        return mBadge;
    }

    public String getmId() {
        return mId;
    }

    public int getmImageDrawable() {
        return mImageDrawable;
    }

    public String getmName() {
        return mName;
    }

    public void setmBadge(SpannableString mBadge) {
        this.mBadge = mBadge;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public void setmImageDrawable(int mImageDrawable) {
        this.mImageDrawable = mImageDrawable;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

}
