/*
 * Stand-in for the autoimageslider library's DefaultSliderView: an ImageView that Glide fills
 * from the slide's URL, and a tap on it calls the slide's click listener.
 */
package com.smarteist.autoimageslider;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class DefaultSliderView extends SliderView {

    public DefaultSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        ImageView image = new ImageView(context);
        image.setScaleType(scaleType);
        image.setContentDescription(imageUrl);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSliderClickListener != null) {
                    onSliderClickListener.onSliderClick(DefaultSliderView.this);
                }
            }
        });
        if (imageUrl != null) {
            Glide.with(context).load(imageUrl).into(image);
        }
        return image;
    }
}
