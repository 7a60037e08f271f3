/*
 * Empty marker interface that adds no methods or behavior.
 */
package com.milevio.utils;

public interface NotProguard {
}
