/*
 * Empty class that implements NotProguard and declares no members.
 */
package com.milevio.engine;

import com.milevio.utils.NotProguard;

public class MileVioPlatform implements NotProguard {
}
