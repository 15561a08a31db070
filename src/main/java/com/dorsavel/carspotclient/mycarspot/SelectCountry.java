/*
 * Lets the user pick a country from BusinessConstants.COUNTRIES and returns it to the caller.
 * Tapping a row puts the country at that position in the "selectedCountry" extra, sets RESULT_OK
 * and closes. Leaving through the toolbar sets no result, so the caller receives Android's default
 * canceled result.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dorsavel.carspotclient.mycarspot.constants.BusinessConstants;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;

public class SelectCountry extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("myTag", "SelectCountry.onCreate");
        setContentView(R.layout.activity_select_country);

        View myLayout = findViewById(R.id.selectCountryContentActivityLayout);
        Window window = this.getWindow();
        ActivityCore.ApplyEdgeToEdgeDisplay(window, myLayout);

        //Toolbar
        Toolbar toolbar = findViewById(R.id.app_selectCountryBar);
        toolbar.setTitle(R.string.Back);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView countryListview = findViewById(R.id.countryListView);
        // The row index maps directly into COUNTRIES because the adapter below shows that same
        // array in the same order; row 0 returns COUNTRIES[0].
        countryListview.setOnItemClickListener((parent, view, index, id) -> {
            final Intent intent = new Intent();
            intent.putExtra("selectedCountry", BusinessConstants.COUNTRIES[index]);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });

        // Each country string becomes one row built from list_item.
        ArrayAdapter<String> myList = new ArrayAdapter<>(this, R.layout.list_item, BusinessConstants.COUNTRIES);

        countryListview.setAdapter(myList);
    }
}
