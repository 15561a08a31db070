/*
 * Runs the planning screen. It starts from the consolidated data saved at login, rebuilds one
 * manager per service from it (parking, desk, canteen, resource, charging), and draws two views
 * over the same list of UTC-midnight card dates: the week rows and a horizontal snapping carousel.
 * Taps on cards only record changes locally: parking in dateToReservationUpdate, the other
 * services inside their managers. The submit button then sends them all at once, and a counter of
 * open calls decides when the confirmation and cancellation emails go out and when the planning is
 * reloaded. Each gain of window focus reloads, unless shouldNotRefresh was called just before a
 * popup opened or changes are still pending. Results of popups, menu entries and the delegation
 * choice feed back into this state, and errors or a site change end the activity with a result for
 * its caller.
 */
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
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;
import com.dorsavel.carspotclient.mycarspot.SharvyModel.INTERFACE_COLOR;
import com.dorsavel.carspotclient.mycarspot.api.CanteenApi;
import com.dorsavel.carspotclient.mycarspot.api.OfficeApi;
import com.dorsavel.carspotclient.mycarspot.api.ResourceApi;
import com.dorsavel.carspotclient.mycarspot.api.UserApi;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;
import com.dorsavel.carspotclient.mycarspot.helpers.DateHelper;
import com.dorsavel.carspotclient.mycarspot.helpers.SpaceTypeHelper;
import com.dorsavel.carspotclient.mycarspot.helpers.Utils;
import com.dorsavel.carspotclient.mycarspot.managers.CanteenManager;
import com.dorsavel.carspotclient.mycarspot.managers.ChargingStationManager;
import com.dorsavel.carspotclient.mycarspot.managers.ResourceManager;
import com.dorsavel.carspotclient.mycarspot.managers.RightManager;
import com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager.ISlotState;
import com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager.SlotErrorState;
import com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager.SlotSelectedState;
import com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager.SlotUnselectedValidState;
import com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager.SlotValidState;
import com.dorsavel.carspotclient.mycarspot.models.CanteenModels;
import com.dorsavel.carspotclient.mycarspot.models.ChargingStationModels;
import com.dorsavel.carspotclient.mycarspot.models.Enumerations;
import com.dorsavel.carspotclient.mycarspot.models.OfficeModels;
import com.dorsavel.carspotclient.mycarspot.models.ResourceModels;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Main screen after login. It shows the user's own planning (parking, desk, canteen and resource
 * slots) as week rows plus a card carousel, keeps the changes the user makes on the cards and sends
 * them all with one submit button. Its result tells MainActivity what to do next.
 */
