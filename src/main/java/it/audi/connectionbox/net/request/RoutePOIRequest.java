/*
 * Builds a JSON POST of a POI to /route/poi in one of two ways. Without a binary value, the whole
 * GsonPOI is serialised into memory and set as post data. With one, the JSON is built as text and
 * split around the binary value. The two halves are then written to the post-data file with the
 * contents of the temporary POI file streamed in between, so the file content is never held in
 * memory as one string. That file becomes the request body.
 */
package it.audi.connectionbox.net.request;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.Constants;
import it.audi.connectionbox.Utils;
import it.audi.connectionbox.data.POI;
import it.audi.connectionbox.data.gson.GsonPOI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class RoutePOIRequest extends BaseRequest {

    public RoutePOIRequest(String username,POI poi) {
        super();
        init(new GsonPOI(username,poi));
    }

    private void init(GsonPOI gPOI) {
        String jsonRequest;
        setEndpoint("/route/poi");
        String binary = gPOI.getPoi().getBinary();
        if ( binary == null || binary.length() == 0 ) {
            ByteArrayOutputStream bos = null;
            OutputStreamWriter w = null;
            try {
                bos = new ByteArrayOutputStream();
                w = new OutputStreamWriter(bos);
                try {
                    // If serialisation throws, the error is printed, the return is skipped and no
                    // body is set.
                    Constants.gsonb.create().toJson(gPOI,w);
                    w.flush();
                    bos.flush();
                    setPostContentType("application/json");
                    setPostData(bos.toByteArray());
                    return;
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception e) {
                    }
                }
                if (w != null) {
                    try {
                        w.close();
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            jsonRequest = Constants.gsonb.create().toJson(gPOI);

            // the binary placeholder in the JSON is replaced by the content of the temp POI file
            int pos = jsonRequest.indexOf(binary);
            // The binary value must appear verbatim in the JSON, and only its first occurrence is
            // cut out. For example, with binary X, {"b":"X"} splits into {"b":" and "}, so the
            // file contents land between the quotes and must already be valid JSON string text.
            String jsonPart1 = jsonRequest.substring(0, pos);
            String jsonPart2 = jsonRequest.substring(pos+binary.length(), jsonRequest.length());

            File tmpFile = Utils.getPostDataFile();
            AudiConnectionBoxApplication.log.d(this,"TEMP FILE "+tmpFile);
            // Any earlier post-data file is removed so the new body starts empty.
            if ( tmpFile.exists() ) {
                tmpFile.delete();
            }
            FileInputStream fis= null;
            FileOutputStream fos = null;
            try {
                try {
                    fis = new FileInputStream(Utils.getTempPoiFile());
                    fos = new FileOutputStream(tmpFile);
                    fos.write(jsonPart1.getBytes());
                    int IO_BUFFER_SIZE = 4*1024;
                    int n;
                    byte[] b = new byte[IO_BUFFER_SIZE];
                    // Copies in 4 KiB chunks until read returns -1.
                    while (( n = fis.read(b)) != -1) {
                        fos.write(b, 0, n);
                    }
                    fos.write(jsonPart2.getBytes());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                    }
                }
            }
            // These two calls run whether or not the copy succeeded.
            setPostContentType("application/json");
            setPostFile(tmpFile);
        }
    }

}
