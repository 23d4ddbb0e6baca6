/*
 * Downloads a URL's raw bytes either to a file or into the image cache. Setting binary makes
 * ApiTask route the reply to readStream instead of JSON parsing, and download records the target
 * before calling fetch.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class FileDownloadTask extends ApiTask {
	
	String url2 = null;
	String path = null;
	boolean inMemory = false;
	
	public FileDownloadTask() {
		super();
		binary = true;
	}
	
	@Override
	protected void onResult(JSONObject resultObj) {
	}

	public boolean download(String url, String path, boolean inMemory) {
		this.url2 = url;
		this.path = path;
		this.inMemory = inMemory;
		return fetch(url);
	}
	
	@Override
	protected boolean readStream(InputStream inputStream) throws Exception {
		// File mode copies in 4 KB chunks and deletes the file if copying did not finish, so no
		// partial file is left behind.
		if (inMemory == false) {
			File image = new File(path);
			if (!image.exists()) {
				image.createNewFile();
			}

			FileOutputStream fileOutputStream = new FileOutputStream(image);
			boolean done = false;

			try {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = inputStream.read(buffer)) > -1) {
					fileOutputStream.write(buffer, 0, read);
				}

				fileOutputStream.flush();
				done = true;
			} finally {
				try {
					inputStream.close();
				} finally {
					fileOutputStream.close();
					if (!done) {
						image.delete();
					}
				}
			}
		} else {
			ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(30 * 1024);
			byte[] buffer = new byte[4096];
			int read;
			try {
				while ((read = inputStream.read(buffer)) > -1) {
					byteArrayBuffer.append(buffer, 0, read);
				}
				inputStream.close();
			} catch (IOException e) {
				inputStream.close();
				throw e;
			}
			// The cache id is path with the cache root and its separator removed; e.g. root /c and
			// path /c/img/a give img/a, so path must lie under the root.
			String id = path.substring(CacheDirs.getCacheRoot().length() + 1);
			ImageCache.saveImage(id, byteArrayBuffer.toByteArray());
		}
		return true;
	}

}
