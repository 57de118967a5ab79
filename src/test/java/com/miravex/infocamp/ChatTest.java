/*
 * Chat: the list reached from the main menu, a channel's messages (sent, received, typing,
 * attachments from the gallery and the camera, taps on files), a channel opened by a tapped push and
 * a closed chat. Firebase and the push service are their in-process stand-ins; another member is
 * played by writing into the tree as that device would.
 */
package com.miravex.infocamp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.miravex.infocamp.fragment.Chat;
import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.fragment.RequestsDetails;
import com.miravex.infocamp.holders.messages.CustomIncomingImageMessageViewHolder;
import com.miravex.infocamp.holders.messages.CustomIncomingTextMessageViewHolder;
import com.miravex.infocamp.holders.messages.CustomOutcomingImageMessageViewHolder;
import com.miravex.infocamp.holders.messages.CustomOutcomingTextMessageViewHolder;
import com.miravex.infocamp.utils.Global;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test logs in, or stays a guest, and opens the chat through the main menu as a user would.
 * It then checks both the screen and what the app wrote under channels/<chatId> in the database
 * tree; the other member exists only as entries these helpers write.
 */
public class ChatTest extends AppTestBase {
    /**
     * Key of the other member under users/ and its senderId; the only recipient a sent push is
     * expected to list, so its presence is what makes a push go out.
     */
    private static final String OTHER = "other-device";

    /**
     * The tree and the recorded pushes are shared static state, so each test starts empty;
     * otherwise onlyMessage's count of one and the sent.isEmpty() checks would see earlier tests'
     * data.
     */
    @Before
    public void emptyChat() {
        FirebaseDatabase.reset();
        OneSignal.sent.clear();
    }

    /**
     * The current device's push user id, which the app uses as the user's key under users/ and as
     * senderId, as the assertions below require.
     */
    private static String me() {
        return OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
    }

    /**
     * Walks the slash-separated path one child at a time, so "channels/abc/users/x" becomes four
     * child calls from the root.
     */
    private static DatabaseReference ref(String path) {
        DatabaseReference r = FirebaseDatabase.getInstance().getReference();
        for (String k : path.split("/")) r = r.child(k);
        return r;
    }

