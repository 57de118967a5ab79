/*
 * Stand-in for the progressactivity library's ProgressLayout. A RelativeLayout whose XML children
 * are the content, shown at start. showLoading, showEmpty and showError hide the content and show
 * one state view (a spinner, or an icon, a title, a text and for errors a button); showContent
 * brings the content back with the visibility each child had.
 */
package com.vlonjatg.progressactivity;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class ProgressLayout extends RelativeLayout {
    private LinearLayout stateView;
    private ProgressBar spinner;
    private ImageView icon;
    private TextView title, text;
    private Button button;
    /**
     * Visibility of each content child while a state is shown; empty while the content shows.
     */
    private final Map<View, Integer> hiddenContent = new HashMap<>();

    public ProgressLayout(Context context, AttributeSet attrs) {
        // This stub passes the attributes only to RelativeLayout, so the library's own
        // ProgressLayout XML attributes that style the state views have no effect here, unlike the
        // library, which reads them.
        super(context, attrs);
    }

    public void showContent() {
        if (stateView != null) {
            stateView.setVisibility(GONE);
        }
        for (Map.Entry<View, Integer> entry : hiddenContent.entrySet()) {
            entry.getKey().setVisibility(entry.getValue());
        }
        hiddenContent.clear();
    }

    public void showLoading() {
        showState(true, null, null, null, null, null);
    }

    public void showEmpty(Drawable drawable, String titleText, String message) {
        showState(false, drawable, titleText, message, null, null);
    }

    public void showError(Drawable drawable, String titleText, String message, String buttonText,
                          View.OnClickListener onClickListener) {
        showState(false, drawable, titleText, message, buttonText, onClickListener);
    }

    private void showState(boolean loading, Drawable drawable, String titleText, String message,
                           String buttonText, View.OnClickListener onClickListener) {
        if (stateView == null) {
            buildStateView();
        }
        if (hiddenContent.isEmpty()) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != stateView) {
                    hiddenContent.put(child, child.getVisibility());
                    child.setVisibility(GONE);
                }
            }
        }
        spinner.setVisibility(loading ? VISIBLE : GONE);
        icon.setImageDrawable(drawable);
        icon.setVisibility(drawable != null ? VISIBLE : GONE);
        setText(title, titleText);
        setText(text, message);
        setText(button, buttonText);
        button.setOnClickListener(onClickListener);
        stateView.setVisibility(VISIBLE);
    }

    private static void setText(TextView view, String value) {
        view.setText(value);
        view.setVisibility(value != null ? VISIBLE : GONE);
    }

    private void buildStateView() {
        Context context = getContext();
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        stateView = new LinearLayout(context);
        stateView.setOrientation(LinearLayout.VERTICAL);
        stateView.setGravity(Gravity.CENTER);
        stateView.setPadding(pad, pad, pad, pad);
        spinner = new ProgressBar(context);
        icon = new ImageView(context);
        LinearLayout.LayoutParams iconSize = new LinearLayout.LayoutParams(pad * 6, pad * 6);
        title = new TextView(context);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        button = new Button(context);
        stateView.addView(spinner);
        stateView.addView(icon, iconSize);
        stateView.addView(title);
        stateView.addView(text);
        stateView.addView(button);
        addView(stateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
