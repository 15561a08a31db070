package com.dorsavel.carspotclient.mycarspot;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;

/**
 * Shows the app version and switches between the production and test servers.
 */
public class Infrastructure extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("myTag", "Infrastructure.onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infrastructure);
        View view = findViewById(R.id.infrastructureActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(this.getWindow(), view);

        //Make sure the layout will not react too largely on large phones or tablets...
        int maxWidthDp = 400;
        DisplayMetrics screen = getApplicationContext().getResources().getDisplayMetrics();
        // Same 400 dp to pixel conversion as elsewhere. Here it is a maximum width, so narrower
        // screens still shrink the layout.
        int maxWidthPx = (int) ((maxWidthDp * screen.density) + 0.5f);
        ConstraintLayout mainLayout = findViewById(R.id.mainLayout);
        mainLayout.setMaxWidth(maxWidthPx);

        //Update the action bar
        final Toolbar toolBar = findViewById(R.id.app_bar);
        toolBar.setTitle(R.string.Back);
        toolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));
        setSupportActionBar(toolBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Prepare the view to fill the information
        TextView versionText = findViewById(R.id.textVersion);
        // Appends the version number to the label text from the layout.
        versionText.setText(versionText.getText().toString() + " " + BuildConfig.VERSION_NAME);

        //Prepare the checkbox for infrastructure
        CheckBox infraCBox = findViewById(R.id.infraCheckBox);
        SharvyModel myModel = new SharvyModel();
        // Checked means production, that is, not the test infrastructure.
        Boolean checked = !(SharvyModel.isTestInfra(getApplicationContext()));

        infraCBox .setChecked(checked);

        //Prepare the events when the user change the settings
        infraCBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            //Save the selection

            //Get the current server address
            String serverAddress = myModel.getServerAddress(getApplicationContext());

            //Check if it is production infrastructure
            if (serverAddress.equals("app.parkingservice.example")) {
                //Display success message
                Toast.makeText(
                        getApplicationContext(),
                        R.string.saved,
                        Toast.LENGTH_SHORT)
                        .show();

                //We are currently on production. Recreate the preferences
                myModel.saveInfrastructureInPreferences(getApplicationContext());

                //We still need to update the pointer to server
                SharvyModel.MCS_SERVER = "test.parkingservice.example";
                SharvyModel.SOCKET_IO_SERVER = "https://testlive.parkingservice.example";

                Log.i("myTag", "SERVER SET: " + SharvyModel.MCS_SERVER);
            }
            else {
                //Clear the test infrastructure
                //Display success message
                Toast.makeText(
                        getApplicationContext(),
                        R.string.saved,
                        Toast.LENGTH_SHORT)
                        .show();

                myModel.clearInfrastructureInPreferences(getApplicationContext());

                //We still need to update the pointer to server
                SharvyModel.MCS_SERVER = "app.parkingservice.example";
                SharvyModel.SOCKET_IO_SERVER = "https://live.parkingservice.example";

                Log.i("myTag", "SERVER SET: " + SharvyModel.MCS_SERVER);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("myTag", "Menu selected");

        //Return to the previous view
        finish();

        // Any menu item, including the home/up arrow, closes the screen.
        return super.onOptionsItemSelected(item);
    }
}
