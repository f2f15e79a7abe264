// Shim of Volley 1.1's BaseHttpStack over Volley 1.0.19 (the Volley on Maven Central): the type of its HttpStack.
package com.android.volley.toolbox;

/**
 * Volley 1.0.19 takes an HttpStack; a null stack makes it pick its own (HurlStack).
 */
public abstract class BaseHttpStack implements HttpStack {
}
