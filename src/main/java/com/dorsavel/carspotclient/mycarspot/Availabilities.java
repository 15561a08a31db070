package com.dorsavel.carspotclient.mycarspot;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;
import com.dorsavel.carspotclient.mycarspot.helpers.DateHelper;
import com.dorsavel.carspotclient.mycarspot.helpers.Utils;
import com.dorsavel.carspotclient.mycarspot.managers.ResourceManager;
import com.dorsavel.carspotclient.mycarspot.managers.RightManager;
import com.dorsavel.carspotclient.mycarspot.models.CanteenModels;
import com.dorsavel.carspotclient.mycarspot.models.Enumerations;
import com.dorsavel.carspotclient.mycarspot.models.ResourceModels;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Weekly planning screen. It draws two to four week rows of working days plus a horizontal card
 * carousel, and rebuilds both whenever consolidated data arrives from the server.
 */
public class Availabilities extends AppCompatActivity implements SharvyModel.ConsolidatedDataCallback {

    SharvyModel.carSpotUser myUser;
    SharvyModel.workingDays myWorkingDays;
    SharvyModel.ConsolidatedData serverData;
    RequestQueue queue;
    AvailabilitiesManager availabilitiesManager;
    ResourceManager resourceManager;
    SharvyModel.carSpotSubscription mySubscription;
    Resources res;
    String packageName;
    /**
     * Counts calls to buildInterface. 1 means the first build, which creates the adapter, and the
     * value is then pushed to 2. Values above 2 mean a later build.
     */
    int buildCount;

    /**
     * Card width in dp. It is converted to pixels with the display density wherever the centring
     * padding is computed.
     */
    private static final float AVAILABILITIES_CARD_WIDTH = 250.0f;

    // This is the local declaration of the swipe layout
    private SwipeRefreshLayout srl1Planning;

    // This is the card
    RecyclerView recyclerView;
    private CenterZoomLayoutManager llm;
    private AvailabilitiesRecyclerViewAdapter adapter;

    private View viewSelected;

    final SnapHelper snapHelper = new LinearSnapHelper();
    List<Date> myBankHolidays = new ArrayList<>();
    int positionOfCurrentDate = 0;
    boolean positionInitialized = false;

    // This carSpot planning is on an undetermined amount of weeks with a minimum of 2 with the current one on top
    int additionalWeeks = 0;

    // We need the Enumerations.TypeOfParkingSpace with their string representation
    final List<String> typeOfParkingSpaceList = new ArrayList<>(Arrays.asList("Standard", "Electric", "Disabled", "Motorbike", "Bicycle", "Small", "Large", "Carpooling", "ElectricBicycle", "ElectricDisability", "ElectricMotorbike"));

    List<CanteenModels.parkingCanteen> globalListOfCanteens = new ArrayList<>();
    List<CanteenModels.parkingCanteenSlot> globalListOfCanteenSlots = new ArrayList<>();
    List<CanteenModels.canteenFreeSpaceCount> globalListOfFreeSpaceCount = new ArrayList<>();

    HashMap<String, List<SharvyModel.carSpotPlanning>> globalHashMapOfParkingFreeSpacesForAType = new HashMap<>();

    /**
     * Day numbers run Sunday = 1 through Saturday = 7, but the list is ordered Monday first with
     * Sunday last. Index 0 is taken as the first working day of the week.
     */
    private List<Integer> workingDays = new ArrayList<>(Arrays.asList(2, 3, 4, 5, 6, 7, 1));
    private List<String> datesForCardView = new ArrayList<>();
    private final HashMap<Integer, String> daysIntAndString = Utils.getDaysIntAndString();

    // This is the Format of the date display from the card view
    private final SimpleDateFormat dateFormatCard = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * The time part is literal text, so any Date prints as midnight with a Z suffix. onCreate sets
     * the UTC zone, so the day printed does not follow the default zone.
     */
    private final SimpleDateFormat dateFormatISO = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000'Z'");

    // This contains all the Views representing all the weeks. This is just a list of pointer to the top view of each week (LinearLayout).
    private final List<View> weekView = new ArrayList<>();

    final AvailabilitiesRecyclerViewAdapter.Model modelPlanningRecyclerView = new AvailabilitiesRecyclerViewAdapter.Model();

    String defaultType = "Standard";
    boolean recyclerViewInitialized = false;

