/*
 * An Apache HttpClient request that sends DELETE and, being entity-enclosing, can carry a body.
 */
package com.alneza.blen.utils.server;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
    public final static String METHOD_NAME = "DELETE";

    /**
     * URI.create throws IllegalArgumentException on a malformed string.
     */
    public HttpDeleteWithBody(String uri) {
        super();
        setURI(URI.create(uri));
    }
    public HttpDeleteWithBody(URI uri) {
        super();
        setURI(uri);
    }
    /**
     * Leaves the URI unset; setURI must be called before the request is sent.
     */
    public HttpDeleteWithBody() {
        super();
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }
}
