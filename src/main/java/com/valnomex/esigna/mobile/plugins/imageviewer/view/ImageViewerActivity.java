/*
 * Shows one page image of a document at a time, loaded from a file path that arrives by intent or
 * local broadcast, and lets the user page through it, cancel, or start a crop. Page requests go
 * out as local broadcasts, and the reply comes back through the crop receiver, which reloads the
 * document from a new path. Pressing done runs the cropper with a callback. On success a
 * CropperResult is serialized with Gson to a temp file whose path is broadcast. In signing mode
 * the activity also listens to the network and GPS providers, and the latest fix goes into that
 * result. Receiver and location listeners are registered in onResume and removed in onPause.
 */
package com.valnomex.esigna.mobile.plugins.imageviewer.view;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.callback.RequestCallback;
import app.callback.SignImageReceiver;
import app.util.CropperUtils;
import app.util.FileUtils;
import app.util.Logger;

import com.google.gson.Gson;
import com.valnomex.esigna.mobile.androidcrop.ImageCropper;
import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.crypto.handsign.plugins.loadimage.Cropper;
import com.valnomex.esigna.mobile.crypto.handsign.plugins.loadimage.LoadImage;
import com.valnomex.esigna.mobile.crypto.handsign.ui.HandSignActivity;
import com.valnomex.esigna.mobile.plugins.imageviewer.model.CropperResult;
import com.valnomex.esigna.mobile.plugins.imageviewer.model.Document;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewerActivity extends AppCompatActivity implements View.OnClickListener, SignImageReceiver, LocationListener {

    /**
     * Holds the decoded page bitmap; it is cleared in resetViewer and again in onDestroy.
     */
    private TouchImageView image;
    private EditText currentPageInput;
    private View loadingView;
    private TextView nextButton;
    private TextView prevButton;
    private TextView statusText;
    private View doneButton;
    private View cancelButton;
    /**
     * Null after a non-last crop result is handled, so back asks for confirmation until the next
     * document is loaded.
     */
    private Document document;
    /**
     * The last page requested or loaded; the retry button of the page error dialog requests it
     * again. Reset to 1 after each handled crop.
     */
    private int currentPage = 1;
    private View imageParent;
    /**
     * Restored from saved state only if the stored string parses, saved back when non-null, and
     * cleared once a crop result has been handled.
     */
    private JSONObject tmpCropJson;
    /**
     * Checked by getMissingPermissions and requested with request code 101.
     */
    private static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Set before the first permission request so that later resumes do not ask again.
     */
    private boolean permissionRequested;

    /**
     * Created lazily on the first registration and reused for every later register and unregister
     * pair.
     */
    private BroadcastReceiver cropReceiver;

    /**
     * Stays null until requestLocation actually needs a fix; both stop methods skip when it is
     * null.
     */
    private LocationManager locationManager;
    private Location location;
    /**
     * Keeps the location-settings dialog from reappearing on every resume once it has been shown.
     */
    private boolean gpsDialogShown;
    /**
     * Cleared by updateLocationVisibility in view-only mode; no shown code sets it back to true
     * after creation.
     */
    private boolean shouldGetGps = true;     //Determines if after crop, GPS/location is required

    /**
     * Opens HandSignActivity with the base64 image and name, built from the application context,
     * with mustFinishActivity set to true.
     */
    @Override
    public void onSignImage(String base64image, String name) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, HandSignActivity.class);
        intent.putExtra("image", base64image);
        intent.putExtra("name", name);
        intent.putExtra("mustFinishActivity", true);
        startActivity(intent);
    }

    /**
     * Must run before loadPageFromIntent, because loadDocument writes to every view looked up
     * here.
     */
    private void bindViews() {
        this.imageParent = findViewById(R.id.image_parent);
        this.image = findViewById(R.id.img);
        this.currentPageInput = findViewById(R.id.current);
        this.statusText = findViewById(R.id.status);
        this.loadingView = findViewById(R.id.loading);
        this.nextButton = findViewById(R.id.next);
        this.prevButton = findViewById(R.id.prev);
        this.doneButton = findViewById(R.id.done);
        this.cancelButton = findViewById(R.id.cancel);

        // disable navigation buttons until first content load
        this.disableNavigation();

        // bind click events
        this.nextButton.setOnClickListener(this);
        this.prevButton.setOnClickListener(this);
        this.doneButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        // Any failure loading the font asset falls back to the plain text arrow strings.
        try {
            // use custom typeface for navigation arrows
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
            this.prevButton.setTypeface(font);
            this.prevButton.setText(R.string.fa_left_arrow);
            this.nextButton.setTypeface(font);
            this.nextButton.setText(R.string.fa_right_arrow);
        } catch (Exception e) {
            // just use text arrows
            this.prevButton.setText(R.string.prev_page);
            this.nextButton.setText(R.string.next_page);
        }

        // event listener for when enter is pressed for page number
        this.currentPageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the Done action is handled. A number equal to the current page, or outside
                // 1..pages, leaves handled false and the keyboard open. For example, with 5 pages
                // an input of 0 or 7 is ignored. Non-numeric text throws NumberFormatException,
                // which is logged.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // get requested page number
                    try {
                        int number = Integer.parseInt(v.getText().toString());
                        if (number != document.getCurrentPage() && number >= 1 && number <= document.getPages()) {
                            // hide keyboard and request page
                            hideKeyboard();
                            requestPage(number);
                            handled = true;
                        }
                    } catch (Exception e) {
                        // number was not an integer
                        Logger.logException(e);
                    }
                }

                return handled;
            }
        });
    }

    /**
     * cancelAndFinish sends this before closing, so whoever listens for the action learns that
     * signing was abandoned.
     */
    private void broadcastCancelSign() {
        Intent intent = new Intent("JsCall.ACTION_WEBVIEW_CANCEL_SIGN");
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    private void cancelAndFinish() {
        this.broadcastCancelSign();
        finish();
    }

    /**
     * Yes dismisses the dialog, then broadcasts the cancel and finishes; No only dismisses it.
     */
    private void confirmCancel() {
        new AlertDialog.Builder(this).setMessage(R.string.cancel_sign_process)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelAndFinish();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Disables all four buttons and dims them to half alpha while a page or crop is pending.
     */
    private void disableNavigation() {
        this.nextButton.setEnabled(false);
        this.prevButton.setEnabled(false);
        this.doneButton.setEnabled(false);
        this.cancelButton.setEnabled(false);
        this.nextButton.setAlpha(0.5f);
        this.prevButton.setAlpha(0.5f);
        this.doneButton.setAlpha(0.5f);
        this.cancelButton.setAlpha(0.5f);
    }

    /**
     * Re-enables all four buttons but restores full alpha on prev and next only where a page
     * exists in that direction. On page 1 of 3, prev is enabled but still dimmed, and
     * goToPreviousPage rejects page 0. Needs a non-null document.
     */
    private void enableNavigation() {
        this.nextButton.setEnabled(true);
        this.prevButton.setEnabled(true);
        this.doneButton.setEnabled(true);
        this.cancelButton.setEnabled(true);
        this.doneButton.setAlpha(1.0f);
        this.cancelButton.setAlpha(1.0f);
        int currentPage = this.document.getCurrentPage();
        if (currentPage > 1) {
            this.prevButton.setAlpha(1.0f);
        }
        if (currentPage < this.document.getPages()) {
            this.nextButton.setAlpha(1.0f);
        }
    }

    /**
     * On the last page the click does nothing and navigation stays enabled.
     */
    private void goToNextPage() {
        int number = this.document.getCurrentPage() + 1;
        if (number <= this.document.getPages()) {
            this.disableNavigation();

            this.requestPage(number);
        }
    }

    /**
     * On page 1 the computed number is 0, so nothing is requested.
     */
    private void goToPreviousPage() {
        int number = this.document.getCurrentPage() - 1;
        if (number > 0) {
            this.disableNavigation();

            this.requestPage(number);
        }
    }

    /**
     * The JSON goes to a temp file and only the path is broadcast, under the extra "json". The
     * last document finishes the activity. Any other document clears the state so the next one
     * arrives through the crop receiver. A null path shows the load error, which cancels and
     * finishes.
     */
    private void handleCropResult(String jsonDocument) {
        // write temp file
        String path = FileUtils.writeTempFile(jsonDocument);

        if (path != null) {
            /*
             * Send crop result through broadcast
             */
            Intent intent = new Intent("JsCall.ACTION_WEBVIEW_GET_CROP");
            Logger.log("ACTION_WEBVIEW_GET_CROP with file: " + path);
            intent.putExtra("json", path);
            LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);

            if (this.document.isLastDocument()) {
                finish();
            } else {
                // reset current page, clear current document
                this.currentPage = 1;
                this.document = null;
            }
        } else {
            showLoadError();
        }
    }

    /**
     * Uses the focused view's window token; does nothing when no view has focus.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * loadingSuccess is true for intent loads and false for broadcast reloads, so only intent
     * loads can change bottom-bar visibility and shouldGetGps. The page image is stored as base64
     * and decoded to a bitmap. A null document shows the load error instead.
     */
    public void loadDocument(String path, boolean loadingSuccess) {
        Logger.log("onGetPage");
        this.document = Document.readFromFile(path);
        if (this.document != null) {
            this.currentPage = this.document.getCurrentPage();
            Logger.log("showing page: " + this.document.getCurrentPage());
            if (loadingSuccess) {   //Is a success document? (not a crop returning to viewer)
                updateLocationVisibility();
            }

            byte[] data = Base64.decode(this.document.getImage(), Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

            this.image.setImageBitmap(bmp);
            this.currentPageInput.setText(String.valueOf(this.document.getCurrentPage()));
            // The input shows the current page and the status shows the total, e.g. page 3 of 12
            // puts "3" in the field and formats viewer_status with 12.
            this.statusText.setText(String.format(getString(R.string.viewer_status), this.document.getPages()));

            // Hides the loading view and re-enables navigation after a short delay.
            onPageRendered();
        } else {
            this.showLoadError();
        }
    }

    /**
     * Called from both onCreate and onNewIntent. Any exception during the load, including image
     * decoding, is logged and shown as a load error, which closes the activity.
     */
    private void loadPageFromIntent(Intent intent) {
        try {
            String path = intent.getStringExtra("path");
            loadDocument(path, true);
        } catch (Exception e) {
            Logger.logException(e);
            this.showLoadError();
        }
    }

    // --------------------------------------
    // Interface methods
    // --------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the crop request code is handled, and other result codes are ignored. Missing extras
        // become 0.
        if (requestCode == ImageCropper.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                final int xPosition = data.getIntExtra("x_position", 0);
                final int yPosition = data.getIntExtra("y_position", 0);
                final int rightPosition = data.getIntExtra("right_position", 0);
                final int bottomPosition = data.getIntExtra("bottom_position", 0);

                // Hands the crop rectangle edges to LoadImage.
                LoadImage.callCropFinish(xPosition, yPosition, rightPosition, bottomPosition);
            } else if (resultCode == RESULT_CANCELED) {
                LoadImage.callCropCanceled();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In viewer mode 0 back exits without asking. Any other mode, or waiting for the next
        // document after a crop, asks for confirmation first. Both paths broadcast the cancel.
        if (this.document == null || this.document.getViewerMode() != Document.MODE_VIEWER) {
            this.confirmCancel();
        } else {
            this.cancelAndFinish();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; done hands the current document to startCrop.
        switch (v.getId()) {
            case R.id.cancel:
                this.confirmCancel();
                break;

            case R.id.done:
                Logger.log("[location] tryToGetLocation() from onclick done");
                startCrop();
                break;

            case R.id.next:
                this.goToNextPage();
                break;

            case R.id.prev:
                this.goToPreviousPage();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_viewer);

        // Restoring the flags before loadPageFromIntent matters, because loadDocument may clear
        // shouldGetGps right afterwards.
        if (savedInstanceState != null) {
            this.permissionRequested = savedInstanceState.getBoolean("locationPermissionAlreadyShowed");
            this.gpsDialogShown = savedInstanceState.getBoolean("gpsDialogAlreadyShowed");
            this.shouldGetGps = savedInstanceState.getBoolean("shouldGetGps");
            this.location = (Location) savedInstanceState.getParcelable("location");
            // If the stored crop string is missing or fails to parse, the exception is swallowed
            // and the field stays null.
            try {
                this.tmpCropJson = new JSONObject(savedInstanceState.getString("tmpJsonCropImage"));
            } catch (Exception ex) {
            }
        } else {
            // Fresh start: nothing requested or shown yet, and location wanted until the document
            // mode says otherwise.
            this.gpsDialogShown = false;
            this.permissionRequested = false;
            this.shouldGetGps = true;
        }

        this.bindViews();
        this.loadPageFromIntent(this.getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // reduce memory usage
        if (this.image != null) {
            // Drops the bitmap reference so the page image can be reclaimed.
            this.image.setImageBitmap(null);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.log("[location] onLocationChanged: " + location.getLatitude() + "," + location.getLongitude());
        this.location = location;
        stopLocationIfAccurate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.log("onNewIntent");
        this.loadPageFromIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        this.unregisterCropReceiver();
        this.stopLocationUpdates();
    }

    /**
     * This and the other two provider callbacks below are required by LocationListener and do
     * nothing here.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 101) {
            String[] missingPermissions = ImageViewerActivity.getMissingPermissions(this.getApplicationContext
                    (), locationPermissions);
            if (missingPermissions.length == 0) {
                this.ensureLocationPermission();
            }
        }
    }

    @Override
    protected void onResume() {
        Logger.log("onResume()");
        super.onResume();

        this.registerCropReceiver();
        this.ensureLocationPermission();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putBoolean("shouldGetGps", shouldGetGps);
        savedInstanceState.putParcelable("location", location);
        if (this.tmpCropJson != null) {
            savedInstanceState.putString("tmpJsonCropImage", this.tmpCropJson.toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * The first attempt passes retry as false, so shouldGetGps decides whether location is
     * required.
     */
    private void onCropSuccess(JSONObject crop) {
        finishWithCropResult(crop, false);
    }

    /**
     * Shows loading and clears the viewer before handing the document JSON to Cropper together
     * with its last-document flag. Error codes 201 and 202 cancel and finish without a toast. Any
     * other code shows the load error. A JSONException while building the JSON also ends in the
     * load error.
     */
    private void startCrop() {
        try {
            loadingView.setVisibility(View.VISIBLE);
            resetViewer();
            RequestCallback callback = new RequestCallback() {
                @Override
                public void error(int errCode) {
                    switch (errCode) {
                        case 201:
                        case 202:
                            cancelAndFinish();
                            break;
                        default:
                            showLoadError();
                            break;
                    }
                }
                @Override
                public void success(JSONObject crop) {
                    onCropSuccess(crop);
                }
            };
            JSONObject documentJson = CropperUtils.buildDocumentJson(this.document);
            Cropper.cropImage(this, documentJson, this.document.isLastDocument(), callback);
        } catch (JSONException e) {
            Logger.logException(e);
            this.showLoadError();
        }
    }

    /**
     * Empties the page field, image and status and disables navigation while the crop runs.
     */
    private void resetViewer() {
        this.currentPageInput.setText("");
        this.statusText.setText("/ ");
        this.image.setImageBitmap(null);
        this.disableNavigation();
    }

    /**
     * Finishes current document with crop results
     *
     * @param cropResult crop data returned by the cropper
     * @param retry      Indicates this method has been already called previously for the same result (without location)
     */
    private void finishWithCropResult(JSONObject cropResult, boolean retry) {

            try {
                String versionName = "";
                try {
                    versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.logException(e);
                }
                CropperResult result;
                if (retry) {
                    result = CropperUtils.buildCropperResult(
                            this.document, cropResult, versionName, "", this.location, false);
                } else {
                    result = CropperUtils.buildCropperResult(
                            this.document, cropResult, versionName, "", this.location, this.shouldGetGps);
                }
                // Serializes the result as CropperResult, then hands the JSON string to
                // handleCropResult for the temp file and broadcast.
                String jsonCrop = new Gson().toJson(result, CropperResult.class);
                this.handleCropResult(jsonCrop);
                this.tmpCropJson = null;
            } catch (JSONException e) {
                Logger.logException(e);
                this.showLoadError();
            } catch (IllegalStateException ex) {
                Logger.logException(ex);
                if (!retry) {
                    this.finishWithCropResult(cropResult, true);
                }
            }
    }

    /**
     * Loading is hidden at once, but the buttons are re-enabled 500 ms later through a Handler on
     * the current thread's looper, so they stay disabled for that half second.
     */
    private void onPageRendered() {
        this.loadingView.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                enableNavigation();
            }
        }, 500);
    }

    /**
     * Handles two actions. GET_CROP reloads the document from its "path" extra as a non-initial
     * load. VIEWER_ERROR opens the retry dialog. Registration repeats on every resume with the
     * same receiver instance.
     */
    private void registerCropReceiver() {
        if (this.cropReceiver == null) {
            this.cropReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    switch (action) {
                        case "ImageViewer.ACTION_WEBVIEW_GET_CROP":
                            String path = intent.getStringExtra("path");
                            loadDocumentFromPath(path);
                            break;
                        case "ImageViewer.ACTION_VIEWER_ERROR":
                            showPageLoadError();
                            break;
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("ImageViewer.ACTION_WEBVIEW_GET_CROP");
        filter.addAction("ImageViewer.ACTION_VIEWER_ERROR");
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(this.cropReceiver, filter);
    }

    /**
     * Stops location updates from LocationManager once no further location is needed.
     */
    private void stopLocationIfAccurate() {

        // A null locationManager means no updates were ever registered. A SecurityException from
        // removal is ignored.
        if (this.locationManager != null && !this.needsLocation()) {
            try {
                Logger.log("[location] Has location and it's pretty good");

                this.locationManager.removeUpdates(this);
            } catch (SecurityException x) {
                // ignored
            }
        }
    }

    /**
     * Does nothing if the receiver was never created.
     */
    private void unregisterCropReceiver() {
        if (this.cropReceiver != null) {
            LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(this.cropReceiver);
        }
    }

    /**
     * requestLocation throws SecurityException when a location permission is missing. The first
     * time, this shows a toast, requests both permissions with code 101 and returns false. After
     * that it returns true without asking.
     */
    private boolean ensureLocationPermission() {
        try {
            this.requestLocation();
        } catch (SecurityException ex) {
            if (!this.permissionRequested) {
                this.permissionRequested = true;
                Toast.makeText(this, R.string.enable_gps_permission_handwrite, Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(this, locationPermissions, 101);
                return false;
            }
        }

        return true;
    }

    /**
     * Unlike stopLocationIfAccurate, this removes updates whether or not a good fix exists.
     */
    private void stopLocationUpdates() {

        if (this.locationManager != null) {
            try {
                this.locationManager.removeUpdates(this);
            } catch (SecurityException x) {
                // ignored
            }
        }
    }

    /**
     * Location is still needed only while shouldGetGps is set and there is either no fix or a fix
     * that reports an accuracy of 1000 m or more. A fix with no accuracy, or with accuracy below
     * 1000 m, ends the need, and stopLocationIfAccurate then removes the listener.
     */
    private boolean needsLocation() {
        return (this.shouldGetGps && (this.location == null ||
                (this.location.hasAccuracy() && this.location.getAccuracy() >= 1000.0f)));
    }

    /**
     * Returns the permissions not yet granted, in input order; an empty array means every one is
     * granted.
     */
    public static String[] getMissingPermissions(Context context, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            // Permission is not granted
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    /**
     * Loads with loadingSuccess false, so the location state and bottom bar are left as they were.
     */
    public void loadDocumentFromPath(String path) {
        this.loadDocument(path, false);
    }

    /**
     * Runs only while needsLocation holds. Network is tried first, then GPS only if no fix is
     * known yet. Both register updates every 2000 ms or 100 m and seed the field from the last
     * known location. The listener is removed at once if that seeded fix is good enough.
     */
    public void requestLocation() throws SecurityException {

        if (this.needsLocation()) {
            Logger.log("[location] needGetLocation, so let's start");
            this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            boolean gpsIsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkIsEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Once the dialog has been shown, later calls fall through even with both providers
            // off. Nothing is registered then, and only stopLocationIfAccurate runs.
            if (!gpsIsEnabled && !networkIsEnabled && !this.gpsDialogShown) {
                showGpsDisabledDialog();
                Logger.log("[location] will try onResume");
            } else {
                if (networkIsEnabled) {
                    Logger.log("[location] requesting by network");
                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 100, this);

                    // Replaces any stored fix with the network's last known location, even when
                    // that is null.
                    this.location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (this.location != null) {
                        Logger.log("[location] location from Network -> " + this.location.getLatitude() + "," + this.location.getLongitude());
                    } else {
                        Logger.log("[location] location still not known");
                    }
                }
                if (gpsIsEnabled) {
                    Logger.log("[location] requesting by gps");
                    // A fix already known, from the network or earlier, skips GPS registration
                    // entirely.
                    if (this.location == null) {
                        this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 100,
                                this);
                        this.location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (this.location != null) {
                            Logger.log("[location] location from GPS -> " + this.location.getLatitude() + "," +
                                    this.location.getLongitude());
                        } else {
                            Logger.log("[location] location still not known");
                        }
                    } else {
                        Logger.log("[location] location != null -> " + this.location.getLatitude() + "," + this.location.getLongitude());
                    }
                }
                this.stopLocationIfAccurate();
            }
        } else {
            Logger.log("[location] NO NEED LOCATION");
        }
    }

    private void showGpsDisabledDialog() {
        // Marked before showing, so repeated resumes cannot stack dialogs. The positive button
        // opens the system location settings, and onResume retries on return.
        this.gpsDialogShown = true;

        new AlertDialog.Builder(this).setMessage(R.string.gps_not_found).setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.configuracion, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }).show();
    }

    /**
     * Shows the bottom layout when signing; hides it and skips location in view-only mode
     */
    private void updateLocationVisibility() {
        View layout = findViewById(R.id.bottom);
        // In view-only mode shouldGetGps is cleared, which makes needsLocation false for every
        // later call.
        if (this.document.getViewerMode() != Document.MODE_VIEWER) {
            Logger.log("[location] not viewer.. getting location\u00f1");
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }
        } else {
            this.shouldGetGps = false;
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A toast, then the cancel broadcast and finish.
     */
    public void showLoadError() {
        Toast.makeText(this, R.string.error_loading_viewer, Toast.LENGTH_SHORT).show();
        this.cancelAndFinish();
    }

    /**
     * Not cancelable: retry re-requests currentPage, and cancel finishes without sending the
     * cancel broadcast, unlike cancelAndFinish.
     */
    public void showPageLoadError() {
        this.loadingView.setVisibility(ProgressBar.GONE);

        new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.error_loading_page)
                .setPositiveButton(R.string.viewer_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestPage(currentPage);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        }).show();
    }

    /**
     * Records the page before the reply arrives so the error dialog can retry it. The response
     * comes back through the crop receiver as a new document path.
     */
    private void requestPage(int number) {
        this.currentPage = number;
        // show progress bar while the page is requested
        this.loadingView.setVisibility(ProgressBar.VISIBLE);

        Intent intent = new Intent("JsCall.ACTION_WEBVIEW_GET_PAGE");
        intent.putExtra("page", number);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }
}
