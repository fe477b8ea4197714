/*
 * Sends a point of interest to /route/poi as a multipart POST. Each POI field becomes a text part.
 * When the POI has a binary location, an orientation part and the referenced file are added too.
 * The finished entity is set as the request body.
 */
package it.audi.connectionbox.net.request;

import android.text.TextUtils;

import it.audi.connectionbox.data.POI;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class RoutePOIMultipartRequest extends BaseRequest {

    public RoutePOIMultipartRequest(String username,POI poi) {
        super();
        init(username, poi);
    }

    private void init(String username, POI poi) {
        setEndpoint("/route/poi");
        // The method is set explicitly here because the body goes through setHttpEntity, not
        // sendPostData.
        setMethod("POST");
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            // Username, title and description are sent as UTF-8, and the numeric parts use
            // StringBody's default charset. If one part throws, the parts after it in this block
            // are skipped.
            multipartEntity.addPart("username", new StringBody(username, Charset.forName("UTF-8")));
            multipartEntity.addPart("id", new StringBody(""+poi.getId()));
            multipartEntity.addPart("type", new StringBody(""+poi.getType()));
            multipartEntity.addPart("title", new StringBody(poi.getTitle(), Charset.forName("UTF-8")));
            multipartEntity.addPart("description", new StringBody(poi.getDescription(), Charset.forName("UTF-8")));
            multipartEntity.addPart("lat", new StringBody(""+poi.getLat()));
            multipartEntity.addPart("lng", new StringBody(""+poi.getLng()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(poi.getBinary())) {
            String orientation = "0";
            float o = poi.getOrientation();
            // The orientation is truncated to an int and mapped as follows: 0 to "90", 90 to "0",
            // 180 to "270" and 270 to "180". Any other value, e.g. 45.5, keeps "0".
            switch ((int)o ) {
                case 0:
                    orientation = "90";
                    break;
                case 270:
                    orientation = "180";
                    break;
                case 90:
                    orientation = "0";
                    break;
                case 180:
                    orientation = "270";
                    break;
            }
            try {
                multipartEntity.addPart("contentOrientation", new StringBody(orientation));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The binary string must be a file URI, since it becomes a File through URI.create;
            // type 1 is sent as video/mp4 and every other type as image/jpeg.
            if ( poi.getType() == 1 ) { //video
                multipartEntity.addPart("poiFile", new FileBody(new File(URI.create(poi.getBinary())), "video/mp4"));
            } else {
                multipartEntity.addPart("poiFile", new FileBody(new File(URI.create(poi.getBinary())), "image/jpeg"));
            }
        }
        setHttpEntity(multipartEntity);
}

}
