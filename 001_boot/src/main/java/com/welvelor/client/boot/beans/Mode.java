/*
 * Two constants, Development and Production, for callers to choose between.
 */
package com.welvelor.client.boot.beans;

public enum Mode {
	Development,
	Production
}
