/*
 * Turns an incoming push intent into a system notification that opens a screen inside a separately
 * loaded plugin, and handles launches from the splash or main screen. startAppActivity checks
 * login, parses the JSON "extra", maps its pushtype to an internal type, picks a plugin by that
 * type, and hands the plugin's activity intent to createNotification once loadPlugin calls back. A
 * launch tagged "from" splash or main sets the API version and, 3000 ms later, runs setMenu.
 * setMenu edits the first tracked activity's side menu by reflection. All work goes through the
 * single host context given to the constructor.
 */
package sybeto.huozhu.plugin_push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.apkfuns.logutils.LogUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.didi.virtualapk.internal.LoadedPlugin;

import java.lang.reflect.Field;
import java.util.Objects;

import org.json.JSONObject;

import sybeto.huozhu.core.AppIntent;
import sybeto.huozhu.core.BaseActivity;
import sybeto.huozhu.core.net.Api;
import sybeto.huozhu.core.net.PluginUtils;
import sybeto.huozhu.core.utils.AppUtils;
import sybeto.huozhu.core.utils.UserHandler;

public class PushDispatch implements AppIntent {

    /**
     * Host context set once in the constructor and used for the login check, plugin loading,
     * starting activities, the notification service and icon resources.
     */
    Context contextHost;

    public PushDispatch(Context contextHost) {
        this.contextHost = contextHost;
    }

