/*
 * Empty class with no fields, methods or behaviour.
 */
package com.valberia.net;

public class NetworkInfo {

}
