/*
 * Keeps a disk cache of files fetched by url for a WebView, keyed by PropellerSDKUtil.md5 of the
 * url and stored in a fuel folder under the app's files directory. init must run once before
 * instance() returns anything but null, and the constructor reads the saved key-to-entry map back
 * from cachemap.dat. load serves a downloaded, unexpired file as a WebResourceResponse. Otherwise
 * it drops a stale entry or registers a new one, starts an asynchronous fetch through
 * downloadAndStore, and returns null for that call. The map lives only in memory until
 * saveCacheMap writes it back.
 */
package com.solvefen.lib.propeller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.solvefen.lib.propeller.PropellerSDKUtil.LogLevel;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FuelCacheManager {

	private static FuelCacheManager sInstance;
	private static String FUEL_CACHED_DIR = "fuel";
	/**
	 * 604,800,000 ms, the lifetime given to every entry that cacheFromUrlAsync creates.
	 */
	private static final long ONE_WEEK = 1000l * 60 * 60 * 24 * 7;

	/**
	 * Maps each key to its entry; load, cacheFromUrlAsync and the download callbacks all read and
	 * change this one map.
	 */
	private Map<String, CacheEntry> cacheEntries = new HashMap<String, CacheEntry>();
	private File contentPath;

	private FuelCacheManager(Activity a) {

		contentPath = a.getFilesDir();
		// Runs before the directory is created, so on first use the file is missing, the
		// IOException is logged and the map stays empty.
		loadCacheMap();
		new File(contentPath.getAbsolutePath() + "/" + FUEL_CACHED_DIR).mkdirs();

	}

	/**
	 * Later calls keep the first instance, whatever activity they pass.
	 */
	public static void init(Activity a) {
		if (sInstance == null) {
			sInstance = new FuelCacheManager(a);
		}
	}

	public static FuelCacheManager instance() {
		return sInstance;
	}

	private void loadCacheMap() {

		String path = contentPath.getAbsolutePath() + "/" + FUEL_CACHED_DIR + "/cachemap.dat";
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(path);
			ois = new ObjectInputStream(fis);
			// Replaces the initial empty map as a whole; on any read failure the empty map is
			// kept.
			cacheEntries = ((HashMap<String, CacheEntry>) ois.readObject());
		} catch (IOException e) {
			PropellerSDKUtil.log(LogLevel.ERROR, e);
		} catch (ClassNotFoundException e) {
			PropellerSDKUtil.log(LogLevel.ERROR, e);
		} finally {
			// Closes the object stream, then the file stream, even if the first close throws.
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					PropellerSDKUtil.log(LogLevel.WARN, e);
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							PropellerSDKUtil.log(LogLevel.WARN, e);
						}
					}
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					PropellerSDKUtil.log(LogLevel.WARN, e);
				}
			}
		}
	}

	/**
	 * When the key is already known, the existing entry is returned untouched, so the other
	 * arguments only apply to a new entry.
	 */
	public CacheEntry addNewEntryToCache(String key, String filePath, String url,
			String fileName, String mimeType, String encoding, long maxAgeMillis) {
		CacheEntry cacheEntry;
		if (cacheEntries.containsKey(key)) {
			cacheEntry = cacheEntries.get(key);
		} else {
			cacheEntry = new CacheEntry(url, fileName, mimeType, encoding,
					maxAgeMillis, filePath);
			cacheEntries.put(key, cacheEntry);
		}
		return cacheEntry;
	}

	private void downloadAndStore(Context context, final String key, String url,
			final CacheEntry cacheEntry) {
		PropellerSDKUtil.getHttpClient(context, url).get(null, null, new AsyncCallback() {
			@Override
			public void onComplete(HttpResponse httpResponse) {
				// Only a 200 reply is the file; after any other the entry goes, as after an error
				if (httpResponse.getStatus() != HttpURLConnection.HTTP_OK) {
					cacheEntries.remove(key);
					return;
				}

				byte[] body = httpResponse.getBody();

				Map<String, List<String>> headers = httpResponse.getHeaders();
				// Only the first Content-Type value is kept, and a missing header leaves the type
				// empty.
				if (headers.containsKey("Content-Type")) {
					String mimeType = headers.get("Content-Type").get(0);
					mimeType = mimeType != null ? mimeType : "";
					cacheEntry.mimeType = mimeType;
				} else {
					cacheEntry.mimeType = "";
				}

				writeToFile(key, body);
			}

			@Override
			public void onError(Exception e) {
				PropellerSDKUtil.log(LogLevel.ERROR, e, "HTTP AsyncCallback error");
				// The entry goes, so the next load downloads the file again
				cacheEntries.remove(key);
			}

			public void writeToFile(String key, byte[] data) {

				// Takes the path from the map, so it relies on the key still being present when
				// the reply arrives.
				String filePath = cacheEntries.get(key).filePath;
				File file = new File(filePath);
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					fos.write(data);
					fos.flush();
					// Set only after the write and flush succeed, so load never serves a partly
					// written file.
					cacheEntry.downloaded = true;

				} catch (FileNotFoundException e) {
					PropellerSDKUtil.log(LogLevel.ERROR, e);
				} catch (IOException e) {
					PropellerSDKUtil.log(LogLevel.ERROR, e);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							PropellerSDKUtil.log(LogLevel.WARN, e);
						}
					}
				}
			}
		});
	}

	/**
	 * Returns false for an empty url or an already cached key. Returns true once a new entry is
	 * registered and its fetch started, which says nothing about whether the download succeeds.
	 */
	public Boolean cacheFromUrlAsync(Context context, String url,
			String fileName, String encoding) {

		if (!TextUtils.isEmpty(url)) {
			String key = PropellerSDKUtil.md5(url);
			if (cacheEntries.containsKey(key)) {
				return false;
			}

			String filePath = getBasePath(key);
			CacheEntry entry = addNewEntryToCache(key, filePath, url, fileName,
					"", encoding, ONE_WEEK);

			if (entry != null) {
				downloadAndStore(context, key, url, entry);
			}
		}

		return !TextUtils.isEmpty(url);
	}

	/**
	 * For example, key abc gives <files dir>/fuel/abc, in the same folder as cachemap.dat.
	 */
	public String getBasePath(String key) {
		String filePath = contentPath.getAbsolutePath() + File.separator
				+ FUEL_CACHED_DIR + File.separator + key;
		return filePath;
	}

	/**
	 * NewApi is suppressed because this uses the WebResourceResponse constructor that takes a
	 * status code and headers.
	 */
	@SuppressLint("NewApi")
	public WebResourceResponse load(Context context, String url,
			String fileName, String encoding) {
		WebResourceResponse wResponse = null;
		String key = PropellerSDKUtil.md5(url);
		if (cacheEntries.containsKey(key)) {
			CacheEntry cacheEntry = cacheEntries.get(key);
			File file = new File(cacheEntry.filePath);
			// A registered but unfinished download fails this check, so the call returns null
			// while the fetch is running.
			if (file.exists() && cacheEntry.downloaded) {
				// Age is measured from the file's last write; for example, a file written eight
				// days ago exceeds ONE_WEEK and is fetched again.
				long timeSinceDownload = System.currentTimeMillis()
						- file.lastModified();
				if (timeSinceDownload > cacheEntry.maxAgeMillis) {
					file.delete();
					cacheEntries.remove(key);
					// The entry is now gone, so the recursive call takes the else branch, starts a
					// new download and returns null.
					wResponse = load(context, url, fileName, encoding);
				} else {
					try {
						HashMap<String, String> responseHeaders = new HashMap<String, String>();
						// These headers let pages from any origin read the cached body.
						responseHeaders.put("Access-Control-Allow-Origin", "*");
						responseHeaders.put("Access-Control-Allow-Headers", "Content-Type");

						// The open stream over the file is handed to the WebView to read.
						wResponse = new WebResourceResponse(
								cacheEntry.mimeType, cacheEntry.encoding, 200,
								"OK", responseHeaders, new FileInputStream(file));
					} catch (FileNotFoundException e) {
						PropellerSDKUtil.log(LogLevel.WARN, e);
					}

				}
			}

		} else {
			if(cacheFromUrlAsync(context, url, fileName, encoding))
			{
				// The second pass finds the new entry with downloaded still false, so this call
				// returns null.
				wResponse = load(context, url, fileName, encoding);
			}else
			{
				PropellerSDKUtil.log(LogLevel.WARN, "---------downloadandSave find a problem:");
			}
		}

		return wResponse;
	}

	/**
	 * Serializes the whole map, downloaded flags included, over the previous cachemap.dat; entries
	 * survive a restart only if this is called.
	 */
	public void saveCacheMap() {

		File file = new File(contentPath.getAbsolutePath() + "/"
				+ FUEL_CACHED_DIR + "/cachemap.dat");
		FileOutputStream fos = null;
		ObjectOutputStream out = null;

		try {
			fos = new FileOutputStream(file);
			out = new ObjectOutputStream(fos);
			out.writeObject(cacheEntries);

		} catch (FileNotFoundException e) {
			PropellerSDKUtil.log(LogLevel.ERROR, e);
		} catch (IOException e) {
			PropellerSDKUtil.log(LogLevel.ERROR, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					PropellerSDKUtil.log(LogLevel.WARN, e);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							PropellerSDKUtil.log(LogLevel.WARN, e);
						}
					}
				}
			} else if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					PropellerSDKUtil.log(LogLevel.WARN, e);
				}
			}
		}

	}
}
