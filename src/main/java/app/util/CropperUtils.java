/*
 * Builds the JSON sent to the cropper and turns the cropper's answer back into a CropperResult.
 * buildDocumentJson serializes the Document with Gson and adds the image height and aspect limits.
 * buildCropperResult reads the crop box from the JSON answer and gathers GPS, device and SHA-256
 * hash data into Metadata and a Position. It adds the image and paths only for the last document,
 * and toCoordinates and sha256Base64 serve as its helpers.
 */
package app.util;

import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.valnomex.esigna.mobile.plugins.imageviewer.model.CropperResult;
import com.valnomex.esigna.mobile.plugins.imageviewer.model.Document;
import com.valnomex.esigna.mobile.plugins.imageviewer.model.Metadata;
import com.valnomex.esigna.mobile.plugins.imageviewer.model.Position;
import com.valnomex.esigna.mobile.plugins.imageviewer.model.Rubric;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CropperUtils {


    public static JSONObject buildDocumentJson(Document document) throws JSONException {
        Gson gson = new Gson();
        JSONObject jsonDocument = new JSONObject(gson.toJson(document));
        byte[] bitmap = Base64.decode(document.getImage(), Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the image size without allocating pixels; if decoding fails,
        // BitmapFactory leaves outHeight at -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length, options);
        int docHeight = options.outHeight;

        jsonDocument.put("docHeight", docHeight);
        int orientation = document.getOrientation();
        // Only a document with no fixed orientation may rotate, and aspectX and aspectY are added
        // only when it may not.
        boolean rotable = orientation == Document.ORIENTATION_NOT_DEFINED;
        jsonDocument.put("rotable", rotable);
        Logger.log("ratio: " + document.getRatio() + "\n" +
                   "docHeight: " + docHeight + "\n" +
                   "page: " + document.getCurrentPage() + "\n" +
                   "orientation: " + orientation + "\n" +
                   "isLastDocument: " + document.isLastDocument()
        );
        if (!rotable) {
            // Landscape gets an aspectX:aspectY of 3:1, and any other fixed orientation gets 1:3.
            if (orientation == Document.ORIENTATION_LANDSCAPE) {
                jsonDocument.put("aspectX", 3);
                jsonDocument.put("aspectY", 1);
            } else {
                jsonDocument.put("aspectY", 3);
                jsonDocument.put("aspectX", 1);
            }
        }

        return jsonDocument;
    }


    public static CropperResult buildCropperResult(Document document, JSONObject imageResult, String tag, String reason, Location location, boolean isLocationEnabled)
            throws JSONException, IllegalStateException {
        double[] coordinates;
        // With location turned on, a null Location aborts the whole result instead of recording
        // placeholder coordinates.
        if (isLocationEnabled) {
            coordinates = toCoordinates(location);
            if (coordinates == null)
            {
                throw new IllegalStateException("No se puede recuperar la ubicación GPS");
            }
        } else {
            coordinates = null;
        }
        int startX = imageResult.getInt("x");
        int startY = imageResult.getInt("y");
        int endX = imageResult.getInt("maxX");
        int endY = imageResult.getInt("maxY");
        int orientation = imageResult.getInt("orientation");
        // Coordinates are written as "latitude,longitude", for example "12.5,-3.25"; with location
        // off the text is "0,0".
        String nCoordinates = coordinates != null ? coordinates[0] + "," + coordinates[1] : "0,0";
        String device = Build.BRAND + " " + Build.MODEL;
        // The hash covers the decoded image bytes, not the Base64 text.
        String hash = sha256Base64(Base64.decode(document.getImage(), Base64.DEFAULT));
        String nRatio = String.valueOf(document.getRatio());
        Metadata metadata
                = new Metadata(tag, reason, nCoordinates, device, String.valueOf(Build.VERSION.SDK_INT), hash, nRatio, startX, startY, endX, endY,
                               document.getCurrentPage(), orientation
        );
        Position position
                = new Position(startX, startY, endX, endY, document.getCurrentPage(), orientation, metadata);
        // Only the last document carries the image and the paths; earlier documents return just
        // the position.
        if (document.isLastDocument()) {
            String image = imageResult.getString("image");
            JSONArray paths = imageResult.getJSONArray("paths");
            // The array is wrapped as {"paths": [...]} so that Gson can map it onto Rubric and
            // reuse Rubric's paths type.
            JSONObject tempObject = new JSONObject();
            tempObject.put("paths", paths);
            Gson gson = new Gson();

            metadata.setPaths(gson.fromJson(tempObject.toString(), Rubric.class).getPaths());
            position.setMetadata(metadata);
            Logger.log("Sending image: " + image.substring(0, 10) + "...");
            return new CropperResult(position, image);
        } else {
            return new CropperResult(position);
        }
    }


    public static double[] toCoordinates(Location location) {
        // Returns {latitude, longitude}, or null for a null location.
        return location != null ? new double[] { location.getLatitude(), location.getLongitude() } : null;
    }

    public static String sha256Base64(byte[] image) {
        String checksum = "";
        try {
            // A SHA-256 digest is 32 bytes, so the text is 44 Base64 characters followed by a line
            // break, because DEFAULT wraps lines.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] messageDigest = md.digest(image);
            checksum = Base64.encodeToString(messageDigest, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            // If SHA-256 is unavailable, the error is logged and the empty initial checksum is
            // returned.
            Logger.logError(e);
        }
        return checksum;
    }


}
