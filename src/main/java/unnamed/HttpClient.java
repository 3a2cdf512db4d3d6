package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.lannolor.game.GameCanvas;

/**
 * Sends the update request: a GET of url?key=value&... on a thread of its own. The listener gets
 * setProgress(done, total) while the body arrives, then onUpdateReceived(body) once, with null
 * when the request failed.
 */
public class HttpClient implements Runnable {
	/** The HTTP status of the last request, or -1 when no answer came. */
	public int responseCode;

	private GameCanvas listener;
	private String requestUrl;

	public void setListener(GameCanvas listener) {
		this.listener = listener;
	}

	/** Starts the request and returns at once; the values in params are escaped. */
	public void request(String url, Hashtable params, int mode) {
		final StringBuffer query = new StringBuffer(url);
		char separator = '?';
		final Enumeration keys = params.keys();
		while (keys.hasMoreElements()) {
			final String key = (String) keys.nextElement();
			query.append(separator).append(key).append('=').append(StringUtil.encode((String) params.get(key)));
			separator = '&';
		}
		requestUrl = query.toString();
		responseCode = -1;
		new Thread(this).start();
	}

	public void run() {
		byte[] body = null;
		HttpConnection connection = null;
		InputStream input = null;
		try {
			connection = (HttpConnection) Connector.open(requestUrl);
			connection.setRequestMethod(HttpConnection.GET);
			responseCode = connection.getResponseCode();
			if (responseCode == HttpConnection.HTTP_OK) {
				final int total = (int) connection.getLength();
				input = connection.openInputStream();
				final ByteArrayOutputStream received = new ByteArrayOutputStream();
				final byte[] chunk = new byte[512];
				int count;
				while ((count = input.read(chunk)) != -1) {
					received.write(chunk, 0, count);
					// The length may be unknown (-1): the total then stays just ahead of what arrived.
					listener.setProgress(received.size(), total > received.size() ? total : received.size() + 1);
				}
				listener.setProgress(1, 1);
				body = received.toByteArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		listener.onUpdateReceived(body);
	}
}
