/*
 * Downloads the body of an HTTP URL on a background thread into a byte array, and tells a
 * GameScreen listener about progress and the outcome. startDownload percent-encodes the address,
 * resets progress and starts a thread whose run calls download. download reads the response one
 * byte at a time into data, keeping byteCount and progress up to date. It sends status codes 0
 * (start), 2 (progress), 1 (done) or 3 (failure). getContent turns the bytes read so far into
 * text. Call setListener before startDownload, or the early events are lost.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpDownloader extends Thread {

	public final void startDownload(String address) {
		try {
			// If encoding throws, url keeps its earlier value, and the download still starts with
			// it.
			this.url = urlEncode(address);
			System.out.println(this.url);
		} catch (Exception e) {

		}

		progress = 0;
		new Thread(this).start();
	}

	/**
	 * Characters below 0x80 (including '/', '?' and spaces) are copied unchanged. Every other code
	 * point becomes its UTF-8 bytes, each written as '%' plus lowercase hex. For example, 'é'
	 * (0xe9) gives 0xc0|3 and 0x80|0x29, which is "%c3%a9". The scan stops at the first NUL
	 * character.
	 */
	private static String urlEncode(String str) {
		StringBuffer buffer = new StringBuffer();
		char[] chars = new char[str.length()];
		str.getChars(0, str.length(), chars, 0);
		for (int i = 0; i < chars.length && chars[i] != '\0'; i++) {
			int c = chars[i];
			// A surrogate pair is one character outside the basic plane, written as four bytes.
			if (c >= 0xd800 && c < 0xdc00 && i + 1 < chars.length && chars[i + 1] >= 0xdc00 && chars[i + 1] < 0xe000)
				c = 0x10000 + (c - 0xd800 << 10) + (chars[++i] - 0xdc00);
			if (c < 0x80)
				buffer.append(chars[i]);
			else if (c < 0x800) {
				buffer.append("%").append(
						Integer.toHexString(0xc0 | c >> 6 & 0x1f));
				buffer.append("%")
						.append(Integer.toHexString(0x80 | c & 0x3f));
			} else if (c < 0x10000) {
				buffer.append("%").append(
						Integer.toHexString(0xe0 | c >> 12 & 0xf));
				buffer.append("%").append(
						Integer.toHexString(0x80 | c >> 6 & 0x3f));
				buffer.append("%")
						.append(Integer.toHexString(0x80 | c & 0x3f));
			} else if (c < 0x200000) {
				buffer.append("%").append(
						Integer.toHexString(0xf0 | c >> 18 & 7));
				buffer.append("%").append(
						Integer.toHexString(0x80 | c >> 12 & 0x3f));
				buffer.append("%").append(
						Integer.toHexString(0x80 | c >> 6 & 0x3f));
				buffer.append("%")
						.append(Integer.toHexString(0x80 | c & 0x3f));
			}
		}

		return buffer.toString();
	}

	public final int getProgress() {
		return progress;
	}

	public final void run() {
		try {
			download(url);
		} catch (IOException ioexception) {
			return;
		}
	}

	private void download(String url) throws IOException {
		HttpConnection connection = null;
		InputStream inputStream = null;
		reportStatus(0, 0);
		progress = 0;
		try {
			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

			// A zero inputStep sends only the X-Online-Host header. Any other value sends the
			// close, form-type and language headers instead.
			if (AppConfig.config.inputStep == 0) {
				connection.setRequestProperty("X-Online-Host", "wap.example:8080");
			} else {

				connection.setRequestProperty("Connection", "Close");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Accept_language", "zh-cn");
			}

			inputStream = connection.openInputStream();
			// An unknown length (-1) starts a 1024-byte buffer that doubles whenever it fills.
			int length = (int) connection.getLength();
			boolean unknownLength = length == -1;
			if (unknownLength) {
				length = 1024;
			}

			data = new byte[length];
			int value = 0;
			int i = 0;
			byteCount = 0;
			// An error status fails the download whether or not a body comes with it.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {

				inputStream.close();
				connection.close();
				data = null;
				System.gc();
				reportStatus(3, 101);
				return;

			}
			while ((value = inputStream.read()) != -1) {
				byteCount++;
				data[i++] = (byte) value;
				// With a known length, reading stops once the buffer is full, so any bytes beyond
				// the reported length are not read.
				if (i >= length) {
					if (!unknownLength) {
						break;
					}
					// After 1024 bytes of unknown length, the buffer grows to 2048 and the i bytes
					// read so far are copied over.
					byte[] grown = new byte[length *= 2];
					System.arraycopy(data, 0, grown, 0, i);
					data = grown;
				}
				if (isKilled) {
					break;
				}
				// Progress is a percentage of the current buffer size, so with an unknown length
				// it restarts lower after each doubling. The listener hears only when the whole
				// percent changes.
				if (i * 100 / length != progress) {
					progress = i * 100 / length;
					reportStatus(2, i * 100 / length);
				}
			}
			// Reached after end of stream, after a full known-length buffer, or after a kill.
			progress = 100;
			reportStatus(2, progress);
			reportStatus(1, 0);
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
			reportStatus(3, 101);
		} finally {
			// This also runs after success or an error status. A stream that never opened reports
			// failure again.
			if (inputStream != null) {
				inputStream.close();
			} else {
				reportStatus(3, 101);
			}
			if (connection != null) {
				connection.close();
			} else {
				reportStatus(3, 101);
			}
			System.gc();
		}
	}

	/**
	 * Only the first byteCount bytes are decoded, so unused buffer space is left out.
	 */
	public final String getContent() {
		return new String(GameScreen.decodeUtf8(data, 0, byteCount)).trim();
	}

	/**
	 * The value is not passed on; the listener gets only the status code.
	 */
	private void reportStatus(int status, int value) {
		if (listener != null) {
			listener.onTaskEvent(status);
		}
	}

	public String url;
	public byte[] data;
	private boolean isKilled;
	private int byteCount;
	private int progress;
	GameScreen listener;

	public final void setListener(GameScreen l) {
		listener = l;
	}

}
