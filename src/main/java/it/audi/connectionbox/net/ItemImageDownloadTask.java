/*
 * Downloads one image without caching and posts the decoded Bitmap to a Handler. Success and
 * failure messages both carry the caller's two string arguments in a Bundle under ARG1 and ARG2,
 * so the receiver can tell which item a result belongs to. IMAGE_RETRIVED puts the bitmap in
 * msg.obj, while IMAGE_NOT_RETRIVED leaves it empty.
 */
package it.audi.connectionbox.net;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorvozo.android.net.engine.AbstractHttpTask;
import com.lorvozo.android.net.engine.Request;

public class ItemImageDownloadTask extends AbstractHttpTask {

    public static final String ARG1 = "arg1";
    public static final String ARG2 = "arg2";
    public static final int IMAGE_RETRIVED = 0;
    public static final int IMAGE_NOT_RETRIVED = 1;
    private Handler handler;
    private String arg1;
    private String arg2;

    public ItemImageDownloadTask( Request request, String arg1, Handler handler ) {
        super( request );
        this.arg1 = arg1;
        // With only one argument, arg2 defaults to "0".
        this.arg2 = "0";
        this.handler = handler;

    }

    public ItemImageDownloadTask( Request request, String arg1, String arg2, Handler handler ) {
        super( request );
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.handler = handler;

    }

    @Override
    protected void handleResponse( byte[] response, String contentType ) throws Exception {
        Message msg = Message.obtain();
        msg.what = IMAGE_RETRIVED;
        Bundle b = new Bundle();
        b.putString( ARG1, arg1 );
        b.putString( ARG2, arg2 );
        msg.setData( b );

        // BitmapFactory returns null for bytes it cannot decode, so a success message can still
        // carry a null obj.
        msg.obj = BitmapFactory.decodeByteArray( response, 0, response.length );

        handler.sendMessage( msg );

    }

    @Override
    protected void handleError( Throwable cause ) {
        Message msg = Message.obtain();
        msg.what = IMAGE_NOT_RETRIVED;
        Bundle b = new Bundle();
        b.putString( ARG1, arg1 );
        b.putString( ARG2, arg2 );
        msg.setData( b );
        handler.sendMessage( msg );
    }

    @Override
    protected AbstractHttpTask clone() {
        // Copies the request and both arguments into a new task that reports to the same handler.
        return new ItemImageDownloadTask( getRequest(), arg1, arg2, handler );
    }
}
