/*
 * Drives PushDispatch as the host would and checks its effects through Robolectric shadows:
 * notifications and the screens they open, started activities, finishing screens, Api.apiVersion
 * and the drawer menu. Most tests first call startHost, then feed intents through dispatch or
 * push. The statics in AppUtils and Api outlive a single test.
 */
package sybeto.huozhu.plugin_push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sybeto.huozhu.plugin_push.PushHostExample.passSecondsAndOpenDrawer;
import static sybeto.huozhu.plugin_push.PushHostExample.startHost;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;

import com.didi.virtualapk.internal.LoadedPlugin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sybeto.huozhu.core.BaseActivity;
import sybeto.huozhu.core.net.Api;
import sybeto.huozhu.core.net.PluginUtils;
import sybeto.huozhu.core.utils.AppUtils;
import sybeto.huozhu.plugin_message.PluginMessageMainActivity;
import sybeto.huozhu.plugin_orderlist.PluginOrderDetailsActivity;
import sybeto.huozhu.plugin_orderlist.PluginOrderListMainActivity;
import sybeto.huozhu.plugin_wallet.PluginWalletMainActivity;

@RunWith(RobolectricTestRunner.class)
public class PushDispatchTest {

    /**
     * Text of the host menu's third entry, the one a dispatch with from=main is expected to
     * remove.
     */
    private static final String CARRIERS = "我的承运人";

    private final Application host = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Runs before every test, so activities and a version left by an earlier test don't leak into
     * the next.
     */
    @Before
    public void resetStatics() {
        AppUtils.activities.clear();
        Api.apiVersion = null;
    }

    private void dispatch(Intent intent) {
        new PushDispatch(host).startAppActivity(intent);
    }

    private void push(int id, String extra) {
        // Builds a full push whose texts carry its id: push(5, ...) gives title "title 5", content
        // "content 5" and notificationId 5, with extra as a JSON string.
        dispatch(new Intent().putExtra("title", "title " + id).putExtra("content", "content " + id)
                .putExtra("notificationId", id).putExtra("extra", extra));
    }

