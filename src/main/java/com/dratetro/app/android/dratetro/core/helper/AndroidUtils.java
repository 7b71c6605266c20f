/*
 * Static Android helpers: one reports whether audio output goes to a headset, the other treats
 * blank or literal "null" strings as SQL nulls.
 */
package com.dratetro.app.android.dratetro.core.helper;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.collect.Iterables;

import java.util.Arrays;

public class AndroidUtils {

	public static boolean isHeadsetPresent(Activity context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// From API 23 the output device list is scanned; older releases only offer the deprecated
		// A2DP and wired-headset flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Iterables.any(Arrays.asList(audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)), audioDeviceInfo -> {
				int deviceType = audioDeviceInfo.getType();
				return (deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
								deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
								deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
								(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
										&& deviceType == AudioDeviceInfo.TYPE_USB_HEADSET));
			});
		} else {
			//noinspection deprecation
			return (audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn());
		}
	}


	/**
	 * True for null, for the empty string and for "null" in any letter case, e.g. "NULL" or
	 * "Null"; " null" with a space stays false.
	 */
	public static boolean isSqlNull(final String s) {
		return (TextUtils.isEmpty(s) || s.equalsIgnoreCase("null"));
	}

}
