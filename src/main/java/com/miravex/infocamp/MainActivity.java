/*
 * The home screen. It shows the dashboard fragment in fragment_container, with an options menu
 * (kept in Global.menu) of notifications, drawn with the unread count badge, and chat; both open
 * in ShowFragment. Its resources follow the app language (App.getLang).
 */
package com.miravex.infocamp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.miravex.infocamp.fragment.ChatList;
import com.miravex.infocamp.fragment.UserNotifications;
import com.miravex.infocamp.utils.Global;
import com.miravex.infocamp.utils.SMContextWrapper;

import cn.nekocode.badge.BadgeDrawable;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(SMContextWrapper.wrap(base, App.getLang()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After a re-creation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null)
            initHome();
    }

    public void initHome() {
        initHome(Global.getFragmentByInfocampName(Global.InfocampDashboard));
    }

    /**
     * Rebuilds the home in the current language (title, layout direction, menu) showing
     * fragment, with an empty back stack. fragment may be the one already shown (UserSettings
     * passes itself after a language change or a login); it then stays as it is.
     */
    public void initHome(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        if (!fm.isStateSaved())
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        getWindow().getDecorView().setLayoutDirection(App.isEnglish() ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
        // Set before the fragment starts, so that a fragment's own "title" argument wins.
        setTitle(App.getFontStringBold(R.string.app_name, this));
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commitNowAllowingStateLoss();
        invalidateOptionsMenu();
    }

    /**
     * The dashboard opens its screens in place of itself with no back-stack entry: Back from one
     * of them shows the dashboard again; Back on the dashboard leaves as before.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment shown = fm.findFragmentById(R.id.fragment_container);
        if (fm.getBackStackEntryCount() == 0 && shown != null
                && shown.getClass() != Global.getFragmentByInfocampName(Global.InfocampDashboard).getClass())
            initHome();
        else
            super.onBackPressed();
    }

    /** The count may have changed while another screen showed (UserNotifications in ShowFragment). */
    @Override
    protected void onResume() {
        super.onResume();
        showBadge();
    }

    public void updateBadgeCount(String count) {
        Global.badgeCount = count;
        showBadge();
    }

    /**
     * Draws Global.badgeCount on the notifications item: its title followed by the badge while
     * there are unread notifications.
     */
    private void showBadge() {
        if (Global.menu == null || Global.menu.findItem(R.id.action_notifications) == null)
            return;
        int count;
        try {
            count = (int) Double.parseDouble(Global.badgeCount);
        } catch (Exception e) {
            count = 0;
        }
        Global.badge = new BadgeDrawable.Builder().type(1).number(count).build();

        SpannableStringBuilder title = new SpannableStringBuilder(getString(R.string.notifications));
        if (count > 0)
            title.append(" ").append(Global.badge.toSpannable());
        Global.menu.findItem(R.id.action_notifications).setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        Global.menu = menu;
        showBadge();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_notifications) {
            App.gaSendClick("Show Notifications");
            start(new UserNotifications(), getString(R.string.notifications));
            return true;
        }
        if (item.getItemId() == R.id.action_chat) {
            App.gaSendClick("Show Chat");
            start(ChatList.newInstance(), getString(R.string.chat));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens fragment in ShowFragment, titled, as FragmentBase.startFragment does.
     */
    private void start(Fragment fragment, String title) {
        Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        args.putString("title", title);
        Intent intent = new Intent(this, ShowFragment.class);
        intent.putExtra("className", fragment.getClass().getName());
        intent.putExtra("fragArgs", args);
        startActivity(intent);
    }
}
