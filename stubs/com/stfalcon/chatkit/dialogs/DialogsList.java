/*
 * Stand-in for the chat library's dialogs list: a vertical RecyclerView.
 */
package com.stfalcon.chatkit.dialogs;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DialogsList extends RecyclerView {

    public DialogsList(Context context) {
        this(context, null);
    }

    public DialogsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the vertical layout manager is set here; the attrs go to RecyclerView alone, while
        // ChatKit's DialogsList also reads its dialog styling from them.
        setLayoutManager(new LinearLayoutManager(context));
    }
}
