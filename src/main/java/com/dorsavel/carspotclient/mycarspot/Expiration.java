/*
 * Shows an expiry notice whose title, message and text color come from the launching intent's
 * extras, and offers follow-up actions chosen by the "administrator" extra. onCreate reads the
 * extras, hides the options that don't apply, and stores the one address the remaining option
 * needs: invoicesURL for administrators, contactEmail for other users. viewInvoices, contactSharvy
 * and contactAdmin each open an address through an ACTION_VIEW intent. The toolbar, or any options
 * item, closes the screen.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;

public class Expiration extends AppCompatActivity {

    /**
     * Set in onCreate from the extras: invoicesURL only for administrators and contactEmail only
     * for other users, so the other one stays null.
     */
    private String contactEmail, invoicesURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("myTag","Expiration.onCreate");
        setContentView(R.layout.activity_expiration);

        View rootView = findViewById(R.id.expirationActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(getWindow(),rootView);

        // Defaults used when the intent has no extras: empty texts drawn in black.
        String title="";
        String message="";
        int messageColor= R.color.colorTextBlack;
        boolean Administrator=false;
        Intent intent = getIntent();
        if (intent.getExtras() != null){
            title= intent.getExtras().getString("title");
            message= intent.getExtras().getString("content");
            messageColor= intent.getExtras().getInt("contentColor");
            Administrator= intent.getExtras().getBoolean("administrator");

            TextView invoices = findViewById(R.id.expirationInvoices);
            TextView contactAdmin = findViewById(R.id.expirationContactAdmin);
            // Administrators keep the invoices and contact-us views and lose contact-admin; other
            // users keep only the contact-admin view.
            if (Administrator){
                //Hide contact admin option
                contactAdmin.setVisibility(View.GONE);
                invoicesURL=intent.getExtras().getString("invoicesUrl");

            }
            else{
                //hide invoices and contact us options
                contactEmail=intent.getExtras().getString("contactEmail");
                TextView contactUs = findViewById(R.id.expirationContactUs);
                contactUs.setVisibility(View.GONE);
                invoices.setVisibility(View.GONE);

            }
        }
        Toolbar myToolbar = findViewById(R.id.app_expirationBar);
        myToolbar.setTitle(R.string.Back);
        myToolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.colorTextBlue));

        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {finish();}
        });

        TextView titleEdit = findViewById(R.id.expirationTitle);
        TextView messageEdit =findViewById(R.id.expirationMessage);

        titleEdit.setText(title);
        // Title and message share one color, taken from the contentColor extra as a color resource
        // id and resolved by ContextCompat.getColor.
        titleEdit.setTextColor(ContextCompat.getColor(this,messageColor));
        messageEdit.setText(message);
        messageEdit.setTextColor(ContextCompat.getColor(this,messageColor));
    }

    public void viewInvoices(View view) {
        Log.i("myTag","View invoices");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"+invoicesURL));
        startActivity(intent);
    }

    public void contactSharvy(View view) {
        Log.i("myTag","Contact vendor");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.parking-vendor.example/contact"));
        startActivity(intent);
    }

    public void contactAdmin(View view) {
        Log.i("myTag","Contact admin");
        // The mailto: scheme hands contactEmail to an email app as the recipient.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"+contactEmail));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.i("myTag","Menu selected");
        // Every options item, including the up arrow enabled in onCreate, closes the screen;
        // returning true marks the event as handled.
        finish();
        return true;
    }
}
