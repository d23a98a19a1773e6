/*
 * Declares a public interface with no members, so implementing it adds nothing.
 */
package com.qihoo.freewifi.plugin.nb;

public interface OperatorConstants {
}
