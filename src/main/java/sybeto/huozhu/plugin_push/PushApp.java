/*
 * Application class for the push plugin, with all behavior inherited from BaseApplication.
 */
package sybeto.huozhu.plugin_push;

import sybeto.huozhu.core.BaseApplication;

@SuppressWarnings("All")
public class PushApp extends BaseApplication {

}
