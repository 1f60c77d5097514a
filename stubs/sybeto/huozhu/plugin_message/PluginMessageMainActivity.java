// Stand-in for the screen of the plugin_message plug-in, another program, that a push notification opens.
package sybeto.huozhu.plugin_message;

import android.app.Activity;

public class PluginMessageMainActivity extends Activity {

}
