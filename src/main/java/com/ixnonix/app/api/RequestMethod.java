/*
 * HTTP verbs that WebRequest can choose between for its asynchronous requests.
 */
package com.ixnonix.app.api;

public enum RequestMethod {
    GET, POST
}
