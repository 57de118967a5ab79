/*
 * Stand-in for the Fresco full-screen image viewer: show() opens a full-screen Dialog with a
 * ViewPager of Fresco SimpleDraweeViews (Fresco must be initialized) at the start position, each
 * loading its URL, drawn with the given hierarchy builder when there is one.
 */
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ImageViewer {

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private int startPosition;
        private GenericDraweeHierarchyBuilder hierarchyBuilder;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public Builder<T> setCustomDraweeHierarchyBuilder(GenericDraweeHierarchyBuilder builder) {
            hierarchyBuilder = builder;
            return this;
        }

        public Dialog show() {
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ViewPager pager = new ViewPager(context);
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return images.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // Each page is a plain SimpleDraweeView in this stub, so images cannot be
                    // pinch-zoomed or swiped away, unlike the library's viewer, which supports
                    // zooming and swipe-to-dismiss.
                    SimpleDraweeView view = hierarchyBuilder == null ? new SimpleDraweeView(context)
                            : new SimpleDraweeView(context, hierarchyBuilder.build());
                    view.setImageURI(String.valueOf(images.get(position)));
                    container.addView(view);
                    return view;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
            pager.setCurrentItem(startPosition);
            dialog.setContentView(pager);
            dialog.show();
            return dialog;
        }
    }
}
