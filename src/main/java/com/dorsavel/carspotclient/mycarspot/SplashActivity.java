package com.dorsavel.carspotclient.mycarspot;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens Presentation immediately. Because this activity finishes, Back from Presentation
        // does not land here.
        Intent intent = new Intent(this, Presentation.class);
        startActivity(intent);
        finish(); // Finish the splash activity so it can't be returned to
    }
}
