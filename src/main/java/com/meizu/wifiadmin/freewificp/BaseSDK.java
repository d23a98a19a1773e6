/*
 * Empty abstract root type that the provider adapters in this package extend.
 */
package com.meizu.wifiadmin.freewificp;

public abstract class BaseSDK {
}
