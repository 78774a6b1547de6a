/*
 * Adds no members, so all behaviour comes from MeizuPushReceiver.
 */
package com.callevel.safelight.view;

import org.android.agoo.mezu.MeizuPushReceiver;

public class MeizuTestReceiver extends MeizuPushReceiver {
}