    @Override
    public void startAppActivity(Intent intent) {
        LogUtils.e("THREAD---" + Thread.currentThread().getName());
        // Only intents carrying "extra" count as pushes; notificationId falls back to 0 when
        // absent.
        if (intent.hasExtra("extra")) {
            final String content = intent.getStringExtra("content");
            final String title = intent.getStringExtra("title");
            final String extra = intent.getStringExtra("extra");
            final int notificationId = intent.getIntExtra("notificationId", 0);

            // With no logged-in user the push is not shown: once the login plugin loads, the app's
            // activities are closed and the plugin's launch intent is started, and the return also
            // skips the "from" handling below.
            if (!UserHandler.getInstance(contextHost).isLogin()) {
                loadPlugin("plugin_login", new BaseActivity.LoadPlugin() {
                    @Override
                    public void plugin(LoadedPlugin plugin) {
                        AppUtils.exitApp(contextHost);
                        contextHost.startActivity(plugin.getLaunchIntent());
                    }
                });
                return;
            } else {
                try {
                    // Text that is not a JSON object throws here and is printed by the outer
                    // catch, so no notification appears; missing keys read as empty strings
                    // through optString.
                    JSONObject jsonObject = new JSONObject(extra);
                    String pushtype = jsonObject.optString("pushtype");
                    final String ordercode = jsonObject.optString("order_code");
                    // Stays -1 for any pushtype not listed, such as "2", "9" or an empty one, and
                    // -1 matches no case below, so nothing is shown. Example: pushtype "6" gives
                    // type 10, which routes to the message plugin.
                    int type = -1;
                    switch (pushtype) {
                        case "1":
                            type = 0;
                            break;
                        case "3":
                            type = 1;
                            break;
                        case "4":
                            type = 3;
                            break;
                        case "5":
                            type = 4;
                            break;
                        case "6":
                            type = 10;
                            break;
                        case "7":
                            type = 6;
                            break;
                        case "8":
                            type = 2;
                            break;
                        case "10":
                            type = 5;
                            break;
                        case "11":
                            type = 8;
                            break;
                        case "12":
                            type = 9;
                            break;
                        case "13":
                            type = 7;
                            break;
                    }

                    // Types 0 to 2 open order details with the order code, 3 and 4 the order list,
                    // 5 and 6 the wallet, 7 to 10 the message screen; each notification is built
                    // only inside the plugin callback, so it appears after the plugin has loaded.
                    switch (type) {
                        case 1:
                        case 2:
                        case 0:
                            loadPlugin("plugin_orderlist", new BaseActivity.LoadPlugin() {
                                @Override
                                public void plugin(LoadedPlugin plugin) {
                                    Intent intent = new Intent();
                                    try {
                                        // The activity class lives in the plugin, so it is
                                        // resolved through the plugin's class loader; if the class
                                        // is missing, ClassNotFoundException is printed and no
                                        // notification is posted.
                                        intent.setClass(contextHost, plugin.getClassLoader().loadClass("sybeto.huozhu.plugin_orderlist.PluginOrderDetailsActivity"));

                                        // NEW_TASK lets the activity start from a context that is
                                        // not an activity, and CLEAR_TOP brings an existing
                                        // instance forward by finishing the activities above it
                                        // instead of stacking another copy.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // Only this branch passes the order code; it is an empty
                                        // string when the JSON had no order_code.
                                        intent.putExtra("extra_orderid", ordercode);
                                        createNotification(content, title, notificationId, intent);
                                    } catch (ClassNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            break;
                        case 3:
                        case 4:

                            loadPlugin("plugin_orderlist", new BaseActivity.LoadPlugin() {
                                @Override
                                public void plugin(LoadedPlugin plugin) {
                                    try {

                                        // With no open activity (started from the push in the
                                        // background) there is no top activity to log.
                                        if (!AppUtils.activities.isEmpty())
                                            LogUtils.e("ACTICITYS " + AppUtils.activities.get(
                                                    AppUtils.activities.size() - 1).getClass().getName());

                                        LogUtils.e("plugin_orderlist THREAD---" + Thread.currentThread().getName());

                                        Intent intent = new Intent();
                                        intent.setClass(contextHost, plugin.getClassLoader().loadClass("sybeto.huozhu.plugin_orderlist.PluginOrderListMainActivity"));
                                        // On a fresh intent addFlags has the same effect as the
                                        // setFlags used in the other branches.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        createNotification(content, title, notificationId, intent);

                                    } catch (ClassNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                            break;
                        case 5:
                        case 6:
                            loadPlugin("plugin_wallet", new BaseActivity.LoadPlugin() {
                                @Override
                                public void plugin(LoadedPlugin plugin) {
                                    try {
                                        Intent intent = new Intent();
                                        intent.setClass(contextHost, plugin.getClassLoader().loadClass("sybeto.huozhu.plugin_wallet.PluginWalletMainActivity"));

                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        createNotification(content, title, notificationId, intent);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            break;

                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            loadPlugin("plugin_message", new BaseActivity.LoadPlugin() {
                                @Override
                                public void plugin(LoadedPlugin plugin) {
                                    try {
                                        Intent intent = new Intent();
                                        intent.setClass(contextHost, plugin.getClassLoader().loadClass("sybeto.huozhu.plugin_message.PluginMessageMainActivity"));

                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        createNotification(content, title, notificationId, intent);

                                    } catch (ClassNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
        // Checked after any push handling, unless the login branch returned early.
        if (intent.hasExtra("from")) {
            String from = intent.getStringExtra("from");
            if (from.equals("splash") || from.equals("main")) {
                //接口
                Api.setApiVersion("1.2.1");
                if (from.equals("main"))
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setMenu();
                        }
                    },3000);
            }
        }
    }

    /**
     * Reads the private fields "adapter" and "drawer" of the first activity in AppUtils.activities
     * by reflection; an empty list, a missing field or a failed cast lands in the outer catch, is
     * logged, and leaves the menu as it was.
     */
    private void setMenu() {
        //移除侧边菜单第三项中的“我的承运人”
        try {
            final Field f = AppUtils.activities.get(0).getClass().getDeclaredField("adapter");
            f.setAccessible(true);
            final BaseQuickAdapter adapter = (BaseQuickAdapter) f.get(AppUtils.activities.get(0));
            // Only position 2 is checked: its private txt field is read reflectively and compared
            // with the label, and Objects.equals treats a null txt as no match.
            Object item = adapter.getItem(2);
            try {
                Field f2 = item.getClass().getDeclaredField("txt");
                f2.setAccessible(true);
                String value = (String) f2.get(item);
                LogUtils.e("setMenu-----0-value="+value);
                if (Objects.equals(value,"我的承运人")){
                    // Removing shifts later items up, and the refresh at 2 redraws the item that
                    // moved into that slot.
                    adapter.remove(2);
                    adapter.refreshNotifyItemChanged(2);
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // The drawer lookup comes after the first check, so a failure here still leaves the
            // item removed, only without the listener.
            Field f2 = AppUtils.activities.get(0).getClass().getDeclaredField("drawer");
            f2.setAccessible(true);
            DrawerLayout drawer = (DrawerLayout) f2.get(AppUtils.activities.get(0));
            drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    //处于拖动状态
                }
                @Override
                public void onDrawerOpened(View drawerView) {

                    // Repeats the check each time the drawer fully opens, so the item is removed
                    // again whenever the label reappears at position 2; any other text leaves the
                    // list unchanged.
                    Object item = adapter.getItem(2);
                    try {
                        Field f2 = item.getClass().getDeclaredField("txt");
                        f2.setAccessible(true);
                        String value = (String) f2.get(item);
                        LogUtils.e("setMenu-----1-value="+value);
                        if (Objects.equals(value,"我的承运人")){
                            adapter.remove(2);
                            adapter.refreshNotifyItemChanged(2);
                        }
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                        //完全展开
                }
                @Override
                public void onDrawerClosed(View drawerView) {
                    //完全关闭
                }
                @Override
                public void onDrawerStateChanged(int newState) {
                    //拖动状态改变
                }
            });
        } catch (Exception e) {
            LogUtils.e("setMenu Error    "+e.toString());
        }
    }

    /**
     * On Android O and later a notification must name a channel, so channel "2" is registered
     * before building; older versions use the compat builder with no channel. Both paths post the
     * same title, text, icon, tap intent and auto-cancel.
     */
    private void createNotification(String content, String title, int notificationId, Intent intent) {
        /**
         * 适配新版本通知栏
         * */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "2";
            String channelName = "通知";

            NotificationChannel mChannel = new NotificationChannel(channelID, channelName,
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = (NotificationManager) contextHost.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

            Notification.Builder builder = new Notification.Builder(contextHost,channelID);
            builder.setContentText(content).setContentTitle(title).setChannelId(channelID);
            builder.setShowWhen(true).setWhen(System.currentTimeMillis());


            LogUtils.e("intent--"+intent.getComponent());

            // The request code comes from the current time cut to an int, so pending intents from
            // separate calls differ and FLAG_UPDATE_CURRENT does not overwrite an earlier one: two
            // order pushes each keep their own extra_orderid.
            PendingIntent pendingIntent = PendingIntent.getActivity(contextHost,
                    (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);
            //宿主应用图标资源
            builder.setLargeIcon(Icon.createWithResource(contextHost, 2131492864));
            builder.setSmallIcon(Icon.createWithResource(contextHost, 2131492864));
            // The chronometer is never turned on, so this count-down setting shows nothing.
            builder.setChronometerCountDown(true);
            builder.setOngoing(false);
            // Auto-cancel removes the notification when it is tapped.
            builder.setAutoCancel(true);
            builder.setWhen(System.currentTimeMillis());
            Notification notification = builder.build();

            // Pushes that share a notificationId, including those that lacked one and defaulted to
            // 0, replace each other so only the latest shows.
            notificationManager.notify(notificationId, notification);
        }else {
            //获取NotificationManager实例
            NotificationManager notifyManager = (NotificationManager)
                    contextHost.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(contextHost);
            PendingIntent pendingIntent = PendingIntent.getActivity(contextHost, (int) System.currentTimeMillis(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            //设置图标
            builder.setLargeIcon(BitmapFactory.decodeResource(contextHost.getResources(), 2131492864));
            //设置图标
            builder.setSmallIcon(2131492864);
            //设置点击跳转
            builder.setContentIntent(pendingIntent);
            //设置标题
            builder.setContentTitle(title);
            //设置内容
            builder.setContentText(content);
            //设置自动删除
            builder.setAutoCancel(true);
            //构建一个通知对象
            Notification notification = builder.build();
            notifyManager.notify(notificationId, notification);
        }
    }

    /**
     * Adapts the PluginUtils callback to the BaseActivity.LoadPlugin listener and ignores its
     * progress start and end callbacks; the listener runs only if PluginUtils calls plugin, so a
     * load that never calls back shows nothing.
     */
    private void loadPlugin(String pluginName, final BaseActivity.LoadPlugin listener) {
        LogUtils.e("loadPlugin " + pluginName);

        PluginUtils.get().loadPlugin(contextHost, pluginName, new PluginUtils.LoadPlugin() {

            @Override
            public void plugin(LoadedPlugin plugin) {
                listener.plugin(plugin);
            }

            @Override
            public void onProgressStart() {
            }

            @Override
            public void onProgressEnd() {
            }
        });
    }

}