    private Intent opened(int id) {
        // Unwraps the notification's contentIntent through ShadowPendingIntent into the Intent it
        // was built from, i.e. the screen a tap would open.
        return shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void orderPushPostsNotificationOpeningOrderDetails() throws Exception {
        startHost(host, true);
        // Pushtype 8 with order_code A1 must post under id 5 and open PluginOrderDetailsActivity
        // with A1 copied into extra_orderid.
        push(5, "{\"pushtype\":\"8\",\"order_code\":\"A1\"}");

        Notification notification = shadowOf(notifications).getNotification(5);
        assertEquals("title 5", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("content 5", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(PluginOrderDetailsActivity.class.getName(), opened(5).getComponent().getClassName());
        assertEquals("A1", opened(5).getStringExtra("extra_orderid"));
    }

    @Test
    public void eachPushtypeOpensItsScreenAndOthersPostNothing() throws Exception {
        startHost(host, true);
        // Expected screens: pushtypes 1, 3 and 8 open order details; 4 and 5 the order list; 7 and
        // 10 the wallet; 6, 11, 12 and 13 messages. The row index is also the notification id, so
        // each row's notification stays readable after later pushes.
        Object[][] table = {{"1", PluginOrderDetailsActivity.class}, {"3", PluginOrderDetailsActivity.class},
                {"8", PluginOrderDetailsActivity.class}, {"4", PluginOrderListMainActivity.class},
                {"5", PluginOrderListMainActivity.class}, {"7", PluginWalletMainActivity.class},
                {"10", PluginWalletMainActivity.class}, {"6", PluginMessageMainActivity.class},
                {"11", PluginMessageMainActivity.class}, {"12", PluginMessageMainActivity.class},
                {"13", PluginMessageMainActivity.class}};
        for (int id = 0; id < table.length; id++) {
            push(id, "{\"pushtype\":\"" + table[id][0] + "\"}");
            assertEquals((String) table[id][0], ((Class<?>) table[id][1]).getName(), opened(id).getComponent().getClassName());
        }

        // Pushtype 2, an extra without pushtype, an extra that isn't JSON and an intent with no
        // extra must each post nothing.
        push(20, "{\"pushtype\":\"2\"}");
        push(21, "{}");
        push(22, "not json");
        dispatch(new Intent().putExtra("title", "no extra").putExtra("notificationId", 23));
        // Eleven rows gave eleven notifications, so any post from the four pushes above would
        // raise the count.
        assertEquals(table.length, notifications.getActiveNotifications().length);
    }

    @Test
    public void orderListPushPostsWithNoOpenActivity() throws Exception {
        startHost(host, true);
        // Empties the list startHost filled, so the push sees no open activity and must still
        // post.
        AppUtils.activities.clear();
        push(4, "{\"pushtype\":\"4\"}");

        assertEquals(PluginOrderListMainActivity.class.getName(), opened(4).getComponent().getClassName());
    }

    @Test
    public void loggedOutPushFinishesActivitiesAndStartsLogin() throws Exception {
        Activity main = startHost(host, false);
        // With the user logged out, pushtype 1 must post nothing, finish open screens and start
        // the login plugin's launch intent.
        push(1, "{\"pushtype\":\"1\"}");

        assertTrue(main.isFinishing());
        Intent login = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, login.getAction());
        assertEquals("sybeto.huozhu.plugin_login", login.getPackage());
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void fromMainSetsVersionAndRemovesCarriersFromMenu() throws Exception {
        PushHostExample.HostMainActivity main = startHost(host, true);
        dispatch(new Intent().putExtra("from", "main"));
        assertEquals("1.2.1", Api.apiVersion);
        // At 2.9 s of looper time the entry must still be there. passSecondsAndOpenDrawer then
        // adds 3 s, reaching 5.9 s, and opens the drawer, after which it must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(main.menuTexts().contains(CARRIERS));

        passSecondsAndOpenDrawer(main);
        assertEquals(Arrays.asList("我的订单", "我的钱包", "消息中心", "设置"), main.menuTexts());
        // The entry is put back while the drawer is closed, so its removal is expected again on a
        // later open, not only once.
        main.drawer.closeDrawer(Gravity.START, false);
        main.menu.add(2, new PushHostExample.MenuItem(CARRIERS));
        main.drawer.openDrawer(Gravity.START, false);
        assertFalse(main.menuTexts().contains(CARRIERS));
    }

    @Test
    public void fromSplashSetsVersionAndLeavesMenu() throws Exception {
        PushHostExample.HostMainActivity main = startHost(host, true);
        dispatch(new Intent().putExtra("from", "splash"));
        passSecondsAndOpenDrawer(main);

        assertEquals("1.2.1", Api.apiVersion);
        assertTrue(main.menuTexts().contains(CARRIERS));
    }

    @Test
    public void applicationFromManifestIsPushApp() {
        assertTrue(host instanceof PushApp);
    }

    @Test
    public void pushWithSameNotificationIdReplacesThePrevious() throws Exception {
        startHost(host, true);
        // Id 3 is used twice: the second push, with another title and pushtype 7, must replace the
        // first, leaving one notification that opens the wallet.
        push(3, "{\"pushtype\":\"6\"}");
        dispatch(new Intent().putExtra("title", "second").putExtra("notificationId", 3).putExtra("extra", "{\"pushtype\":\"7\"}"));

        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals("second", shadowOf(notifications).getNotification(3).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(PluginWalletMainActivity.class.getName(), opened(3).getComponent().getClassName());
    }

    @Test
    public void menuWithAnotherThirdEntryIsLeftAlone() throws Exception {
        PushHostExample.HostMainActivity main = startHost(host, true);
        // With a different text in third place, a dispatch from main must remove nothing, so the
        // removal depends on the text, not only the position.
        main.menu.get(2).txt = "我的车辆";
        dispatch(new Intent().putExtra("from", "main"));
        passSecondsAndOpenDrawer(main);

        assertEquals(5, main.menuTexts().size());
    }

    @Test
    public void loadPluginReportsProgressOnlyForALoadAndSkipsAMissingApk() throws Exception {
        startHost(host, true);
        final List<String> calls = new ArrayList<>();
        PluginUtils.LoadPlugin recorder = new PluginUtils.LoadPlugin() {
            @Override
            public void plugin(LoadedPlugin plugin) {
                calls.add("plugin");
            }

            @Override
            public void onProgressStart() {
                calls.add("start");
            }

            @Override
            public void onProgressEnd() {
                calls.add("end");
            }
        };
        // The first call finds plugin_wallet unloaded and records start, end, plugin. This holds
        // because each test gets a new Application, and the stub PluginManager replaces its
        // instance for a new application context.
        PluginUtils.get().loadPlugin(host, "plugin_wallet", recorder);
        PluginUtils.get().loadPlugin(host, "plugin_wallet", recorder);
        // startHost writes no APK for plugin_missing, so the load throws and records start and end
        // but no plugin.
        PluginUtils.get().loadPlugin(host, "plugin_missing", recorder);

        assertEquals(Arrays.asList("start", "end", "plugin", "plugin", "start", "end"), calls);
    }

    @Test
    public void exitAppFinishesEveryListedActivity() {
        Activity first = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Activity second = Robolectric.buildActivity(BaseActivity.class).setup().get();
        AppUtils.exitApp(host);

        assertTrue(first.isFinishing() && second.isFinishing());
        // The list is empty at once, even though neither activity has been destroyed yet.
        assertTrue(AppUtils.activities.isEmpty());
    }
}
