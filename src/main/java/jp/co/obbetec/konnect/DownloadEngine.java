/*
 * Copies the bytes at a URL into a caller's OutputStream on a background thread and reports
 * through an optional callback. With a cache key, a non-empty file in the app's cache directory is
 * served first. Otherwise the data is fetched over HTTP and written to the output and, when a key
 * is given, also to that cache file as it arrives. Before onSuccess or onError is called, the
 * caller's output has been closed along with the streams and connection opened here, so the caller
 * cannot write to it afterwards.
 */
package jp.co.obbetec.konnect;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import junit.framework.Assert;

class DownloadEngine {

    private static final String TAG = DownloadEngine.class.getSimpleName();

    /**
     * OutputStream に指定したURLのデータをダウンロードするメソッド。
     * キャッシュファイルが存在する場合はキャッシュから読み込む。
     * @param context キャッシュディレクトリの取得に使用
     * @param fileCacheKey ファイルキャッシュのキー。 nullの場合、cacheせずにネットワークから直接データを読み込む
     * @param output 書き込み先のstream
     * @param downloadUrl  データのダウンロード元のURL
     * @param httpParams add http parameters into downloadUrl if not empty
     * @param validateSSLCertificate SSL有効性判断
     * @param callback Progress/Error 時にコールバック
     */
    public static void download(final Context context,
                                final String fileCacheKey,
                                final OutputStream output,
                                final String downloadUrl,
                                final Map<String, String> httpParams,
                                final boolean validateSSLCertificate,
                                final KONNECT.DownloadCallback callback) {

        // Fails on the calling thread when output is null, before any work is queued.
        Assert.assertNotNull(output);

        FileLoadUtils.executeOnAsyncThread(new Runnable() {
            // Flushes and closes in a fixed order, skipping whichever arguments are null.
            private void release(
                    InputStream in,
                    OutputStream out,
                    OutputStream cacheOut,
                    HttpURLConnection connection) {
                try {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }

                    if (cacheOut != null) {
                        cacheOut.flush();
                        cacheOut.close();
                    }

                    if (in != null) {
                        in.close();
                    }

                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                catch (IOException ignore) {
                }
            }
            @Override public void run() {
                // With key "abc" the cache file is konnect_abc in the cache directory; a null key
                // turns caching off for both reading and writing.
                File cacheFile = fileCacheKey == null ? null : new File(context.getCacheDir(), getCacheFilename(fileCacheKey));

                // An empty file is ignored, so a zero-length leftover leads to a fresh download.
                if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0) {
                    InputStream cacheIn = null;
                    try {
                        cacheIn = new FileInputStream(cacheFile);

                        byte[] buffer = new byte[1024];
                        int count;

                        while ((count = cacheIn.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }

                        // Only the cache stream and the caller's output are closed here, since no
                        // connection was opened.
                        release(cacheIn, output, null, null);

                        if (callback != null) callback.onSuccess();

                        return;
                    }
                    catch (IOException ex) {
                        android.util.Log.e(TAG, "Failed to read data from cache", ex);
                        // A failed cache read falls through to the network download below.
                        release(cacheIn, null, null, null);
                    }
                }

                final Uri.Builder builder = Uri.parse(downloadUrl).buildUpon();
                for (String key : httpParams.keySet()) {
                    builder.appendQueryParameter(key, httpParams.get(key));
                }
                final String fullUrl = builder.build().toString();
                InputStream in = null;
                OutputStream cacheOut = null;
                HttpURLConnection connection = null;

                try {
                    connection = (HttpURLConnection) new URL(fullUrl).openConnection();

                    if(SSLCertificateUtils.isHttpsUrl(fullUrl) && ! validateSSLCertificate) {
                        ((HttpsURLConnection)connection).setSSLSocketFactory(SSLCertificateUtils.getSSLSocketFactoryIgnoreSSLCertificate());
                        ((HttpsURLConnection)connection).setHostnameVerifier(SSLCertificateUtils.getHostnameVerifierIgnoreSSLCertificate());
                    }

                    connection.connect();

                    // expect HTTP 200 (OK)
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // A non-200 reply closes the output and the connection without touching
                        // the cache file, then reports onError.
                        release(null, output, null, connection);
                        if (callback != null) callback.onError();
                        return;
                    }

                    in = connection.getInputStream();
                    // Opening the cache file for writing truncates it; at this point the file was
                    // missing, empty or unreadable.
                    cacheOut = cacheFile == null ? null : new FileOutputStream(cacheFile);
                    byte[] buffer = new byte[1024];
                    int fileLength = connection.getContentLength(); // (bytes/total - if total is unknown, -1)
                    int count;
                    long total = 0;

                    // Each chunk goes to the cache file first and then to the output. Progress is
                    // the percentage of bytes so far, e.g. 512 of 2048 gives 25, and it is sent
                    // only when the length is known, since getContentLength returns -1 otherwise.
                    while ((count = in.read(buffer)) != -1) {
                        if (cacheOut != null) {
                            cacheOut.write(buffer, 0, count);
                        }

                        output.write(buffer, 0, count);
                        total += count;

                        // publishing the progress....
                        if (fileLength > 0 && callback != null) callback.onProgress((int)(total * 100 / fileLength));
                    }

                    // The cache file is complete only after this close; the next call with the
                    // same key then reads it instead of the network.
                    release(in, output, cacheOut, connection);

                    if (callback != null) callback.onSuccess();
                }
                catch (Exception ex) {
                    android.util.Log.e(TAG, "Failed to download file: " + downloadUrl, ex);
                    release(in, output, cacheOut, connection);
                    // The partial cache file is removed so that a later call does not serve
                    // truncated data from it.
                    if (cacheFile != null) cacheFile.delete();
                    if (callback != null) callback.onError();
                }
            }
        });
    }
    /**
     * The prefix keeps these files apart from other entries in the shared cache directory.
     */
    private static String getCacheFilename(String fileCacheKey) {
        return "konnect_" + fileCacheKey;
    }
}
