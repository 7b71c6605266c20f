package com.dratetro.app.android.dratetro.core.ui;

/**
 * Receives the URL read from a scanned QR code.
 */
public interface QRDecodedCallback {
    void onQrDecoded(String url);
}
