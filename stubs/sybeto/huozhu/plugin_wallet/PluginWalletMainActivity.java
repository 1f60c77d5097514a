// Stand-in for the screen of the plugin_wallet plug-in, another program, that a push notification opens.
package sybeto.huozhu.plugin_wallet;

import android.app.Activity;

public class PluginWalletMainActivity extends Activity {

}