    /**
     * Slot 0 holds the value and slot 1 marks that the callback ran, so a missing node still ends
     * the wait and returns null. onCancelled leaves the mark unset.
     */
    private static Object read(String path) {
        final Object[] v = {null, null};
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot s) {
                v[0] = s.getValue();
                v[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError e) {
            }
        });
        idleUntil(() -> v[1] != null);
        return v[0];
    }

    /**
     * Pairs alternating arguments into a map, e.g. node("name", "Agent", "lastSeen", 1L) gives
     * {name=Agent, lastSeen=1}. An odd count fails on kv[i + 1], and a non-String key fails the
     * cast.
     */
    private static Map<String, Object> node(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Another member's device writes its presence / a message into the channel. */
    private static void otherJoins(String chatId) {
        // Writes the entry directly, without going through the app, so the channel's users/ then
        // holds both this device and OTHER.
        ref("channels/" + chatId + "/users/" + OTHER).setValue(node("name", "Agent", "lastSeen", 1L, "typing", false));
    }

    /**
     * createdAt is in seconds, from milliseconds divided by 1000; push() adds the message under a
     * new key, so repeated calls append rather than overwrite. A null fileURL makes it a plain
     * text message.
     */
    private static void otherSends(String chatId, String text, String fileURL) {
        Map<String, Object> m = node("senderId", OTHER, "senderName", "Agent", "text", text, "fileURL", fileURL,
                "createdAt", System.currentTimeMillis() / 1000);
        ref("channels/" + chatId + "/messages").push().setValue(m);
    }

    /** The screen that chatList opened last. */
    private static ActivityController<ShowFragment> lastScreen;

    /** MainActivity's menu "Chat", as the user opens it. */
    private static ShowFragment chatList() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_chat);
        lastScreen = Robolectric.buildActivity(ShowFragment.class, shadowOf(main).getNextStartedActivity()).setup();
        idleUntil(() -> true);
        return lastScreen.get();
    }

    /** Logs in and opens the Support row of the list. */
    private static ShowFragment support(String mobile, boolean withOther) {
        login(mobile);
        if (withOther) otherJoins(Global.getUser().getId());
        ShowFragment a = chatList();
        tap(screen(a), "Support");
        idleUntil(() -> current(a) instanceof Chat && ((Chat) current(a)).messagesList != null);
        return a;
    }

    /**
     * Messages arrive asynchronously, so this waits until the list has laid out a holder at that
     * adapter position.
     */
    private static RecyclerView.ViewHolder row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.messagesList);
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Finds the input's buttons by content description ("send", "attachment"). If no view matches,
     * get(0) throws.
     */
    private static View button(Activity a, String description) {
        ArrayList<View> found = new ArrayList<>();
        a.findViewById(R.id.input).findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private static void send(Activity a, String text) {
        ((com.stfalcon.chatkit.messages.MessageInput) a.findViewById(R.id.input)).getInputEditText().setText(text);
        button(a, "send").performClick();
    }

    /**
     * Fails unless the channel has exactly one message. If the messages node is missing, read
     * returns null and size() throws.
     */
    private static Map<?, ?> onlyMessage(String chatId) {
        Map<?, ?> messages = (Map<?, ?>) read("channels/" + chatId + "/messages");
        assertEquals(1, messages.size());
        return (Map<?, ?>) messages.values().iterator().next();
    }

    @Test
    public void chatListShowsSupportWithOnlineIndicatorAndOpensTheUsersChannel() {
        login("39050001");
        ShowFragment a = chatList();
        View dialogRow = find(screen(a), "Support");
        // The online indicator is a sibling of the row's name text, two parents up from it.
        View indicator = ((View) dialogRow.getParent().getParent()).findViewById(R.id.onlineIndicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(R.drawable.shape_bubble_online, shadowOf(indicator.getBackground()).getCreatedFromResId());
        tap(screen(a), "Support");
        idleUntil(() -> current(a) instanceof Chat);
        String uid = Global.getUser().getId();
        assertEquals(uid, ((Chat) current(a)).chatId);
        // The channel type is written after the screen opens, so it is polled.
        idleUntil(() -> "support".equals(read("channels/" + uid + "/type")));
        assertEquals(Boolean.FALSE, ((Map<?, ?>) read("channels/" + uid + "/users/" + me())).get("typing"));
        // The list opens again once the database is in use.
        assertNotNull(find(screen(chatList()), "Support"));
    }

    @Test
    public void aGuestSeesNoDialog() {
        ShowFragment a = chatList();
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.dialogsList)).getChildCount());
        assertNull(find(screen(a), "Support"));
    }

    @Test
    public void sentMessageIsStoredShownOutgoingAndPushedToTheOthers() throws Exception {
        ShowFragment a = support("39050002", true);
        String uid = Global.getUser().getId();
        send(a, "Hello support");
        idleUntil(() -> !OneSignal.sent.isEmpty());
        // The stored message has no fileURL, and lastMessage repeats the same map, so the dialog
        // list can show it without reading the messages.
        Map<?, ?> m = onlyMessage(uid);
        assertEquals("Hello support", m.get("text"));
        assertEquals(me(), m.get("senderId"));
        assertNull(m.get("fileURL"));
        assertEquals(m, read("channels/" + uid + "/lastMessage"));
        RecyclerView.ViewHolder h = row(a, 0);
        assertTrue(h instanceof CustomOutcomingTextMessageViewHolder);
        // The second text of the outgoing bubble is a check mark, a space and a two-digit time,
        // e.g. a mark followed by 09:41.
        assertTrue(texts(h.itemView).toString(), texts(h.itemView).get(1).matches("\u2713 \\d\\d:\\d\\d"));
        JSONObject push = OneSignal.sent.get(0);
        // Only OTHER is listed: the sender's own id is left out of the recipients.
        assertEquals("[\"" + OTHER + "\"]", push.getJSONArray("include_player_ids").toString());
        assertEquals("Hello support", push.getJSONObject("contents").getString("en"));
        assertEquals(uid, push.getJSONObject("data").getJSONObject("m_data").getString("chatId"));
    }

    @Test
    public void incomingMessageShowsWithTheOnlineIndicator() {
        ShowFragment a = support("39050003", false);
        // The sender has no presence entry in this channel, and the bubble shows the offline
        // shape.
        otherSends(Global.getUser().getId(), "How can we help?", null);
        RecyclerView.ViewHolder h = row(a, 0);
        assertTrue(h instanceof CustomIncomingTextMessageViewHolder);
        assertTrue(texts(h.itemView).contains("How can we help?"));
        View indicator = h.itemView.findViewById(R.id.onlineIndicator);
        assertEquals(R.drawable.shape_bubble_offline, shadowOf(indicator.getBackground()).getCreatedFromResId());
    }

    @Test
    public void typingMarksTheUserAndAPauseClearsIt() {
        ShowFragment a = support("39050004", false);
        String path = "channels/" + Global.getUser().getId() + "/users/" + me() + "/typing";
        ((com.stfalcon.chatkit.messages.MessageInput) a.findViewById(R.id.input)).getInputEditText().setText("H");
        assertEquals(true, read(path));
        idleUntil(() -> Boolean.FALSE.equals(read(path)));
    }

    @Test
    public void pickedImageIsStoredAndSentAsAnImageThatOpensTheViewer() throws Exception {
        ShowFragment a = support("39050005", false);
        // A real 7 x 5 PNG is written so that the copy's bytes and the decoded size can both be
        // checked later.
        java.io.File png = java.io.File.createTempFile("pick", ".png");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(7, 5, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "png", png);
        button(a, "attachment").performClick();
        idleUntil(() -> dialog() != null && find(dialog(), "Gallery") != null);
        tap(dialog(), "Gallery");
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery's answer is handed back as a file Uri, the way a picker returns its choice.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idleUntil(() -> read("channels/" + Global.getUser().getId() + "/messages") != null);
        Map<?, ?> m = onlyMessage(Global.getUser().getId());
        assertEquals("[Attachment]", m.get("text"));
        String url = (String) m.get("fileURL");
        // The copy is stored under a .jpg name even though a PNG was picked, and its bytes equal
        // the original's.
        assertTrue(url, url.startsWith("file:") && url.endsWith(".jpg"));
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(png.toPath()),
                java.nio.file.Files.readAllBytes(new java.io.File(Uri.parse(url).getPath()).toPath())));
        RecyclerView.ViewHolder h = row(a, 0);
        assertTrue(h instanceof CustomOutcomingImageMessageViewHolder);
        idleUntil(() -> showsThePhoto(h.itemView.findViewById(R.id.image)));
        h.itemView.findViewById(R.id.image).performClick();
        // The chooser dialog contained "Gallery"; a dialog without it is the viewer opened by the
        // tap.
        idleUntil(() -> dialog() != null && find(dialog(), "Gallery") == null);
        View viewer = ((android.view.ViewGroup) ((android.view.ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(viewer instanceof com.github.chrisbanes.photoview.PhotoView);
        idleUntil(() -> showsThePhoto(viewer));
    }

    @Test
    public void aPhotoTakenWithTheCameraIsStoredAndSent() throws Exception {
        ShowFragment a = support("39050011", false);
        // Registering a capture activity makes ACTION_IMAGE_CAPTURE resolve to something in the
        // test's package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        button(a, "attachment").performClick();
        idleUntil(() -> dialog() != null && find(dialog(), "Camera") != null);
        tap(dialog(), "Camera");
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        // The app passes the Uri where the photo must be written; the five bytes below are written
        // there through the content resolver.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] photo = {1, 2, 3, 4, 5};
        try (java.io.OutputStream out = a.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        // The camera writes the photo where it was asked to and returns no data.
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idleUntil(() -> read("channels/" + Global.getUser().getId() + "/messages") != null);
        String url = (String) onlyMessage(Global.getUser().getId()).get("fileURL");
        // The stored file holds exactly the bytes the camera wrote, so the app read the photo from
        // its output Uri, not from the empty result.
        assertTrue(java.util.Arrays.equals(photo, java.nio.file.Files.readAllBytes(new java.io.File(Uri.parse(url).getPath()).toPath())));
    }

    /** The view shows the 7 x 5 photo that the test picked, not a placeholder. */
    private static boolean showsThePhoto(View v) {
        // Casts to ImageView, so any other view throws.
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) v).getDrawable();
        return d instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth() == 7
                && ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getHeight() == 5;
    }

    @Test
    public void pdfLinkOpensRequestsDetailsAndAWordFileNothing() {
        ShowFragment a = support("39050006", false);
        String link = Global.InfocampBaseApiUrl + "/docs/terms.pdf";
        otherSends(Global.getUser().getId(), "[Attachment]", link);
        otherSends(Global.getUser().getId(), "[Attachment]", Global.InfocampBaseApiUrl + "/docs/form.doc");
        // Row 0 holds the .doc message, sent last, so the list places the newest message at
        // position 0. Tapping it starts nothing and opens no dialog.
        row(a, 0).itemView.findViewById(R.id.image).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(dialog());
        RecyclerView.ViewHolder h = row(a, 1);
        assertTrue(h instanceof CustomIncomingImageMessageViewHolder);
        h.itemView.findViewById(R.id.image).performClick();
        // Tapping the PDF stores its link as pageUrl in FragmentBase's shared data, and the next
        // screen shows RequestsDetails.
        assertEquals(link, FragmentBase.getData().get("pageUrl"));
        assertTrue(current(startNext(a)) instanceof RequestsDetails);
    }

    @Test
    public void aTappedPushOpensThatChannel() {
        ShowFragment a = support("39050007", true);
        send(a, "See you");
        idleUntil(() -> !OneSignal.sent.isEmpty());
        // Handing the recorded push to open acts as a tap on it. The app starts its screen from
        // the application, so the application's shadow is checked, not the activity's.
        OneSignal.open(OneSignal.sent.get(0));
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        ShowFragment b = org.robolectric.Robolectric.buildActivity(ShowFragment.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idleUntil(() -> current(b) instanceof Chat);
        // The chatId carried in the push's m_data decides which channel opens; the message sent
        // before is loaded into it.
        assertEquals(Global.getUser().getId(), ((Chat) current(b)).chatId);
        assertTrue(texts(row(b, 0).itemView).contains("See you"));
    }

    @Test
    public void aClosedChatHearsNoMoreOfTheChannel() {
        ShowFragment a = support("39050010", true);
        Chat chat = (Chat) current(a);
        a.onBackPressed();
        // The Chat fragment is detached once getContext() returns null.
        idleUntil(() -> chat.getContext() == null);
        // No assertion follows: the test passes as long as the presence change reaching a closed
        // chat raises nothing.
        ref("channels/" + Global.getUser().getId() + "/users/" + OTHER).setValue(node("name", "Agent", "lastSeen", 2L, "typing", true));
        idleUntil(() -> true);
    }

    @Test
    public void aMessageStoredAfterTheUserLeftIsStillPushed() throws Exception {
        support("39050012", true);
        send(lastScreen.get(), "Bye");
        // The screen is destroyed right after send, before the push has been recorded.
        lastScreen.pause().stop().destroy();
        idleUntil(() -> !OneSignal.sent.isEmpty());
        // The push still goes out, carrying the channel's title "Support".
        assertEquals("Support", OneSignal.sent.get(0).getJSONObject("data").getString("m_title_en"));
    }

    @Test
    public void aloneInTheChannelNothingIsPushed() {
        ShowFragment a = support("39050008", false);
        send(a, "Anyone?");
        // The send button stays disabled while the message is being stored.
        assertTrue(!button(a, "send").isEnabled());
        // The input comes back when the message is stored, after the push would have gone.
        idleUntil(() -> button(a, "send").isEnabled());
        assertEquals("Anyone?", onlyMessage(Global.getUser().getId()).get("text"));
        // With no other member under users/, there is no recipient, so nothing is pushed.
        assertTrue(OneSignal.sent.isEmpty());
    }

    @Test
    public void withoutAChannelNothingIsSetUp() {
        login("39050009");
        // Empty data means no chatId, so Chat has no channel to open.
        FragmentBase.setData(new HashMap<>());
        ShowFragment b = show(new Chat());
        idleUntil(() -> true);
        assertNull(((Chat) current(b)).messagesList);
        assertNull(read("channels/" + Global.getUser().getId()));
        // Checks that a missing id is not turned into a "null" path segment.
        assertNull(read("channels/null"));
    }
}
