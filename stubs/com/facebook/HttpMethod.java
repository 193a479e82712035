// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members FacePoker calls.
package com.facebook;

/**
 * Only DELETE; the SDK enum also has GET and POST.
 */
public enum HttpMethod {
    DELETE
}
