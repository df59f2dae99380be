// Stand-in for the Facebook SDK's Graph API HTTP method (sign-in service).
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
