/*
 * Starts image downloads on the inherited executor. Every getImage overload ends in one of two
 * methods that wrap the URI in a bare Request and pick a task. Without the cache flag the task is
 * an ItemImageDownloadTask, which hands back a decoded bitmap; with it the task is an
 * ImageDownloadTask, which reads and writes raw bytes under the cache folder fixed at
 * construction.
 */
package it.audi.connectionbox.net;

import android.os.Handler;

import com.lorvozo.android.net.engine.AbstractNetworkService;
import com.lorvozo.android.net.engine.Request;

public class ImageDownloadService extends AbstractNetworkService {

    private String cacheDir = "";

    public ImageDownloadService(String cacheDir) {
        super();
        this.cacheDir = cacheDir;
    }

    public void getImage(String uri, String tab, String id, Handler handler) {
        getImage(uri, tab, id, handler, false);
    }

    public void getImage(String uri, String id, Handler handler) {
        getImage(uri, id, handler, false);
    }

    public void getImage(String uri, String tab, String id, Handler handler, boolean useCache) {
        getImage(uri, tab, id, handler, useCache, "");
    }

    public void getImage(String uri, String id, Handler handler, boolean useCache) {
        getImage(uri, id, handler, useCache, "");
    }

    /**
     * Here tab becomes the cached task's imageId and id becomes its dataItem, which comes back as
     * msg.obj; the uncached task carries them as arg1 and arg2.
     */
    public void getImage(String uri, String tab, String id, Handler handler, boolean useCache, String imagePrefix) {
        Request r = getRequest(uri);
        if (!useCache) {
            executor.execute(new ItemImageDownloadTask(r, tab, id, handler));
        } else {
            executor.execute(new ImageDownloadTask(r, cacheDir, tab, id, handler, imagePrefix));
        }
    }

    /**
     * Without a tab, id becomes the cached task's imageId with a null dataItem, and the uncached
     * task reports arg2 as "0".
     */
    public void getImage(String uri, String id, Handler handler, boolean useCache, String imagePrefix) {
        Request r = getRequest(uri);
        if (!useCache) {
            executor.execute(new ItemImageDownloadTask(r, id, handler));
        } else {
            executor.execute(new ImageDownloadTask(r, cacheDir, id, null, handler, imagePrefix));
        }
    }

    /**
     * The request carries only the URI; no host, port or headers are set here.
     */
    private Request getRequest( String uri ) {
        Request r = new Request();
        r.setUri( uri );
        return r;
    }
}
