// Stand-in for the screen of the plugin_orderlist plug-in, another program, that a push notification opens.
package sybeto.huozhu.plugin_orderlist;

import android.app.Activity;

public class PluginOrderListMainActivity extends Activity {

}
