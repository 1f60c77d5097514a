/*
 * Sets up the host side of the push path and prints what one dispatch did. startHost writes empty
 * plugin APK files and the login token, then opens HostMainActivity, whose drawer menu
 * PushDispatch reads; passSecondsAndOpenDrawer lets delayed work run before opening the drawer.
 * run builds one intent, dispatches it, then reports each notification with the screen it opens,
 * every started activity, whether the main screen is finishing, Api.apiVersion and the menu before
 * and after. PushDispatchTest reuses both helpers as fixtures.
 */
package sybeto.huozhu.plugin_push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sybeto.huozhu.core.BaseActivity;
import sybeto.huozhu.core.net.Api;

/**
 * The start: does the host app's part under Robolectric and hands one push to PushDispatch, e.g.
 * mvn -B test -Dtest=PushHostExample -Dpush.extra='{"pushtype":"1","order_code":"A1"}'
 * Input: -Dpush.login (default true), -Dpush.title, -Dpush.content, -Dpush.extra,
 * -Dpush.notificationId and -Dpush.from, each put into the push only when given.
 */
@RunWith(RobolectricTestRunner.class)
public class PushHostExample {

    /** An entry of the host's side menu. */
    public static class MenuItem {
        /**
         * Package-private and mutable, so tests can rename an entry in place.
         */
        String txt;

        MenuItem(String txt) {
            this.txt = txt;
        }
    }

    /** The host's main screen, whose fields adapter and drawer PushDispatch reads. */
    public static class HostMainActivity extends BaseActivity {
        /**
         * The same list backs the adapter and menuTexts, so a change made through the adapter
         * shows in menuTexts; index 2 is the entry the tests check.
         */
        final List<MenuItem> menu = new ArrayList<>(Arrays.asList(new MenuItem("我的订单"),
                new MenuItem("我的钱包"), new MenuItem("我的承运人"), new MenuItem("消息中心"), new MenuItem("设置")));
        BaseQuickAdapter<MenuItem, RecyclerView.ViewHolder> adapter;
        DrawerLayout drawer;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            adapter = new BaseQuickAdapter<MenuItem, RecyclerView.ViewHolder>(menu) {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass
                    // around a plain TextView.
                    return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ((TextView) holder.itemView).setText(getItem(position).txt);
                }
            };
            RecyclerView menuView = new RecyclerView(this);
            menuView.setLayoutManager(new LinearLayoutManager(this));
            menuView.setAdapter(adapter);
            drawer = new DrawerLayout(this);
            drawer.addView(new FrameLayout(this));
            // The content child comes first and the menu is 600 px wide; the START gravity in its
            // layout params is what makes DrawerLayout treat it as the drawer.
            drawer.addView(menuView, new DrawerLayout.LayoutParams(600, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
            setContentView(drawer);
        }

        /**
         * Returns a copy, so a list taken before a push, such as menuBefore in run, doesn't change
         * afterwards.
         */
        List<String> menuTexts() {
            List<String> texts = new ArrayList<>();
            for (MenuItem item : menu) {
                texts.add(item.txt);
            }
            return texts;
        }
    }

    /** Installs the plug-ins' APK files, saves the login state as the login plug-in does, and opens the main screen. */
    static HostMainActivity startHost(Context host, boolean login) throws IOException {
        // Empty files are enough because the stub PluginManager only checks that the file exists.
        // The names follow the sybeto.huozhu.<plugin>.apk pattern PluginUtils looks for, and
        // plugin_missing is never written.
        File plugins = new File(host.getFilesDir(), "plugins");
        plugins.mkdirs();
        for (String plugin : new String[] {"plugin_login", "plugin_orderlist", "plugin_wallet", "plugin_message"}) {
            new FileOutputStream(new File(plugins, "sybeto.huozhu." + plugin + ".apk")).close();
        }
        // login false stores an empty token, which UserHandler.isLogin treats as logged out;
        // commit writes it before the screen opens.
        host.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("token", login ? "token" : "").commit();
        // setup takes the activity through create, start and resume, so it joins
        // AppUtils.activities.
        HostMainActivity main = Robolectric.buildActivity(HostMainActivity.class).setup().get();
        // Runs main-thread work posted during startup before any push is dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Lets the main looper run for 3 seconds, then opens the drawer as a user would. */
    static void passSecondsAndOpenDrawer(HostMainActivity main) {
        // Advances the looper clock by 3 seconds, running every delayed task that falls due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With animate false the drawer opens at once, with no animation frames to run.
        main.drawer.openDrawer(Gravity.START, false);
    }

    @Test
    public void run() throws Exception {
        Application host = RuntimeEnvironment.getApplication();
        // Defaults to true; Boolean.parseBoolean gives false for any value other than "true" in
        // any letter case.
        HostMainActivity main = startHost(host, Boolean.parseBoolean(System.getProperty("push.login", "true")));
        List<String> menuBefore = main.menuTexts();

        Intent intent = new Intent();
        // String extras are copied only when their property is set, so an absent property leaves
        // no key in the intent.
        for (String key : new String[] {"title", "content", "extra", "from"}) {
            if (System.getProperty("push." + key) != null) {
                intent.putExtra(key, System.getProperty("push." + key));
            }
        }
        if (System.getProperty("push.notificationId") != null) {
            // Put as an int, the type push() in the tests uses; a non-number throws
            // NumberFormatException.
            intent.putExtra("notificationId", Integer.parseInt(System.getProperty("push.notificationId")));
        }
        new PushDispatch(host).startAppActivity(intent);
        passSecondsAndOpenDrawer(main);

        NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("notification " + posted.getId() + ": title=" + notification.extras.get(Notification.EXTRA_TITLE)
                    + ", text=" + notification.extras.get(Notification.EXTRA_TEXT) + ", channel=" + notification.getChannelId()
                    + ", opens " + opens.getComponent().getClassName() + ", extra_orderid=" + opens.getStringExtra("extra_orderid"));
        }
        // Drains Robolectric's queue of started activities, oldest first, until it returns null.
        for (Intent started; (started = shadowOf(host).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.getAction() + " " + started.getPackage());
        }
        System.out.println("main screen finished: " + main.isFinishing());
        System.out.println("api version: " + Api.apiVersion);
        System.out.println("menu before: " + menuBefore);
        System.out.println("menu after: " + main.menuTexts());
    }
}
