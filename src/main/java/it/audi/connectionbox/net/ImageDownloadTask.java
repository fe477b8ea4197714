/*
 * Fetches one image's bytes and reports them to a Handler, checking up to three sources. When the
 * static context and assetsPath are both set, run reads the bundled asset named md5Id. Otherwise
 * it uses a file of that name in cacheDir if one exists, and on a miss the inherited run handles
 * the request; bytes reaching handleResponse are written to the cache before being reported.
 * Successes go out as SERVER_IMAGE_RETRIEVED with the bytes, imageId and cache path in the bundle,
 * and failures as SERVER_IMAGE_RETRIEVAL_FAILED with only the dataItem.
 */
package it.audi.connectionbox.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorvozo.android.net.engine.AbstractHttpTask;
import com.lorvozo.android.net.engine.Request;
import com.lorvozo.android.util.FileUtils;

import it.audi.connectionbox.AudiConnectionBoxApplication;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageDownloadTask extends AbstractHttpTask {

    public static final int SERVER_IMAGE_RETRIEVAL_FAILED = 45672;
    public static final int SERVER_IMAGE_RETRIEVED = 45671;

    /**
     * The Context that can be used for accessing the application's resources
     * while loading images from asset files.
     */
    public static Context context;

    /**
     * The folder path within the asset files where the image can be found.
     * This path is going to be used directly as parameter for the AssetManager
     * methods.
     */
    public static String assetsPath;

    /**
     * The identification code for the image being loaded.
     */
    private String imageId;

    /**
     * The data model object the image is associated with.
     */
    private Object dataItem;

    /**
     * The handler that is going to receive messages when either an image is
     * successfully downloaded or when the operation fails.
     */
    private Handler handler;

    /**
     * Folder holding cached images; it is also the base of the imageCachePath that is reported
     * even when the bytes came from assets.
     */
    private String cacheDir;

    /**
     * Name of the cache or asset file: imagePrefix followed by the MD5 of the URI, so each pair of
     * URI and prefix maps to one file.
     */
    private String md5Id;
    private String imagePrefix = "";

    public ImageDownloadTask(Request request, String destinationDir, String imageId, Object dataItem,
                             Handler handler, String imagePrefix) {
        super( request );
        this.imageId = imageId;
        this.dataItem = dataItem;
        this.handler = handler;
        this.cacheDir = destinationDir;
        this.imagePrefix = imagePrefix;
        // clone passes the same request and prefix, so the copy computes the same name.
        md5Id = imagePrefix + md5(request.getUri());
    }

    private String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            int len = messageDigest.length;
            // MD5 yields 16 bytes, so the builder is sized for 32 hex characters; each byte is
            // split into two nibbles, e.g. 0xA3 gives 'a' then '3'.
            StringBuilder hexString = new StringBuilder(len << 1);
            for( int i=0; i<len; i++ ) {
                hexString.append( Character.forDigit( (messageDigest[i] & 0xf0) >> 4, 16) );
                hexString.append( Character.forDigit( (messageDigest[i] & 0x0f), 16));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, in which case md5Id ends in "null".
        return null;
    }

    @Override
    public void run() {
        // Both static fields are shared by every task, so once they are set, every later task
        // reads from the assets instead of the cache or the network.
        if (context != null && assetsPath != null) {
            byte[] result = null;
            try {
                InputStream fis =
                        context.getAssets().open(assetsPath + "/" + md5Id);
                if (fis != null) {
                    // The asset is read in one call sized by available(); any exception, including
                    // the one open throws for a missing asset, is reported through handleError.
                    result = new byte[fis.available()];
                    fis.read(result);
                }
                if (result != null) {
                    sendResponseMessage(result);
                }
            } catch (Exception e) {
                handleError(e);
                e.printStackTrace();
            }
        } else {
            File f = new File(cacheDir, md5Id);
            if (f.exists()) {
                // A cache hit stores the current time as the file's modification time.
                f.setLastModified(System.currentTimeMillis());
                byte []data = FileUtils.readFile(f.getAbsolutePath());
                sendResponseMessage(data);
            } else {
                // Cache miss: the inherited run handles the network request.
                super.run();
            }

        }
    }

    @Override
    protected AbstractHttpTask clone() {
        // Rebuilds a task from the same fields; md5Id is recomputed from the request URI and so
        // matches the original.
        return new ImageDownloadTask(request, cacheDir, imageId, dataItem, handler,imagePrefix);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lorvozo.android.net.engine.AbstractHttpTask#handleError(java.lang.Throwable)
     */
    @Override
    protected void handleError(Throwable cause) {
        // Failure messages carry only dataItem, not imageId, and nothing is sent when no handler
        // was given.
        if (handler != null) {
            Message msg = new Message();
            msg.what = SERVER_IMAGE_RETRIEVAL_FAILED;
            msg.obj = dataItem;
            handler.sendMessage(msg);
        }
    }

    private void sendResponseMessage(byte[] data) {
        if (handler != null) {
            // This path is always the cache location for md5Id, whichever source supplied the
            // bytes.
            File f = new File(cacheDir, md5Id);
            String fname = f.getAbsolutePath();
            AudiConnectionBoxApplication.log.d("Image saved filename " + fname);
            Message msg = new Message();
            msg.what = SERVER_IMAGE_RETRIEVED;
            msg.obj = dataItem;
            msg.getData().putString("imageId",imageId);
            msg.getData().putString("imageCachePath",fname);
            msg.getData().putByteArray("data", data);
            handler.sendMessage(msg);
        }
    }

    @Override
    protected void handleResponse(byte[] response, String contentType)
            throws Exception {

        // Because the file is saved before the message is sent, it already exists when the handler
        // reads imageCachePath.
        FileUtils.saveBinaryDataToFile(cacheDir, md5Id, response);
        sendResponseMessage(response);

    }
}