    private List<DateTime> dateList = new ArrayList<>();

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Log.i("myTag", "Has focus: " + hasFocus);
        // This fires every time the window regains focus, so each return to the screen starts a
        // full server refresh.
        if (hasFocus) {
            refreshData();
        }
    }

    /**
     * Only one build happens from here. It waits until every parking type has reported, because
     * the map is keyed by type name and reaching the enum size means all types are in. Later
     * reports just notify the adapter. A repeated type name overwrites its entry and does not grow
     * the map.
     */
    public void updateAvailableSpaces(String parkingTypeName, List<SharvyModel.carSpotPlanning> value) {
        globalHashMapOfParkingFreeSpacesForAType.put(parkingTypeName, value);

        if (globalHashMapOfParkingFreeSpacesForAType.size() == Enumerations.TypeOfParkingSpace.values().length && !recyclerViewInitialized) {
            recyclerViewInitialized = true;
            buildInterface();
        } else if (recyclerViewInitialized) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setCanteenPlanning(DateTime canteenDate, LinearLayout dayLayout, String day) {
        // Check if the parameters have been well provided
        if (canteenDate != null && availabilitiesManager != null) {
            // We get the canteen planning information
            List<AvailabilitiesManager.CanteenPlanningInfo> canteenPlanningInfoList = availabilitiesManager.getListCanteenPlanningInfo(canteenDate);
            // An empty info list leaves the canteen red (canceled), since no entry has a free
            // slot.
            if (canteenPlanningInfoList != null) {

                int canteenDrawablePath = R.drawable.b_canceled;

                // Are we in the past or it's a bank holiday
                if (availabilitiesManager.isPassed(canteenDate) || myBankHolidays.contains(DateHelper.DateTimeConverter(canteenDate))) {
                    canteenDrawablePath = R.drawable.b_passed;
                } else {
                    // The first canteen with a free slot decides the colour. Later canteens are
                    // ignored.
                    for (AvailabilitiesManager.CanteenPlanningInfo canteenPlanningInfo : canteenPlanningInfoList) {
                        if (canteenPlanningInfo.canteenFreeSlot > 0) {
                            canteenDrawablePath = getPlanningDrawable(canteenPlanningInfo.color);
                            break;
                        }
                    }
                }

                // Drawable for the canteen icon
                int cardDrawable = R.drawable.ic_slot;
                // A white icon is used on every coloured background. The dark icon is used only on
                // the grey passed background.
                if (canteenDrawablePath != R.drawable.b_passed) {
                    cardDrawable = R.drawable.ic_slot_white;
                }

                updateCanteenPlanningColor(canteenDrawablePath, cardDrawable, dayLayout, day);
            }
        }
    }

    private void setParkingPlanning(DateTime parkingDate, LinearLayout dayLayout, String day) {
        // Check if the parameters have been well provided
        if (parkingDate != null && availabilitiesManager != null) {

            // Combined parking gets one circle. The else branch splits the day into AM and PM
            // halves.
            if (RightManager.isParkingWithAnyOtherService(serverData, true)) {
                int mapDrawablePath = R.drawable.b_passed;
                if (!availabilitiesManager.isPassed(parkingDate) && !myBankHolidays.contains(parkingDate.toDate())) {
                    mapDrawablePath = getPlanningDrawable(availabilitiesManager.getParkingColor(parkingDate, defaultType));
                }

                // Drawable for the parking icon
                int parkingIconDrawable = R.drawable.ic_parkingicone_passed_unselected;

                if (mapDrawablePath != R.drawable.b_passed) {
                    parkingIconDrawable = R.drawable.ic_parkingicone_white;
                }

                updateParkingPlanningColor(mapDrawablePath, parkingIconDrawable, dayLayout, day);
            } else {
                int mapDrawablePathAm = R.drawable.b_passed;
                int mapDrawablePathPM = R.drawable.b_passed;
                // Check what platform the user has on the week, AM and PM and update
                if (!availabilitiesManager.isPassed(parkingDate) && !myBankHolidays.contains(parkingDate.toDate())) {
                    SharvyModel.INTERFACE_COLOR colorAM = availabilitiesManager.getParkingColorAmOrPm(parkingDate, defaultType, true);
                    SharvyModel.INTERFACE_COLOR colorPM = availabilitiesManager.getParkingColorAmOrPm(parkingDate, defaultType, false);
                    mapDrawablePathAm = getPlanningDrawable(colorAM);
                    mapDrawablePathPM = getPlanningDrawable(colorPM);
                }
                // The PM text goes black only on the grey passed background. The AM text gets the
                // same rule inline below.
                int parkingTextBg = R.color.colorWhite;

                // Select the typeface for the texts
                if (mapDrawablePathPM == R.drawable.b_passed) {
                    parkingTextBg = R.color.colorTextBlack;
                }

                updateParkingPlanningColorAmOrPm(mapDrawablePathAm, mapDrawablePathAm != R.drawable.b_passed ? R.color.colorWhite : R.color.colorTextBlack, true, dayLayout, day);
                updateParkingPlanningColorAmOrPm(mapDrawablePathPM, parkingTextBg, false, dayLayout, day);
            }
        }
    }

    private void setOfficePlanning(DateTime officeDate, LinearLayout dayLayout, String day) {
        // Check if the parameters have been well provided
        if (officeDate != null && availabilitiesManager != null) {

            if (RightManager.isOfficeWithAnyOtherService(serverData, true)) {
                int mapDrawablePath = R.drawable.b_passed;

                if (!availabilitiesManager.isPassed(officeDate) && !myBankHolidays.contains(DateHelper.DateTimeConverter(officeDate))) {
                    mapDrawablePath = getPlanningDrawable(availabilitiesManager.getOfficeColor(officeDate));
                }

                // Drawable for the office icon
                int officeIconDrawable = R.drawable.ic_monitor;

                if (mapDrawablePath != R.drawable.b_passed) {
                    officeIconDrawable = R.drawable.ic_monitor_white;
                }

                updateOfficePlanningColor(mapDrawablePath, officeIconDrawable, dayLayout, day);
            } else {
                int mapDrawablePathAm = R.drawable.b_passed;
                int mapDrawablePathPM = R.drawable.b_passed;
                // Check what platform the user has on the week, AM and PM and update
                if (!availabilitiesManager.isPassed(officeDate) && !myBankHolidays.contains(officeDate.toDate())) {
                    SharvyModel.INTERFACE_COLOR colorAM = availabilitiesManager.getOfficeColorAmOrPm(officeDate, true);
                    SharvyModel.INTERFACE_COLOR colorPM = availabilitiesManager.getOfficeColorAmOrPm(officeDate, false);
                    mapDrawablePathAm = getPlanningDrawable(colorAM);
                    mapDrawablePathPM = getPlanningDrawable(colorPM);
                }
                int officeTextBg = R.color.colorWhite;

                // Select the typeface for the texts
                if (mapDrawablePathPM == R.drawable.b_passed) {
                    officeTextBg = R.color.colorTextBlack;
                }

                updateOfficePlanningColorAmOrPm(mapDrawablePathAm, mapDrawablePathAm != R.drawable.b_passed ? R.color.colorWhite : R.color.colorTextBlack, true, dayLayout, day);
                updateOfficePlanningColorAmOrPm(mapDrawablePathPM, officeTextBg, false, dayLayout, day);
            }
        }
    }

    /**
     * A null colour throws in the switch. Any colour not listed here, including green, maps to the
     * valid drawable.
     */
    public int getPlanningDrawable(SharvyModel.INTERFACE_COLOR color) {
        int colorToReturn = R.drawable.b_valid;
        switch (color) {
            case COLOR_GREY:
                colorToReturn = R.drawable.b_passed;
                break;
            case COLOR_YELLOW:
                colorToReturn = R.drawable.b_waiting;
                break;
            case COLOR_RED:
                colorToReturn = R.drawable.b_canceled;
                break;
            default:
                break;
        }
        return colorToReturn;
    }

    public int getCardDrawable(SharvyModel.INTERFACE_COLOR color) {
        int colorToReturn = R.drawable.am_pm_valid;
        switch (color) {
            case COLOR_GREY:
                colorToReturn = R.drawable.am_pm_passed;
                break;
            case COLOR_YELLOW:
                colorToReturn = R.drawable.am_pm_waiting;
                break;
            case COLOR_RED:
                colorToReturn = R.drawable.am_pm_canceled;
                break;
            default:
                break;
        }
        return colorToReturn;
    }


    /**
     * Fetches parking planning for all types in one request. The result is split per type and
     * passed to updateAvailableSpaces, which triggers the first build once every type is present.
     */
    public void getAvailableSpaces() {
        final String url = "https://" + SharvyModel.MCS_SERVER + "/api/parking/PlanningAllTypes";
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    Log.i("myTag", "Response: " + response);
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<SharvyModel.carSpotPlanning>>() {
                    }.getType();
                    List<SharvyModel.carSpotPlanning> parkingList = gson.fromJson(response, type);

                    // Now, I need to sort the data by groups given the type of station. This structure is just one value of the Enumerations.TypeOfParkingSpace enum
                    for (int i = 0; i < this.typeOfParkingSpaceList.size(); i++) {
                        int finalI = i;
                        // The list position is the type code: index i of typeOfParkingSpaceList
                        // must equal the typeOfSpace value the server sends for that type.
                        // Reordering the list mislabels every type.
                        List<SharvyModel.carSpotPlanning> newList = parkingList.stream().filter(p -> p.typeOfSpace == finalI).collect(Collectors.toList());

                        updateAvailableSpaces(typeOfParkingSpaceList.get(i), newList);
                    }

                    Log.i("myTag", "Number of planning structure: " + parkingList.size());
                    ToggleLoader(false);
                    srl1Planning.setRefreshing(false);
                }
                , error -> {
            Log.i("myTag", "Error: " + error);
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                Toast.makeText(getApplicationContext(), R.string.networkError, Toast.LENGTH_SHORT).show();
            }
            ToggleLoader(false);
            srl1Planning.setRefreshing(false);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", myUser.email);
                headers.put("token", myUser.passwordHash);
                headers.put("customer", myUser.customerName);
                return headers;
            }
        };

        ToggleLoader(true);
        // 15 000 ms timeout, one retry, backoff multiplier 1.0. The retry waits the same 15 s
        // again.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        queue.add(request);
    }

    public void getOfficeAvailableSpaces(String fromDate, String toDate) {
        // This method is a call to the server to get the office availabilities
        String url = "https://" + SharvyModel.MCS_SERVER + "/api/parkingOffices/SiteAvailabilities?fromDate=#date1&toDate=#date2";
        // The server gets plain yyyy-MM-dd dates, so the fixed midnight suffix written by
        // dateFormatISO is stripped here.
        url = url.replace("#date1", fromDate.replace("T00:00:00.000Z", ""));
        url = url.replace("#date2", toDate.replace("T00:00:00.000Z", ""));
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    Log.i("myTag", "Response: " + response);
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<SharvyModel.OfficeAvailability>>() {
                    }.getType();
                    List<SharvyModel.OfficeAvailability> officeAvailabilityList = gson.fromJson(response, type);

                    availabilitiesManager.setOfficeAvailabilities(officeAvailabilityList);

                    // The interface is rebuilt once office data lands. This can be a second or
                    // third build after the one in onConsolidatedDataSuccessResponse.
                    buildInterface();
                    ToggleLoader(false);
                    srl1Planning.setRefreshing(false);
                }
                , error -> {
            Log.i("myTag", "Error: " + error);
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                Toast.makeText(getApplicationContext(), R.string.networkError, Toast.LENGTH_SHORT).show();
            }
            ToggleLoader(false);
            srl1Planning.setRefreshing(false);
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", myUser.email);
                headers.put("token", myUser.passwordHash);
                headers.put("customer", myUser.customerName);
                return headers;
            }
        };

        ToggleLoader(true);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        queue.add(request);
    }

    private void refreshData() {
        // A new queue is created on every refresh, and the consolidated data callback lands in
        // onConsolidatedDataSuccessResponse or onConsolidatedDataErrorResponse.
        queue = SharvyModel.getRequestQueue(this);

        // Get the planning from the server
        new SharvyModel().getConsolidatedData(myUser.customerName, myUser.email, myUser.passwordHash, queue, "", this);
        ToggleLoader(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queue = SharvyModel.getRequestQueue(this);
        setContentView(R.layout.activity_availabilities);

        ActivityCore.ApplyEdgeToEdgeDisplay(getWindow(), findViewById(R.id.availabilitiesContentActivityLayout));

        res = getResources();
        packageName = getPackageName();
        dateFormatISO.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Get the user and the planning
        serverData = new SharvyModel().getConsolidatedDataInPreferences(getApplicationContext());
        myUser = serverData.myUser;
        myBankHolidays = serverData.bankHolidays;
        if (serverData.mySubscription.additionalWeeks == null) {
            serverData.mySubscription.additionalWeeks = 0;
        }
        additionalWeeks = serverData.mySubscription.additionalWeeks;
        myWorkingDays = serverData.myWorkingDays;
        // The working-day list must be settled before hideOrShowWeeks and buildInterface. Both
        // read it for visibility and date stepping.
        workingDays(myWorkingDays);

        globalListOfCanteens = serverData.canteens;
        globalListOfCanteenSlots = serverData.canteenSlots;
        globalListOfFreeSpaceCount = serverData.canteenFreeSpaceCounts;

        if (RightManager.isResourceManagementAvailable(serverData, false)) {
            // We instantiate the ResourceManager from the current ConsolidatedData
            if (resourceManager == null) {
                resourceManager = new ResourceManager(getApplicationContext(), serverData.mySubscription.timeZoneNameOlson, serverData.myPlanningResources, serverData.slotReservations);
            }
        } else {
            // If the customer has purchased the ressource manager then later deactivated it
            // resourceManager = null to avoid issues in buildResourcesAvailabilitiesUI method
            resourceManager = null;
        }

        // Reset so the next buildInterface call counts as the first build and creates the adapter.
        buildCount = 0;

        if (myUser == null) {
            Log.i("myTag", "NO USER IN SETTINGS!");
            finish();
        }

        // We define the number of weeks to be displayed in this activity after having received the customer planning
        hideOrShowWeeks(additionalWeeks);

        srl1Planning = findViewById(R.id.srl1Planning);
        srl1Planning.setOnRefreshListener(this::refreshData);

        // Set the card view
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // 400 dp rounded to pixels. At density 2.75 this is 1100 px, and it is clamped to the
        // screen width on narrower devices.
        int desiredPixels = (int) (400 * displayMetrics.density + 0.5f);

        // If this card is longer than the screen of this device
        int defaultCardViewWidth = desiredPixels > displayMetrics.widthPixels ? displayMetrics.widthPixels : desiredPixels;
        LinearLayout mainLayout = findViewById(R.id.mainLayout);
        ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
        layoutParams.width = defaultCardViewWidth;
        mainLayout.setLayoutParams(layoutParams);

        // Set the header and the tittle
        Toolbar toolbar = findViewById(R.id.app_PlanningBar);
        toolbar.setTitle(R.string.Back);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));
        setSupportActionBar(toolbar);

        //Enabling action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Availabilities.this.finish();
            }
        });

        // First, turn off the loader and apply the style
        ToggleLoader(false);
        LinearLayout loadingLayout = findViewById(R.id.availabilitiesLoadingLayout);
        ProgressBar loadingProgress = loadingLayout.findViewById(R.id.loadingLayoutProgress);
        loadingProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorTextBlue), PorterDuff.Mode.MULTIPLY);

        // Instantiate the main variables for the recycler view
        recyclerView = findViewById(R.id.carousel);

        llm = new CenterZoomLayoutManager(this); // Activity as context
        llm.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(llm);
        snapHelper.attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                daySelectionFromCard(recyclerView);
            }
        });

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only the first and last cards get side padding. This lets them snap to the
                // centre like the others.
                int index = parent.getChildViewHolder(view).getAdapterPosition();
                if ((index == 0) || (index == state.getItemCount() - 1)) {
                    int cardWidthInPixels = (int) (AVAILABILITIES_CARD_WIDTH * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
                    // Half the space left beside one card. Example: 250 dp at density 3.0 is 750
                    // px, so on a 1080 px screen each end gets (1080 - 750) / 2 = 165 px.
                    int sidePadding = (Resources.getSystem().getDisplayMetrics().widthPixels - cardWidthInPixels) / 2;

                    if (index == 0) {
                        outRect.left = sidePadding;
                    } else {
                        outRect.right = sidePadding;
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the working-day list in Monday-to-Sunday order, with Sunday (1) appended last. The
     * old list is kept when it already holds exactly the same days. An all-false input produces an
     * empty list.
     */
    public void workingDays(SharvyModel.workingDays myWorkingDays) {
        boolean dayRemoved = false;
        List<Integer> newList = new ArrayList<>();
        if (myWorkingDays.monday) {
            newList.add(2);
            if (!this.workingDays.contains(2)) {
                dayRemoved = true;
            }
        }
        if (myWorkingDays.tuesday) {
            newList.add(3);
            if (!this.workingDays.contains(3)) {
                dayRemoved = true;
            }
        }
        if (myWorkingDays.wednesday) {
            newList.add(4);
            if (!this.workingDays.contains(4)) {
                dayRemoved = true;
            }
        }
        if (myWorkingDays.thursday) {
            newList.add(5);
            if (!this.workingDays.contains(5)) {
                dayRemoved = true;
            }
        }
        if (myWorkingDays.friday) {
            newList.add(6);
            if (!this.workingDays.contains(6)) {
                dayRemoved = true;
            }
        }
        if (myWorkingDays.saturday) {
            newList.add(7);
            if (!this.workingDays.contains(7)) {
                dayRemoved = true;
            }
        }
        if (myWorkingDays.sunday) {
            newList.add(1);
            if (!this.workingDays.contains(1)) {
                dayRemoved = true;
            }
        }

        // If we have the same size and a day does not exist, then remove the list and assign it to the new one
        if (this.workingDays.size() != newList.size())
            dayRemoved = true;

        // A new list object replaces the field, so copies taken earlier from this.workingDays keep
        // the old days.
        if (dayRemoved) {
            this.workingDays = new ArrayList<>();
            workingDays.addAll(newList);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Log the menu item click
        Log.i("myTag", "Menu selected");

        // Close this activity and go back
        Availabilities.this.finish();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the day offset from today to the first working day of the current week. Sunday is
     * renumbered 8 so the week runs 2..8 without wrapping. The working-day list must not be empty,
     * or Collections.min throws.
     */
    public int getNumbersOfDayBeforeFirstWorkingDayOfTheWeek(int currentDay, int firstWorkingDayYouFound) {
        List<Integer> daysList = new ArrayList<>(this.workingDays);
        // Replace Sunday which has a value of 1 into 8
        if (daysList.contains(1)) {
            // Only the copy is changed. The field keeps Sunday as 1.
            int sunIndex = daysList.lastIndexOf(1);
            daysList.set(sunIndex, 8);
        }

        // Sunday as the first working day is also handled as 8
        if (firstWorkingDayYouFound == 1)
            firstWorkingDayYouFound = 8;

        if (currentDay == 1) // This corresponds to the sunday
            currentDay = 8;

        // min and max are the earliest and latest working days on the 2..8 scale.
        int min = Collections.min(daysList);
        int max = Collections.max(daysList);

        // When today is on or before the last working day, the result is firstWorkingDay -
        // currentDay. It is zero or negative when the week has already started. Example: first
        // working day Monday (2), today Wednesday (4) gives -2, back to Monday.
        int numberOfDays;
        // Some working days have been checked with some last days from the current week, thus the calculation of the remaining days within a week
        // sunday is out of the scope
        if (max < currentDay) {
            // Today is past the last working day, so the offset jumps forward to next week's first
            // working day. Example: Monday to Friday (2..6), today Saturday (7): 7 - (7 - 2) = 2
            // days ahead, which is Monday.
            int numberOfDaysRemaining = currentDay - min;
            numberOfDays = 7 - (numberOfDaysRemaining);
        } else {
            // In this case, we have the working days in a row without being interrupted by sunday
            numberOfDays = firstWorkingDayYouFound - currentDay;
        }
        return numberOfDays;
    }

    /**
     * Recomputes every displayed date from the customer's business date and time zone. It fills
     * the week rows and the card list, then colours each day per enabled service. hideOrShowWeeks
     * must have run first so weekView holds the rows.
     */
    public void buildInterface() {
        buildCount = (buildCount + 1);

        dateList.clear();
        String userTimeZone = serverData.mySubscription.timeZoneNameOlson;
        DateTime currentDateTimeBusiness = new DateTime(serverData.customerDateTime, DateTimeZone.forID(userTimeZone));
        DateTime startDateBusiness = currentDateTimeBusiness;

        // We get the number of days between today and the first day of the current week
        int firstWorkingDayOfTheWeek = workingDays.get(0);

        // Here, we get the number of days between today and the first working day of the week
        int numberOfDaysAfterToday = getNumbersOfDayBeforeFirstWorkingDayOfTheWeek(startDateBusiness.getDayOfWeek() + 1, firstWorkingDayOfTheWeek);

        // Joda numbers Monday 1 to Sunday 7, so the +1 in the call gives Monday 2 up to Sunday 8,
        // matching the scale used inside the helper.
        if (numberOfDaysAfterToday != 0) {
            startDateBusiness = currentDateTimeBusiness.plusDays(numberOfDaysAfterToday);
        }

        datesForCardView = new ArrayList<>();
        // One card per working day in each displayed week. Example: five working days and one
        // additional week give 15 cards.
        int daysToDisplay = (2 + additionalWeeks) * workingDays.size(); // including the current week

        dateFormatISO.setTimeZone(TimeZone.getTimeZone("UTC")); // The same UTC zone as set in onCreate.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy"); // Format
        DateTimeFormatter formatterISO = DateTimeFormat.forPattern("yyyy-MM-dd'T'00:00:00.000'Z'"); // Format
        String currentDate = currentDateTimeBusiness.toString(formatterISO);

        int weekNumber;
        int dateListPosition = 0;
        int currentDatePosition = -1; // if it is -1 then there is an issue
        for (int i = 1; i <= daysToDisplay; i++) {
            // Get the week number
            if (i % 7 != 0) {
                // This is (i - 1) / 7: i = 1..7 is row 0, i = 8..14 is row 1. Weeks past the last
                // row get cards only.
                weekNumber = (int) ((float) i / 7);
            } else {
                weekNumber = ((int) ((float) i / 7)) - 1;
            }

            if (firstWorkingDayOfTheWeek == 8)
                firstWorkingDayOfTheWeek = 1; // Sunday

            // The counter walks the week from the first working day. 8 is folded back to Sunday
            // (1) just above, so the key stays within 1..7.
            String day = daysIntAndString.get(firstWorkingDayOfTheWeek); // Equivalent of MONDAY, TUESDAY...
            String dateNumber = String.format(Locale.getDefault(), "%02d", startDateBusiness.getDayOfMonth());
            String dateCardFormat = startDateBusiness.toString(formatter);
            String dateStringFormat = startDateBusiness.toString(formatterISO);

            // Non-working days take a loop turn without producing a card, so the limit grows by
            // one each time. This keeps the card count at the working-day total computed above.
            if (workingDays.contains(firstWorkingDayOfTheWeek)) {
                // The business-local calendar day is rebuilt at UTC midnight. Equality in
                // getIndexOfTheDate and the text match against the row tags both depend on this
                // exact form.
                this.dateList.add(new DateTime(startDateBusiness.getYear(), startDateBusiness.getMonthOfYear(), startDateBusiness.getDayOfMonth(), 0, 0, 0, DateTimeZone.UTC));

                // This is the index of today in the card list, but only when today is a working
                // day.
                if (dateStringFormat.equals(currentDate)) {
                    currentDatePosition = dateListPosition;
                }
                dateListPosition = (dateListPosition + 1);
                // Initialise this text view corresponding to the number
                if (weekNumber < weekView.size()) {
                    TextView dayNumberView = weekView.get(weekNumber).findViewById(res.getIdentifier(day + "Week", "id", packageName));
                    dayNumberView.setText(dateNumber);
                    dayNumberView.setTag(dateStringFormat);
                }
                datesForCardView.add(dateCardFormat);
            } else {
                // Add one more to compensate for the day not set
                daysToDisplay = (daysToDisplay + 1);
            }

            // Dates only start advancing once the first card exists. The loop starts on a working
            // day, so this holds from the first turn.
            if (dateListPosition != 0) {
                startDateBusiness = startDateBusiness.plusDays(1);
            }
            firstWorkingDayOfTheWeek = firstWorkingDayOfTheWeek + 1;
        }

        // Now I define the current position
        if (currentDatePosition == -1) {
            // In this case, you cannot find the current date time in the array of date. Check if of not the day is a bank holiday
            String nextWorkingDayDate = nextWorkingDay();

            // Get the index of this date
            currentDatePosition = datesForCardView.indexOf(nextWorkingDayDate);
        }

        // Can be -1 when neither today nor any later date appears in the card list.
        positionOfCurrentDate = currentDatePosition;

        // This is the first initialization of the resourceManager
        // In case the user already has the ressource management active
        // Or if he decides to activate it
        if (RightManager.isResourceManagementAvailable(serverData, true)) {
            if (resourceManager == null) {
                resourceManager = new ResourceManager(getApplicationContext(), serverData.mySubscription.timeZoneNameOlson, serverData.myPlanningResources, serverData.slotReservations);
            }
            // In case the resourceManager exist and we want to refresh the availabilities planning (after a booking or cancellation)
            else {
                resourceManager.updateResourceManager(serverData.mySubscription.timeZoneNameOlson, serverData.myPlanningResources, serverData.slotReservations);
            }
        } else {
            // If the customer has purchased the ressource manager then later deactivated it
            // resourceManager = null to avoid issues in buildResourcesAvailabilitiesUI method
            resourceManager = null;
        }

        // We refresh the recyclerview
        srl1Planning.setRefreshing(false);
        // The first build creates the adapter and pushes buildCount to 2. Every later build only
        // swaps data and notifies.
        if (buildCount == 1) {
            modelPlanningRecyclerView.setDates(datesForCardView);
            modelPlanningRecyclerView.setConsolidatedData(this.serverData);
            modelPlanningRecyclerView.setDateList(this.dateList);
            adapter = new AvailabilitiesRecyclerViewAdapter(this, modelPlanningRecyclerView);
            recyclerView.setAdapter(adapter);
            buildCount = (buildCount + 1);
        } else {
            modelPlanningRecyclerView.setConsolidatedData(this.serverData);
            modelPlanningRecyclerView.setDates(datesForCardView);
            modelPlanningRecyclerView.setDateList(this.dateList);
            adapter.notifyDataSetChanged();
        }

        // Each date is searched through every visible row by matching its ISO text against the tag
        // written in the loop above.
        for (DateTime _dateTime : this.dateList) {
            int counter = 0;
            boolean dayFound = false;
            String dayChosen = "";
            List<String> dateTabMonToSun = Utils.getWeekDays();
            String dateSearch = _dateTime.toString();

            // Get the layout of the date time and set the color given the operation recommended
            View weekRow = null;
            while (!dayFound && counter < weekView.size()) {
                weekRow = weekView.get(counter);

                int index = 0;
                while (!dayFound && index < dateTabMonToSun.size()) {
                    if (this.workingDays.contains(index)) {
                        dayChosen = dateTabMonToSun.get(index);
                        TextView tv = weekRow.findViewById(res.getIdentifier(dayChosen + "Week", "id", packageName));
                        String dateTV = (String) tv.getTag();
                        if (dateSearch.equals(dateTV)) {
                            dayFound = true;
                        }
                    }
                    index = index + 1;
                }

                counter = counter + 1;
            }

            // Now we have the exact layout; a date with no row is left out
            if (dayFound) {
                final LinearLayout dayLayout = weekRow.findViewById(res.getIdentifier(dayChosen, "id", packageName));

                // Here, we will update the button and set the recommended color for the parking and the canteen
                // update the canteen planning day
                if (RightManager.isCanteenManagementAvailable(serverData, true)) {
                    // Canteen, parking and office are applied in this order. Canteen and the
                    // parking PM half both draw on the "Two" button, so the later call's
                    // background is the one left.
                    setCanteenPlanning(_dateTime, dayLayout, dayChosen);
                }

                // update of the parking Planning day
                if (RightManager.isParkingManagementAvailable(serverData, true)) {
                    setParkingPlanning(_dateTime, dayLayout, dayChosen);
                }

                // update the office planning day
                if (RightManager.isOfficeManagementAvailable(serverData, true)) {
                    setOfficePlanning(_dateTime, dayLayout, dayChosen);
                }

                // Here, we will update the button and set the recommended color for the resource
                if (RightManager.isResourceManagementAvailable(serverData, true)) {
                    setResourceWeekAppearance(_dateTime, dayLayout, dayChosen);
                }
            }
        }

        // The scroll to today runs once, on the first build after the adapter exists. The first
        // build itself only creates the adapter.
        if (buildCount > 2 && !positionInitialized) {
            DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
            int cardWidthInPixels = (int) (AVAILABILITIES_CARD_WIDTH * displayMetrics.density + 0.5f);

            int sidePadding = (Resources.getSystem().getDisplayMetrics().widthPixels - cardWidthInPixels) / 2;

            // Centres the card by offsetting it with the same half-gap used by the item
            // decoration.
            llm.scrollToPositionWithOffset(positionOfCurrentDate, sidePadding);
            positionInitialized = true;
        }
    }

    /**
     * Returns the first card date that is neither in the past nor a bank holiday. If none
     * qualifies it returns the first card date, and with no cards an empty string. It relies on
     * datesForCardView and dateList sharing indexes.
     */
    public String nextWorkingDay() {
        String stringToReturn = "";
        if (this.datesForCardView != null && !this.datesForCardView.isEmpty()) {
            stringToReturn = this.datesForCardView.get(0);
            boolean dateFound = false;
            int counter = 0;
            while (!dateFound && counter < this.datesForCardView.size()) {
                DateTime cardDate = new DateTime(this.dateList.get(counter));

                DateTime customerNow = new DateTime(serverData.customerDateTime, DateTimeZone.forID(serverData.mySubscription.timeZoneNameOlson));
                // Bank holidays are matched as dd/MM/yyyy text, not as Date values.
                if (!Utils.isInThePast(customerNow, cardDate, false, false) && !isABankHoliday(this.datesForCardView.get(counter))) {
                    stringToReturn = this.datesForCardView.get(counter);
                    dateFound = true;
                }
                counter = counter + 1;
            }
        }
        // The first card date which is neither passed nor a bank holiday, otherwise the first card date
        return stringToReturn;
    }

    /**
     * Bank holidays are formatted in the default time zone of dateFormatCard before comparison, so
     * the date argument must be dd/MM/yyyy.
     */
    public boolean isABankHoliday(String date) {
        List<String> myBankHolidaysString = new ArrayList<>();
        for (Date _bankHolidays : this.myBankHolidays) {
            myBankHolidaysString.add(dateFormatCard.format(_bankHolidays));
        }

        return myBankHolidaysString.contains(date);
    }

    public void updateParkingPlanningColor(int mapDrawableParking, int iconParking, LinearLayout dayLayout, String trueDay) {
        ImageButton imageParking = dayLayout.findViewById(res.getIdentifier(trueDay + "One", "id", packageName));
        ImageView iconPL = dayLayout.findViewById(res.getIdentifier(trueDay + "ParkingIcon", "id", packageName));
        imageParking.setBackgroundResource(mapDrawableParking);
        iconPL.setBackgroundResource(iconParking);
    }

    public void updateParkingPlanningColorAmOrPm(int drawable, int textColor, boolean isAM, LinearLayout dayLayout, String trueDay) {
        ImageButton imageParkingAM = dayLayout.findViewById(res.getIdentifier(trueDay + "One", "id", packageName));
        ImageButton imageParkingPM = dayLayout.findViewById(res.getIdentifier(trueDay + "Two", "id", packageName));
        TextView textParkingAM = dayLayout.findViewById(res.getIdentifier(trueDay + "ParkingAMText", "id", packageName));
        TextView textParkingPM = dayLayout.findViewById(res.getIdentifier(trueDay + "ParkingPMText", "id", packageName));

        if (isAM) {
            imageParkingAM.setBackgroundResource(drawable);
            textParkingAM.setTextColor(ContextCompat.getColor(this, textColor));
        } else {
            imageParkingPM.setBackgroundResource(drawable);
            textParkingPM.setTextColor(ContextCompat.getColor(this, textColor));
        }
    }

    public void updateOfficePlanningColor(int drawable, int iconOffice, LinearLayout dayLayout, String trueDay) {
        ImageButton imageOffice = dayLayout.findViewById(res.getIdentifier(trueDay + "Three", "id", packageName));
        ImageView iconOfficeRef = dayLayout.findViewById(res.getIdentifier(trueDay + "OfficeIcon", "id", packageName));
        imageOffice.setBackgroundResource(drawable);
        iconOfficeRef.setBackgroundResource(iconOffice);
    }

    /**
     * These are the same "One", "Two" and parking-text ids as the parking AM/PM view.
     * setPlanningUserRights shows those parking slots when only the office is available, and hides
     * the office slot then.
     */
    public void updateOfficePlanningColorAmOrPm(int drawable, int textColor, boolean isAM, LinearLayout dayLayout, String trueDay) {
        ImageButton imageParkingAM = dayLayout.findViewById(res.getIdentifier(trueDay + "One", "id", packageName));
        ImageButton imageParkingPM = dayLayout.findViewById(res.getIdentifier(trueDay + "Two", "id", packageName));
        TextView textParkingAM = dayLayout.findViewById(res.getIdentifier(trueDay + "ParkingAMText", "id", packageName));
        TextView textParkingPM = dayLayout.findViewById(res.getIdentifier(trueDay + "ParkingPMText", "id", packageName));

        if (isAM) {
            imageParkingAM.setBackgroundResource(drawable);
            textParkingAM.setTextColor(ContextCompat.getColor(this, textColor));
        } else {
            imageParkingPM.setBackgroundResource(drawable);
            textParkingPM.setTextColor(ContextCompat.getColor(this, textColor));
        }
    }

    /**
     * The canteen shares the "Two" button with the parking PM half.
     */
    public void updateCanteenPlanningColor(int mapDrawableCanteen, int iconCanteen, LinearLayout dayLayout, String trueDay) {
        ImageButton imageCanteen = dayLayout.findViewById(res.getIdentifier(trueDay + "Two", "id", packageName));
        ImageView iconC = dayLayout.findViewById(res.getIdentifier(trueDay + "CanteenIcon", "id", packageName));
        imageCanteen.setBackgroundResource(mapDrawableCanteen);
        iconC.setBackgroundResource(iconCanteen);
    }

    /**
     * Fills weekView in display order. Its index is the week number used by buildInterface and
     * daySelectionFromCard. The size is 2, 3 or 4: rows three and four are added only for more
     * than 0 and more than 1 additional weeks. Calling it again would append duplicate rows.
     */
    private void hideOrShowWeeks(int additionalWeeks) {
        LinearLayout secondWeek;
        LinearLayout thirdWeek;
        LinearLayout fourthWeek;

        LinearLayout firstWeek = findViewById(R.id.firstWeekEmpty);
        TextView weekLabel = firstWeek.findViewById(R.id.weekSelectionButton);
        weekLabel.setText(R.string.this_week);

        // This one is for the next week which will be mandatory
        secondWeek = findViewById(R.id.secondWeekEmpty);
        RelativeLayout weekContainer = secondWeek.findViewById(R.id.weekPlanningLayoutContainer);
        // The second and fourth rows get a white background, alternating with the first and third.
        weekContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
        weekLabel = secondWeek.findViewById(R.id.weekSelectionButton);
        weekLabel.setText(R.string.next_week);

        // The third and fourth weeks are only shown with additional weeks
        thirdWeek = findViewById(R.id.thirdWeekEmpty);
        weekLabel = thirdWeek.findViewById(R.id.weekSelectionButton);
        weekLabel.setText(R.string.third_week);

        fourthWeek = findViewById(R.id.fourthWeekEmpty);
        weekContainer = fourthWeek.findViewById(R.id.weekPlanningLayoutContainer);
        weekContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
        weekLabel = fourthWeek.findViewById(R.id.weekSelectionButton);
        weekLabel.setText(R.string.fourth_week);

        weekView.add(firstWeek);
        weekView.add(secondWeek);

        if (additionalWeeks > 0) {
            thirdWeek.setVisibility(View.VISIBLE);
            weekView.add(thirdWeek);
        } else {
            thirdWeek.setVisibility(View.GONE);
        }

        if (additionalWeeks > 1) {
            fourthWeek.setVisibility(View.VISIBLE);
            weekView.add(fourthWeek);
        } else {
            fourthWeek.setVisibility(View.GONE);
        }

        // Set the days visibility depending on the user working days
        setDaysVisibility();
    }

    /**
     * Every day slot in every row is configured, including hidden non-working days.
     */
    public void setDaysVisibility() {
        for (View weekRow : weekView) {
            for (int i = 1; i <= 7; i++) {
                final String day = daysIntAndString.get(i);
                final LinearLayout dayLayout = weekRow.findViewById(res.getIdentifier(day, "id", packageName));
                setPlanningUserRights(dayLayout, day);
                if (this.workingDays.contains(i)) { // Set this day to visible
                    dayLayout.setVisibility(View.VISIBLE);
                } else {
                    dayLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setPlanningUserRights(LinearLayout dayLayout, String day) {
        // Instantiate the AM and PM text to be colored and all the icons
        RelativeLayout placeParking = dayLayout.findViewById(res.getIdentifier(day + "OnePlace", "id", packageName));
        ImageView iconParking = dayLayout.findViewById(res.getIdentifier(day + "ParkingIcon", "id", packageName));
        TextView placeParkingAm = dayLayout.findViewById(res.getIdentifier(day + "OneAM", "id", packageName));
        TextView placeParkingPm = dayLayout.findViewById(res.getIdentifier(day + "OnePM", "id", packageName));
        TextView parkingAmTextAmPm = dayLayout.findViewById(res.getIdentifier(day + "ParkingAMText", "id", packageName));

        RelativeLayout placeCanteen = dayLayout.findViewById(res.getIdentifier(day + "TwoPlace", "id", packageName));
        ImageView iconCanteen = dayLayout.findViewById(res.getIdentifier(day + "CanteenIcon", "id", packageName));
        TextView placeCanteenAm = dayLayout.findViewById(res.getIdentifier(day + "TwoAM", "id", packageName));
        TextView placeCanteenPm = dayLayout.findViewById(res.getIdentifier(day + "TwoPM", "id", packageName));
        TextView parkingPmTextAmPm = dayLayout.findViewById(res.getIdentifier(day + "ParkingPMText", "id", packageName));

        RelativeLayout placeOffice = dayLayout.findViewById(res.getIdentifier(day + "ThreePlace", "id", packageName));
        TextView placeOfficeAm = dayLayout.findViewById(res.getIdentifier(day + "ThreeAM", "id", packageName));
        TextView placeOfficePm = dayLayout.findViewById(res.getIdentifier(day + "ThreePM", "id", packageName));

        RelativeLayout placeResource = dayLayout.findViewById(res.getIdentifier(day + "FourPlace", "id", packageName));
        ImageView iconResource = dayLayout.findViewById(res.getIdentifier(day + "ResourceIcon", "id", packageName));

        // Here, we check if the user has any of these rights
        boolean parkingStatusNew = RightManager.isParkingManagementAvailable(serverData, true);
        boolean canteenStatusNew = RightManager.isCanteenManagementAvailable(serverData, true);
        boolean officeStatusNew = RightManager.isOfficeManagementAvailable(serverData, true);
        boolean resourceStatusNew = RightManager.isResourceManagementAvailable(serverData, true);

        // Check if only the parking or only the office is available
        boolean parkingOnlyFlag = RightManager.isParkingOnly(serverData, false);
        boolean officeOnlyFlag = RightManager.isOfficeOnly(serverData, false);
        // The AM/PM texts show only in the parking-only or office-only configurations.
        boolean hideAmPmTexts = !parkingOnlyFlag && !officeOnlyFlag;

        // Control if the places need to be shown or not
        boolean parkingAmPmVisibleStatus = parkingStatusNew || officeOnlyFlag;
        // The canteen slot also appears without canteen rights in those two configurations. It
        // holds the PM half of the split parking or office day.
        boolean canteenAmPmVisibility = parkingOnlyFlag || officeOnlyFlag || canteenStatusNew;

        // Visibility of each service place
        int placeParkingVisibility = parkingAmPmVisibleStatus ? View.VISIBLE : View.GONE;
        int placeCanteenVisibility = canteenAmPmVisibility ? View.VISIBLE : View.GONE;
        // With office only, office data goes into the parking slots, so the office slot itself is
        // hidden.
        int placeOfficeVisibility = officeStatusNew && !officeOnlyFlag ? View.VISIBLE : View.GONE;
        int placeResourceVisibility = resourceStatusNew ? View.VISIBLE : View.GONE;

        // Set the visibility of all the places
        placeParking.setVisibility(placeParkingVisibility);
        placeCanteen.setVisibility(placeCanteenVisibility);
        placeOffice.setVisibility(placeOfficeVisibility);
        placeResource.setVisibility(placeResourceVisibility);

        // Set the visibility of the elements if needed
        int visibility = canteenStatusNew ? View.VISIBLE : parkingStatusNew && officeStatusNew ? View.INVISIBLE : View.GONE;

        iconParking.setVisibility((parkingStatusNew && !parkingOnlyFlag) ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the canteen icon's space when parking and office are
        // both on without canteen, so the layout does not shift.
        iconCanteen.setVisibility(visibility);
        iconResource.setVisibility(placeResourceVisibility);

        // Both AM & PM parking texts have the same visibility
        int amPmTextVisibility = hideAmPmTexts ? View.GONE : View.VISIBLE;

        parkingAmTextAmPm.setVisibility(amPmTextVisibility);
        parkingPmTextAmPm.setVisibility(amPmTextVisibility);

        // The AM & PM letters of each place are hidden
        placeParkingAm.setVisibility(View.INVISIBLE);
        placeParkingPm.setVisibility(View.INVISIBLE);
        placeCanteenAm.setVisibility(View.INVISIBLE);
        placeCanteenPm.setVisibility(View.INVISIBLE);
        placeOfficeAm.setVisibility(View.INVISIBLE);
        placeOfficePm.setVisibility(View.INVISIBLE);
    }

    /**
     * Walks up the view tree until an ancestor has one of the listed ids. v must sit inside such a
     * view, or the walk runs past the view tree and the cast fails. Unknown operations return the
     * direct parent.
     */
    public View returnAParentView(View v, String operation) {
        // Iterating to the back parent until we have the one we want. In this case, returns the parent view which has the container ...
        View parent = (View) v.getParent();
        switch (operation) {
            case "weekDay":
                while (!(parent.getId() == R.id.Monday || parent.getId() == R.id.Tuesday || parent.getId() == R.id.Wednesday || parent.getId() == R.id.Thursday || parent.getId() == R.id.Friday || parent.getId() == R.id.Saturday || parent.getId() == R.id.Sunday)) {
                    parent = (View) (parent.getParent());
                }
                break;
            case "week":
                while (!(parent.getId() == R.id.firstWeekEmpty || parent.getId() == R.id.secondWeekEmpty || parent.getId() == R.id.thirdWeekEmpty || parent.getId() == R.id.fourthWeekEmpty)) {
                    parent = (View) (parent.getParent());
                }
                break;
            case "card":
                while (parent.getId() != R.id.cardComponent) {
                    parent = (View) (parent.getParent());
                }
                break;
            default:
                break;
        }
        return parent;
    }

    /**
     * Reduces an id name such as "MondayOne" to the bare day. Every occurrence of each suffix is
     * removed, not only a trailing one.
     */
    private String getNameWithoutOtherText(View view) {
        return view.getResources().getResourceName(view.getId()).replace("com.dorsavel.carspotclient:id/", "").replace("One", "").replace("Two", "").replace("Three", "").replace("Four", "").replace("Date", "").replace("Week", "");
    }

    public int getDateIndexInFunctionOfPlanningButton(View v) {
        View parent = returnAParentView(v, "week");
        // Get the id of the day and the Week in question
        String id = getNameWithoutOtherText(v);
        Button button = (Button) Utils.getDateMapping(parent).get(id);
        String stringDate = (String) button.getTag();
        // The tag is parsed in UTC so it equals the UTC-midnight entries of dateList.
        DateTime dateTime = new DateTime(stringDate, DateTimeZone.forID("UTC"));
        return getIndexOfTheDate(dateTime);
    }

    /**
     * Returns -1 when the date is absent. A match needs the same instant and the same zone.
     */
    public int getIndexOfTheDate(DateTime dateTimeToFind) {
        return IntStream.range(0, this.dateList.size()).filter(i -> this.dateList.get(i).equals(dateTimeToFind)).findFirst().orElse(-1);
    }

    public void onClickPositionToDate(View v) {
        // Each time you click on one date, you scroll through the corresponding date of the card
        int position = getDateIndexInFunctionOfPlanningButton(v);
        if (position != -1) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    public void setNewUser(SharvyModel.carSpotUser carSpotUser) {
        // Update the user for the recyclerView and this activity
        myUser = carSpotUser;
    }

    /* This method is an overrided method from the interface consolidatedDataCallback */
    @Override
    public void onConsolidatedDataSuccessResponse(SharvyModel.ConsolidatedData serverData) {
        // The callback is the source of truth: the user, the subscription and all service lists
        // are replaced from it before anything is rebuilt.
        setNewUser(serverData.myUser); // Assign this user in case the user has been updated

        // Save these data to SharedPreferences
        SharvyModel model = new SharvyModel();
        model.saveConsolidatedDataInPreferences(getApplicationContext(), serverData);

        this.serverData = serverData;

        // Set the Subscription
        mySubscription = serverData.mySubscription;
        // Set the additional weeks by the current Subscription information
        if (mySubscription.additionalWeeks == null) {
            // Null counts are forced to zero before RightManager and the week count read them.
            mySubscription.additionalWeeks = 0;
        }
        additionalWeeks = mySubscription.additionalWeeks;

        // Verify if the canteenManagement reference is not null
        if (mySubscription.canteenManagement == null) {
            mySubscription.canteenManagement = false;
        }

        // Set the global canteens if the user has the canteenManagement activated
        if (RightManager.isCanteenManagementAvailable(serverData, true)) {
            globalListOfCanteens = serverData.canteens;
            globalListOfCanteenSlots = serverData.canteenSlots;
            globalListOfFreeSpaceCount = serverData.canteenFreeSpaceCounts;
        }

        // Check the resource management right
        RightManager.isResourceManagementAvailable(serverData, true);

        // Get the planning, or rather the number of available spaces in parking
        if (RightManager.isParkingManagementAvailable(serverData, true)) {
            Log.i("myTag", "About to get available spaces");
            // Asynchronous. Its response feeds the parking map and may trigger another build
            // later.
            getAvailableSpaces();
        } else {
            // Set the hashmap of parking spaces to an empty hashmap
            globalHashMapOfParkingFreeSpacesForAType = new HashMap<>();
        }

        // Get the office planning
        if (RightManager.isOfficeManagementAvailable(serverData, true)) {
            // Needs at least one office period. The first and last period days bound the office
            // availability request.
            getOfficeAvailableSpaces(dateFormatISO.format(serverData.myOfficeReservations.Periods.get(0).Day), dateFormatISO.format(serverData.myOfficeReservations.Periods.get(serverData.myOfficeReservations.Periods.size() - 1).Day));
        }

        // Instantiate the availabilities planning controller with all its elements
        availabilitiesManager = new AvailabilitiesManager(globalListOfCanteens, globalListOfCanteenSlots, globalListOfFreeSpaceCount, globalHashMapOfParkingFreeSpacesForAType, serverData.myUser, serverData.myParkingSpotCharacteristics, serverData.customerDateTime, serverData.mySubscription.timeZoneNameOlson, serverData.bankHolidays);

        // These dates will be considered as the days we want to understand the logic from (day today + # of weeks displayed)
        dateList = new ArrayList<>();

        // Get the default parking type
        defaultType = availabilitiesManager.getUserDefaultParkingType();

        // This synchronous build runs before the parking and office responses arrive, so those
        // later rebuild or notify again.
        buildInterface();
    }

    @Override
    public void onConsolidatedDataErrorResponse(VolleyError error) {
        Log.i("myTag", "Error: " + error);
        if (error instanceof TimeoutError || error instanceof NoConnectionError || error.networkResponse == null) {
            ToggleLoader(false);
            srl1Planning.setRefreshing(false);
            Toast.makeText(getApplicationContext(), R.string.networkError, Toast.LENGTH_SHORT).show();
        } else {
            Log.i("myTag", "Exiting from Requester!");

            // There is a problem with the token or email, in this case, go back to the login page
            Intent intent = new Intent();
            // Every other error carries a network response. 417 sends the email and company back
            // with an empty password. Any other status wipes the stored user and data and passes
            // only the status code.
            if (error.networkResponse.statusCode == 417) {
                intent.putExtra("ACTION", "");
                intent.putExtra("ERROR", error.networkResponse.statusCode);
                intent.putExtra("Email", myUser.email);
                intent.putExtra("Password", "");
                intent.putExtra("Company", myUser.customerName);
                setResult(RESULT_OK, intent);
            } else {
                // Clear the sharedPreferences
                SharvyModel vm = new SharvyModel();
                vm.clearUserInPreferences(getApplicationContext());
                vm.clearConsolidatedDataInPreferences(getApplicationContext());

                intent.setData(Uri.parse(Integer.toString(error.networkResponse.statusCode)));
                setResult(RESULT_OK, intent);
            }

            //This finish the current activity and notify the parent Activity
            finish();
        }
    }

    /**
     * Highlights the row day matching the snapped card. It is skipped during the first build,
     * before the adapter exists.
     */
    public void daySelectionFromCard(View rv) {
        // If we are not at the initialisation process
        if (buildCount != 1) {
            View snapView = snapHelper.findSnapView(llm);
            if (snapView != null) {
                TextView dateCardTextView = snapView.findViewById(R.id.cardDay);
                DateTime dateTimeCard = (DateTime) dateCardTextView.getTag();

                int indexOfTheDate = getIndexOfTheDate(dateTimeCard);

                // Each row holds workingDays.size() cards. Example: five working days and card
                // index 7 give row 1 and the third working day.
                int weekNumber = indexOfTheDate / (this.workingDays.size());

                // Get the day from the index
                int dayIndex = indexOfTheDate % this.workingDays.size();
                int day = this.workingDays.get(dayIndex);

                if (weekNumber >= this.weekView.size()) return;
                View weekView = this.weekView.get(weekNumber);

                final LinearLayout dayLayout = weekView.findViewById(res.getIdentifier(daysIntAndString.get(day), "id", packageName));

                // Reset the selected view by removing the border
                if (this.viewSelected != null) {
                    // Only one day carries the selection border at a time.
                    this.viewSelected.setBackgroundResource(0);
                }

                // Add the border to the view
                dayLayout.setBackgroundResource(R.drawable.planning_selection_day_with_padding);
                this.viewSelected = dayLayout;
            }
        }
    }

    private void ToggleLoader(boolean visible) {
        // If visible
        if (visible) {
            findViewById(R.id.availabilitiesLoadingLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.availabilitiesLoadingLayout).setVisibility(View.GONE);
        }

        // Set the color of the Status Bar
        int color = visible ? ContextCompat.getColor(this, R.color.colorBlueExtraLight) : ContextCompat.getColor(this, R.color.colorBackground);

        // From API 35 the app draws edge to edge, so the activity background is tinted instead of
        // the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            findViewById(R.id.availabilitiesActivityLayout).setBackgroundColor(color);
        } else {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);
        }
    }

    // Build the entire view with the list of resources both day and hourly
    public void buildResourcesAvailabilitiesUI(Date dayReservationToPut, List<ResourceModels.Resource> listOfResourcesToDisplay, LayoutInflater inflater, LinearLayout resourceLayoutContainer) {
        // First, we need to filter those resources which have availabilities on this date
        for (ResourceModels.Resource resourceToDisplay : listOfResourcesToDisplay) {
            List<ResourceModels.SlotReservation> reservationMatchingResourceOnThisDate = this.resourceManager.globalSlotReservations.stream().
                    filter(s -> s.ResourceId.equals(resourceToDisplay.Id) && s.ReservationDate.equals(dayReservationToPut)).collect(Collectors.toList());

            if (!reservationMatchingResourceOnThisDate.isEmpty()) {
                // Instantiate the reference view to inflate
                LinearLayout resourceAvailabilityView = (LinearLayout) inflater.inflate(R.layout.availabilities_resource_count_component, null);

                // Set the resource name of the availabilities
                TextView resourceName = resourceAvailabilityView.findViewById(R.id.resourceName);
                resourceName.setText(resourceToDisplay.Name);

                TextView resourceAvailabilities = resourceAvailabilityView.findViewById(R.id.resourceAvailability);

                // We get the total free items count for that particular active resource
                int totalFreeItemCountForResource = reservationMatchingResourceOnThisDate.stream().mapToInt(s -> s.FreeItemsCount).sum();

                resourceAvailabilities.setText(String.valueOf(totalFreeItemCountForResource));

                // Set the background with a circle color
                resourceAvailabilities.setBackgroundResource(totalFreeItemCountForResource > 0 ? R.drawable.am_pm_valid : R.drawable.am_pm_canceled);

                // Finally add this view to the list of view
                resourceLayoutContainer.addView(resourceAvailabilityView);
            }
        }
    }

    // Set the appearance of the resource icons button and day
    private void setResourceWeekAppearance(DateTime resourceDate, LinearLayout dayLayout, String dayChosen) {
        // These defaults are the passed look. They are applied to past days and bank holidays.
        int mapDrawableResource = R.drawable.b_passed;
        int iconResource = R.drawable.ic_slot;

        // Convert the dateTime of the parameter to a date
        Date currentDateConverted = DateHelper.DateTimeConverter(resourceDate);

        boolean isBankHoliday = this.serverData.bankHolidays.contains(currentDateConverted);
        String userTimezone = serverData.mySubscription.timeZoneNameOlson;
        DateTime currentDateTimeBusiness = new DateTime(serverData.customerDateTime, DateTimeZone.forID(userTimezone));
        // Past days are judged against the customer's business time, not the device clock.
        boolean isPassed = Utils.isInThePast(currentDateTimeBusiness, resourceDate, false, false);

        // Get the location of the button
        ImageButton resourceCircle = dayLayout.findViewById(res.getIdentifier(dayChosen + "Four", "id", packageName));

        // Get the location of the logo of the resource button
        ImageView resourceIcon = dayLayout.findViewById(res.getIdentifier(dayChosen + "ResourceIcon", "id", packageName));

        if (!isPassed && !isBankHoliday) {
            List<ResourceModels.SlotReservation> reservationMatchingResourceOnThisDate = this.resourceManager.globalSlotReservations.stream().filter(s -> s.ReservationDate.equals(currentDateConverted)).collect(Collectors.toList());

            // If no reservations for that particular day, the day is left as it is
            if (reservationMatchingResourceOnThisDate.isEmpty()) {
                // This returns before any drawable is set, so a future day with no slots keeps
                // whatever the layout already shows.
                return;
            }
            int totalFreeItemCountForResource = reservationMatchingResourceOnThisDate.stream().mapToInt(s -> s.FreeItemsCount).sum();
            iconResource = R.drawable.ic_slot_white;
            // Green when any slot on the day has a free item, red when all are full.
            mapDrawableResource = totalFreeItemCountForResource > 0 ? R.drawable.b_valid : R.drawable.b_canceled;
        }
        // Else, the drawables have already been initialized to the passed mode

        // Set up the resource background day with the color + the icon for this logo with the corresponding logo
        resourceCircle.setBackgroundResource(mapDrawableResource);
        resourceIcon.setBackgroundResource(iconResource);
    }
}
