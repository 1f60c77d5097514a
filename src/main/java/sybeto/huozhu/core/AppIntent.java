/*
 * Declares the single entry point through which a forwarded intent is handed on.
 */
package sybeto.huozhu.core;

import android.content.Intent;

/**
 * How the host hands an intent, such as a push, to a plugin.
 */
public interface AppIntent {

    void startAppActivity(Intent intent);
}
