/*
 * Shows the parking space types offered for one slot as tappable rows, split into a cars list and
 * a two-wheelers list, and hands the tapped type back to the calling activity. onCreate reads from
 * the starting intent the count per type, the preselected type and the slot values. It builds one
 * row for each type whose count is nonzero, then asks the translation service for the credit-rules
 * note, which the two callbacks fill in or hide. A tap returns the type's ordinal together with
 * datePosition and isAM through setResult.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.dorsavel.carspotclient.mycarspot.api.TranslationApi;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;
import com.dorsavel.carspotclient.mycarspot.helpers.Utils;
import com.dorsavel.carspotclient.mycarspot.models.Enumerations.TranslationKey;
import com.dorsavel.carspotclient.mycarspot.models.Enumerations.TypeOfParkingSpace;
import com.dorsavel.carspotclient.mycarspot.models.TranslationModel;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

public class SelectSpaceType extends AppCompatActivity implements TranslationApi.GetSelectParkingSpaceTypeTranslationsCallback {
    LayoutInflater inflater;
    /**
     * Count per space type sent by the caller; a type whose entry is missing or zero gets no row.
     */
    private HashMap<TypeOfParkingSpace, Integer> spaceTypes;
    /**
     * Types whose label gets a trailing asterisk; stays null when the caller sent none, in which
     * case no row is marked.
     */
    private List<TypeOfParkingSpace> spacesTypesWithCredits;
    /**
     * datePosition and isAM are not used for display; they are only copied into the result.
     */
    private int datePosition;
    private boolean isAM;
    /**
     * Row drawn highlighted; read from an ordinal extra, so a missing extra selects the first enum
     * constant.
     */
    private TypeOfParkingSpace selectedSpaceType;
    private boolean isOwner;
    /**
     * Passed through to the translation request; null when the extra is absent.
     */
    private String onbehalfof;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState) ;
        Log.i("myTag", "SelectSpaceType.onCreate");
        setContentView(R.layout.activity_select_space_type);
        // Activate Edge-to-Edge
        final View contentView = findViewById(R.id.selectSpaceTypeContentActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(getWindow(), contentView);

        SharvyModel model = new SharvyModel();
        // Saved user credentials, needed later for the translation request.
        SharvyModel.ConsolidatedData consolidatedData = model.getConsolidatedDataInPreferences(getApplicationContext());

        // Kept in a field because addSpaceType inflates every row with it.
        inflater = getLayoutInflater();

        Intent starterIntent = getIntent();
        if (starterIntent.getExtras() != null){
            // Unchecked cast: the caller must put a HashMap keyed by TypeOfParkingSpace under this
            // key.
            spaceTypes = (HashMap<TypeOfParkingSpace, Integer>)starterIntent.getExtras().getSerializable("spaceTypes");
            datePosition = starterIntent.getExtras().getInt("datePosition", 0);
            isAM = starterIntent.getExtras().getBoolean("isAM", false);
            isOwner = starterIntent.getExtras().getBoolean("isOwner", false);
            onbehalfof = starterIntent.getStringExtra("onbehalfof");
            // The extra holds an enum ordinal, so it must lie within the range of
            // TypeOfParkingSpace.values().
            selectedSpaceType = TypeOfParkingSpace.values()[starterIntent.getExtras().getInt("selectedSpaceType", 0)];
            Serializable intentSpaceTypesWithCredits = starterIntent.getExtras().getSerializable("spacesTypesWithCredits");
            if (intentSpaceTypesWithCredits != null){
                // The extra must be a TypeOfParkingSpace array; Arrays.asList wraps it as a
                // fixed-size list that is only used for contains checks.
                spacesTypesWithCredits = Arrays.asList((TypeOfParkingSpace[])intentSpaceTypesWithCredits);
            }
        }
        // An empty map leaves nothing to pick, so the screen is closed without setting a result.
        if (spaceTypes.isEmpty()){
            finish();
        }

        Toolbar toolbar = findViewById(R.id.app_selectSpaceTypeBar);
        toolbar.setTitle(R.string.Back);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));
        // ownerSubtitle keeps its layout visibility unless the caller set isOwner.
        if (isOwner){
            findViewById(R.id.ownerSubtitle).setVisibility(View.VISIBLE);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tapping anywhere on the toolbar closes the screen without setResult, so the caller
        // receives a cancelled result, as with the up arrow.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideSoftKeyboard(SelectSpaceType.this);           // ensure that the keyboard is off
                finish();                // return to the caller
            }
        });

        LinearLayout carsListview = findViewById(R.id.carsListview);
        LinearLayout twoWheelersListview = findViewById(R.id.twoWheelerListview);

        // Each check treats a missing key like a zero count through Optional.orElse(0), and the
        // checks run in a fixed order that sets the row order. For example, {Standard=3,
        // Electric=0} adds only the Standard row to the cars list.
        if (Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Small)).orElse(0) != 0){
            addSpaceType(carsListview, TypeOfParkingSpace.Small, R.drawable.ic_small_car, R.string.spaceSmall, selectedSpaceType == TypeOfParkingSpace.Small);
        }
        if (Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Standard)).orElse(0) != 0){
            addSpaceType(carsListview, TypeOfParkingSpace.Standard, R.drawable.ic_car, R.string.spaceStandard, selectedSpaceType == TypeOfParkingSpace.Standard);
        }
        if (Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Large)).orElse(0) != 0){
            addSpaceType(carsListview, TypeOfParkingSpace.Large, R.drawable.ic_large_car, R.string.spaceLarge, selectedSpaceType == TypeOfParkingSpace.Large);
        }
        if (Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Electric)).orElse(0) != 0){
            addSpaceType(carsListview, TypeOfParkingSpace.Electric, R.drawable.ic_electric_car, R.string.spaceElectric, selectedSpaceType == TypeOfParkingSpace.Electric);
        }
        if (Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Disabled)).orElse(0) != 0){
            addSpaceType(carsListview, TypeOfParkingSpace.Disabled, R.drawable.ic_disabled, R.string.spaceDisability, selectedSpaceType == TypeOfParkingSpace.Disabled);
        }
        if (Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.ElectricDisability)).orElse(0) != 0){
            addSpaceType(carsListview, TypeOfParkingSpace.ElectricDisability, R.drawable.ic_electric_disability, R.string.spaceElectricDisability, selectedSpaceType == TypeOfParkingSpace.ElectricDisability);
        }
        if (Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Carpooling)).orElse(0) != 0){
            addSpaceType(carsListview, TypeOfParkingSpace.Carpooling, R.drawable.ic_carpooling, R.string.spaceCarpooling, selectedSpaceType == TypeOfParkingSpace.Carpooling);
        }

        // Bicycle and motorbike types go to the second list, in the same way.
        if (Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Bicycle)).orElse(0) != 0){
            addSpaceType(twoWheelersListview, TypeOfParkingSpace.Bicycle, R.drawable.ic_bicycle, R.string.spaceBicycle, selectedSpaceType == TypeOfParkingSpace.Bicycle);
        }
        if (Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.ElectricBicycle)).orElse(0) != 0){
            addSpaceType(twoWheelersListview, TypeOfParkingSpace.ElectricBicycle, R.drawable.ic_electric_bicycle, R.string.spaceElectricBicycle, selectedSpaceType == TypeOfParkingSpace.ElectricBicycle);
        }
        if (Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Motorbike)).orElse(0) != 0){
            addSpaceType(twoWheelersListview, TypeOfParkingSpace.Motorbike, R.drawable.ic_motorcycle, R.string.spaceMotorbike, selectedSpaceType == TypeOfParkingSpace.Motorbike);
        }
        if (Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.ElectricMotorbike)).orElse(0) != 0){
            addSpaceType(twoWheelersListview, TypeOfParkingSpace.ElectricMotorbike, R.drawable.ic_electric_motorbike, R.string.spaceElectricMotorbike, selectedSpaceType == TypeOfParkingSpace.ElectricMotorbike);
        }

        // Hides the cars heading when the seven car types sum to zero, so an empty list shows no
        // title. For example, {Bicycle=2} hides this heading but keeps the two-wheelers heading.
        if (Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Small)).orElse(0) + Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Standard)).orElse(0) + Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Large)).orElse(0) + Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Electric)).orElse(0) +
                Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Disabled)).orElse(0) + Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.ElectricDisability)).orElse(0) + Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Carpooling)).orElse(0) == 0){
            findViewById(R.id.carsLabel).setVisibility(View.GONE);
        }
        // The same rule applied to the four two-wheeler types.
        if (Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Bicycle)).orElse(0) + Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.ElectricBicycle)).orElse(0) + Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.Motorbike)).orElse(0) + Optional.ofNullable(spaceTypes.get(TypeOfParkingSpace.ElectricMotorbike)).orElse(0) == 0){
            findViewById(R.id.twoWheelersLabel).setVisibility(View.GONE);
        }

        // The request runs through the shared Volley queue with this activity as the callback, so
        // the credit-rules label changes only after the response arrives.
        RequestQueue requestQueue = SharvyModel.getRequestQueue(this);
        TranslationApi.getSelectParkingSpaceTypeTranslations(consolidatedData.myUser.customerName, consolidatedData.myUser.email, consolidatedData.myUser.passwordHash, onbehalfof, requestQueue, this);

    }

    /**
     * Puts the SubjectToCreditRules translation into the credit-rules label, prefixed with "* " to
     * match the asterisk added to credit rows; the first matching entry is used. An empty list, or
     * one without that key, leaves the label as the layout defines it.
     */
    @Override
    public void onGetSelectParkingSpaceTypeTranslationsSuccessResponse(List<TranslationModel> translations) {
        if (!translations.isEmpty()){
            java.util.Optional<TranslationModel> creditRules = translations.stream().filter(t -> t.Key.equals(TranslationKey.SubjectToCreditRules.toString())).findFirst();
            creditRules.ifPresent(translationModel -> ((TextView) findViewById(R.id.creditRulesLabel)).setText(MessageFormat.format("* {0}", translationModel.Translation)));
        }
    }

    @Override
    public void onGetSelectParkingSpaceTypeTranslationsErrorResponse() {
        // On failure the note is hidden entirely.
        findViewById(R.id.creditRulesLabel).setVisibility(View.GONE);
    }

    /**
     * Builds one row and appends it to the given list. It sets the icon and label, adds " *" when
     * the type is in spacesTypesWithCredits, highlights the row when it is selected and wires the
     * tap. Rows appear in call order, so onCreate decides the order shown.
     */
    private void addSpaceType(LinearLayout listView, TypeOfParkingSpace type, int iconDrawable, int labelId, Boolean isSelected){
        LinearLayout spaceTypeView = (LinearLayout) inflater.inflate(R.layout.select_space_type_item, null);
        ImageView icon = spaceTypeView.findViewById(R.id.iconSpace);
        TextView label = spaceTypeView.findViewById(R.id.textSpace);

        icon.setImageResource(iconDrawable);
        label.setText(labelId);
        if (spacesTypesWithCredits != null && spacesTypesWithCredits.contains(type)){
            // Appends to the label text already resolved from labelId; for example, a label
            // reading Small becomes "Small *".
            label.setText(label.getText() + " *");
        }
        if (isSelected){
            label.setTextColor(getColor(R.color.colorWhite));
            // Opaque white tint so the icon shows against the selected background.
            icon.setColorFilter(Color.argb(255, 255, 255, 255));
            spaceTypeView.setBackgroundResource(R.drawable.select_space_type_selected);
        }

        addOnClickListener(spaceTypeView, type);

        listView.addView(spaceTypeView);
    }

    private void addOnClickListener(LinearLayout spaceTypeView, TypeOfParkingSpace spaceType){
        // The result carries the ordinal, not the enum, so the receiver must map it back through
        // TypeOfParkingSpace.values(); reordering the enum changes what the numbers mean.
        spaceTypeView.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("spaceTypePosition", spaceType.ordinal());
            // Echoes the values received in the starting intent unchanged.
            intent.putExtra("datePosition", datePosition);
            intent.putExtra("isAM", isAM);

            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("myTag", "Menu selected");
        Utils.hideSoftKeyboard(this);           // ensure that the keyboard is off
        finish();                // return to the caller
        return true;  // true means that the menu item has been processed
    }

}
