/*
 * Stand-in for the full-screen image viewer: show() opens a full-screen Dialog with a ViewPager
 * of PhotoViews at the start position; each page's image (an Integer is a drawable resource,
 * anything else a URL) is put in through the given loader, and paging tells the change listener.
 */
package cn.com.open.mooc.component.imageviewe;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.com.open.mooc.component.imageviewe.ImageLoader.ImageLoader;

import com.github.chrisbanes.photoview.PhotoView;

public class ImageViewer {

    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    public static class Builder<T> {
        private final Context context;
        private final T[] images;
        private ImageLoader loader;
        private boolean hideStatusBar = true;
        private int startPosition;
        private OnImageChangeListener changeListener;

        public Builder(Context context, T[] images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setImageLoader(ImageLoader loader) {
            this.loader = loader;
            return this;
        }

        public Builder<T> hideStatusBar(boolean hide) {
            hideStatusBar = hide;
            return this;
        }

        /** The PhotoView stand-in does not zoom: nothing to switch. */
        public Builder<T> allowZooming(boolean allow) {
            return this;
        }

        public Builder<T> setStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public Builder<T> setImageChangeListener(OnImageChangeListener listener) {
            changeListener = listener;
            return this;
        }

        public Dialog show() {
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar);
            if (hideStatusBar) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ViewPager pager = new ViewPager(context);
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return images.length;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    PhotoView view = new PhotoView(context);
                    if (loader != null && images[position] instanceof Integer) {
                        loader.display(view, (Integer) images[position]);
                    } else if (loader != null) {
                        loader.display(view, String.valueOf(images[position]));
                    }
                    container.addView(view);
                    return view;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
            pager.setCurrentItem(startPosition);
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (changeListener != null) changeListener.onImageChange(position);
                }
            });
            dialog.setContentView(pager);
            dialog.show();
            if (changeListener != null) changeListener.onImageChange(startPosition);
            return dialog;
        }
    }
}
