/*
 * Fetches tiles over HTTP with OkHttp, one response per engine at a time. sendRequest builds the
 * URL and headers from the tile source, runs the call synchronously and exposes the body through
 * read. If the source has a tile cache, the body is first buffered into bytes so that setCache can
 * write the same data. requestCompleted and close release the stream. The factory builds a client
 * for each engine from a shared builder.
 */
package org.oscim.tiling.source;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.oscim.core.Tile;
import org.oscim.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkHttpEngine implements HttpEngine {

	private final static Logger log = LoggerFactory.getLogger(OkHttpEngine.class);

	private final OkHttpClient client;
	private final UrlTileSource source;

	/**
	 * Body of the current response, or null before a request and after completion or close.
	 */
	private InputStream inputStream;
	/**
	 * Buffered body, kept only so that setCache can write it.
	 */
	private byte[] responseBytes;

	public OkHttpEngine( final OkHttpClient client, final UrlTileSource source) {
		this.client = client;
		this.source = source;
	}

	@Override
	public void close() {
		if (inputStream == null) {
			return;
		}
		InputStream is = inputStream;
		// The field is cleared before closing, so a second close returns early.
		inputStream = null;
		IOUtils.closeQuietly(is);
	}

	@Override
	public InputStream read() throws IOException {
		return inputStream;
	}

	@Override
	public boolean requestCompleted(boolean success) {
		IOUtils.closeQuietly(inputStream);
		inputStream = null;
		return success;
	}

	@Override
	public void sendRequest(Tile tile) throws IOException {
		if (tile == null) throw new IllegalArgumentException("Tile cannot be null.");

		try {
			// The URL comes from the tile source, and its request headers are added to every call.
			final URL url = new URL(source.getTileUrl(tile));
			Request.Builder builder = new Request.Builder().url(url);

			for (Map.Entry<String, String> entry : source.getRequestHeader().entrySet()) {
				builder.addHeader(entry.getKey(), entry.getValue());
			}

			Request request = builder.build();

			// Blocks until the response headers arrive.
			Response response = client.newCall(request).execute();

			// check if tile should be written to cache
			if (source.tileCache != null) {
				// Buffering the whole body lets it be parsed from memory and also written to the
				// cache.
				responseBytes = response.body().bytes();
				inputStream = new ByteArrayInputStream(responseBytes);
			} else {
				// otherwise parse the InputStream directly
				inputStream = response.body().byteStream();
			}
		} catch (Exception e) {
			// Failures are logged at info level and not rethrown.
			log.info(e.getMessage(), e);
		}
	}

	@Override
	public void setCache(OutputStream os) {
		// check if tile should be written to cache
		if (source.tileCache != null) {
			try {
				os.write(responseBytes);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	public static class OkHttpFactory implements HttpEngine.Factory {

		private final OkHttpClient.Builder clientBuilder;

		public OkHttpFactory() {
			clientBuilder = new OkHttpClient.Builder();
		}

		public OkHttpFactory(final OkHttpClient.Builder clientBuilder) {
			this.clientBuilder = clientBuilder;
		}

		@Override
		public HttpEngine create( final UrlTileSource source) {
			// Each engine gets its own client built from the shared builder.
			OkHttpEngine c = new OkHttpEngine(clientBuilder.build(), source);

			return c;
		}
	}
}
