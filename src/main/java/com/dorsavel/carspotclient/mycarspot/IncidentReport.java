/*
 * Lets the user write an incident report with a title, a description and an optional photo, then
 * sends it through SharvyModel and shows the outcome in a dialog. A photo comes from the camera or
 * from the gallery. A camera photo is written to a temp file whose path is kept in
 * currentPhotoPath. Both sources end in setPic, which fixes the EXIF rotation and leaves the
 * result in pictureBitmap. sendIncidentReport turns pictureBitmap into Base64 JPEG and passes this
 * activity as the callback, so the two response methods below close the flow. When the launching
 * intent asks for it, a checkbox adds a request for a new parking space.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;
import com.dorsavel.carspotclient.mycarspot.helpers.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IncidentReport extends AppCompatActivity implements SharvyModel.SendReportCallback {
    /**
     * Loaded again from preferences on each send; its name, email and password hash are sent with
     * the report.
     */
    SharvyModel.carSpotUser myUser;
    /**
     * The photo to upload; while it is null, sendIncidentReport sends an empty file name and empty
     * image data.
     */
    private Bitmap pictureBitmap;
    private ImageView imageView;
    String currentPhotoPath;
    private Button takePictureButton;
    private TextView takePictureTextView;
    /**
     * Stays null when the intent has no extras, which is why the success handler tests it with
     * Boolean.TRUE.equals instead of unboxing it.
     */
    Boolean displayRequireNewSpace;
    /**
     * Subfolder of the public Documents directory where saveImage keeps a copy of each camera
     * photo.
     */
    private static final String IMAGE_DIRECTORY = "/Sharvy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("myTag", "IncidentReport.onCreate");

        setContentView(R.layout.activity_reportincident);
        View view = findViewById(R.id.reportIncidentActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(this.getWindow(), view);

        //Make sure the layout will not react too largely on large phones or tablets...
        int maxWidthDp = 400;
        DisplayMetrics screen = getApplicationContext().getResources().getDisplayMetrics();
        // Converts 400 dp to pixels, rounding to the nearest: at density 2.75 this is 1100.5,
        // truncated to 1100 px.
        int maxWidthPx = (int) ((maxWidthDp * screen.density) + 0.5f);
        // On a screen narrower than the cap, for example 1080 px, the width becomes 1070 px so a
        // small margin remains.
        if (maxWidthPx > screen.widthPixels) maxWidthPx = screen.widthPixels - 10;

        LinearLayout mainLayout = findViewById(R.id.mainLayout);
        ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
        layoutParams.width = maxWidthPx;
        mainLayout.setLayoutParams(layoutParams);

        //Update the action / toolbar bar
        final Toolbar toolBar = findViewById(R.id.app_IncidentBar);
        toolBar.setTitle(R.string.Back);
        toolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A tap anywhere on the toolbar closes the screen, the same as the up arrow handled in
        // onOptionsItemSelected.
        toolBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ProgressBar progressBar = findViewById(R.id.animatedProgressIncident);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorTextBlue), PorterDuff.Mode.MULTIPLY);

        //Underline the description on the take picture label
        TextView pictureText = findViewById(R.id.myTextViewTakePicture);
        pictureText.setPaintFlags(pictureText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        //Disable the camera button if there is no permission
        takePictureButton = findViewById(R.id.takePictureButton);
        takePictureTextView = pictureText;
        imageView = findViewById(R.id.imageview);
        // Empty until createImageFile sets it, and again after a gallery pick. setPic reads the
        // EXIF orientation and decodes the image from this path.
        currentPhotoPath = "";

        // Without camera permission the button starts disabled and the request is sent with code
        // 0; onRequestPermissionsResult enables it again once the camera is granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)  {
            //Request permission from the user
            takePictureButton.setEnabled(false);

            ActivityCompat.requestPermissions(this,new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }

        //If requested, prepare the request new parking space options
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean returns false when the key is absent, so the checkbox stays hidden unless
            // the caller set it to true.
            displayRequireNewSpace = extras.getBoolean("displayRequireNewSpace");

            if (displayRequireNewSpace) {
                //Show the checkbox
                CheckBox cb = findViewById(R.id.requestNewSpace);
                cb.setVisibility(View.VISIBLE);

                // Checking or unchecking only fills an empty title or description with preset
                // texts; text the user already typed is kept. The checkbox state itself is read
                // again when sending and on success.
                cb.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    Log.i("myTag", "Check changed: " + isChecked);

                    EditText titleText = findViewById(R.id.EditIncidentTitle);
                    EditText descriptionText = findViewById(R.id.EditIncidentDescription);

                    if (titleText.getText().toString().isEmpty()) {
                        titleText.setText(R.string.requireNewSpaceIncidentTitle);
                    }

                    if (descriptionText.getText().toString().isEmpty()) {
                        descriptionText.setText(R.string.requireNewSpaceIncidentDescription);
                    }
                });
            }
        }
    }

        /**
         * The dialog items are in a fixed order that the switch relies on: item 0 opens the
         * gallery and item 1 the camera.
         */
        @SuppressLint("IntentReset")
    public void showPictureDialog(View view){
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogCustom));
        dialog.setTitle(R.string.IncidentSelectSource);
        String[] pictureDialogItems = {
                getString(R.string.IncidentSelectGalery),
                getString(R.string.IncidentSelectCamera) };
        dialog.setItems(pictureDialogItems,
                (dialog1, which) -> {
                    switch (which) {
                        case 0:
                            pickFromGallery();
                            break;
                        case 1:
                            takePicture();
                            break;
                    }
                });
        dialog.show();
    }

    /**
     * Every menu item, including the up arrow, closes the screen before the superclass gets the
     * event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("myTag", "Menu selected");

        //Return to the previous view
        finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 0) {
            // Index 0 follows the order of the request: CAMERA. The storage permissions are not
            // needed for the photo, and recent Android versions never grant WRITE_EXTERNAL_STORAGE.
            if (grantResults.length > 0 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePictureButton.setEnabled(true);
                takePictureTextView.setEnabled(true);
            }
        }


    }

    /**
     * Does nothing when no app can handle the capture intent. createImageFile must run before the
     * launch because it records currentPhotoPath, the only link onCameraResultOk has to the photo
     * the camera writes.
     */
    public void takePicture() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
            // Create the File where the photo should go

            File photoFile = null;

            try {

                photoFile = this.createImageFile();

            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.i("myTag", "Error creating the file!!!");

                //Display the error notification
                Snackbar snackBar = Snackbar.make(this.findViewById(R.id.reportIncidentActivityLayout), "Error saving the file!", Snackbar.LENGTH_SHORT);
                snackBar.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
                snackBar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed));
                snackBar.show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                //Share the file with the camera app through the FileProvider
                Uri photoURI = FileProvider.getUriForFile(
                        this,
                        "com.dorsavel.carspotclient.fileprovider",
                        photoFile);
                // With EXTRA_OUTPUT the camera writes the full image into the file instead of
                // returning a thumbnail, so the result handler reads the file and not the intent
                // data.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                cameraActivityResultLauncher.launch(takePictureIntent);
            }
        }
    }

    /**
     * For 90 or 270 degrees the new bitmap has width and height swapped, so 4000x3000 becomes
     * 3000x4000. filter=true smooths the resampling.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Allows only JPEG and PNG; the chosen image arrives in galleryActivityResultLauncher.
     */
    private void pickFromGallery() {

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});

        galleryActivityResultLauncher.launch(intent);
    }

    /**
     * Decodes the image at currentPhotoPath again at reduced size, turns it upright from its EXIF
     * orientation and shows it. The sample size comes from the bitmap the caller already loaded,
     * so pictureBitmap must be set before the call.
     */
    private void setPic() {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        int photoWidth = pictureBitmap.getWidth();
        int photoHeight = pictureBitmap.getHeight();
        // Integer division: a 4032x3024 photo gives min(3, 3) = 3. An image under 1024 wide or 768
        // high gives 0, which the decoder treats like 1, meaning full size.
        int scaleFactor = Math.min(photoWidth/1024, photoHeight/768);

        //Decode the file into a bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap tmpBitmap = null;

        try {
            //Fix the rotation of the image
            ExifInterface ei = new ExifInterface(currentPhotoPath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            tmpBitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
            pictureBitmap = tmpBitmap;
            // Only the three pure rotations are handled; normal, undefined and mirrored
            // orientations leave the decoded bitmap as it is.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    tmpBitmap = rotateImage(pictureBitmap, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    tmpBitmap = rotateImage(pictureBitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    tmpBitmap = rotateImage(pictureBitmap, 270);
                    break;
            }
        } catch (IOException e) {
            Log.e("ERROR", e.getMessage(), e);
        }

        if (tmpBitmap != null) pictureBitmap = tmpBitmap;
        imageView.setImageBitmap(pictureBitmap);
    }

    /**
     * Both fields are required: if either is empty, the error text is shown and nothing is sent.
     * Otherwise the progress bar appears and Send stays disabled until a response arrives; the
     * error dialog enables it again and the success dialog closes the screen.
     */
    public void sendIncidentReport(View view) {
        EditText titleText = findViewById(R.id.EditIncidentTitle);
        EditText descriptionText = findViewById(R.id.EditIncidentDescription);

        TextView resultText = findViewById(R.id.myTextViewResult);

        if ((titleText.getText().toString().isEmpty())||
            (descriptionText.getText().toString().isEmpty())) {

            resultText.setVisibility(View.VISIBLE);

            return;
        }

        resultText.setVisibility(View.GONE);

        ProgressBar progressBar = findViewById(R.id.animatedProgressIncident);
        progressBar.setVisibility(View.VISIBLE);

        //Remove the focus from the texts
        titleText.clearFocus();
        descriptionText.clearFocus();

        //Disable the Send button until the loading is finished
        Button sendButton = findViewById(R.id.SendReport);
        sendButton.setEnabled(false);

        SharvyModel myModel = new SharvyModel();

        // Credentials come from preferences at the moment of sending, not from when the screen
        // opened.
        myUser = myModel.getConsolidatedDataInPreferences(this.getApplicationContext()).myUser;

        //Hide the soft keyboard
        Utils.hideSoftKeyboard(this);

        // Create request queue
        RequestQueue requestQueue = SharvyModel.getRequestQueue(this);

        // The checkbox is read even when it stays hidden.
        Boolean requireNewSpace = ((CheckBox) findViewById(R.id.requestNewSpace)).isChecked();

        //Send the report to the server
        if (pictureBitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // JPEG at quality 75. Base64.DEFAULT wraps output lines at 76 characters.
            pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            byte[] image = stream.toByteArray();

            String img_str = Base64.encodeToString(image, Base64.DEFAULT);

            // A photo is always sent under the fixed name image.jpeg.
            myModel.sendIncident(myUser.customerName, myUser.email, myUser.passwordHash, titleText.getText().toString(),
                    descriptionText.getText().toString(), "image.jpeg", img_str, requireNewSpace, requestQueue, this);
        } else {
            myModel.sendIncident(myUser.customerName, myUser.email, myUser.passwordHash, titleText.getText().toString(),
                    descriptionText.getText().toString(), "", "", requireNewSpace, requestQueue, this);
        }
    }

    /**
     * Hides the progress bar and shows a dialog that cannot be cancelled; its OK closes the
     * screen. The extra line about a new space appears only when the checkbox was both offered and
     * ticked.
     */
    @Override
    public void onSendReportSuccessResponse() {

        ProgressBar progressBar = findViewById(R.id.animatedProgressIncident);
        progressBar.setVisibility(View.GONE);

        //Display a MessageBox with the result
        String okMessage = getString(R.string.IncidentReportSent);
        Boolean requireNewSpace = ((CheckBox) findViewById(R.id.requestNewSpace)).isChecked();

        if ((Boolean.TRUE.equals(displayRequireNewSpace)) && (requireNewSpace)) {
            okMessage += "\n\n" + getString(R.string.IncidentReportRequireNewSpace);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AlertDialogCustom));
        builder.setMessage(okMessage)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    //Return to the previous window
                    finish();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The dialog's OK only enables Send again, so the user can retry with the same text and photo.
     */
    @Override
    public void onSendReportErrorResponse(final VolleyError error) {

        ProgressBar progressBar = findViewById(R.id.animatedProgressIncident);
        progressBar.setVisibility(View.GONE);

        //Display a MessageBox with the result
        String okMessage = getString(R.string.IncidentReportSentFailed);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setMessage(okMessage)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    Button sendButton = findViewById(R.id.SendReport);
                    sendButton.setEnabled(true);
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * createTempFile inserts random characters between the prefix and the suffix, so two photos
     * taken in the same second still get separate files in the app's own Pictures folder. Setting
     * currentPhotoPath here is the side effect takePicture relies on.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save the file
        currentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Keeps a JPEG copy at quality 90 in the public Documents/Sharvy folder and asks the media
     * scanner to index it. The file name has one-second resolution and no random part, so two
     * saves within the same second use the same file: createNewFile then returns false and the
     * stream overwrites it. IO errors are only logged.
     */
    public void saveImage(Bitmap pictureBitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        File imageDirectory = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), IMAGE_DIRECTORY);

        // have the object build the directory structure, if needed.
        if (!imageDirectory.exists()) {
            imageDirectory.mkdirs();
        }

        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

            String imageFileName = "JPEG_" + timeStamp + "_";


            File f = new File(imageDirectory, imageFileName + ".jpg");
            f.createNewFile();

            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());

            MediaScannerConnection.scanFile(this,
                    new String[]{f.getPath()},
                    new String[]{"image/jpeg"}, null);

            fo.close();

            Log.d("TAG", "File Saved::---&gt;" + f.getAbsolutePath());

        }
        catch (IOException e1) {
            Log.e("ERROR", e1.getMessage(), e1);

        }
    }

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. A cancelled capture is ignored and leaves any earlier
     * photo in place.
     */
    final ActivityResultLauncher<Intent> cameraActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    onCameraResultOk();
                }
            }
    );

    /**
     * Loads the full file the camera wrote; setPic then decodes and rotates it, and saveImage
     * stores the upright copy. A null bitmap shows a blue notice and an exception shows a red one,
     * both with the failure text.
     */
    private void onCameraResultOk() {
        try {

            File f = new File(currentPhotoPath);

            //Take the image to display it
            pictureBitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), Uri.fromFile(f) );

            if (pictureBitmap != null) {
                setPic();
                saveImage(pictureBitmap);

                imageView.setVisibility(View.VISIBLE);
            } else {
                //Display a Sharvy popup -> Photo not added
                Snackbar snackBar = Snackbar.make(this.findViewById(R.id.reportIncidentActivityLayout), R.string.IncidentReportSentFailed, Snackbar.LENGTH_SHORT);
                snackBar.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));
                snackBar.getView().setBackgroundColor(ContextCompat.getColor(this,R.color.colorBlueExtraLight));
                snackBar.show();
            }
        }
        catch (Exception e) {
            Log.e("ERROR", e.getMessage(), e);

            //Now show info that the picture was not added
            Snackbar snackBar = Snackbar.make(this.findViewById(R.id.reportIncidentActivityLayout), R.string.IncidentReportSentFailed, Snackbar.LENGTH_SHORT);
            snackBar.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            snackBar.getView().setBackgroundColor(ContextCompat.getColor(this,R.color.colorRed));
            snackBar.show();
        }
    }

    /**
     * Only a successful pick that returns data reaches the handler.
     */
    final ActivityResultLauncher<Intent> galleryActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        onGalleryResultOk(data);
                    }
                }
            }
    );

    /**
     * pictureBitmap is what gets uploaded, while the preview is set straight from the URI
     * afterwards. The preview is set whether loading succeeded or not.
     */
    private void onGalleryResultOk(Intent data) {
        Uri contentURI = data.getData();

        try {
            pictureBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), contentURI);
            // The picked image has no file here: setPic must not decode an earlier camera photo
            currentPhotoPath = "";
            setPic();
        }
        catch (IOException e1) {
            Log.e("ERROR", e1.getMessage(), e1);

            //Now show info that the picture was not added
            Snackbar snackBar = Snackbar.make(this.findViewById(R.id.reportIncidentActivityLayout), R.string.IncidentReportSentFailed, Snackbar.LENGTH_SHORT);
            snackBar.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            snackBar.getView().setBackgroundColor(ContextCompat.getColor(this,R.color.colorRed));
            snackBar.show();
        }

        imageView.setImageURI(contentURI);
        imageView.setVisibility(View.VISIBLE);
    }
}
