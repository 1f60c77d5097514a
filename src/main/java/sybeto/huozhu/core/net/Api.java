/*
 * One process-wide version string, null until setApiVersion or a direct assignment sets it.
 */
package sybeto.huozhu.core.net;

public class Api {

    /**
     * The server API version that requests are made for.
     */
    public static String apiVersion;

    public static void setApiVersion(String version) {
        apiVersion = version;
    }
}