public class Requests extends AppCompatActivity implements SharvyModel.ConsolidatedDataCallback,
        SharvyModel.OpenGateCallback, SharvyModel.UpdateParkingRequestsCallback,
        SharvyModel.ConfirmationEmailCallback, SharvyModel.CancelationEmailCallback,
        OfficeApi.PutOfficeReservationsCallBack, OfficeApi.CheckQRCodeCallback,
        CanteenApi.PostCanteenReservationsCallBack, CanteenApi.DeleteCanteenReservationCallback,
        ResourceApi.PostResourceReservationsCallBack, ResourceApi.DeleteResourceReservationsCallback {

    // Request codes of the screens started from here (103 is started by RequestsRecyclerViewAdapter)
    static final int selectSpaceTypeRequestCode = 102;
    /**
     * Its result carries a datePosition (index in dateList) and a slotPosition (index in the
     * canteen menu items of that day), both checked against their list sizes in onActivityResult
     * before use.
     */
    static final int selectSlotRequestCode = 103;
    /**
     * ConfirmReservationDeletion answers with the data string "1" to go on with submitChanges; any
     * other answer leaves every pending change in place, still shown on the submit button.
     */
    static final int confirmDeletionRequestCode = 104;
    static final int termsOfUseRequestCode = 105;
    static final int availabilitiesRequestCode = 106;
    static final int selectDelegationRequestCode = 107;
    /**
     * SelectGate is given only the gate names and returns the chosen name, which onActivityResult
     * matches back to serverData.allowedGates to find the id to open.
     */
    static final int selectGateRequestCode = 108;
    static final int expirationRequestCode = 109;

    /**
     * One parking half-day as sent to UpdateParkingRequests. date is the day's UTC-midnight
     * DateTime.toString(). For a user without an own spot usingSpace true is a request and false a
     * cancellation; for a spot owner false releases the spot and true takes it back.
     * spotTypeRequested holds a ParkingManager.findTypeOfSpace code, -1 for none.
     */
    public static class reservationDate {
        public String date;
        public boolean morning;
        public boolean usingSpace;
        /**
         * -1 means no particular type. setParkingUsage stores -1 whenever usingSpace is false, so
         * a release or a cancellation never carries a type.
         */
        public int spotTypeRequested = -1;

        /**
         * Leaves spotTypeRequested at -1, date at null and both flags at false.
         */
        public reservationDate() {
        }

        public reservationDate(String date, boolean morning, boolean usingSpace, int spotTypeRequested) {
            this.date = date;
            this.morning = morning;
            this.usingSpace = usingSpace;
            this.spotTypeRequested = spotTypeRequested;
        }
    }

    /**
     * Last consolidated data applied by setServerData. The card adapter reads the same object
     * through modelRequestsRecyclerView, so both views show one state.
     */
    SharvyModel.ConsolidatedData serverData;
    /**
     * The user whose planning is shown. It equals connectedUser for one's own planning and becomes
     * the colleague from the loaded data once a delegation is chosen.
     */
    SharvyModel.carSpotUser myUser;
    // The logged-in user: its email, hash and customer go in the headers of every call, also while
    // acting on behalf of a colleague
    SharvyModel.carSpotUser connectedUser;
    SharvyModel.carSpotSubscription mySubscription;
    /**
     * Colleagues the user may act for. The delegation popup lists the user at index 0 and these
     * entries from index 1, so choice n maps to myDelegations.get(n - 1).
     */
    List<SharvyModel.userDelegation> myDelegations = new ArrayList<>();
    RequestQueue queue;
    Resources res;
    String packageName;

    /**
     * Recreated on every setServerData, but it is handed the two parking maps below each time, so
     * pending parking changes outlive a reload.
     */
    ParkingManager parkingManager;
    /**
     * Null when desk management is not available. A new instance takes over the pending desk
     * changes of the previous one in setServerData.
     */
    OfficeManager officeManager;
    /**
     * Kept across reloads and refreshed in place with UpdateCanteenManager instead of being
     * recreated; null when the canteen is not available.
     */
    CanteenManager canteenManager;
    /**
     * Like the canteen manager, kept and refreshed in place through updateResourceManager; null
     * when resources are not available.
     */
    ResourceManager resourceManager;
    /**
     * Always created on the first setServerData, even with an empty station list, and refreshed
     * afterwards.
     */
    ChargingStationManager chargingStationManager;
    // Live connection to the charging stations (SharvyModel.SOCKET_IO_SERVER)
    Socket socket;

    // Parking half-days as the server holds them, and the changes not sent yet (keys day + "_AM"/"_PM")
    final SortedMap<String, reservationDate> dateToReservation = new TreeMap<>();
    /**
     * An entry here overrides dateToReservation for its key. setParkingUsage drops an entry again
     * when it matches the server state, so an empty map means no parking change is pending.
     */
    final HashMap<String, reservationDate> dateToReservationUpdate = new HashMap<>();

    // Empty when acting for oneself, else the email of the colleague the user acts for
    String onBehalfOfEmail = "";
    /**
     * Set by shouldNotRefresh just before a popup or outside screen opens, and consumed by the
     * next focus gain, so returning from that popup skips exactly one reload.
     */
    boolean noRefresh = false;
    /**
     * Keeps checkAccess, which runs after every data load, from stacking a second terms screen;
     * reset when the terms result comes back.
     */
    boolean termsOfUseOpen = false;
    /**
     * Never reset: once the contract has expired the expiration screen opens once, and its result
     * finishes the activity anyway.
     */
    boolean expirationOpen = false;

    /**
     * Counts calls to buildInterface. 1 means the first build, which creates the adapter, and the
     * value is then pushed to 2.
     */
    int buildCount = 0;
    /**
     * Card width in dp. It is converted to pixels with the screen density to work out the side
     * padding that centres the first and last cards.
     */
    private static final float REQUESTS_CARD_WIDTH = 250.0f;

    private SwipeRefreshLayout srl1Requests;
    RecyclerView recyclerView;
    CenterZoomLayoutManager llm;
    RequestsRecyclerViewAdapter adapter;
    final RequestsRecyclerViewAdapter.Model modelRequestsRecyclerView = new RequestsRecyclerViewAdapter.Model();
    final SnapHelper snapHelper = new LinearSnapHelper();
    private View viewSelected;
    private Button submitButton;

    List<Date> myBankHolidays = new ArrayList<>();
    /**
     * Index in dateList of today's card, or of the next usable card when today has none; -1 when
     * no card text matches.
     */
    int positionOfCurrentDate = 0;
    /**
     * Set after the first scroll to today, so reloads keep the card the user has scrolled to.
     */
    boolean positionInitialized = false;
    /**
     * Weeks shown beyond the default two. Rows are capped at four (2 + min(additionalWeeks, 2)),
     * while cards use the full value, so with 3 there are five weeks of cards but only four rows.
     */
    int additionalWeeks = 0;

    // Sunday = 1 through Saturday = 7, ordered Monday first with Sunday last
    private List<Integer> workingDays = new ArrayList<>(Arrays.asList(2, 3, 4, 5, 6, 7, 1));
    private List<String> datesForCardView = new ArrayList<>();
    /**
     * Maps day numbers 1..7, on the same scale as workingDays, to the day names that prefix the
     * row view ids looked up with getIdentifier.
     */
    private final HashMap<Integer, String> daysIntAndString = Utils.getDaysIntAndString();
    /**
     * Same text form as datesForCardView. isABankHoliday formats the holidays with it to compare
     * them with card dates.
     */
    private final SimpleDateFormat dateFormatCard = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * The time part and 'Z' are literal text, so only the calendar day is printed. It gives the
     * UTC day once setTimeZone(UTC) has run, which setServerData and buildInterface do before use.
     */
    private final SimpleDateFormat dateFormatISO = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000'Z'");
    /**
     * Week rows in display order: index i holds week i of the cards. Hidden rows are left out.
     */
    private final List<View> weekView = new ArrayList<>();
    /**
     * One entry per row, replaced by onClickWeekSelection with the state it has just computed for
     * that row.
     */
    SharvyModel.WeekStates[] weekStates = new SharvyModel.WeekStates[0];
    /**
     * UTC-midnight days of the cards in carousel order. An adapter position is the index here, and
     * datesForCardView is filled in step with it.
     */
    private final List<DateTime> dateList = new ArrayList<>();

    // What the running submit has sent successfully, for the confirmation and cancellation emails
    int pendingSubmitCalls = 0;
    /**
     * Set by any error callback. It only adds a toast at the end: the parts that succeeded still
     * get their emails.
     */
    boolean submitFailed = false;
    /**
     * ISO day texts of additions that went through, sent to getConfirmationEmail. There is one
     * entry per item, so a day booked in both halves appears twice.
     */
    final ArrayList<String> submittedDates = new ArrayList<>();
    SharvyModel.ApiCancelationLists submittedCancelations = new SharvyModel.ApiCancelationLists();
    /**
     * Snapshots of what each call sent, taken in submitChanges. The success callbacks read them to
     * know which local changes to drop and what goes into the emails.
     */
    List<reservationDate> parkingChangesSent = new ArrayList<>();
    List<OfficeManager.OfficeRequest> officeChangesSent = new ArrayList<>();
    List<CanteenModels.CanteenReservation> canteenReservationsSent = new ArrayList<>();
    List<DateTime> canteenDatesCancelled = new ArrayList<>();
    List<ResourceModels.SlotReservation> resourceReservationsSent = new ArrayList<>();
    List<ResourceModels.SlotReservation> resourceCancellationsSent = new ArrayList<>();

    // The camera scanner of the desk check-in, launched for its result
    final ActivityResultLauncher<ScanOptions> qrCodeScanner = registerForActivityResult(new ScanContract(), this::onQRCodeScanned);

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Log.i("myTag", "Has focus: " + hasFocus);
        // Each return to the screen refreshes, except right after a popup opened from a card and
        // while changes wait to be sent, which a refresh would drop
        if (hasFocus) {
            if (noRefresh) {
                noRefresh = false;
            } else if (!hasPendingChanges() && pendingSubmitCalls == 0) {
                refreshData();
            }
        }
    }

    /**
     * Called just before any popup or outside screen starts. The focus regained on return is then
     * consumed without a reload, so choices made in the popup are not overwritten.
     */
    public void shouldNotRefresh() {
        noRefresh = true;
    }

    /**
     * Asynchronous: the answer reaches onConsolidatedDataSuccessResponse or
     * onConsolidatedDataErrorResponse, and both hide the loader again. onBehalfOfEmail goes along
     * with the logged-in user's own credentials.
     */
    private void refreshData() {
        // Get the planning from the server
        new SharvyModel().getConsolidatedData(connectedUser.customerName, connectedUser.email, connectedUser.passwordHash, queue, onBehalfOfEmail, this);
        ToggleLoader(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared Volley queue from SharvyModel; every server call of this screen goes through it.
        queue = SharvyModel.getRequestQueue(this);
        setContentView(R.layout.activity_requests);

        View linearLayout = findViewById(R.id.requestsContentActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(getWindow(), linearLayout);

        res = getResources();
        packageName = getPackageName();

        // Get the user and the planning saved at login
        serverData = new SharvyModel().getConsolidatedDataInPreferences(getApplicationContext());
        // Without stored data there is nothing to show and no credentials to call with, so the
        // screen closes without setting a result.
        if (serverData == null || serverData.myUser == null) {
            Log.i("myTag", "NO USER IN SETTINGS!");
            finish();
            return;
        }
        // Right after login myUser and connectedUser are the same user. They differ only after a
        // delegation is chosen, because later loads update connectedUser only for one's own
        // planning.
        connectedUser = serverData.myUser;
        myUser = serverData.myUser;
        mySubscription = serverData.mySubscription;
        myBankHolidays = serverData.bankHolidays;
        // A missing value is stored as 0 so that unboxing into additionalWeeks cannot throw.
        if (mySubscription.additionalWeeks == null) {
            mySubscription.additionalWeeks = 0;
        }
        additionalWeeks = mySubscription.additionalWeeks;
        if (serverData.userDelegations != null) {
            myDelegations = serverData.userDelegations;
        }
        // The working-day list must be settled before hideOrShowWeeks and buildInterface
        workingDays(serverData.myWorkingDays);

        srl1Requests = findViewById(R.id.srl1Requests);
        // Pull-to-refresh reloads even while changes are pending. setServerData carries the
        // pending parking and desk changes across the reload.
        srl1Requests.setOnRefreshListener(this::refreshData);

        // 400 dp wide at most, clamped to the screen width
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // Rounded dp-to-pixel conversion. At density 2.0, 400 dp is 800.5, truncated to 800 px,
        // and on a 720 px wide screen the layout gets 720.
        int desiredPixels = (int) (400 * displayMetrics.density + 0.5f);
        int defaultCardViewWidth = desiredPixels > displayMetrics.widthPixels ? displayMetrics.widthPixels : desiredPixels;
        LinearLayout mainLayout = findViewById(R.id.requestsMainLayout);
        ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
        layoutParams.width = defaultCardViewWidth;
        mainLayout.setLayoutParams(layoutParams);

        Toolbar toolbar = findViewById(R.id.app_RequestsBar);
        toolbar.setTitle(myUser.name);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));
        setSupportActionBar(toolbar);

        // First, turn off the loader and apply the style
        ToggleLoader(false);
        LinearLayout loadingLayout = findViewById(R.id.requestsLoadingLayout);
        ProgressBar loadingProgress = loadingLayout.findViewById(R.id.loadingLayoutProgress);
        loadingProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorTextBlue), PorterDuff.Mode.MULTIPLY);

        submitButton = findViewById(R.id.requestsSubmitButton);
        submitButton.setOnClickListener(v -> onClickSubmit());

        // Fills weekView before the first buildInterface, which compares its size with the
        // expected row count.
        hideOrShowWeeks(additionalWeeks);

        recyclerView = findViewById(R.id.carousel);
        llm = new CenterZoomLayoutManager(this); // Activity as context
        llm.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(llm);
        // After a fling the snap helper settles the nearest card in the centre;
        // daySelectionFromCard asks it which card that is.
        snapHelper.attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Runs on every scroll state change, including the stop, so the highlighted row
                // day follows the card that snaps into place.
                daySelectionFromCard(recyclerView);
            }
        });

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only the first and last cards get side padding, so they snap to the centre too
                int index = parent.getChildViewHolder(view).getAdapterPosition();
                if ((index == 0) || (index == state.getItemCount() - 1)) {
                    // At density 3, 250 dp is 750.5, so 750 px. On a 1080 px wide screen each side
                    // padding is (1080 - 750) / 2 = 165 px, which lets the edge cards reach the
                    // centre.
                    int cardWidthInPixels = (int) (REQUESTS_CARD_WIDTH * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
                    int sidePadding = (Resources.getSystem().getDisplayMetrics().widthPixels - cardWidthInPixels) / 2;

                    if (index == 0) {
                        outRect.left = sidePadding;
                    } else {
                        outRect.right = sidePadding;
                    }
                }
            }
        });

        // The stored data came with the login: show it at once, the focus refresh brings it up to date
        setServerData(serverData);
        buildInterface();
        // checkAccess may finish the activity or open the expiration or terms screen; each of
        // these is guarded so it opens only once.
        checkAccess();
    }

    /**
     * Replaces the data and rebuilds the managers from it. The parking and office changes not sent
     * yet are kept.
     */
    private void setServerData(SharvyModel.ConsolidatedData data) {
        serverData = data;
        myUser = data.myUser;
        mySubscription = data.mySubscription;
        myBankHolidays = data.bankHolidays;
        if (mySubscription.additionalWeeks == null) {
            mySubscription.additionalWeeks = 0;
        }
        additionalWeeks = mySubscription.additionalWeeks;
        // Null flags and lists are replaced by false or by empty lists, so the code below and the
        // managers can iterate them without null checks.
        if (mySubscription.canteenManagement == null) {
            mySubscription.canteenManagement = false;
        }
        if (data.myParkingRequests == null) {
            data.myParkingRequests = new ArrayList<>();
        }
        if (data.myParkingReservations == null) {
            data.myParkingReservations = new ArrayList<>();
        }
        if (data.chargingStations == null) {
            data.chargingStations = new ArrayList<>();
        }
        // The working days can change with the data, and buildInterface, which follows every call,
        // reads them.
        workingDays(data.myWorkingDays);

        // The server state of each parking half-day in the form of the pending changes
        dateFormatISO.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateToReservation.clear();
        // Reservations are read only for a user with a spot of their own. Requests are read
        // afterwards, so for the same half-day a request entry replaces a reservation entry.
        if (!myUser.parkingSpace.isEmpty()) {
            for (SharvyModel.carSpotReservation reservation : data.myParkingReservations) {
                String day = dateFormatISO.format(reservation.reservationDate);
                // Reservations carry no requested type, hence -1.
                dateToReservation.put(day + (reservation.morning ? "_AM" : "_PM"), new reservationDate(day, reservation.morning, reservation.usingSpace, -1));
            }
        }
        for (SharvyModel.carSpotRequest request : data.myParkingRequests) {
            String day = dateFormatISO.format(request.reservationDate);
            // A request always means the user wants a space, so usingSpace is true and the
            // requested type is kept.
            dateToReservation.put(day + (request.morning ? "_AM" : "_PM"), new reservationDate(day, request.morning, true, request.TypeOfParkingSpaceRequested));
        }

        parkingManager = new ParkingManager(getApplicationContext(), data.customerDateTime, mySubscription.timeZoneNameOlson, data.bankHolidays,
                data.myParkingRequests, data.myParkingReservations, myUser, data.myParkingSpotCharacteristics, mySubscription,
                data.myWorkingDaysProfile, data.myDaysOff, "", data.mapToken);
        // Both maps are handed to each new manager: dateToReservation has just been rebuilt from
        // the server, while dateToReservationUpdate still holds the pending parking changes.
        parkingManager.setDateToReservation(dateToReservation);
        parkingManager.setDateToReservationUpdate(dateToReservationUpdate);

        if (RightManager.isOfficeManagementAvailable(data, true)) {
            OfficeManager previousOfficeManager = officeManager;
            officeManager = new OfficeManager(getApplicationContext(), myUser, data.myOfficeReservations.Periods, data.deskTypeRequiredByDefault,
                    data.customerDateTime, mySubscription, data.myOfficeReservations.OwnedDesk, data.bankHolidays, data.myAllowedDeskTypes,
                    data.myWorkingDaysProfile, data.myDaysOff, "", data.deskMapToken);
            if (previousOfficeManager != null) {
                // The previous instance's pending desk changes are appended to the new one, so a
                // reload between taps does not drop them.
                officeManager.dateToReservationUpdate.addAll(previousOfficeManager.dateToReservationUpdate);
            }
        } else {
            officeManager = null;
        }

        if (RightManager.isCanteenManagementAvailable(data, true)) {
            if (data.myCanteenReservations == null) {
                data.myCanteenReservations = new ArrayList<>();
            }
            if (canteenManager == null) {
                canteenManager = new CanteenManager(getApplicationContext(), data.customerDateTime, mySubscription.timeZoneNameOlson, data.canteens, data.canteenSlots, data.myCanteenReservations, data.canteenFreeSpaceCounts);
            } else {
                // Unlike the desk manager, the same canteen manager spans reloads and is only fed
                // the new data.
                canteenManager.UpdateCanteenManager(data.customerDateTime, mySubscription.timeZoneNameOlson, data.canteens, data.canteenSlots, data.myCanteenReservations, data.canteenFreeSpaceCounts);
            }
        } else {
            canteenManager = null;
        }

        if (RightManager.isResourceManagementAvailable(data, true)) {
            if (resourceManager == null) {
                resourceManager = new ResourceManager(getApplicationContext(), mySubscription.timeZoneNameOlson, data.myPlanningResources, data.slotReservations);
            } else {
                resourceManager.updateResourceManager(mySubscription.timeZoneNameOlson, data.myPlanningResources, data.slotReservations);
            }
        } else {
            resourceManager = null;
        }

        if (chargingStationManager == null) {
            chargingStationManager = new ChargingStationManager(this, data.chargingStations);
        } else {
            // On update the manager also gets the shown user's id.
            chargingStationManager.updateChargingStationManager(data.chargingStations, myUser.Id);
        }
        // Opens the socket only the first time charging is available. Later calls return at once
        // because socket is already set.
        connectToLiveServer();

        Toolbar toolbar = findViewById(R.id.app_RequestsBar);
        toolbar.setTitle(myUser.name);
        // Makes onPrepareOptionsMenu run again with the new subscription and delegations.
        invalidateOptionsMenu();
    }

    /* This method is an overrided method from the interface consolidatedDataCallback */
    @Override
    public void onConsolidatedDataSuccessResponse(SharvyModel.ConsolidatedData consolidatedData) {
        ToggleLoader(false);
        srl1Requests.setRefreshing(false);
        // An answer that reaches a closing activity is dropped once the loader and refresh spinner
        // are off.
        if (isFinishing()) return;

        // An empty or unreadable answer is treated as refused credentials
        if (consolidatedData == null || consolidatedData.myUser == null) {
            exitWithError(401);
            return;
        }

        // Only the user's own data is stored: it is what the other screens read for the headers
        if (onBehalfOfEmail.isEmpty()) {
            // connectedUser is updated only here, so while acting for someone the headers keep the
            // logged-in user, and the stored data stays that user's own.
            new SharvyModel().saveConsolidatedDataInPreferences(getApplicationContext(), consolidatedData);
            connectedUser = consolidatedData.myUser;
            if (consolidatedData.userDelegations != null) {
                myDelegations = consolidatedData.userDelegations;
            }
        }

        // Order matters: setServerData sets the managers and additionalWeeks that buildInterface
        // reads, and checkAccess reads the new subscription.
        setServerData(consolidatedData);
        buildInterface();
        checkAccess();
    }

    @Override
    public void onConsolidatedDataErrorResponse(VolleyError error) {
        Log.i("myTag", "Error: " + error);
        ToggleLoader(false);
        srl1Requests.setRefreshing(false);
        // With no HTTP status (timeout, no connection or any other response-less error) only a
        // toast shows and the current planning stays. A status closes the screen through
        // exitWithError.
        if (error instanceof TimeoutError || error instanceof NoConnectionError || error.networkResponse == null) {
            Toast.makeText(getApplicationContext(), R.string.networkError, Toast.LENGTH_SHORT).show();
        } else {
            Log.i("myTag", "Exiting from Requester!");
            exitWithError(error.networkResponse.statusCode);
        }
    }

    /**
     * Goes back to MainActivity with the error it reads. 417 keeps the stored data for the password
     * change; any other status clears the stored user and data.
     */
    private void exitWithError(int statusCode) {
        Intent intent = new Intent();
        // An empty ACTION together with an ERROR extra is the error form of this screen's result.
        intent.putExtra("ACTION", "");
        intent.putExtra("ERROR", statusCode);
        if (statusCode == 417) {
            intent.putExtra("Email", connectedUser.email);
            intent.putExtra("Password", "");
            intent.putExtra("Company", connectedUser.customerName);
        } else {
            SharvyModel vm = new SharvyModel();
            vm.clearUserInPreferences(getApplicationContext());
            vm.clearConsolidatedDataInPreferences(getApplicationContext());
        }
        // RESULT_OK is used for errors too; the caller tells the cases apart by the extras.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The checks on the logged-in user's data: SSO validity, subscription expiry, then the terms of
     * use. They are not made while acting for a colleague.
     */
    private void checkAccess() {
        if (!onBehalfOfEmail.isEmpty() || isFinishing()) return;
        SharvyModel model = new SharvyModel();

        // Checked only for an SSO login whose subscription makes mobile tokens expire. When
        // checkSSOValidity fails for the configured number of days, the screen returns error 499
        // with the email.
        if (model.getSSOAuthenticated(getApplicationContext()) && Boolean.TRUE.equals(mySubscription.mobileTokenExpires)
                && !model.checkSSOValidity(getApplicationContext(), mySubscription.mobileTokenDaysValidity)) {
            Intent intent = new Intent();
            intent.putExtra("ACTION", "");
            intent.putExtra("ERROR", 499);
            intent.putExtra("Email", connectedUser.email);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        // The customer's server time is preferred to the device clock when present.
        Date now = serverData.customerDateTime != null ? serverData.customerDateTime : new Date();
        if (mySubscription.contractExpirationDate != null && mySubscription.contractExpirationDate.before(now)) {
            if (!expirationOpen) {
                expirationOpen = true;
                boolean administrator = Boolean.TRUE.equals(connectedUser.administrator);
                Intent intent = new Intent(getApplicationContext(), Expiration.class);
                intent.putExtra("title", getString(R.string.requestsContractExpiredTitle));
                intent.putExtra("content", getString(administrator ? R.string.requestsContractExpiredAdministrator : R.string.requestsContractExpired));
                intent.putExtra("contentColor", R.color.colorTextBlack);
                intent.putExtra("administrator", administrator);
                if (administrator) {
                    // Administrators get the invoices page of their customer, others the contact
                    // email of the subscription.
                    intent.putExtra("invoicesUrl", SharvyModel.MCS_SERVER + "/" + connectedUser.customerName + "/Invoices");
                } else {
                    intent.putExtra("contactEmail", mySubscription.contactEmail);
                }
                shouldNotRefresh();
                startActivityForResult(intent, expirationRequestCode);
            }
            return;
        }

        // The terms are asked for when the user never accepted them, or accepted them before the
        // current terms' activation date.
        if (mySubscription.termsOfUse != null && mySubscription.termsOfUse.ActivationDate != null
                && (serverData.myUserTermsAcceptanceDate == null || serverData.myUserTermsAcceptanceDate.before(mySubscription.termsOfUse.ActivationDate))) {
            if (!termsOfUseOpen) {
                termsOfUseOpen = true;
                shouldNotRefresh();
                // Its result arrives in onActivityResult: acceptance reloads the planning,
                // anything else closes it.
                startActivityForResult(new Intent(getApplicationContext(), TermsOfUse.class), termsOfUseRequestCode);
            }
        }
    }

    /**
     * Rebuilds the working-day list in Monday-to-Sunday order, with Sunday (1) appended last. The
     * old list is kept when it already holds exactly the same days.
     */
    public void workingDays(SharvyModel.workingDays myWorkingDays) {
        List<Integer> newList = new ArrayList<>();
        // Example: Monday to Friday gives [2, 3, 4, 5, 6], and adding Sunday gives [2, 3, 4, 5, 6,
        // 1], with Sunday last.
        if (myWorkingDays.monday) newList.add(2);
        if (myWorkingDays.tuesday) newList.add(3);
        if (myWorkingDays.wednesday) newList.add(4);
        if (myWorkingDays.thursday) newList.add(5);
        if (myWorkingDays.friday) newList.add(6);
        if (myWorkingDays.saturday) newList.add(7);
        if (myWorkingDays.sunday) newList.add(1);

        // List.equals compares element by element in order, so a list with the same days leaves
        // the field untouched.
        if (!this.workingDays.equals(newList)) {
            this.workingDays = newList;
        }
    }

    /**
     * Returns the day offset from today to the first working day of the current week, with Sunday
     * renumbered 8 so the week runs 2..8 (as Availabilities does).
     */
    public int getNumbersOfDayBeforeFirstWorkingDayOfTheWeek(int currentDay, int firstWorkingDayYouFound) {
        List<Integer> daysList = new ArrayList<>(this.workingDays);
        // Sunday becomes 8 so that it sorts after Saturday when min and max are taken below.
        if (daysList.contains(1)) {
            daysList.set(daysList.lastIndexOf(1), 8);
        }
        if (firstWorkingDayYouFound == 1)
            firstWorkingDayYouFound = 8;
        if (currentDay == 1)
            currentDay = 8;

        // Example with Monday to Friday (min 2, max 6). On Saturday (7), max < 7 gives 7 - (7 - 2)
        // = 2 days ahead, to Monday. On Wednesday (4) the result is 2 - 4 = -2, back to this
        // week's Monday.
        int min = Collections.min(daysList);
        int max = Collections.max(daysList);
        if (max < currentDay) {
            // Today is past the last working day: next week's first working day
            return 7 - (currentDay - min);
        }
        return firstWorkingDayYouFound - currentDay;
    }

    /**
     * Recomputes the card dates from the customer's business date and time zone, (2 +
     * additionalWeeks) weeks of working days as UTC-midnight DateTimes, fills the week rows and
     * the carousel, then colours the week rows.
     */
    public void buildInterface() {
        buildCount = (buildCount + 1);

        // Expected rows: 2 + min(additionalWeeks, 2). A subscription with 3 additional weeks still
        // gives 4 rows.
        if (weekView.size() != 2 + Math.min(additionalWeeks, 2)) {
            // The number of weeks changed with the subscription
            weekView.clear();
            hideOrShowWeeks(additionalWeeks);
        } else {
            // Same row count: only the visibility of days and circles is updated, for rights or
            // working days that may have changed.
            setDaysVisibility();
        }

        dateList.clear();
        // The server time read in the customer's Olson zone, so the day boundaries follow the site
        // and not the device.
        DateTime currentDateTimeBusiness = new DateTime(serverData.customerDateTime, DateTimeZone.forID(mySubscription.timeZoneNameOlson));
        DateTime startDateBusiness = currentDateTimeBusiness;

        // Earliest working day in Monday-first order, on the Sunday = 1 .. Saturday = 7 scale; the
        // loop walks the weeks from it.
        int firstWorkingDayOfTheWeek = workingDays.get(0);
        // Joda numbers Monday 1 to Sunday 7, so +1 gives the Monday 2 .. Sunday 8 scale of the helper
        int numberOfDaysAfterToday = getNumbersOfDayBeforeFirstWorkingDayOfTheWeek(startDateBusiness.getDayOfWeek() + 1, firstWorkingDayOfTheWeek);
        // Example: on a Wednesday with a Monday-to-Friday week the offset is -2, so the start
        // moves back to Monday and the days already passed this week still get cards.
        if (numberOfDaysAfterToday != 0) {
            startDateBusiness = currentDateTimeBusiness.plusDays(numberOfDaysAfterToday);
        }

        datesForCardView = new ArrayList<>();
        // Example: five working days and one additional week give (2 + 1) * 5 = 15 cards.
        int daysToDisplay = (2 + additionalWeeks) * workingDays.size(); // including the current week

        dateFormatISO.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateTimeFormatter cardDateFormatter = DateTimeFormat.forPattern("dd/MM/yyyy");
        DateTimeFormatter formatterISO = DateTimeFormat.forPattern("yyyy-MM-dd'T'00:00:00.000'Z'");
        // Today's business day in the same ISO text as dateStringFormat, used to find today's
        // card.
        String currentDate = currentDateTimeBusiness.toString(formatterISO);

        int weekNumber;
        int dateListPosition = 0;
        int todayPosition = -1;
        for (int i = 1; i <= daysToDisplay; i++) {
            // (i - 1) / 7: i = 1..7 is row 0, i = 8..14 is row 1
            weekNumber = (i - 1) / 7;

            // After Saturday (7) the counter reaches 8, which is turned back into Sunday (1)
            // before the lookup; after Sunday it goes on to 2.
            if (firstWorkingDayOfTheWeek == 8)
                firstWorkingDayOfTheWeek = 1; // Sunday

            String day = daysIntAndString.get(firstWorkingDayOfTheWeek);
            String dateNumber = String.format(Locale.getDefault(), "%02d", startDateBusiness.getDayOfMonth());
            String dateStringFormat = startDateBusiness.toString(formatterISO);

            // Non-working days take a loop turn without a card, so the limit grows by one
            if (workingDays.contains(firstWorkingDayOfTheWeek)) {
                // The business-local calendar day rebuilt at UTC midnight: every manager matches days this way
                DateTime cardDate = new DateTime(startDateBusiness.getYear(), startDateBusiness.getMonthOfYear(), startDateBusiness.getDayOfMonth(), 0, 0, 0, DateTimeZone.UTC);
                this.dateList.add(cardDate);

                // Matches only when today is itself a working day.
                if (dateStringFormat.equals(currentDate)) {
                    todayPosition = dateListPosition;
                }
                dateListPosition = (dateListPosition + 1);
                if (weekNumber < weekView.size()) {
                    TextView dayNumberView = weekView.get(weekNumber).findViewById(res.getIdentifier(day + "Week", "id", packageName));
                    dayNumberView.setText(dateNumber);
                    // The ISO day text in the tag is what colourWeekRows and
                    // getDateIndexInFunctionOfPlanningButton use to find this day's card again.
                    dayNumberView.setTag(dateStringFormat);
                }
                datesForCardView.add(startDateBusiness.toString(cardDateFormatter));
            } else {
                daysToDisplay = (daysToDisplay + 1);
            }

            // The first turn always places a card, because it starts on workingDays.get(0), so
            // from then on the date advances one day per turn.
            if (dateListPosition != 0) {
                startDateBusiness = startDateBusiness.plusDays(1);
            }
            firstWorkingDayOfTheWeek = firstWorkingDayOfTheWeek + 1;
        }

        if (todayPosition == -1) {
            // Today is no working day: take the next one that is neither passed nor a bank holiday
            todayPosition = datesForCardView.indexOf(nextWorkingDay());
        }
        positionOfCurrentDate = todayPosition;

        srl1Requests.setRefreshing(false);
        // The adapter's model gets the new data and dates before the adapter is created or told to
        // redraw.
        modelRequestsRecyclerView.setConsolidatedData(this.serverData);
        modelRequestsRecyclerView.setDateList(this.dateList);
        // Only the first build creates and attaches the adapter; later builds only notify it.
        if (buildCount == 1) {
            modelRequestsRecyclerView.setCanMakeAReservation(true);
            modelRequestsRecyclerView.setSpinnerTriggered(false);
            adapter = new RequestsRecyclerViewAdapter(this, modelRequestsRecyclerView);
            recyclerView.setAdapter(adapter);
            buildCount = (buildCount + 1);
        } else {
            adapter.notifyDataSetChanged();
        }

        colourWeekRows();
        updateSubmitButton();

        // The scroll to today runs once
        if (!positionInitialized && positionOfCurrentDate >= 0) {
            DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
            int cardWidthInPixels = (int) (REQUESTS_CARD_WIDTH * displayMetrics.density + 0.5f);
            int sidePadding = (Resources.getSystem().getDisplayMetrics().widthPixels - cardWidthInPixels) / 2;
            // Offsetting by the same side padding as the item decoration puts today's card in the
            // centre.
            llm.scrollToPositionWithOffset(positionOfCurrentDate, sidePadding);
            positionInitialized = true;
        }
    }

    /**
     * Redraws the cards, the week rows and the submit button after a local change.
     */
    private void updatePlanning() {
        // The adapter is null until the first buildInterface.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        colourWeekRows();
        updateSubmitButton();
    }

    /**
     * Colours each day of the week rows with the user's own state of each service. Each date is
     * found in the rows by matching its ISO text against the tag written by buildInterface.
     */
    private void colourWeekRows() {
        // For each card date, the visible rows are searched for the day whose number view has the
        // same ISO tag. A date with no row, such as a week past the fourth row, is skipped.
        for (DateTime dateTime : this.dateList) {
            String dateSearch = dateTime.toString();
            List<String> dateTabMonToSun = Utils.getWeekDays();
            View weekRow = null;
            String dayChosen = "";
            boolean dayFound = false;
            int counter = 0;
            while (!dayFound && counter < weekView.size()) {
                weekRow = weekView.get(counter);
                int index = 0;
                while (!dayFound && index < dateTabMonToSun.size()) {
                    if (this.workingDays.contains(index)) {
                        dayChosen = dateTabMonToSun.get(index);
                        TextView tv = weekRow.findViewById(res.getIdentifier(dayChosen + "Week", "id", packageName));
                        if (dateSearch.equals(tv.getTag())) {
                            dayFound = true;
                        }
                    }
                    index = index + 1;
                }
                counter = counter + 1;
            }
            if (!dayFound) continue;

            final LinearLayout dayLayout = weekRow.findViewById(res.getIdentifier(dayChosen, "id", packageName));
            // Canteen and the parking PM half both draw on the "Two" button: canteen goes first
            if (canteenManager != null && RightManager.isCanteenManagementAvailable(serverData, true)) {
                // For the canteen, a day counts as working when either of its halves is.
                boolean isWorking = IsWorking(dateTime, true) || IsWorking(dateTime, false);
                int canteenDrawable = getPlanningDrawable(canteenManager.GetCanteenButtonCenterColor(dateTime, isWorking));
                ImageButton imageCanteen = dayLayout.findViewById(res.getIdentifier(dayChosen + "Two", "id", packageName));
                ImageView iconCanteen = dayLayout.findViewById(res.getIdentifier(dayChosen + "CanteenIcon", "id", packageName));
                imageCanteen.setBackgroundResource(canteenDrawable);
                iconCanteen.setBackgroundResource(isLightDrawable(canteenDrawable) ? R.drawable.ic_slot : R.drawable.ic_slot_white);
            }
            if (RightManager.isParkingManagementAvailable(serverData, true)) {
                // With parking plus another service, parking is one whole-day circle on "One".
                // With parking alone, the AM half goes to "One" and the PM half to "Two".
                if (RightManager.isParkingWithAnyOtherService(serverData, true)) {
                    int parkingDrawable = getPlanningDrawable(parkingManager.getButtonCenterColor(dateTime));
                    ImageButton imageParking = dayLayout.findViewById(res.getIdentifier(dayChosen + "One", "id", packageName));
                    ImageView iconParking = dayLayout.findViewById(res.getIdentifier(dayChosen + "ParkingIcon", "id", packageName));
                    imageParking.setBackgroundResource(parkingDrawable);
                    iconParking.setBackgroundResource(isLightDrawable(parkingDrawable) ? R.drawable.ic_parkingicone_passed_unselected : R.drawable.ic_parkingicone_white);
                } else {
                    updatePlanningColorAmOrPm(getPlanningDrawable(parkingManager.getButtonCenterColorAmOrPm(dateTime, true)), true, dayLayout, dayChosen);
                    updatePlanningColorAmOrPm(getPlanningDrawable(parkingManager.getButtonCenterColorAmOrPm(dateTime, false)), false, dayLayout, dayChosen);
                }
            }
            if (officeManager != null) {
                // With desks plus another service, the desks have their own whole-day circle on
                // "Three".
                if (RightManager.isOfficeWithAnyOtherService(serverData, true)) {
                    int officeDrawable = getPlanningDrawable(officeManager.getButtonCenterColor(dateTime));
                    ImageButton imageOffice = dayLayout.findViewById(res.getIdentifier(dayChosen + "Three", "id", packageName));
                    ImageView iconOffice = dayLayout.findViewById(res.getIdentifier(dayChosen + "OfficeIcon", "id", packageName));
                    imageOffice.setBackgroundResource(officeDrawable);
                    iconOffice.setBackgroundResource(isLightDrawable(officeDrawable) ? R.drawable.ic_monitor : R.drawable.ic_monitor_white);
                } else {
                    // With office only, the office halves use the parking AM/PM circles
                    updatePlanningColorAmOrPm(getPlanningDrawable(officeManager.getButtonCenterColorAmOrPm(dateTime, true)), true, dayLayout, dayChosen);
                    updatePlanningColorAmOrPm(getPlanningDrawable(officeManager.getButtonCenterColorAmOrPm(dateTime, false)), false, dayLayout, dayChosen);
                }
            }
            if (resourceManager != null) {
                // Resource slots are merged into one day colour by getResourceColor and drawn on
                // "Four".
                int resourceDrawable = getPlanningDrawable(getResourceColor(dateTime));
                ImageButton resourceCircle = dayLayout.findViewById(res.getIdentifier(dayChosen + "Four", "id", packageName));
                ImageView resourceIcon = dayLayout.findViewById(res.getIdentifier(dayChosen + "ResourceIcon", "id", packageName));
                resourceCircle.setBackgroundResource(resourceDrawable);
                resourceIcon.setBackgroundResource(isLightDrawable(resourceDrawable) ? R.drawable.ic_slot : R.drawable.ic_slot_white);
            }
        }
    }

    private void updatePlanningColorAmOrPm(int drawable, boolean isAM, LinearLayout dayLayout, String day) {
        ImageButton image = dayLayout.findViewById(res.getIdentifier(day + (isAM ? "One" : "Two"), "id", packageName));
        TextView text = dayLayout.findViewById(res.getIdentifier(day + (isAM ? "ParkingAMText" : "ParkingPMText"), "id", packageName));
        image.setBackgroundResource(drawable);
        text.setTextColor(ContextCompat.getColor(this, isLightDrawable(drawable) ? R.color.colorTextBlack : R.color.colorWhite));
    }

    /**
     * The user's state colour mapped to a week-row circle.
     */
    public int getPlanningDrawable(INTERFACE_COLOR color) {
        // Every colour not listed, green and purple included, gets the valid drawable.
        switch (color) {
            case COLOR_GREY:
                return R.drawable.b_passed;
            case COLOR_WHITE:
                return R.drawable.b_unselected;
            case COLOR_BLUE:
                return R.drawable.b_selected;
            case COLOR_YELLOW:
                return R.drawable.b_waiting;
            case COLOR_RED:
                return R.drawable.b_canceled;
            default:
                return R.drawable.b_valid;
        }
    }

    // Light circles take the dark icon and text, every other circle the white ones
    private boolean isLightDrawable(int drawable) {
        return drawable == R.drawable.b_passed || drawable == R.drawable.b_unselected;
    }

    /**
     * The resource slots of a day as one colour: an error first, then a booked slot, then a
     * selected one.
     */
    private INTERFACE_COLOR getResourceColor(DateTime day) {
        DateTime now = new DateTime(serverData.customerDateTime, DateTimeZone.forID(mySubscription.timeZoneNameOlson));
        Date date = DateHelper.DateTimeConverter(day);
        // The holiday test is List.contains on Date, so it needs the converted day and the stored
        // holiday to be the same instant.
        if (resourceManager == null || Utils.isInThePast(now, day, false, false) || serverData.bankHolidays.contains(date)) {
            return INTERFACE_COLOR.COLOR_GREY;
        }
        if (resourceManager.hasErrorStateForDate(date)) return INTERFACE_COLOR.COLOR_RED;
        if (resourceManager.hasValidStateForDate(date)) return INTERFACE_COLOR.COLOR_GREEN;
        // The stream scans every slot of every resource and keeps those on this exact Date.
        boolean selected = resourceManager.globalSlotReservations.stream().anyMatch(s -> s.ReservationDate.equals(date) && s.SlotContext.getState() instanceof SlotSelectedState);
        return selected ? INTERFACE_COLOR.COLOR_BLUE : INTERFACE_COLOR.COLOR_WHITE;
    }

    /**
     * Returns the first card date that is neither in the past nor a bank holiday, else the first
     * card date, and with no cards an empty string.
     */
    public String nextWorkingDay() {
        String stringToReturn = "";
        if (!this.datesForCardView.isEmpty()) {
            stringToReturn = this.datesForCardView.get(0);
            DateTime now = new DateTime(serverData.customerDateTime, DateTimeZone.forID(mySubscription.timeZoneNameOlson));
            for (int counter = 0; counter < this.datesForCardView.size(); counter++) {
                // datesForCardView and dateList are filled together in buildInterface, so one
                // counter indexes both.
                if (!Utils.isInThePast(now, this.dateList.get(counter), false, false) && !isABankHoliday(this.datesForCardView.get(counter))) {
                    return this.datesForCardView.get(counter);
                }
            }
        }
        return stringToReturn;
    }

    public boolean isABankHoliday(String date) {
        List<String> myBankHolidaysString = new ArrayList<>();
        for (Date bankHoliday : this.myBankHolidays) {
            // The holidays are formatted with dateFormatCard in its own time zone and compared as
            // dd/MM/yyyy text with the card date.
            myBankHolidaysString.add(dateFormatCard.format(bankHoliday));
        }
        return myBankHolidaysString.contains(date);
    }

    /**
     * Fills weekView in display order, with 2, 3 or 4 rows, and wires the week selection labels.
     */
    private void hideOrShowWeeks(int additionalWeeks) {
        LinearLayout firstWeek = findViewById(R.id.firstWeekEmpty);
        TextView weekLabel = firstWeek.findViewById(R.id.weekSelectionButton);
        weekLabel.setText(R.string.this_week);

        LinearLayout secondWeek = findViewById(R.id.secondWeekEmpty);
        RelativeLayout weekContainer = secondWeek.findViewById(R.id.weekPlanningLayoutContainer);
        // Rows two and four get a white background.
        weekContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
        weekLabel = secondWeek.findViewById(R.id.weekSelectionButton);
        weekLabel.setText(R.string.next_week);

        LinearLayout thirdWeek = findViewById(R.id.thirdWeekEmpty);
        weekLabel = thirdWeek.findViewById(R.id.weekSelectionButton);
        weekLabel.setText(R.string.third_week);

        LinearLayout fourthWeek = findViewById(R.id.fourthWeekEmpty);
        weekContainer = fourthWeek.findViewById(R.id.weekPlanningLayoutContainer);
        weekContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
        weekLabel = fourthWeek.findViewById(R.id.weekSelectionButton);
        weekLabel.setText(R.string.fourth_week);

        // Only visible rows go into weekView, so its indices stay the week numbers of the cards.
        // The first two rows are always present.
        weekView.add(firstWeek);
        weekView.add(secondWeek);
        thirdWeek.setVisibility(additionalWeeks > 0 ? View.VISIBLE : View.GONE);
        if (additionalWeeks > 0) {
            weekView.add(thirdWeek);
        }
        fourthWeek.setVisibility(additionalWeeks > 1 ? View.VISIBLE : View.GONE);
        if (additionalWeeks > 1) {
            weekView.add(fourthWeek);
        }

        // weekStates gets one fresh entry per row, and each label handler captures its own row
        // index.
        weekStates = new SharvyModel.WeekStates[weekView.size()];
        for (int i = 0; i < weekView.size(); i++) {
            final int weekIndex = i;
            weekStates[i] = new SharvyModel.WeekStates();
            weekView.get(i).findViewById(R.id.weekSelectionButton).setOnClickListener(v -> onClickWeekSelection(weekIndex));
        }

        setDaysVisibility();
    }

    /**
     * Shows the working days of every row and the circles of the services the user has.
     */
    public void setDaysVisibility() {
        for (View weekRow : weekView) {
            // All seven day layouts are visited, so a day that stops being a working day is hidden
            // again.
            for (int i = 1; i <= 7; i++) {
                final String day = daysIntAndString.get(i);
                final LinearLayout dayLayout = weekRow.findViewById(res.getIdentifier(day, "id", packageName));
                setPlanningUserRights(dayLayout, day);
                dayLayout.setVisibility(this.workingDays.contains(i) ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void setPlanningUserRights(LinearLayout dayLayout, String day) {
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

        boolean parkingStatusNew = RightManager.isParkingManagementAvailable(serverData, true);
        boolean canteenStatusNew = RightManager.isCanteenManagementAvailable(serverData, true);
        boolean officeStatusNew = RightManager.isOfficeManagementAvailable(serverData, true);
        boolean resourceStatusNew = RightManager.isResourceManagementAvailable(serverData, true);

        boolean parkingOnlyFlag = RightManager.isParkingOnly(serverData, false);
        boolean officeOnlyFlag = RightManager.isOfficeOnly(serverData, false);
        // The AM/PM labels show only when a single service, parking or desk, splits its day over
        // the two circles.
        boolean hideAmPmTexts = !parkingOnlyFlag && !officeOnlyFlag;

        // The "One" slot also carries the desk halves when desks are the only service.
        boolean parkingAmPmVisibleStatus = parkingStatusNew || officeOnlyFlag;
        // The canteen slot also holds the PM half of the split parking or office day
        boolean canteenAmPmVisibility = parkingOnlyFlag || officeOnlyFlag || canteenStatusNew;

        placeParking.setVisibility(parkingAmPmVisibleStatus ? View.VISIBLE : View.GONE);
        placeCanteen.setVisibility(canteenAmPmVisibility ? View.VISIBLE : View.GONE);
        // The desks' own slot is hidden when desks alone use the One/Two slots.
        placeOffice.setVisibility(officeStatusNew && !officeOnlyFlag ? View.VISIBLE : View.GONE);
        placeResource.setVisibility(resourceStatusNew ? View.VISIBLE : View.GONE);

        iconParking.setVisibility((parkingStatusNew && !parkingOnlyFlag) ? View.VISIBLE : View.GONE);
        // With parking and desks but no canteen, the canteen icon is INVISIBLE rather than GONE,
        // so it keeps its space in the layout.
        iconCanteen.setVisibility(canteenStatusNew ? View.VISIBLE : parkingStatusNew && officeStatusNew ? View.INVISIBLE : View.GONE);
        iconResource.setVisibility(resourceStatusNew ? View.VISIBLE : View.GONE);

        int amPmTextVisibility = hideAmPmTexts ? View.GONE : View.VISIBLE;
        parkingAmTextAmPm.setVisibility(amPmTextVisibility);
        parkingPmTextAmPm.setVisibility(amPmTextVisibility);

        // The small AM/PM texts of every slot are set INVISIBLE here, which keeps their space in
        // the layout.
        placeParkingAm.setVisibility(View.INVISIBLE);
        placeParkingPm.setVisibility(View.INVISIBLE);
        placeCanteenAm.setVisibility(View.INVISIBLE);
        placeCanteenPm.setVisibility(View.INVISIBLE);
        placeOfficeAm.setVisibility(View.INVISIBLE);
        placeOfficePm.setVisibility(View.INVISIBLE);
    }

    /**
     * Walks up the view tree until an ancestor has one of the week-row ids.
     */
    public View returnAParentView(View v) {
        // Precondition: v must sit inside one of the four week rows, since the walk only stops at
        // one of their ids.
        View parent = (View) v.getParent();
        while (!(parent.getId() == R.id.firstWeekEmpty || parent.getId() == R.id.secondWeekEmpty || parent.getId() == R.id.thirdWeekEmpty || parent.getId() == R.id.fourthWeekEmpty)) {
            parent = (View) (parent.getParent());
        }
        return parent;
    }

    /**
     * Reduces an id name such as "MondayOne" to the bare day.
     */
    private String getNameWithoutOtherText(View view) {
        // Example: an id name ending in ":id/TuesdayTwo" becomes "Tuesday". The replacements run
        // in order on the full name.
        return view.getResources().getResourceName(view.getId()).replace("com.dorsavel.carspotclient:id/", "").replace("One", "").replace("Two", "").replace("Three", "").replace("Four", "").replace("Date", "").replace("Week", "");
    }

    public int getDateIndexInFunctionOfPlanningButton(View v) {
        View parent = returnAParentView(v);
        // The bare day name selects the row's date button, and its tag is then read as the day.
        Button button = (Button) Utils.getDateMapping(parent).get(getNameWithoutOtherText(v));
        // The tag is parsed in UTC so it equals the UTC-midnight entries of dateList
        DateTime dateTime = new DateTime(button.getTag(), DateTimeZone.forID("UTC"));
        return getIndexOfTheDate(dateTime);
    }

    public int getIndexOfTheDate(DateTime dateTimeToFind) {
        // Linear search that returns -1 when no card has that date. Joda's DateTime.equals also
        // compares the chronology and the zone, so both sides must be UTC.
        return IntStream.range(0, this.dateList.size()).filter(i -> this.dateList.get(i).equals(dateTimeToFind)).findFirst().orElse(-1);
    }

    public void onClickPositionToDate(View v) {
        // Each time you click on one date, you scroll through the corresponding date of the card
        int position = getDateIndexInFunctionOfPlanningButton(v);
        if (position != -1) {
            // Nothing happens when the tapped row day has no card.
            recyclerView.smoothScrollToPosition(position);
        }
    }

    /**
     * Highlights the row day matching the snapped card. It is skipped until the adapter exists.
     */
    public void daySelectionFromCard(View rv) {
        if (adapter == null || this.workingDays.isEmpty()) return;
        View snapView = snapHelper.findSnapView(llm);
        if (snapView != null) {
            TextView dateCardTextView = snapView.findViewById(R.id.cardDay);
            // A card not yet bound with a DateTime tag is ignored.
            if (!(dateCardTextView.getTag() instanceof DateTime)) return;
            int indexOfTheDate = getIndexOfTheDate((DateTime) dateCardTextView.getTag());
            if (indexOfTheDate == -1) return;

            // Each row holds workingDays.size() cards
            int weekNumber = indexOfTheDate / (this.workingDays.size());
            int day = this.workingDays.get(indexOfTheDate % this.workingDays.size());
            if (weekNumber >= this.weekView.size()) return;

            final LinearLayout dayLayout = this.weekView.get(weekNumber).findViewById(res.getIdentifier(daysIntAndString.get(day), "id", packageName));
            if (this.viewSelected != null) {
                // Resource 0 clears the previous highlight before the new day is marked.
                this.viewSelected.setBackgroundResource(0);
            }
            dayLayout.setBackgroundResource(R.drawable.planning_selection_day_with_padding);
            this.viewSelected = dayLayout;
        }
    }

    private void ToggleLoader(boolean visible) {
        findViewById(R.id.requestsLoadingLayout).setVisibility(visible ? View.VISIBLE : View.GONE);

        int color = visible ? ContextCompat.getColor(this, R.color.colorBlueExtraLight) : ContextCompat.getColor(this, R.color.colorBackground);
        // From API 35 the app draws edge to edge, so the activity background is tinted instead of
        // the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            findViewById(R.id.requestsActivityLayout).setBackgroundColor(color);
        } else {
            Window window = getWindow();
            // On older versions the status and navigation bars are coloured directly, which needs
            // the system-bar-background flag and no translucent status.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);
        }
    }

    public boolean IsWorking(DateTime date, boolean isMorning) {
        return Utils.isWorking(serverData, date, isMorning);
    }

    /**
     * True when the owner has released the spot for this half-day and nobody has taken it yet: it
     * stays his until it is allocated (the parking counterpart of OfficeManager.isAnOwnerBusinessDay).
     */
    public boolean ownerBusinessDay(DateTime date, boolean isMorning) {
        if (parkingManager == null || myUser.parkingSpace.isEmpty()) return false;
        reservationDate reservation = parkingManager.getReservationForDate(date, isMorning);
        // A reservation row that does not use the space is a release, and a half-day in error does
        // not count.
        return reservation != null && !reservation.usingSpace && !parkingManager.hasErrorAmOrPm(date, isMorning);
    }

    /**
     * Maps the border and centre colours of a half-day button to its drawable. A released owner's
     * half-day that nobody has taken keeps the green ring.
     */
    public int getParkingCardDrawableForColors(INTERFACE_COLOR colorBorder, INTERFACE_COLOR colorCenter, boolean ownerBusinessDay, boolean vip, boolean noOwnSpace) {
        switch (colorBorder) {
            case COLOR_GREY:
                // Example: a grey border on a grey centre is a passed half-day. A grey border on
                // any other centre is unselected, with the valid ring only for a released owner
                // half-day.
                if (colorCenter == INTERFACE_COLOR.COLOR_GREY) return R.drawable.am_pm_passed;
                return (ownerBusinessDay && !noOwnSpace) ? R.drawable.am_pm_unselected_valid : R.drawable.am_pm_unselected;
            case COLOR_BLUE:
                return R.drawable.am_pm_selected;
            case COLOR_RED:
                // A red, yellow, green or purple border with a different centre falls back to an
                // unselected variant.
                return (colorCenter == INTERFACE_COLOR.COLOR_RED) ? R.drawable.am_pm_canceled : R.drawable.am_pm_unselected;
            case COLOR_YELLOW:
                return (colorCenter == INTERFACE_COLOR.COLOR_YELLOW) ? R.drawable.am_pm_waiting : R.drawable.am_pm_unselected;
            case COLOR_GREEN:
                return (colorCenter == INTERFACE_COLOR.COLOR_GREEN) ? R.drawable.am_pm_valid : R.drawable.am_pm_unselected_valid;
            case COLOR_PURPLE:
                return (colorCenter == INTERFACE_COLOR.COLOR_PURPLE) ? R.drawable.am_pm_valid_thirdpartycarpooling : R.drawable.am_pm_unselected_valid_thirdpartycarpooling;
            default:
                return R.drawable.am_pm_unselected;
        }
    }

    /**
     * The card header colour: grey for a passed or non-working day, else the strongest colour of
     * the user's services (red, green, purple, yellow, blue, then white).
     */
    public INTERFACE_COLOR getCardHeaderColor(DateTime date) {
        if (date == null) return INTERFACE_COLOR.COLOR_GREY;
        DateTime now = new DateTime(serverData.customerDateTime, DateTimeZone.forID(mySubscription.timeZoneNameOlson));
        boolean isWorking = IsWorking(date, true) || IsWorking(date, false);
        if (Utils.isInThePast(now, date, false, false) || !isWorking) return INTERFACE_COLOR.COLOR_GREY;

        List<INTERFACE_COLOR> colors = new ArrayList<>();
        if (RightManager.isParkingManagementAvailable(serverData, false)) {
            colors.add(parkingManager.getButtonCenterColor(date));
        }
        if (officeManager != null && RightManager.isOfficeManagementAvailable(serverData, false)) {
            colors.add(officeManager.getButtonCenterColor(date));
        }
        if (canteenManager != null && RightManager.isCanteenManagementAvailable(serverData, false)) {
            colors.add(canteenManager.GetCanteenButtonCenterColor(date, true));
        }
        if (resourceManager != null && RightManager.isResourceManagementAvailable(serverData, false)) {
            colors.add(getResourceColor(date));
        }
        // Example: parking yellow with desk green gives green, because green comes before yellow
        // in this order.
        List<INTERFACE_COLOR> order = Arrays.asList(INTERFACE_COLOR.COLOR_RED, INTERFACE_COLOR.COLOR_GREEN, INTERFACE_COLOR.COLOR_PURPLE,
                INTERFACE_COLOR.COLOR_YELLOW, INTERFACE_COLOR.COLOR_BLUE, INTERFACE_COLOR.COLOR_WHITE);
        for (INTERFACE_COLOR color : order) {
            if (colors.contains(color)) return color;
        }
        // Reached when no listed colour is present, for instance when every service reports grey.
        return INTERFACE_COLOR.COLOR_GREY;
    }

    /**
     * The date of the card holding the clicked view.
     */
    private DateTime getCardDate(View v) {
        RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(v);
        // Null when the view is not inside a card, and also during layout, when the position is
        // NO_POSITION (-1).
        if (holder == null) return null;
        int position = holder.getAdapterPosition();
        return (position >= 0 && position < dateList.size()) ? dateList.get(position) : null;
    }

    /**
     * buttonAM / buttonPM of a card's parking block: toggles the pending change of that half-day,
     * both halves when the subscription books whole days.
     */
    public void onClickCardParking(View v) {
        DateTime day = getCardDate(v);
        if (day == null) return;
        boolean isMorning = v.getId() == R.id.buttonAM;
        // Whole days: both halves take the inverse of the tapped half. With only the morning
        // booked, tapping AM frees the whole day and tapping PM books it all. A null useHalfDays
        // works per half.
        if (Boolean.FALSE.equals(mySubscription.useHalfDays)) {
            boolean using = !isUsingSpace(day, isMorning);
            setParkingUsage(day, true, using);
            setParkingUsage(day, false, using);
        } else {
            setParkingUsage(day, isMorning, !isUsingSpace(day, isMorning));
        }
        updatePlanning();
    }

    // The half-day as it will be once the changes are sent
    boolean isUsingSpace(DateTime day, boolean isMorning) {
        // toString() of a UTC-midnight DateTime prints the same text as dateFormatISO in UTC, so
        // these keys match those built in setServerData.
        String key = day.toString() + (isMorning ? "_AM" : "_PM");
        if (dateToReservationUpdate.containsKey(key)) {
            return dateToReservationUpdate.get(key).usingSpace;
        }
        return isUsingSpaceOnServer(key);
    }

    private boolean isUsingSpaceOnServer(String key) {
        reservationDate serverReservation = dateToReservation.get(key);
        if (serverReservation != null) {
            return serverReservation.usingSpace;
        }
        // A VIP owner holds his spot on the half-days the server lists nothing for
        return !myUser.parkingSpace.isEmpty() && Boolean.TRUE.equals(myUser.vipUser);
    }

    /**
     * Records that the half-day should (not) use a space. Going back to the server state drops the
     * pending change; a requested space type is kept.
     */
    void setParkingUsage(DateTime day, boolean isMorning, boolean usingSpace) {
        // A half-day the manager disables is left unchanged, so week selection and whole-day taps
        // skip it without notice.
        if (!parkingManager.isParkingButtonEnabled(day, isMorning)) return;
        String key = day.toString() + (isMorning ? "_AM" : "_PM");
        reservationDate pending = dateToReservationUpdate.get(key);
        int spotType = (pending != null) ? pending.spotTypeRequested : -1;
        // Example: server free, user selects then deselects, so false equals the server and the
        // entry goes. Server used with a type chosen: selecting keeps the entry, because the type
        // still has to be sent.
        if (usingSpace == isUsingSpaceOnServer(key) && (!usingSpace || spotType == -1)) {
            dateToReservationUpdate.remove(key);
        } else {
            // A release always drops the type (-1).
            dateToReservationUpdate.put(key, new reservationDate(day.toString(), isMorning, usingSpace, usingSpace ? spotType : -1));
        }
    }

    /**
     * The week label of a row selects every enabled parking half-day of that week, or clears them
     * all when they are all selected already.
     */
    void onClickWeekSelection(int weekIndex) {
        if (!RightManager.isParkingManagementAvailable(serverData, false) || workingDays.isEmpty()) return;
        // Example with five working days: week 1 covers dateList 5 to 9. last is capped by
        // dateList.size() for a short final week.
        int first = weekIndex * workingDays.size();
        int last = Math.min(first + workingDays.size(), dateList.size());
        SharvyModel.WeekStates states = new SharvyModel.WeekStates();
        states.hasAllAMSelected = true;
        states.hasAllPMSelected = true;
        for (int i = first; i < last; i++) {
            DateTime day = dateList.get(i);
            if (parkingManager.isParkingButtonEnabled(day, true)) {
                states.hasAMEnabled = true;
                states.hasAllAMSelected &= isUsingSpace(day, true);
            }
            if (parkingManager.isParkingButtonEnabled(day, false)) {
                states.hasPMEnabled = true;
                states.hasAllPMSelected &= isUsingSpace(day, false);
            }
        }
        weekStates[weekIndex] = states;
        // select is false only when every enabled AM half and every enabled PM half is already
        // used. A week with nothing enabled also gives false.
        boolean select = !((!states.hasAMEnabled || states.hasAllAMSelected) && (!states.hasPMEnabled || states.hasAllPMSelected));
        // Both halves are set, and setParkingUsage skips the disabled ones.
        for (int i = first; i < last; i++) {
            setParkingUsage(dateList.get(i), true, select);
            setParkingUsage(dateList.get(i), false, select);
        }
        updatePlanning();
    }

    /**
     * buttonAM / buttonPM of a card's office block: toggles the desk need of that half-day.
     */
    public void onClickCardOffice(View v) {
        DateTime day = getCardDate(v);
        if (day == null || officeManager == null) return;
        officeManager.addOfficeReservation(day, v.getId() == R.id.buttonAM);
        updatePlanning();
    }

    /**
     * Scan button of today's card (shown when the desk allocated today asks for a check-in): opens
     * the camera scanner.
     */
    public void onClickOfficeScan(View v) {
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setBeepEnabled(false);
        // The camera screen takes the focus, and coming back must not reload.
        shouldNotRefresh();
        qrCodeScanner.launch(options);
    }

    private void onQRCodeScanned(ScanIntentResult result) {
        // No code comes back when the camera could not be used (permission refused, camera
        // failure, which the scanner reports as a plain cancel) or was left without a scan
        if (result.getContents() == null) {
            showQRCodeResult(0);
            return;
        }
        // The scanned text goes to the server with the logged-in user's credentials and
        // onBehalfOfEmail.
        OfficeApi.checkQRCode(connectedUser.customerName, connectedUser.email, connectedUser.passwordHash, queue, result.getContents(), onBehalfOfEmail, this);
    }

    @Override
    public void onCheckQRCodeSuccessResponse(boolean isVerificationSuccessful) {
        showQRCodeResult(isVerificationSuccessful ? 2 : 1);
    }

    @Override
    public void onCheckQRCodeErrorResponse(VolleyError errorCall) {
        showQRCodeResult(1);
    }

    private void showQRCodeResult(int resultMode) {
        Intent intent = new Intent(getApplicationContext(), QRCodeResult.class);
        // Mode 0 is no scan, 1 a refused or failed check, 2 a successful check, as chosen by the
        // callers above.
        intent.putExtra("resultMode", resultMode);
        shouldNotRefresh();
        startActivity(intent);
    }

    /**
     * Type icon of a card (typeOfPlaceAM / typeOfPlacePM, tagged with the card position): opens the
     * space type choice for that half-day.
     */
    public void onClickTypeOfPlace(View v) {
        if (!(v.getTag() instanceof Integer)) return;
        int position = (Integer) v.getTag();
        if (position >= dateList.size()) return;
        DateTime day = dateList.get(position);
        boolean isAM = v.getId() == R.id.typeOfPlaceAM;
        if (!parkingManager.isParkingButtonEnabled(day, isAM)) return;

        // The count of each space type is passed along for the chooser.
        HashMap<Enumerations.TypeOfParkingSpace, Integer> spaceTypes = new HashMap<>();
        SharvyModel.countTypeOfSpots count = serverData.countTypeOfSpots;
        spaceTypes.put(Enumerations.TypeOfParkingSpace.Standard, count.standardSpaces);
        spaceTypes.put(Enumerations.TypeOfParkingSpace.Electric, count.electricSpaces);
        spaceTypes.put(Enumerations.TypeOfParkingSpace.Disabled, count.disabilitySpaces);
        spaceTypes.put(Enumerations.TypeOfParkingSpace.Motorbike, count.motorbikeSpaces);
        spaceTypes.put(Enumerations.TypeOfParkingSpace.Bicycle, count.bicycleSpaces);
        spaceTypes.put(Enumerations.TypeOfParkingSpace.Small, count.smallSpaces);
        spaceTypes.put(Enumerations.TypeOfParkingSpace.Large, count.bigSpaces);
        spaceTypes.put(Enumerations.TypeOfParkingSpace.Carpooling, count.carpoolingSpaces);
        spaceTypes.put(Enumerations.TypeOfParkingSpace.ElectricBicycle, count.electricBicycleSpaces);
        spaceTypes.put(Enumerations.TypeOfParkingSpace.ElectricDisability, count.electricDisabilitySpaces);
        spaceTypes.put(Enumerations.TypeOfParkingSpace.ElectricMotorbike, count.electricMotorbikeSpaces);

        // The type codes are the TypeOfParkingSpace ordinals
        String key = day.toString() + (isAM ? "_AM" : "_PM");
        int selectedSpaceType = SpaceTypeHelper.getUserSpaceType(myUser).ordinal();
        // The user's own type is the default; a pending type takes precedence over the server's.
        if (dateToReservationUpdate.containsKey(key) && dateToReservationUpdate.get(key).spotTypeRequested != -1) {
            selectedSpaceType = dateToReservationUpdate.get(key).spotTypeRequested;
        } else if (dateToReservation.containsKey(key) && dateToReservation.get(key).spotTypeRequested != -1) {
            selectedSpaceType = dateToReservation.get(key).spotTypeRequested;
        }

        // Space types plugged to a periodic credit profile, as MyAccount lists them
        List<Enumerations.TypeOfParkingSpace> spaceTypesWithCredits = new ArrayList<>();
        // Nothing is highlighted without a credit profile or with an AnyType profile.
        if (serverData.parkingCredits != null && serverData.parkingCredits.periodicProfileParkingSpaceType != null
                && serverData.parkingCredits.periodicProfileParkingSpaceType.intValue() != Enumerations.PeriodicProfileParkingSpaceType.AnyType.getValue()) {
            // The stored int is matched to the enum through getValue, not through the ordinal.
            Optional<Enumerations.PeriodicProfileParkingSpaceType> profileType = Arrays.stream(Enumerations.PeriodicProfileParkingSpaceType.values())
                    .filter(enumType -> enumType.getValue() == serverData.parkingCredits.periodicProfileParkingSpaceType.intValue())
                    .findFirst();
            if (profileType.isPresent()) {
                spaceTypesWithCredits = SpaceTypeHelper.getSpaceTypesAffectedByCreditProfile(profileType.get());
            }
        }

        Intent intent = new Intent(getApplicationContext(), SelectSpaceTypeRequests.class);
        intent.putExtra("spaceTypes", spaceTypes);
        intent.putExtra("selectedSpaceType", selectedSpaceType);
        intent.putExtra("spacesTypesWithCredits", spaceTypesWithCredits.toArray(new Enumerations.TypeOfParkingSpace[0]));
        intent.putExtra("datePosition", position);
        intent.putExtra("isAM", isAM);
        intent.putExtra("isOwner", !myUser.parkingSpace.isEmpty());
        intent.putExtra("onbehalfof", onBehalfOfEmail);
        shouldNotRefresh();
        startActivityForResult(intent, selectSpaceTypeRequestCode);
    }

    /**
     * The chosen space type goes with the request of that half-day, which is made if needed.
     */
    private void setRequestedSpaceType(DateTime day, boolean isMorning, int spotType) {
        String key = day.toString() + (isMorning ? "_AM" : "_PM");
        // The half-day is always made a request with this type, even when it was not selected
        // before.
        dateToReservationUpdate.put(key, new reservationDate(day.toString(), isMorning, true, spotType));
        updatePlanning();
    }

    public void showReservationDetailsPopup(ArrayList<String> importantMessages, ArrayList<String> informationMessages) {
        Intent intent = new Intent(getApplicationContext(), ReservationDetails.class);
        intent.putStringArrayListExtra("importantMessages", importantMessages);
        intent.putStringArrayListExtra("informationMessages", informationMessages);
        startActivity(intent);
    }

    /**
     * Opens the Information screen; an important message is shown in red.
     */
    public void showInformationPopup(boolean isImportant, String text) {
        Intent intent = new Intent(getApplicationContext(), Information.class);
        intent.putExtra("title", getString(R.string.Information));
        intent.putExtra("content", text);
        intent.putExtra("contentColor", isImportant ? R.color.colorTextRed : R.color.colorTextBlack);
        startActivity(intent);
    }

    /**
     * Map button of a card's parking block, and of its resource block, which shows only beside a
     * parking reservation (tagged with the card position): the map of the half-day held there.
     */
    public void onClickParkingMap(View v) {
        DateTime day = dateList.get((Integer) v.getTag());
        // The map token comes from the parking manager, which is told whether the morning half
        // holds a server reservation.
        openMap(parkingManager.getParkingSpaceMapToken(day, parkingManager.hasServerReservationAmOrPm(day, true)));
    }

    /**
     * Map button of a card's desk block (tagged with the card position): the map of the half-day
     * held there.
     */
    public void onClickOfficeMap(View v) {
        DateTime day = dateList.get((Integer) v.getTag());
        // Same lookup on the desk side.
        openMap(officeManager.getReservationOfficeSpaceMapToken(day, officeManager.hasServerReservationAmOrPm(day, true)));
    }

    private void openMap(String token) {
        shouldNotRefresh();
        // Opens the map page through whatever handles ACTION_VIEW for the https address.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + SharvyModel.MCS_SERVER + "/Map/" + token)));
    }

    /**
     * Gate button of today's card: one allowed gate opens at once, several are offered first.
     */
    public void onClickParkingGate(View v) {
        openOneOfGates(serverData.allowedGates);
    }

    /**
     * Access button of a card's resource block: the allowed gates that control the resources.
     */
    public void onClickResourceAccessControl(View v) {
        if (serverData.allowedGates == null) return;
        List<String> accessControlIds = new ArrayList<>();
        // Gates are kept only when some planning resource lists their id.
        for (ResourceModels.Resource resource : serverData.myPlanningResources) {
            if (resource.AccessControlIds != null) accessControlIds.addAll(resource.AccessControlIds);
        }
        openOneOfGates(serverData.allowedGates.stream().filter(g -> accessControlIds.contains(g.Id)).collect(Collectors.toList()));
    }

    private void openOneOfGates(List<SharvyModel.parkingGate> gates) {
        if (gates == null || gates.isEmpty()) return;
        // A single gate opens at once. Several go through SelectGate by name, and onActivityResult
        // maps the name back.
        if (gates.size() == 1) {
            openGate(gates.get(0).Id);
        } else {
            String[] gateNames = gates.stream().map(g -> g.Name).toArray(String[]::new);
            Intent intent = new Intent(getApplicationContext(), SelectGate.class);
            intent.putExtra("gates", gateNames);
            shouldNotRefresh();
            startActivityForResult(intent, selectGateRequestCode);
        }
    }

    private void openGate(String gateId) {
        new SharvyModel().openGate(connectedUser.customerName, connectedUser.email, connectedUser.passwordHash, gateId, 0, 0, queue, onBehalfOfEmail, this);
    }

    @Override
    public void onOpenGateSuccessResponse(String gateID) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.requestsActivityLayout), R.string.done, Snackbar.LENGTH_SHORT);
        snackbar.setTextColor(ContextCompat.getColor(this, R.color.colorBlue));
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlueExtraLight));
        snackbar.show();
    }

    @Override
    public void onOpenGateErrorResponse(VolleyError error) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.requestsActivityLayout), R.string.error, Snackbar.LENGTH_SHORT);
        snackbar.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed));
        snackbar.show();
        // The snackbar shows for every error; the network toast is added only for timeouts and
        // lost connections.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            Toast.makeText(getApplicationContext(), R.string.networkError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the live connection once charging is offered: it signs in with the headers' values at
     * each connection, then receives each connector's status and the consumption of a charge.
     */
    private void connectToLiveServer() {
        if (socket != null || !RightManager.isChargingStationManagementAvailable(serverData)) return;
        try {
            socket = IO.socket(SharvyModel.SOCKET_IO_SERVER);
        } catch (URISyntaxException e) {
            Log.i("myTag", "Live server address error: " + e);
            return;
        }
        Gson gson = new Gson();
        socket.on(Socket.EVENT_CONNECT, args -> {
            HashMap<String, String> signIn = new HashMap<>();
            signIn.put("email", connectedUser.email);
            signIn.put("token", connectedUser.passwordHash);
            signIn.put("customer", connectedUser.customerName);
            socket.emit(Enumerations.ServerCommand.SignIn.toString(), new JSONObject(signIn));
        });
        // Socket.IO callbacks run off the main thread, so each event is moved to the UI thread
        // before it touches connectors or views.
        socket.on("ChargeEvent", args -> runOnUiThread(() -> onChargeEvent(gson.fromJson(args[0].toString(), ChargingStationModels.ChargeEventData.class))));
        // ChargeConsumption carries the charger id first and the consumption data second.
        socket.on("ChargeConsumption", args -> runOnUiThread(() -> chargingStationManager.processChargeData(String.valueOf(args[0]),
                gson.fromJson(args[1].toString(), ChargingStationModels.ChargeConsumptionData.class))));
        socket.connect();
    }

    private void onChargeEvent(ChargingStationModels.ChargeEventData event) {
        Log.i("myTag", "Charge event: " + event.ChargerId + "/" + event.ConnectorId + " " + event.Status);
        for (ChargingStationModels.Connector connector : chargingStationManager.getConnectors()) {
            // Every matching connector takes the new status and charging user, then the manager is
            // updated from its own list for the shown user.
            if (Objects.equals(connector.ChargerId, event.ChargerId) && Objects.equals(connector.ConnectorId, event.ConnectorId)) {
                connector.Status = event.Status;
                connector.ChargingUserId = event.chargingUserId;
            }
        }
        chargingStationManager.updateChargingStationManager(chargingStationManager.getConnectors(), myUser.Id);
    }

    @Override
    protected void onDestroy() {
        if (socket != null) {
            // off() removes every listener before disconnecting, so no event reaches the finished
            // activity.
            socket.off();
            socket.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Charging button of today's card: stops the user's charge, else starts one at the connector
     * the vehicle is plugged into (Preparing) or at the only one, asking first to plug it in.
     */
    public void onClickCharging(View v) {
        if (socket == null || !socket.connected()) {
            Toast.makeText(getApplicationContext(), R.string.networkError, Toast.LENGTH_SHORT).show();
            return;
        }
        String available = Enumerations.ConnectorStatus.Available.toString();
        String preparing = Enumerations.ConnectorStatus.Preparing.toString();
        ChargingStationModels.Connector connector = chargingStationManager.getUserConnector(myUser.Id);
        // A user connector in any status other than Available or Preparing is treated as a running
        // charge and is stopped.
        if (connector != null && !available.equals(connector.Status) && !preparing.equals(connector.Status)) {
            sendToLiveServer(Enumerations.ServerCommand.StopCharge, connector);
        } else {
            List<ChargingStationModels.Connector> plugged = chargingStationManager.getConnectorPreparing();
            // Without a user connector, the single Preparing connector is used, else the only
            // connector there is. When the chosen one is not Preparing, the plug-in popup opens
            // and the start is still sent.
            if (connector == null && plugged.size() == 1) connector = plugged.get(0);
            if (connector == null && chargingStationManager.getConnectors().size() == 1) connector = chargingStationManager.getConnectors().get(0);
            if (connector == null || !preparing.equals(connector.Status)) {
                shouldNotRefresh();
                startActivity(new Intent(getApplicationContext(), ConnectorPlugInPopup.class));
            }
            if (connector == null) return;
            sendToLiveServer(Enumerations.ServerCommand.StartCharge, connector);
        }
        // The button shows its loading state until a charge event updates the connectors.
        chargingStationManager.setConnectorButtonLoading(ContextCompat.getColor(this, R.color.colorTextBlue));
    }

    private void sendToLiveServer(Enumerations.ServerCommand command, ChargingStationModels.Connector connector) {
        HashMap<String, String> data = new HashMap<>();
        data.put("ChargerId", connector.ChargerId);
        data.put("ConnectorId", connector.ConnectorId);
        socket.emit(command.toString(), new JSONObject(data));
    }

    /**
     * Info button beside the charging button: the power and energy of the user's charge, kept up
     * to date while the popup is open.
     */
    public void onClickChargingInfo(View v) {
        ChargingStationModels.Connector connector = chargingStationManager.getUserConnector(myUser.Id);
        if (connector == null) return;
        shouldNotRefresh();
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding, padding, padding);
        TextView power = new TextView(this);
        TextView energy = new TextView(this);
        container.addView(power);
        container.addView(energy);
        chargingStationManager.setPopupTextViews(power, energy);
        // The popup is filled at once with the connector's last known values. Later
        // ChargeConsumption events update the same two views until the dialog closes and unsets
        // them.
        chargingStationManager.processChargeData(connector.ChargerId, new ChargingStationModels.ChargeConsumptionData(connector.CurrentChargedEnergy,
                connector.CurrentPower, Integer.parseInt(connector.ConnectorId)));
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
                .setTitle(connector.Name)
                .setView(container)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> chargingStationManager.setPopupTextViews(null, null))
                .show();
    }

    /**
     * Sets the background of a resource slot row's state button and the image and visibility of
     * its icon (no image when iconDrawableId is null).
     */
    public static void setResourceSlotComponent(View slotView, int buttonViewId, int backgroundDrawableId, int iconViewId, Integer iconDrawableId, int visibility) {
        slotView.findViewById(buttonViewId).setBackgroundResource(backgroundDrawableId);
        ImageView icon = slotView.findViewById(iconViewId);
        if (iconDrawableId != null) {
            icon.setImageResource(iconDrawableId);
        } else {
            icon.setImageDrawable(null);
        }
        icon.setVisibility(visibility);
    }

    // Draws a slot row for the state it is in, as the Slot*State classes do when switching to it
    private static void drawResourceSlot(View slotView, ISlotState state) {
        if (state instanceof SlotSelectedState) {
            setResourceSlotComponent(slotView, R.id.slotStateButton, R.drawable.b_selected, R.id.slotStateIcon, R.drawable.ic_checked_white_24dp, View.VISIBLE);
        } else if (state instanceof SlotValidState) {
            setResourceSlotComponent(slotView, R.id.slotStateButton, R.drawable.b_valid, R.id.slotStateIcon, R.drawable.ic_checked_white_24dp, View.VISIBLE);
        } else if (state instanceof SlotUnselectedValidState) {
            setResourceSlotComponent(slotView, R.id.slotStateButton, R.drawable.b_unselected_valid, R.id.slotStateIcon, null, View.GONE);
        } else if (state instanceof SlotErrorState) {
            setResourceSlotComponent(slotView, R.id.slotStateButton, R.drawable.b_canceled, R.id.slotStateIcon, null, View.GONE);
        } else {
            // Any other state is drawn as unselected.
            setResourceSlotComponent(slotView, R.id.slotStateButton, R.drawable.b_unselected, R.id.slotStateIcon, null, View.GONE);
        }
    }

    /**
     * Fills container with one row per slot of the day. On a card (isCard) only the user's own
     * slots are listed, read-only; in the popup every slot is listed and a tap switches its state.
     */
    public void buildResourcesSlotsUI(Date day, List<ResourceModels.Resource> listOfResourcesToDisplay, LayoutInflater inflater, LinearLayout container, boolean isCard) {
        for (ResourceModels.Resource resource : listOfResourcesToDisplay) {
            List<ResourceModels.SlotReservation> slots = resourceManager.globalSlotReservations.stream()
                    .filter(s -> s.ResourceId.equals(resource.Id) && s.ReservationDate.equals(day))
                    .filter(s -> !isCard || s.IsDisplayedInCard || resourceManager.hasAnySelectedState(s))
                    .collect(Collectors.toList());
            if (slots.isEmpty()) continue;

            // Resource names head the groups only in the popup, and only when there are several
            // resources.
            if (!isCard && listOfResourcesToDisplay.size() > 1) {
                TextView resourceName = new TextView(this);
                resourceName.setText(resource.Name);
                resourceName.setTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));
                container.addView(resourceName);
            }

            for (ResourceModels.SlotReservation slot : slots) {
                View slotView = inflater.inflate(R.layout.requests_resource_slot, container, false);
                TextView slotName = slotView.findViewById(R.id.slotName);
                TextView slotFreeItems = slotView.findViewById(R.id.slotFreeItems);
                slotName.setText(slot.Name);
                if (isCard || slot.ReservationId != null) {
                    slotFreeItems.setVisibility(View.GONE);
                } else {
                    // Example: 3 free gives "3 " plus the plural string, 1 the singular, and 0 the
                    // not-available string. Reserved slots and cards show no count.
                    slotFreeItems.setText(slot.FreeItemsCount > 0 ? slot.FreeItemsCount + " " + getString(slot.FreeItemsCount > 1 ? R.string.ResourceFreeSlots : R.string.ResourceFreeSlot) : getString(R.string.ResourceNotAvailable));
                }
                drawResourceSlot(slotView, slot.SlotContext.getState());

                if (!isCard) {
                    slotView.setEnabled(slot.IsEnabled);
                    slotView.setAlpha(slot.IsEnabled ? 1.0f : 0.5f);
                    // The listener captures the container so the popup rows can be rebuilt after a
                    // tap.
                    slotView.setOnClickListener(v -> onClickResourceSlot(v, slot, resource, container));
                }
                container.addView(slotView);
            }
        }
    }

    private void onClickResourceSlot(View slotView, ResourceModels.SlotReservation slot, ResourceModels.Resource resource, LinearLayout container) {
        if (!slot.IsEnabled) return;
        // The slot's context moves to its next state and redraws the tapped row.
        slot.SlotContext.switchState(slotView);
        // One slot at a time unless the resource allows several: the others chosen go back
        if (slot.SlotContext.getState() instanceof SlotSelectedState && !Boolean.TRUE.equals(resource.AllowMultipleSlotSelection)) {
            for (ResourceModels.SlotReservation other : resourceManager.globalSlotReservations) {
                if (other != slot && other.ResourceId.equals(resource.Id) && other.ReservationDate.equals(slot.ReservationDate)
                        && other.SlotContext.getState() instanceof SlotSelectedState) {
                    // The other slots are switched without a view, since every row is rebuilt just
                    // below.
                    other.SlotContext.switchState(null);
                }
            }
            // Redraw the rows of the popup
            container.removeAllViews();
            // The rows are rebuilt for all planning resources, which is the list the popup was
            // opened with.
            buildResourcesSlotsUI(slot.ReservationDate, serverData.myPlanningResources, getLayoutInflater(), container, false);
        }
    }

    /**
     * resourceLabelChoose / resourceLabelEdit of a card: the day's slots in a dialog.
     */
    public void openSlotPopup(View v, DateTime day) {
        if (resourceManager == null) return;
        shouldNotRefresh();
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding, padding, padding);
        buildResourcesSlotsUI(DateHelper.DateTimeConverter(day), serverData.myPlanningResources, getLayoutInflater(), container, false);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(container);

        // A single resource gives its name as the title, several resources the generic title.
        String title = serverData.myPlanningResources.size() == 1 ? serverData.myPlanningResources.get(0).Name : getString(R.string.ResourceTitle);
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
                .setTitle(title)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> updatePlanning())
                .show();
    }

    // ---------------------------------------------------------------------------------------------
    // Submit of every pending change
    // ---------------------------------------------------------------------------------------------

    boolean hasPendingChanges() {
        // True when any service still has a change to send.
        if (!dateToReservationUpdate.isEmpty()) return true;
        if (officeManager != null && !officeManager.dateToReservationUpdate.isEmpty()) return true;
        if (canteenManager != null && (!canteenManager.GetReservationsToBeAdded().isEmpty() || !canteenManager.GetReservationDatesToBeCancelled().isEmpty())) return true;
        return resourceManager != null && (!resourceManager.getReservationsToAdd().isEmpty() || !resourceManager.getReservationsToCancel().isEmpty());
    }

    private void updateSubmitButton() {
        boolean pending = hasPendingChanges();
        // Shown while anything is pending, and greyed while a submit is running.
        submitButton.setVisibility(pending ? View.VISIBLE : View.GONE);
        submitButton.setEnabled(pending && pendingSubmitCalls == 0);
    }

    /**
     * Removals (cancelled requests, released spots or desks, cancelled slots) are confirmed first.
     */
    void onClickSubmit() {
        if (!hasPendingChanges() || pendingSubmitCalls != 0) return;
        int removed = 0;
        int added = 0;
        // Example: two parking halves taken and one desk released give added 2 and removed 1, so
        // the confirmation screen opens before anything is sent.
        for (reservationDate change : dateToReservationUpdate.values()) {
            if (change.usingSpace) added++;
            else removed++;
        }
        if (officeManager != null) {
            for (OfficeManager.OfficeRequest change : officeManager.dateToReservationUpdate) {
                if (change.NeedADesk) added++;
                else removed++;
            }
        }
        if (canteenManager != null) {
            added += canteenManager.GetReservationsToBeAdded().size();
            removed += canteenManager.GetReservationDatesToBeCancelled().size();
        }
        if (resourceManager != null) {
            added += resourceManager.getReservationsToAdd().size();
            removed += resourceManager.getReservationsToCancel().size();
        }

        if (removed > 0) {
            Intent intent = new Intent(getApplicationContext(), ConfirmReservationDeletion.class);
            intent.putExtra("removedReservations", removed);
            intent.putExtra("addedReservations", added);
            shouldNotRefresh();
            startActivityForResult(intent, confirmDeletionRequestCode);
        } else {
            submitChanges();
        }
    }

    /**
     * Sends every kind of pending change at once; when all calls have answered, the confirmation
     * and cancellation emails go out, then the planning is read again.
     */
    void submitChanges() {
        submitFailed = false;
        submittedDates.clear();
        submittedCancelations = new SharvyModel.ApiCancelationLists();
        parkingChangesSent = new ArrayList<>();
        officeChangesSent = new ArrayList<>();
        canteenReservationsSent = new ArrayList<>();
        canteenDatesCancelled = new ArrayList<>();
        resourceReservationsSent = new ArrayList<>();
        resourceCancellationsSent = new ArrayList<>();
        // The final onSubmitCallFinished below releases this hold. With nothing to send it brings
        // the count to 0 and goes straight on to the emails and the reload.
        pendingSubmitCalls = 1; // held until every call is queued
        ToggleLoader(true);

        if (!dateToReservationUpdate.isEmpty()) {
            // The list holds the map's own entry objects. The success callback removes a key only
            // if it still maps to the same object, so a change made while the call runs stays
            // pending.
            parkingChangesSent = new ArrayList<>(dateToReservationUpdate.values());
            pendingSubmitCalls++;
            new SharvyModel().updateParkingRequests(connectedUser.customerName, connectedUser.email, connectedUser.passwordHash,
                    new ArrayList<>(parkingChangesSent), queue, onBehalfOfEmail, this);
        }

        if (officeManager != null && !officeManager.dateToReservationUpdate.isEmpty()) {
            // Snapshot of the pending desk changes; the success callback removes exactly these
            // from the manager.
            officeChangesSent = new ArrayList<>(officeManager.dateToReservationUpdate);
            pendingSubmitCalls++;
            OfficeApi.putOfficeReservations(connectedUser.customerName, connectedUser.email, connectedUser.passwordHash,
                    officeChangesSent, queue, onBehalfOfEmail, this);
        }

        if (canteenManager != null) {
            canteenReservationsSent = canteenManager.GetReservationsToBeAdded();
            canteenDatesCancelled = new ArrayList<>(canteenManager.GetReservationDatesToBeCancelled());
            // With cancellations, the adds are sent from onCanteenDeleteFinished once every delete
            // is answered, still under this one counted call.
            if (!canteenDatesCancelled.isEmpty()) {
                // A changed slot is cancelled before the new one is added
                pendingSubmitCalls++;
                deleteCanteenReservations();
            } else if (!canteenReservationsSent.isEmpty()) {
                pendingSubmitCalls++;
                CanteenApi.postCanteenReservations(connectedUser.customerName, connectedUser.email, connectedUser.passwordHash,
                        canteenReservationsSent, queue, onBehalfOfEmail, this);
            }
        }

        if (resourceManager != null) {
            List<ResourceModels.ResourceReservationQuery> toAdd = resourceManager.getReservationsToAdd();
            List<ResourceModels.ResourceCancellationQuery> toCancel = resourceManager.getReservationsToCancel();
            // Slots in the selected state are the additions, slots in the unselected-valid state
            // the cancellations; the resource callbacks read these lists.
            resourceReservationsSent = resourceManager.globalSlotReservations.stream().filter(s -> s.SlotContext.getState() instanceof SlotSelectedState).collect(Collectors.toList());
            resourceCancellationsSent = resourceManager.globalSlotReservations.stream().filter(s -> s.SlotContext.getState() instanceof SlotUnselectedValidState).collect(Collectors.toList());
            if (!toAdd.isEmpty()) {
                pendingSubmitCalls++;
                ResourceApi.postResourceReservations(connectedUser.customerName, connectedUser.email, connectedUser.passwordHash, toAdd, queue, onBehalfOfEmail, this);
            }
            if (!toCancel.isEmpty()) {
                pendingSubmitCalls++;
                ResourceApi.deleteResourceReservation(connectedUser.customerName, connectedUser.email, connectedUser.passwordHash, toCancel, queue, onBehalfOfEmail, this);
            }
        }

        // Greys the button, since pendingSubmitCalls is now non-zero.
        updateSubmitButton();
        onSubmitCallFinished();
    }

    // One DELETE per canteen, each with the dates of that canteen's cancelled reservations
    private void deleteCanteenReservations() {
        HashMap<String, List<String>> datesByCanteen = new HashMap<>();
        for (DateTime date : canteenDatesCancelled) {
            String canteenId = "";
            // Each date's canteen is found through the server reservation of that day and its
            // slot. A date with no match is grouped under an empty id.
            for (CanteenModels.parkingCanteenReservation reservation : serverData.myCanteenReservations) {
                if (dateFormatISO.format(reservation.ReservationDate).equals(date.toString())) {
                    canteenId = serverData.canteenSlots.stream().filter(s -> s.Id.equals(reservation.SlotId)).map(s -> s.CanteenId).findFirst().orElse("");
                }
            }
            datesByCanteen.computeIfAbsent(canteenId, k -> new ArrayList<>()).add(date.toString());
        }
        // Example: cancelled dates in two canteens give two DELETE calls and pendingCanteenDeletes
        // 2, while the whole group still counts as one submit call.
        pendingCanteenDeletes = datesByCanteen.size();
        canteenDeleteFailed = false;
        for (Map.Entry<String, List<String>> entry : datesByCanteen.entrySet()) {
            CanteenApi.deleteCanteenReservation(connectedUser.customerName, connectedUser.email, connectedUser.passwordHash,
                    entry.getValue(), entry.getKey(), queue, onBehalfOfEmail, this);
        }
    }

    /**
     * Open canteen DELETE calls of the running submit, and whether any of them failed.
     */
    int pendingCanteenDeletes = 0;
    boolean canteenDeleteFailed = false;

    private void onSubmitCallFinished() {
        pendingSubmitCalls--;
        if (pendingSubmitCalls > 0) return;

        if (submitFailed) {
            Toast.makeText(getApplicationContext(), R.string.requestsSubmitError, Toast.LENGTH_LONG).show();
        }
        // The emails of what was done, then the new planning
        boolean cancelations = !submittedCancelations.ParkingDates.isEmpty() || !submittedCancelations.OfficeDates.isEmpty()
                || !submittedCancelations.CanteenDates.isEmpty() || !submittedCancelations.ResourceReservations.isEmpty();
        // Example: additions and cancellations both sent give 2 email calls, and the reload waits
        // for both.
        pendingEmailCalls = (submittedDates.isEmpty() ? 0 : 1) + (cancelations ? 1 : 0);
        if (!submittedDates.isEmpty()) {
            new SharvyModel().getConfirmationEmail(connectedUser.customerName, connectedUser.email, connectedUser.passwordHash, queue,
                    new ArrayList<>(submittedDates), onBehalfOfEmail, this);
        }
        if (cancelations) {
            new SharvyModel().requestCancelationEmail(connectedUser, submittedCancelations, queue, onBehalfOfEmail, this);
        }
        // With no email to send, the reload starts at once.
        if (pendingEmailCalls == 0) {
            refreshData();
        }
    }

    int pendingEmailCalls = 0;

    private void onEmailCallFinished() {
        // Success and failure of an email count down alike; the last answer reloads the planning.
        pendingEmailCalls--;
        if (pendingEmailCalls <= 0) {
            refreshData();
        }
    }

    private SharvyModel.ApiCancelation newCancelation(String date, boolean morning) {
        SharvyModel.ApiCancelation cancelation = new SharvyModel.ApiCancelation();
        cancelation.CancelationDate = date;
        cancelation.Morning = morning;
        return cancelation;
    }

    @Override
    public void onUpdateParkingRequestsSuccessResponse() {
        for (reservationDate change : parkingChangesSent) {
            String key = change.date + (change.morning ? "_AM" : "_PM");
            // Identity check: a newer change put under the same key while the call ran is left
            // pending.
            if (dateToReservationUpdate.get(key) == change) {
                dateToReservationUpdate.remove(key);
            }
            if (change.usingSpace) {
                // Requests and spots taken back go into the confirmation email; releases and
                // cancellations go into the parking cancellations.
                submittedDates.add(change.date);
            } else {
                submittedCancelations.ParkingDates.add(newCancelation(change.date, change.morning));
            }
        }
        onSubmitCallFinished();
    }

    @Override
    public void onUpdateParkingRequestsErrorResponse(VolleyError error) {
        Log.i("myTag", "Error on parking requests update: " + error);
        // The sent changes stay in dateToReservationUpdate and survive the reload, so they can be
        // submitted again.
        submitFailed = true;
        onSubmitCallFinished();
    }

    @Override
    public void onPutOfficeReservationsSuccessResponse(OfficeModels.UpdateUserOfficePlanningResult responseBody) {
        // Removes the sent requests by equality from the manager's pending list.
        officeManager.dateToReservationUpdate.removeAll(officeChangesSent);
        for (OfficeManager.OfficeRequest change : officeChangesSent) {
            if (change.NeedADesk) {
                submittedDates.add(change.Date);
            } else {
                // Released desks go into the cancellation email with their half.
                submittedCancelations.OfficeDates.add(newCancelation(change.Date, change.IsMorning));
            }
        }
        onSubmitCallFinished();
    }

    @Override
    public void onPutOfficeReservationsErrorResponse(VolleyError volleyError) {
        Log.i("myTag", "Error on office reservations: " + volleyError);
        submitFailed = true;
        onSubmitCallFinished();
    }

    @Override
    public void onDeleteCanteenReservationSuccessResponse() {
        onCanteenDeleteFinished();
    }

    @Override
    public void onDeleteCanteenReservationErrorResponse(VolleyError error) {
        Log.i("myTag", "Error on canteen cancellation: " + error);
        submitFailed = true;
        canteenDeleteFailed = true;
        onCanteenDeleteFinished();
    }

    private void onCanteenDeleteFinished() {
        pendingCanteenDeletes--;
        if (pendingCanteenDeletes > 0) return;
        if (canteenDeleteFailed) {
            // Nothing is added over a reservation that could not be cancelled
            onSubmitCallFinished();
            return;
        }
        for (DateTime date : canteenDatesCancelled) {
            // Each cancelled day is listed with Morning set to false.
            submittedCancelations.CanteenDates.add(newCancelation(date.toString(), false));
        }
        if (!canteenReservationsSent.isEmpty()) {
            // The call stays counted: the adds are answered by onPostCanteenReservations*
            CanteenApi.postCanteenReservations(connectedUser.customerName, connectedUser.email, connectedUser.passwordHash,
                    canteenReservationsSent, queue, onBehalfOfEmail, this);
        } else {
            onSubmitCallFinished();
        }
    }

    /**
     * The answer lists the reservations that could not be made, by date or by slot id: those days
     * are shown in error.
     */
    @Override
    public void onPostCanteenReservationsSuccessResponse(List<String> responseBody) {
        for (CanteenModels.CanteenReservation reservation : canteenReservationsSent) {
            DateTime date = new DateTime(reservation.ReservationDate, DateTimeZone.UTC);
            // Example: an answer entry equal to the slot id, or whose first ten characters (the
            // yyyy-MM-dd part) start the reservation date, marks that reservation as failed.
            boolean failed = responseBody != null && responseBody.stream().anyMatch(s -> s != null
                    && (s.equals(reservation.SlotId) || (s.length() >= 10 && reservation.ReservationDate.startsWith(s.substring(0, 10)))));
            if (failed) {
                canteenManager.AddReservationError(date, reservation.SlotId);
            } else {
                // Only reservations that went through reach the confirmation email; failed ones
                // are handed to AddReservationError.
                submittedDates.add(reservation.ReservationDate);
            }
        }
        onSubmitCallFinished();
    }

    @Override
    public void onPostCanteenReservationsErrorResponse(VolleyError volleyError) {
        Log.i("myTag", "Error on canteen reservations: " + volleyError);
        // Every reservation sent is marked in error, and none is confirmed.
        for (CanteenModels.CanteenReservation reservation : canteenReservationsSent) {
            canteenManager.AddReservationError(new DateTime(reservation.ReservationDate, DateTimeZone.UTC), reservation.SlotId);
        }
        submitFailed = true;
        onSubmitCallFinished();
    }

    @Override
    public void onPostResourceReservationsSuccessResponse(List<ResourceModels.ResourceReservationResult> responseBody) {
        boolean anyError = false;
        for (ResourceModels.SlotReservation slot : resourceReservationsSent) {
            Optional<ResourceModels.ResourceReservationResult> result = responseBody == null ? Optional.empty() : responseBody.stream()
                    .filter(r -> slot.SlotId.equals(r.SlotId) && slot.ResourceId.equals(r.ResourceId)
                            && (r.Date == null || DateHelper.GetNewDateWithoutTime(r.Date).equals(slot.ReservationDate)))
                    .findFirst();
            // Only the Done value counts as success. A missing result, a null code or any other
            // code marks the slot as failed.
            if (result.isPresent() && result.get().Result != null && result.get().Result == Enumerations.ResourceReservationResultEnum.Done.getValue()) {
                // Formatted with the same ISO pattern as the other submitted dates.
                submittedDates.add(DateHelper.FormatDateTime("yyyy-MM-dd'T'00:00:00.000'Z'", slot.ReservationDate));
            } else {
                anyError = true;
                resourceManager.globalSlotReservationsInError.add(slot.clone());
            }
        }
        if (anyError) {
            Toast.makeText(getApplicationContext(), R.string.requestsResourceReservationError, Toast.LENGTH_LONG).show();
        }
        onSubmitCallFinished();
    }

    @Override
    public void onPostResourceReservationsErrorResponse(VolleyError volleyError) {
        Log.i("myTag", "Error on resource reservations: " + volleyError);
        for (ResourceModels.SlotReservation slot : resourceReservationsSent) {
            resourceManager.globalSlotReservationsInError.add(slot.clone());
        }
        submitFailed = true;
        onSubmitCallFinished();
    }

    @Override
    public void onDeleteResourceReservationsSuccessResponse(List<ResourceModels.ResourceCancellationResult> responseBody) {
        for (ResourceModels.SlotReservation slot : resourceCancellationsSent) {
            Optional<ResourceModels.ResourceCancellationResult> result = responseBody == null ? Optional.empty() : responseBody.stream()
                    .filter(r -> slot.ReservationId.equals(r.ReservationId)).findFirst();
            if (result.isPresent() && result.get().Result != null && result.get().Result == Enumerations.ResourceReservationResultEnum.Done.getValue()) {
                // A reservation object for the cancellation email is built from the slot's id,
                // name and day.
                ResourceModels.ResourceReservation cancelled = new ResourceModels.ResourceReservation();
                cancelled.Id = slot.ReservationId;
                cancelled.Name = slot.Name;
                cancelled.ReservationDate = slot.ReservationDate;
                submittedCancelations.ResourceReservations.add(cancelled);
            } else {
                resourceManager.globalSlotReservationsInError.add(slot.clone());
            }
        }
        onSubmitCallFinished();
    }

    @Override
    public void onDeleteResourceReservationsErrorResponse(VolleyError volleyError) {
        Log.i("myTag", "Error on resource cancellations: " + volleyError);
        for (ResourceModels.SlotReservation slot : resourceCancellationsSent) {
            resourceManager.globalSlotReservationsInError.add(slot.clone());
        }
        submitFailed = true;
        onSubmitCallFinished();
    }

    @Override
    public void onConfirmationEmailSuccessResponse() {
        // An email failure is not retried; the reload follows either way.
        onEmailCallFinished();
    }

    @Override
    public void onConfirmationEmailErrorResponse(VolleyError error) {
        onEmailCallFinished();
    }

    @Override
    public void onCancelationEmailSuccessResponse() {
        onEmailCallFinished();
    }

    @Override
    public void onCancelationEmailErrorResponse(VolleyError error) {
        onEmailCallFinished();
    }

    // ---------------------------------------------------------------------------------------------
    // Menu and the screens reached from it
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.requests_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While serverData is null the items keep the visibility set in the menu resource.
        if (serverData != null) {
            menu.findItem(R.id.menuGates).setVisible(Boolean.TRUE.equals(mySubscription.allowGateControl));
            menu.findItem(R.id.menuDelegation).setVisible(!myDelegations.isEmpty());
            // Shown only when the user has more than one site to switch to.
            menu.findItem(R.id.menuChangeParking).setVisible(serverData.mySites != null && serverData.mySites.size() > 1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("myTag", "Menu selected");
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.menuAvailabilities) {
            // The result is passed on by forwardAvailabilitiesResult.
            startActivityForResult(new Intent(getApplicationContext(), Availabilities.class), availabilitiesRequestCode);
        } else if (id == R.id.menuMyAccount) {
            intent = new Intent(getApplicationContext(), MyAccount.class);
            intent.putExtra("AllowCarPlates", Boolean.TRUE.equals(mySubscription.usingCarPlates));
            // A missing plate count is sent as 0.
            intent.putExtra("MaxCarPlates", mySubscription.numberOfCarPlates != null ? mySubscription.numberOfCarPlates : 0);
            intent.putExtra("passwordLength", mySubscription.requiredPasswordLength);
            intent.putExtra("passwordDigits", mySubscription.requiredPasswordDigits);
            intent.putExtra("passwordSpecialCharacters", mySubscription.requiredPasswordSpecialCharacters);
            intent.putExtra("passwordUppercases", mySubscription.requiredPasswordUppercases);
            startActivity(intent);
        } else if (id == R.id.menuIncidentReport) {
            intent = new Intent(getApplicationContext(), IncidentReport.class);
            // A user who holds a space today can ask for another one when it is taken
            DateTime now = new DateTime(serverData.customerDateTime, DateTimeZone.forID(mySubscription.timeZoneNameOlson));
            // Today's calendar day in the customer's zone, rebuilt at UTC midnight like the
            // dateList entries, so the parking manager can match it.
            DateTime today = new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), 0, 0, 0, DateTimeZone.UTC);
            intent.putExtra("displayRequireNewSpace", parkingManager.hasServerReservation(today));
            startActivity(intent);
        } else if (id == R.id.menuGates) {
            startActivity(new Intent(getApplicationContext(), GateManagement.class));
        } else if (id == R.id.menuDelegation) {
            // The user himself first, then the colleagues who delegated to him
            ArrayList<String> names = new ArrayList<>();
            // Index 0 is the logged-in user, and SELECTED n later maps to myDelegations.get(n -
            // 1).
            names.add(connectedUser.name);
            for (SharvyModel.userDelegation delegation : myDelegations) {
                names.add(delegation.name);
            }
            intent = new Intent(getApplicationContext(), SelectDelegation.class);
            intent.putStringArrayListExtra("delegations_array", names);
            shouldNotRefresh();
            startActivityForResult(intent, selectDelegationRequestCode);
        } else if (id == R.id.menuChangeParking) {
            intent = new Intent();
            // SELECTPARKING with the site list hands the choice of site to the caller.
            intent.putExtra("ACTION", "SELECTPARKING");
            intent.putStringArrayListExtra("PARKINGS", serverData.mySites);
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == R.id.menuLogout) {
            logout();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Deregisters the push token and clears the stored data as DeleteAccount does, then goes back
     * to the login.
     */
    private void logout() {
        SharvyModel model = new SharvyModel();
        String token = model.getTokenInPreferences(getApplicationContext());
        if (token != null && !token.isEmpty()) {
            // The token is deregistered with the logged-in user's credentials before the stored
            // user is cleared.
            UserApi.deregisterToken(token, connectedUser.email, connectedUser.passwordHash, connectedUser.customerName, queue);
            model.clearTokenInPreferences(getApplicationContext());
        }
        model.clearUserInPreferences(getApplicationContext());
        model.clearConsolidatedDataInPreferences(getApplicationContext());
        model.clearWorkingDays(getApplicationContext());
        // finish() without setResult, so the caller receives RESULT_CANCELED.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("myTag", "Requests activity result, REQUEST CODE: " + requestCode + " , RESULT CODE: " + resultCode);

        switch (requestCode) {
            case selectSlotRequestCode:
                if (resultCode == RESULT_OK && data != null && canteenManager != null) {
                    int datePosition = data.getIntExtra("datePosition", -1);
                    int slotPosition = data.getIntExtra("slotPosition", -1);
                    // Positions from the popup are range-checked before indexing, and an
                    // out-of-range value ends the case.
                    if (datePosition < 0 || datePosition >= dateList.size()) break;
                    DateTime date = dateList.get(datePosition);
                    List<Triplet<String, String, String>> items = canteenManager.GetCanteenMenuItems(date);
                    if (slotPosition < 0 || slotPosition >= items.size()) break;
                    // The second value of each menu item is its slot id.
                    String slotId = items.get(slotPosition).second();
                    // The last entry has no slot: it cancels a server reservation, else takes a free slot
                    if (slotId.isEmpty() && canteenManager.hasServerReservation(date)) {
                        canteenManager.CancelReservation(date);
                    } else {
                        canteenManager.AddReservation(date, slotId);
                    }
                    updatePlanning();
                }
                break;
            case selectSpaceTypeRequestCode:
                if (resultCode == RESULT_OK && data != null) {
                    int datePosition = data.getIntExtra("datePosition", -1);
                    if (datePosition >= 0 && datePosition < dateList.size()) {
                        // The returned spaceTypePosition is stored as the requested type code,
                        // defaulting to -1 when absent.
                        setRequestedSpaceType(dateList.get(datePosition), data.getBooleanExtra("isAM", true), data.getIntExtra("spaceTypePosition", -1));
                    }
                }
                break;
            case confirmDeletionRequestCode:
                // "1" as the data string means the removals were confirmed.
                if (resultCode == RESULT_OK && data != null && "1".equals(data.getDataString())) {
                    submitChanges();
                }
                break;
            case termsOfUseRequestCode:
                // Reset first, so a later checkAccess can open the terms again if they are still
                // not accepted.
                termsOfUseOpen = false;
                if (data != null && "1".equals(data.getDataString())) {
                    refreshData();
                } else {
                    // Terms not accepted: the planning stays closed
                    finish();
                }
                break;
            case expirationRequestCode:
                // The subscription has ended: back to the login
                finish();
                break;
            case availabilitiesRequestCode:
                forwardAvailabilitiesResult(resultCode, data);
                break;
            case selectDelegationRequestCode:
                if (resultCode == RESULT_OK && data != null) {
                    int selected = data.getIntExtra("SELECTED", 0);
                    // SELECTED 0, or any value out of range, returns to the user's own planning.
                    onBehalfOfEmail = selected > 0 && selected <= myDelegations.size() ? myDelegations.get(selected - 1).email : "";
                    // The changes made for someone else are not carried over
                    dateToReservationUpdate.clear();
                    if (officeManager != null) officeManager.dateToReservationUpdate.clear();
                    // The reload runs with the new onBehalfOfEmail, while connectedUser is left
                    // unchanged.
                    refreshData();
                }
                break;
            case selectGateRequestCode:
                if (resultCode == RESULT_OK && data != null) {
                    String gateName = data.getStringExtra("gateName");
                    // The first gate whose name matches is opened; nothing happens when no name
                    // matches.
                    serverData.allowedGates.stream().filter(g -> g.Name.equals(gateName)).findFirst().ifPresent(g -> openGate(g.Id));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Availabilities returns a 417 in MainActivity's format and any other refusal as a bare status
     * in the data: both go on to MainActivity in its format.
     */
    private void forwardAvailabilitiesResult(int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) return;
        // A result with ACTION is already in the caller's format and is passed on as it is.
        if (data.hasExtra("ACTION")) {
            setResult(RESULT_OK, data);
            finish();
        } else if (data.getDataString() != null) {
            Intent intent = new Intent();
            intent.putExtra("ACTION", "");
            try {
                // A data string that is not a number becomes error 0.
                intent.putExtra("ERROR", Integer.parseInt(data.getDataString()));
            } catch (NumberFormatException e) {
                intent.putExtra("ERROR", 0);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
