/*
 * An enum with no constants, so its only possible value is null.
 */
package com.core.network.ws;

public enum RPCMethod {
}
