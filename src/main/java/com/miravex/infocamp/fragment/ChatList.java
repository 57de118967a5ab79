/*
 * Shows a chat list built from one local Support entry whose id is the current user's id; tapping
 * an entry opens Chat with that entry's id and name. onCreate signs in anonymously, turns on
 * offline persistence when Firebase still allows it, and points at the channels node. onCreateView
 * builds the list and adds a listener on channels that only dismisses the progress HUD and logs
 * the data; onDestroyView removes that listener.
 */
package com.miravex.infocamp.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;
import com.miravex.infocamp.App;
import com.miravex.infocamp.R;
import com.miravex.infocamp.holders.dialogs.CustomDialogViewHolder;
import com.miravex.infocamp.model.Dialog;
import com.miravex.infocamp.model.Message;
import com.miravex.infocamp.model.User;
import com.miravex.infocamp.utils.Global;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatList extends FragmentBase implements
        DialogsListAdapter.OnDialogClickListener<Dialog>,
        DialogsListAdapter.OnDialogLongClickListener<Dialog> {
    protected ImageLoader imageLoader;
    protected DialogsListAdapter<Dialog> adapter;
    public DialogsList dialogsList;
    public FirebaseDatabase mDatabase;
    private DatabaseReference mChatRef;
    private String senderId = "0";
    /**
     * Backing list for the adapter; it is cleared whenever a view is built, so a recreated view
     * doesn't show the Support entry twice.
     */
    private List<Dialog> dialogs = new ArrayList<>();
    // Added with each view and removed with it.
    private ValueEventListener channelsListener;

    public static ChatList newInstance() {
        return new ChatList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        senderId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // Sign-in runs asynchronously and its result is only logged; the listener added in
        // onCreateView doesn't wait for it.
        firebaseAuth.signInAnonymously()
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        App.LogInfo(task.isSuccessful() ? "signInAnonymously:success" : "signInAnonymously:error");
                    }
                });

        mDatabase = FirebaseDatabase.getInstance();
        // Firebase accepts setPersistenceEnabled only before the database instance is first used.
        // After that (this list opened again, or a chat opened first) it throws, and the database
        // goes on as it was set up.
        try {
            mDatabase.setPersistenceEnabled(true);
        } catch (DatabaseException e) {
            App.LogInfo("persistence: " + e.getMessage());
        }
        mChatRef = mDatabase.getReference().child("channels")
                .orderByKey()
                .limitToLast(3).getRef();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.fragment_chat_list, container, false);
        // Without a login, only the layout is returned and no listener is added.
        if (!Global.getUser().logged_in) {
            return rl;
        }
        dialogsList = (DialogsList) rl.findViewById(R.id.dialogsList);

        // An empty URL gets the no-image drawable; any other is loaded by the app's own loader.
        imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url) {
                if (url.length() == 0) {
                    imageView.setImageResource(R.drawable.no_image);
                    return;
                }
                new com.miravex.infocamp.utils.ImageLoader(getActivity()).DisplayImage(url, imageView);
            }
        };

        adapter = new DialogsListAdapter<>(R.layout.item_custom_dialog, CustomDialogViewHolder.class, imageLoader);
        adapter.setOnDialogClickListener(this);
        adapter.setOnDialogLongClickListener(this);
        dialogs.clear();
        ArrayList<User> users = new ArrayList<>();
        // CustomDialogViewHolder reads the dialog's first user for the online indicator.
        users.add(Global.getUser());
        Message lastMessage = new Message("", Global.getUser(), "");
        // The entry's id is the user's id, the same key Chat.support uses, so tapping it opens
        // that user's support channel under the name Support.
        Dialog dialog = new Dialog(Global.getUser().getId(), "Support", "", users, lastMessage, 0);
        dialogs.add(dialog);
        adapter.setItems(dialogs);
        dialogsList.setAdapter(adapter);

        // Each change under channels dismisses the progress HUD and logs the value; the list
        // itself is not rebuilt from it.
        channelsListener = mChatRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                progressHud.dismiss();
                App.LogInfo("data: "+ (HashMap)dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        return rl;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (channelsListener != null) mChatRef.removeEventListener(channelsListener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDialogClick(Dialog dialog) {
        // Chat.newInstance takes the entry's id and name, so the Support entry opens
        // channels/<user id> with the title Support.
        showFragment(Chat.newInstance(dialog.getId(), dialog.getDialogName()));
    }

    @Override
    public void onDialogLongClick(Dialog dialog) {

    }

}
