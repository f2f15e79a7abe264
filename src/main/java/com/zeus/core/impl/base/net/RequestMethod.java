/*
 * HTTP verbs available to the SDK's requests.
 */
package com.zeus.core.impl.base.net;

public enum RequestMethod {
    GET, POST
}
