package com.dratetro.app.android.dratetro.core.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import com.dratetro.app.android.dratetro.core.Utils;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NFC {

	private static final Logger logger = LoggerFactory.getLogger(NFC.class);

	private static NfcAdapter nfcAdapter;
	// Starts with "\u0003cn.gt/"
	private static final byte[] uriPrefix = new byte[]{3, (byte) 'c', (byte) 'n', '.', 'g', 't', '/'};
	// Starts with "0x00", "dratetro:"
	private static final byte[] dratetroPrefix = new byte[]{0, (byte) 'c', 'o', 'n', 't', 'a', 'g', 't', ':'};
	private static final String TAG = NFC.class.getSimpleName();

	private static Activity foregroundActivity = null;
	private static PackageManager packageManager = null;

	private static boolean hasNfcFeature() {
		Preconditions.checkState(packageManager != null, "%s must not be 'null'", "Package manager");
		return packageManager.hasSystemFeature(PackageManager.FEATURE_NFC);
	}

	private static boolean isDratetroTag(Tag tag) {
		if (tag == null) {
			return false;
		}

		// Cursory check to see if tag is a "Con.gt" tag. It'll check for url and the package name of "Dratetro" in the tag itself
		int index = 0;
		boolean isDratetroTag = true;
		Ndef ndef = Ndef.get(tag);
		NdefMessage ndefMessage = ndef.getCachedNdefMessage();
		switch (ndefMessage.getRecords().length) {
			case 3:
				// DrateTro prefix + Url + AAR (old style 1)
				NdefRecord ndefRecord = ndefMessage.getRecords()[index++];
				isDratetroTag &=
						ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN
								&& Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI)
								&& Arrays.equals(
										dratetroPrefix,
										Arrays.copyOf(ndefRecord.getPayload(), dratetroPrefix.length)
								);
				// (fallthrough)
			case 2:
				// Url + AAR (old style 2)
				ndefRecord = ndefMessage.getRecords()[index++];
				isDratetroTag &=
						ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN
								&& Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI);
				isDratetroTag &=
						Arrays.equals(
								uriPrefix,
								Arrays.copyOf(ndefRecord.getPayload(), uriPrefix.length)
						);
				ndefRecord = ndefMessage.getRecords()[index++];
				isDratetroTag &= ndefRecord.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE
						&& new
						String(ndefRecord.getType()).equals("android.com:pkg");
				isDratetroTag &= new String(ndefRecord.getPayload()).equals("com.dratetro.android");
				break;
			default:
				isDratetroTag = false;
		}
		return isDratetroTag;
	}

	private static Uri readUrlFromTag(Tag tag) {
		Preconditions.checkArgument(tag != null, "%s must not be 'null'", "Tag");
		Preconditions.checkArgument(isDratetroTag(tag), "Tag must be from dratetro");
		Uri dratetroUrl = null;
		try {
			Ndef ndef = Ndef.get(tag);
			NdefMessage ndefMessage = ndef.getCachedNdefMessage();
			// Keep in sync with isDratetroTag
			int index = 0;
			switch (ndefMessage.getRecords().length) {
				case 3:
					// The first record holds the dratetro prefix
					index++; // Dismiss
					// Fall through
				case 2:
					// The remaining index is the record with our dratetro URL
					NdefRecord ndefRecord = ndefMessage.getRecords()[index];
					byte[] payload = ndefRecord.getPayload();

					if (Utils.ArrayStartsWith(payload, uriPrefix)) {
						dratetroUrl = Uri.parse("http://" +
								new String(payload, 1, payload.length - 1, Charsets.US_ASCII));
					}
					break;
			}

			ndef.close();
		} catch (Exception ignored) {
		}

		return dratetroUrl;
	}


	public static void disableGreedyNFC() {
		if (foregroundActivity != null && nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(foregroundActivity);
		}
		foregroundActivity = null;
		nfcAdapter = null;
	}

	public static void enableGreedyNFC(Activity context) {
		Preconditions.checkArgument(context != null, "%s must not be 'null'", "Context (Activity)");
		if (hasNfcFeature()) {
			foregroundActivity = context;
			nfcAdapter = NfcAdapter.getDefaultAdapter(context);

			Intent intent = new Intent(context, context.getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			if (nfcAdapter != null) {
				nfcAdapter.enableForegroundDispatch(context, pendingIntent, null, null);
			}
		}
	}


	public static boolean isDratetroNFC(Intent intent) {
		logger.trace("Verifying dratetro origin of NFC intent");
		boolean containsDratetroUrl = intent != null;
		containsDratetroUrl = containsDratetroUrl && isNfcIntent(intent)
				&& isDratetroTag(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));

		return containsDratetroUrl;
	}

	public static boolean isNfcIntent(Intent intent) {
		logger.trace("Checking whether intent is NFC based");
		return intent.getAction() != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction());
	}

	public static Uri readUrl(Intent intent) {
		return intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) != null && isDratetroNFC(intent) ? readUrlFromTag(
				intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)) : null;
	}

	public static void setPackMan(PackageManager packageManager) {
		NFC.packageManager = packageManager;
	}
}
