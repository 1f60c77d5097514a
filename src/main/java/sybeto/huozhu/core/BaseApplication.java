package sybeto.huozhu.core;

import android.app.Application;

/**
 * The application class that the app's plugins extend.
 */
public class BaseApplication extends Application {

}
