/*
 * Shows the gates the stored user may use, each row with its online state, an open button and a
 * settings button. gatesList fetches the list as JSON, sending the user's email, token and
 * customer as headers, parses it with Gson into listOfgates and hands it to a new GateAdapter. It
 * runs at the end of onCreate, on pull-to-refresh and whenever the window gains focus. GateAdapter
 * shows the open button only for gates with a recent keep-alive, and it disables settings for
 * gates that have an alias id or the checked module type. An open tap calls openGate, which POSTs
 * to the server and reports the result in a snackbar; a settings tap starts MainActivity with the
 * gate's id and customer.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;
import com.dorsavel.carspotclient.mycarspot.helpers.DateHelper;
import com.dorsavel.carspotclient.mycarspot.models.Enumerations;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Lists the parking gates the user may open or configure.
 */

public class GateManagement extends AppCompatActivity {

    /**
     * Replaced wholesale by each successful fetch; the newest GateAdapter is given this same list.
     */
    private ArrayList<SharvyModel.parkingGate> listOfgates;
    /**
     * Loaded from preferences in onCreate before any request; its email, passwordHash and
     * customerName feed the headers of both requests here.
     */
    SharvyModel.carSpotUser myUser;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * The DrawerLayout whose drawers close after a settings tap; the edge-to-edge insets are
     * applied to the content view instead.
     */
    private DrawerLayout rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseApp.initializeApp(this);

        setContentView(R.layout.activity_listofgates);

