/*
 * Contract whose annotated scriptCompleted method page JavaScript can call through the bridge
 * named INTERFACE_NAME.
 */
package biz.valnonix.epub3reader.v2.views;

import android.webkit.JavascriptInterface;

public interface JavaScriptInterface {
    public static String INTERFACE_NAME = "JSInterface";


    @JavascriptInterface
    public void scriptCompleted();

}