        View contentView = findViewById(R.id.gateManagementContentActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(getWindow(),contentView);

        rootView = findViewById(R.id.gateManagementActivityLayout);

        SharvyModel myModel = new SharvyModel();
        myUser=myModel.getConsolidatedDataInPreferences(getApplicationContext()).myUser;

        mRefreshLayout = findViewById(R.id.refresh_layout);
        // Pull-to-refresh reruns gatesList; every callback of that request clears the refreshing
        // flag.
        mRefreshLayout.setOnRefreshListener(this::gatesList);

        // Enables each touchable Button found under the list view at this point.
        enableButtons(findViewById(R.id.gatesListView));

        Toolbar myToolbar = findViewById(R.id.app_ConfigBar);
        myToolbar.setTitle(R.string.Back);
        myToolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.colorTextBlue));
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ProgressBar progress= findViewById(R.id.animatedProgress);
        //Set loading wheel color
        progress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,R.color.colorTextBlue), PorterDuff.Mode.MULTIPLY);

        // First load. onWindowFocusChanged also reloads when the window takes focus, so opening
        // the screen can fetch twice.
        gatesList();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.i("myTag","Menu selected");
        finish();
        return super.onOptionsItemSelected(menuItem);
    }

    private void gatesList() {

        RequestQueue queue = SharvyModel.getRequestQueue(this);
        // The user is identified only by the headers, so the list endpoint takes no query
        // parameters.
        String url="https://"+SharvyModel.MCS_SERVER+":443/api/ParkingGates/GetAllowed";
        mRefreshLayout.setRefreshing(true);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    Log.i("myTag", "Response: " + response);
                    ProgressBar progress= findViewById(R.id.animatedProgress);
                    progress.setVisibility(View.GONE);
                    // An empty body means no gates: the no-result text is shown, and any adapter
                    // set by an earlier fetch stays on the list.
                    if (!response.isEmpty()){

                        Gson gson = new Gson();
                        // TypeToken keeps the generic element type so Gson builds parkingGate
                        // objects rather than maps; Gson returns an ArrayList for a List type,
                        // which the field's type relies on.
                        Type listType = new TypeToken<List<SharvyModel.parkingGate>>(){}.getType();
                        listOfgates =  gson.fromJson(response, listType);

                        findViewById(R.id.myTextViewResult).setVisibility(View.GONE);
                        // A new adapter for each fetch replaces all the old rows.
                        GateAdapter myadapter =new GateAdapter(getApplicationContext(),listOfgates);
                        ListView lv=findViewById(R.id.gatesListView);
                        lv.setAdapter(myadapter);

                        mRefreshLayout.setRefreshing(false);
                    }
                    else{
                        TextView noListFound= findViewById(R.id.myTextViewResult);
                        noListFound.setVisibility(View.VISIBLE);
                        mRefreshLayout.setRefreshing(false);
                    }
                },
                error -> {
                    //Error management
                    if (error instanceof TimeoutError || error instanceof NoConnectionError){
                        // Only network failures are reported to the user; other errors only stop
                        // the progress indicators.
                        Toast.makeText(getApplicationContext(), "Network issue: please check your network", Toast.LENGTH_SHORT).show();
                    }
                    ProgressBar progress= findViewById(R.id.animatedProgress);
                    progress.setVisibility(View.GONE);
                    mRefreshLayout.setRefreshing(false);
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Credentials travel in custom headers, with the stored password hash sent as
                // token.
                headers.put("email", myUser.email);
                headers.put("token", myUser.passwordHash);
                headers.put("customer", myUser.customerName);
                return headers;
            }
        };
        // Allows one retry; Volley adds timeout × multiplier on retry, so the first attempt waits
        // 1 s and the retry waits 2 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000, 1, 1.0f)); //1sec
        queue.add(stringRequest);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i("myTag", "Has focus: "+hasFocus);

        // Reloads each time focus returns, for example when the user comes back from the settings
        // screen or a dialog closes.
        if (hasFocus){
            gatesList();
        }
    }

    /**
     * Opens one gate. Success shows a blue done snackbar; any failure shows a red error snackbar,
     * plus a toast for timeouts and missing connections. Either way the tapped button is enabled again.
     */
    public void openGate(String gateId, View openGateButton){

        // The row's gate id goes straight into the query string; the POST sends no body.
        String url = "https://" + SharvyModel.MCS_SERVER + ":443/api/ParkingGates/Open?gateId="+gateId;
        RequestQueue queue = SharvyModel.getRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.i("myTag", "Response: " + response);
                    //Success
                    Snackbar snackBar = Snackbar.make(findViewById(R.id.gateManagementActivityLayout), R.string.done, Snackbar.LENGTH_SHORT);
                    snackBar.setTextColor(ContextCompat.getColor(this,R.color.colorBlue));
                    snackBar.getView().setBackgroundColor(ContextCompat.getColor(this,R.color.colorBlueExtraLight));
                    snackBar.show();
                    // The row disabled this button before the call, and both callbacks enable it
                    // again so the gate can be opened again.
                    openGateButton.setEnabled(true);
                },
                error -> {
                    Log.i("myTag", "Error: " + error);
                    //Error
                    Snackbar snackBar = Snackbar.make(findViewById(R.id.gateManagementActivityLayout), R.string.error, Snackbar.LENGTH_SHORT);
                    snackBar.setTextColor(ContextCompat.getColor(this,R.color.colorWhite));
                    snackBar.getView().setBackgroundColor(ContextCompat.getColor(this,R.color.colorRed));
                    snackBar.show();
                    openGateButton.setEnabled(true);
                    // Network failures add a toast on top of the red snackbar.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError){
                        //Show Error
                        Toast.makeText(getApplicationContext(), R.string.networkError, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("email", myUser.email);
                headers.put("token", myUser.passwordHash);
                headers.put("customer", myUser.customerName);
                return headers;
            }
        };
        //Set timeout and queue the server call
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000, 1, 1.0f)); //1sec
        queue.add(stringRequest);
    }

    public void enableButtons(View view) {
        //get all buttons and enable them
        for ( View child : view.getTouchables() ) {
            // getTouchables returns the touchable views in the subtree; only the Buttons among
            // them are enabled.
            if ( child instanceof Button ) {
                child.setEnabled(true);
            }
        }
    }

    /**
     * Backs the ListView with the fetched gates. A fresh row is inflated on every getView call,
     * and convertView is never reused.
     */
    public class GateAdapter extends BaseAdapter {
        public final Context context;
        public final LayoutInflater inflater;
        public final ArrayList<SharvyModel.parkingGate> list;

        public GateAdapter(Context context, ArrayList<SharvyModel.parkingGate> parkingGates) {
            this.context=context;
            inflater = LayoutInflater.from(context);
            list=parkingGates;
        }

        @Override
        public int getCount() { return list.size(); }

        @Override
        public String getItem(int position) { return list.get(position).Name; }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            //This method manages each row of the list
            String gateId=list.get(position).Id;
            String customerName = list.get(position).Customer;
            final View view = inflater.inflate(R.layout.row_gate, parent, false);
            Date now =new Date();
            TextView name = view.findViewById(R.id.nameGate);
            name.setText(getItem(position));
            TextView stat = view.findViewById(R.id.status);
            Button openGate = view.findViewById(R.id.openGate);
            Button settings= view.findViewById(R.id.setting);

            // A gate counts as online when LastKeepAlive is after the date
            // DateHelper.addMinutesToDate(-2, now) returns. If that helper moves now back two
            // minutes, a keep-alive 30 s old passes and one 5 minutes old hides the open button.
            if (list.get(position).LastKeepAlive.after(DateHelper.addMinutesToDate(-2, now))){
                Log.i("myTag","Date......");
                name.setTextColor(ContextCompat.getColor(context,R.color.colorTextBlue));
                stat.setBackgroundResource(R.drawable.dotgreen);
                openGate.setVisibility(View.VISIBLE);
            }
            else{
                Log.i("myTag","Date......");
                name.setTextColor(ContextCompat.getColor(context,R.color.colorRed));
                stat.setBackgroundResource(R.drawable.dotred);
                openGate.setVisibility(View.GONE);
            }
            // Settings are greyed and disabled when AlliasId is non-null and non-empty, or when
            // ModuleType matches the enumeration value compared here; otherwise they are enabled.
            if ((list.get(position).AlliasId!=null && !Objects.equals(list.get(position).AlliasId, "")) || list.get(position).ModuleType==Enumerations.ModuleType.ShellyPro2.getValue()){
                //Alias Id found or Shelly Pro 2 module -> cannot be configured
                settings.setBackgroundResource(R.drawable.ic_settings_grey);
                settings.setEnabled(false);

            }
            else{
                settings.setBackgroundResource(R.drawable.ic_settings);
                settings.setEnabled(true);
            }

            // Disables the button before the request; openGate enables it again in both callbacks.
            openGate.setOnClickListener(view1 -> {
                openGate.setEnabled(false);
                openGate(gateId, openGate);
            });

            settings.setOnClickListener(view1 -> {
                // Starts MainActivity for this gate with gateId and customer extras, then closes
                // any open drawer in the root layout.
                Intent i = new Intent(getApplicationContext(), com.dorsavel.carspotclient.mycarspot.ui.MainActivity.class);
                i.putExtra("gateId",gateId);
                i.putExtra("customer",customerName);
                startActivity(i);
                rootView.closeDrawers();
            });

            return view;
        }
    }
}
