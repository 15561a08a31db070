/*
 * Binds one planning card per date in a RecyclerView, showing parking, canteen, resource and
 * office availability for that day. The hosting context must be an Availabilities activity: its
 * availabilitiesManager supplies counts and colours, and it maps colours to drawables, checks bank
 * holidays, builds resource rows and wires day selection. The nested Model holds the consolidated
 * data and two lists read by position, dateList (DateTime) and dates (String), which are expected
 * to line up entry for entry. On each bind, onBindViewHolder writes the date header, then either
 * hides every section for a passed day or bank holiday, or shows each section the user's rights
 * allow and fills it through the update and build helpers.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsavel.carspotclient.mycarspot.helpers.DateHelper;
import com.dorsavel.carspotclient.mycarspot.helpers.Utils;
import com.dorsavel.carspotclient.mycarspot.managers.RightManager;
import com.dorsavel.carspotclient.mycarspot.models.ResourceModels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * Populate cardviews with parking planning
 */
public class AvailabilitiesRecyclerViewAdapter
        extends RecyclerView.Adapter<AvailabilitiesRecyclerViewAdapter.StringViewHolder> {

    /**
     * Cast to Availabilities all through this adapter, so any other kind of Context fails with a
     * ClassCastException on the first bind.
     */
    private final Context context;
    /**
     * Shared with the caller by reference, so changes made through its setters are seen by later
     * binds.
     */
    private final Model model;

    /**
     * Drives the parking loop in onBindViewHolder: each entry is passed to updateParkingCardState,
     * so each spelling must match a case of its switch; a name that matches no case falls to the
     * default branch and writes into the Standard row.
     */
    private final List<String> typeOfParkingSpaceList = new ArrayList<>
            (Arrays.asList("Standard", "Electric", "Disabled", "Motorbike", "Bicycle", "Small", "Large", "Carpooling", "ElectricBicycle", "ElectricDisability", "ElectricMotorbike"));

    public AvailabilitiesRecyclerViewAdapter(Context context, Model model) {
        this.context = context;
        this.model = model;
    }

    @Override
    public StringViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        // The card is inflated without being attached to parent, because the RecyclerView attaches
        // the returned holder's view itself.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.availabilities_card, parent, false);
        return new StringViewHolder(view);
    }

    /**
     * Update card state.
     *
     * @param position : Plannings are ordered, we have to know which DateTime getting to set the status of the different kind of spaces
     * @param holder   : View to update
     */
    public void updateCanteenCardState(int position, StringViewHolder holder) {
        // Position indexes dateList directly, so the list must hold an entry for every bound
        // position.
        DateTime currentDateTime = model.dateList.get(position);

        List<AvailabilitiesManager.CanteenPlanningInfo> listCanteenPlanningInfo = ((Availabilities) context).availabilitiesManager.getListCanteenPlanningInfo(currentDateTime);
        // A recycled card first gets back the layout's values, which stay when the list is null
        // or empty.
        holder.vCanteenTextView.setText(R.string.labelCanteen);
        // Clearing the count before the loop lets a date with no canteen data show an empty button
        // instead of the count from the date this recycled card showed before.
        holder.vCanteenButton.setText("");
        holder.vCanteenButton.setBackgroundResource(R.drawable.am_pm_passed);
        if (listCanteenPlanningInfo != null) {
            // Every canteen writes to the same two views, so only the last canteen in the list
            // stays visible.
            for (AvailabilitiesManager.CanteenPlanningInfo canteenPlan : listCanteenPlanningInfo) {
                holder.vCanteenTextView.setText(canteenPlan.canteenName);
                holder.vCanteenButton.setText(String.valueOf(canteenPlan.canteenFreeSlot));

                // The canteen's colour is turned into a drawable resource by the activity, the
                // same mapping the parking buttons use.
                holder.vCanteenButton.setBackgroundResource(((Availabilities) context).getCardDrawable(canteenPlan.color));
            }
        }
    }

    /**
     * Fills the office row with two free-spot counts for the date, the boolean passed to the
     * manager choosing the morning (true) or afternoon (false) half of the day.
     */
    public void updateOfficeCardState(DateTime currentDate, StringViewHolder holder) {
        // Both counters are looked up inside the office layout on every call; their ids are only
        // unique within that layout.
        TextView vAM = holder.vSiteWorkstationLayout.findViewById(R.id.countAM);
        TextView vPM = holder.vSiteWorkstationLayout.findViewById(R.id.countPM);

        vAM.setText(String.valueOf(((Availabilities) context).availabilitiesManager.getOfficeFreeSpotAmOrPm(currentDate, true)));
        vPM.setText(String.valueOf(((Availabilities) context).availabilitiesManager.getOfficeFreeSpotAmOrPm(currentDate, false)));

    }

    /**
     * Update card state.
     *
     * @param typeOfSpot : Type of spot regarding informations collected on server side
     * @param currentDate : Date of the card
     * @param holder        : View to update
     */
    public void updateParkingCardState(String typeOfSpot, DateTime currentDate, StringViewHolder holder) {
        // Every parking row reuses one row layout, so these four views are found by the same ids
        // inside whichever row the spot type selects.
        Button vAM;
        Button vPM;
        TextView vAMText;
        TextView vPMText;

        // "Standard" has no case of its own and reaches the default branch, as does any unknown
        // type, so both update the standard row.
        switch (typeOfSpot) {
            case "Electric":
                vAM = holder.vElectricLayout.findViewById(R.id.carParkingAM);
                vPM = holder.vElectricLayout.findViewById(R.id.carParkingPM);
                vAMText = holder.vElectricLayout.findViewById(R.id.carTextParkingAM);
                vPMText = holder.vElectricLayout.findViewById(R.id.carTextParkingPM);
                break;
            case "Disabled":
                vAM = holder.vDisableLayout.findViewById(R.id.carParkingAM);
                vPM = holder.vDisableLayout.findViewById(R.id.carParkingPM);
                vAMText = holder.vDisableLayout.findViewById(R.id.carTextParkingAM);
                vPMText = holder.vDisableLayout.findViewById(R.id.carTextParkingPM);
                break;
            case "Motorbike":
                vAM = holder.vMotorbikeLayout.findViewById(R.id.carParkingAM);
                vPM = holder.vMotorbikeLayout.findViewById(R.id.carParkingPM);
                vAMText = holder.vMotorbikeLayout.findViewById(R.id.carTextParkingAM);
                vPMText = holder.vMotorbikeLayout.findViewById(R.id.carTextParkingPM);
                break;
            case "Bicycle":
                vAM = holder.vBicycleLayout.findViewById(R.id.carParkingAM);
                vPM = holder.vBicycleLayout.findViewById(R.id.carParkingPM);
                vAMText = holder.vBicycleLayout.findViewById(R.id.carTextParkingAM);
                vPMText = holder.vBicycleLayout.findViewById(R.id.carTextParkingPM);
                break;
            case "Small":
                vAM = holder.vSmallLayout.findViewById(R.id.carParkingAM);
                vPM = holder.vSmallLayout.findViewById(R.id.carParkingPM);
                vAMText = holder.vSmallLayout.findViewById(R.id.carTextParkingAM);
                vPMText = holder.vSmallLayout.findViewById(R.id.carTextParkingPM);
                break;
            case "Large":
                vAM = holder.vLargeLayout.findViewById(R.id.carParkingAM);
                vPM = holder.vLargeLayout.findViewById(R.id.carParkingPM);
                vAMText = holder.vLargeLayout.findViewById(R.id.carTextParkingAM);
                vPMText = holder.vLargeLayout.findViewById(R.id.carTextParkingPM);
                break;
            case "Carpooling":
                vAM = holder.vCarpoolingLayout.findViewById(R.id.carParkingAM);
                vPM = holder.vCarpoolingLayout.findViewById(R.id.carParkingPM);
                vAMText = holder.vCarpoolingLayout.findViewById(R.id.carTextParkingAM);
                vPMText = holder.vCarpoolingLayout.findViewById(R.id.carTextParkingPM);
                break;
            case "ElectricBicycle":
                vAM = holder.vElectricBicycleLayout.findViewById(R.id.carParkingAM);
                vPM = holder.vElectricBicycleLayout.findViewById(R.id.carParkingPM);
                vAMText = holder.vElectricBicycleLayout.findViewById(R.id.carTextParkingAM);
                vPMText = holder.vElectricBicycleLayout.findViewById(R.id.carTextParkingPM);
                break;
            case "ElectricDisability":
                vAM = holder.vElectricDisabilityLayout.findViewById(R.id.carParkingAM);
                vPM = holder.vElectricDisabilityLayout.findViewById(R.id.carParkingPM);
                vAMText = holder.vElectricDisabilityLayout.findViewById(R.id.carTextParkingAM);
                vPMText = holder.vElectricDisabilityLayout.findViewById(R.id.carTextParkingPM);
                break;
            case "ElectricMotorbike":
                vAM = holder.vElectricMotorbikeLayout.findViewById(R.id.carParkingAM);
                vPM = holder.vElectricMotorbikeLayout.findViewById(R.id.carParkingPM);
                vAMText = holder.vElectricMotorbikeLayout.findViewById(R.id.carTextParkingAM);
                vPMText = holder.vElectricMotorbikeLayout.findViewById(R.id.carTextParkingPM);
                break;
            default:
                vAM = holder.vStandardLayout.findViewById(R.id.carParkingAM);
                vPM = holder.vStandardLayout.findViewById(R.id.carParkingPM);
                vAMText = holder.vStandardLayout.findViewById(R.id.carTextParkingAM);
                vPMText = holder.vStandardLayout.findViewById(R.id.carTextParkingPM);
                break;
        }

        // Logged once per spot type per bind, which with the eleven listed types is eleven lines
        // each time a card is bound.
        Log.i("myTag", "Type: " + typeOfSpot + ", date: " + currentDate);

        // The colour and the count below are asked for separately per half day, true meaning
        // morning and false afternoon, for the same date and type.
        SharvyModel.INTERFACE_COLOR colorAm = ((Availabilities) context).availabilitiesManager.getParkingColorAmOrPm(currentDate, typeOfSpot, true);
        SharvyModel.INTERFACE_COLOR colorPm = ((Availabilities) context).availabilitiesManager.getParkingColorAmOrPm(currentDate, typeOfSpot, false);

        // Colours become drawable resource ids through the activity, then serve as the button
        // backgrounds; the count text goes into the separate text views.
        int colorAmValue = ((Availabilities) context).getCardDrawable(colorAm);
        int colorPmValue = ((Availabilities) context).getCardDrawable(colorPm);

        vAM.setBackgroundResource(colorAmValue);
        vPM.setBackgroundResource(colorPmValue);

        //Parking count
        int countAm = ((Availabilities) context).availabilitiesManager.getParkingFreeSpotAmOrPm(currentDate, typeOfSpot, true);
        int countPm = ((Availabilities) context).availabilitiesManager.getParkingFreeSpotAmOrPm(currentDate, typeOfSpot, false);

        String countAmString = String.valueOf(countAm);
        String countPmString = String.valueOf(countPm);
        vAMText.setText(countAmString);
        vPMText.setText(countPmString);
    }

    /**
     * Specify cardView's text and image according to date in dateList
     *
     * @param holder   : View to update
     * @param position : Position of the current item in the recycler view
     */
    @Override
    public void onBindViewHolder(StringViewHolder holder, int position) {
        // The local variable shadows the field with the same object, so each cast below still
        // needs the context to be an Availabilities.
        Context context = this.context;
        // Reset on each bind because a recycled holder may carry the header from a previous date.
        holder.vcardHeader.setBackgroundResource(R.drawable.card_planning);


        // Only the label is guarded by this size check; the lines after it read dateList at the
        // same position without one.
        if (model.dateList.size() > position) {
            String dayName = model.dateList.get(position).toString(DateTimeFormat.fullDate());
            // The full-date text from Joda gets its first character upper-cased and the rest kept,
            // so a format that starts with a lower-case day name still begins with a capital.
            holder.vDate.setText(String.format("%s%s",
                    dayName.substring(0, 1).toUpperCase(), dayName.substring(1)));
        }

        // The DateTime is stored as a tag on the date view, so code holding the view can read back
        // the card's date.
        holder.vDate.setTag(model.dateList.get(position));
        holder.vDate.setTextColor(ContextCompat.getColor(context, R.color.colorTextBlack));

        // The customer's time is built in the subscription's Olson time zone before it is compared
        // with the card's date, so "past" is judged in that zone rather than the device's.
        boolean isDatePassed = Utils.isInThePast(new DateTime(model.consolidatedData.customerDateTime, DateTimeZone.forID(model.consolidatedData.mySubscription.timeZoneNameOlson)), model.dateList.get(position), false, false);
        // The holiday check reads the String list dates, not dateList, at the same position, which
        // is why the two lists must stay aligned.
        boolean isBankHoliday = ((Availabilities) context).isABankHoliday(model.getDates().get(position));

        // A passed day or a holiday hides all four content sections and shows only a message.
        if (isDatePassed || isBankHoliday) {
            holder.parkingContent.setVisibility(View.GONE);
            holder.canteenContent.setVisibility(View.GONE);
            holder.desktopContent.setVisibility(View.GONE);
            holder.resourceCardContainer.setVisibility(View.GONE);
            holder.vLayoutMessageWhenEmpty.setVisibility(View.VISIBLE);
            // When both conditions hold, the passed-day message wins because isDatePassed is
            // tested first.
            int message = isDatePassed ? R.string.passedCard : R.string.bankHoliday;
            holder.vCardMessageWhenEmpty.setText(message);
        } else {
            // Every branch below sets each section's visibility both ways, because a recycled
            // holder keeps whatever a previous bind left visible.
            holder.vLayoutMessageWhenEmpty.setVisibility(View.GONE);

            // Each section's visibility depends on its own RightManager check against the
            // consolidated data, so any mix of the four sections can appear.
            if (RightManager.isParkingManagementAvailable(model.consolidatedData, true)) {
                holder.parkingContent.setVisibility(View.VISIBLE);

                // Each non-standard row gets its icon here because all rows share one layout; the
                // standard row keeps the icon its layout defines.
                holder.vElectricLayout.findViewById(R.id.carIcon).setBackgroundResource(R.drawable.ic_electric_car);
                holder.vDisableLayout.findViewById(R.id.carIcon).setBackgroundResource(R.drawable.ic_disabled);
                holder.vMotorbikeLayout.findViewById(R.id.carIcon).setBackgroundResource(R.drawable.ic_motorcycle);
                holder.vBicycleLayout.findViewById(R.id.carIcon).setBackgroundResource(R.drawable.ic_bicycle);
                holder.vSmallLayout.findViewById(R.id.carIcon).setBackgroundResource(R.drawable.ic_small_car);
                holder.vLargeLayout.findViewById(R.id.carIcon).setBackgroundResource(R.drawable.ic_large_car);
                holder.vCarpoolingLayout.findViewById(R.id.carIcon).setBackgroundResource(R.drawable.ic_carpooling);
                holder.vElectricBicycleLayout.findViewById(R.id.carIcon).setBackgroundResource(R.drawable.ic_electric_bicycle);
                holder.vElectricDisabilityLayout.findViewById(R.id.carIcon).setBackgroundResource(R.drawable.ic_electric_disability);
                holder.vElectricMotorbikeLayout.findViewById(R.id.carIcon).setBackgroundResource(R.drawable.ic_electric_motorbike);

                // Spot counts come from the consolidated data saved in preferences, read again on
                // every bind, not from model.consolidatedData.
                SharvyModel.ConsolidatedData myDataFromSharedPref = new SharvyModel().getConsolidatedDataInPreferences(context.getApplicationContext());

                // A type with zero spaces hides its row; the standard row has no such check and
                // stays shown whenever parking is allowed.
                if (myDataFromSharedPref.countTypeOfSpots.electricSpaces == 0) {
                    holder.vElectricLayout.setVisibility(View.GONE);
                } else {
                    holder.vElectricLayout.setVisibility(View.VISIBLE);
                }

                if (myDataFromSharedPref.countTypeOfSpots.disabilitySpaces == 0) {
                    holder.vDisableLayout.setVisibility(View.GONE);
                } else {
                    holder.vDisableLayout.setVisibility(View.VISIBLE);
                }
                if (myDataFromSharedPref.countTypeOfSpots.motorbikeSpaces == 0) {
                    holder.vMotorbikeLayout.setVisibility(View.GONE);
                } else {
                    holder.vMotorbikeLayout.setVisibility(View.VISIBLE);
                }

                if (myDataFromSharedPref.countTypeOfSpots.bicycleSpaces == 0) {
                    holder.vBicycleLayout.setVisibility(View.GONE);
                } else {
                    holder.vBicycleLayout.setVisibility(View.VISIBLE);
                }

                if (myDataFromSharedPref.countTypeOfSpots.smallSpaces == 0) {
                    holder.vSmallLayout.setVisibility(View.GONE);
                } else {
                    holder.vSmallLayout.setVisibility(View.VISIBLE);
                }
                if (myDataFromSharedPref.countTypeOfSpots.bigSpaces == 0) {
                    holder.vLargeLayout.setVisibility(View.GONE);
                } else {
                    holder.vLargeLayout.setVisibility(View.VISIBLE);
                }

                if (myDataFromSharedPref.countTypeOfSpots.carpoolingSpaces == 0) {
                    holder.vCarpoolingLayout.setVisibility(View.GONE);
                } else {
                    holder.vCarpoolingLayout.setVisibility(View.VISIBLE);
                }

                if (myDataFromSharedPref.countTypeOfSpots.electricBicycleSpaces == 0) {
                    holder.vElectricBicycleLayout.setVisibility(View.GONE);
                } else {
                    holder.vElectricBicycleLayout.setVisibility(View.VISIBLE);
                }

                if (myDataFromSharedPref.countTypeOfSpots.electricDisabilitySpaces == 0) {
                    holder.vElectricDisabilityLayout.setVisibility(View.GONE);
                } else {
                    holder.vElectricDisabilityLayout.setVisibility(View.VISIBLE);
                }

                if (myDataFromSharedPref.countTypeOfSpots.electricMotorbikeSpaces == 0) {
                    holder.vElectricMotorbikeLayout.setVisibility(View.GONE);
                } else {
                    holder.vElectricMotorbikeLayout.setVisibility(View.VISIBLE);
                }

                // Rows hidden above are still updated, so their buttons are ready if a later bind
                // shows them.
                for (String typeOfParkingSpace : typeOfParkingSpaceList) {
                    updateParkingCardState(typeOfParkingSpace, model.dateList.get(position), holder);
                }

            } else {
                holder.parkingContent.setVisibility(View.GONE);
            }

            if (RightManager.isCanteenManagementAvailable(model.consolidatedData, true)) {
                holder.canteenContent.setVisibility(View.VISIBLE);
                updateCanteenCardState(position, holder);
            } else {
                holder.canteenContent.setVisibility(View.GONE);
            }

            if (RightManager.isResourceManagementAvailable(model.consolidatedData, true)) {
                holder.resourceCardContainer.setVisibility(View.VISIBLE);
                DateTime currentDateTime = model.dateList.get(position);

                // The title is set before the rows are rebuilt; both read the same
                // myPlanningResources list from the model.
                setResourceTitle(holder);
                buildResourcePlanningComponent(currentDateTime, holder);

            } else {
                holder.resourceCardContainer.setVisibility(View.GONE);
            }

            // The office section is filled last, after parking, canteen and resources.
            if (RightManager.isOfficeManagementAvailable(model.consolidatedData, true)) {
                holder.desktopContent.setVisibility(View.VISIBLE);
                updateOfficeCardState(model.dateList.get(position), holder);
            } else {
                holder.desktopContent.setVisibility(View.GONE);
            }
        }

        ((Availabilities) context).daySelectionFromCard(holder.vcardHeader);
    }

    private void setResourceTitle(StringViewHolder holder) {
        List<ResourceModels.Resource> myPlanningResources = model.consolidatedData.myPlanningResources;
        TextView resourceTitle = holder.resourceCardContainer.findViewById(R.id.resourceTitle);

        // Exactly one resource gives its own name as the title; zero or several fall to the
        // generic string.
        if (myPlanningResources.size() == 1) { //Card with only one kind of resource
            resourceTitle.setText(myPlanningResources.get(0).Name);
        } else { //Card with more than one kind of resource
            resourceTitle.setText(context.getString(R.string.ResourceTitle));
        }
    }

    private void buildResourcePlanningComponent(DateTime currentDate, StringViewHolder holder) {
        // A fresh inflater is taken from the context's system service for the activity to inflate
        // resource rows with.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layoutResources = holder.resourceCardContainer.findViewById(R.id.resourceContentAvailabilities);
        // Clearing first keeps rows from the date this recycled card showed before from piling up
        // under the new ones.
        layoutResources.removeAllViews();

        // The Joda DateTime is converted to java.util.Date through DateHelper, the type the
        // activity's resource builder takes.
        Date date = DateHelper.DateTimeConverter(currentDate);
        List<ResourceModels.Resource> myPlanningResources = model.consolidatedData.myPlanningResources;

        ((Availabilities) context).buildResourcesAvailabilitiesUI(date, myPlanningResources, inflater, layoutResources);
    }

    /**
     * The count comes from the String list dates, while binding also reads dateList at each
     * position, so both need at least this many entries.
     */
    @Override
    public int getItemCount() {
        return model.getDates().size();
    }

    /**
     * Holds the card's views, looked up once when the holder is created so binds only reuse the
     * references.
     */
    public static class StringViewHolder extends RecyclerView.ViewHolder {
        public final TextView vDate;
        public final LinearLayout vcardHeader;

        public final View vStandardLayout;
        public final View vElectricLayout;
        public final View vDisableLayout;
        public final View vMotorbikeLayout;
        public final View vBicycleLayout;
        public final View vSmallLayout;
        public final View vLargeLayout;
        public final View vCarpoolingLayout;
        public final View vElectricBicycleLayout;
        public final View vElectricDisabilityLayout;
        public final View vElectricMotorbikeLayout;
        /**
         * The office counters are found inside this layout on each bind, not kept here.
         */
        public final View vSiteWorkstationLayout;

        public final RelativeLayout parkingContent;
        public final RelativeLayout canteenContent;
        public final RelativeLayout desktopContent;
        public final RelativeLayout resourceCardContainer;
        public final TextView vCanteenTextView;
        public final Button vCanteenButton;
        public final TextView vCardMessageWhenEmpty;
        public final LinearLayout vLayoutMessageWhenEmpty;

        /**
         * Each parking field points at a separate copy of the shared row layout, which is what
         * lets updateParkingCardState find the same child ids within each one.
         */
        public StringViewHolder(View itemView) {
            super(itemView);

            vDate = itemView.findViewById(R.id.cardDay);
            vcardHeader = itemView.findViewById(R.id.cardHeader);

            parkingContent = itemView.findViewById(R.id.parkingContent);
            canteenContent = itemView.findViewById(R.id.canteenContent);
            desktopContent = itemView.findViewById(R.id.desktopContent);
            resourceCardContainer = itemView.findViewById(R.id.resourceCardContainer);

            vStandardLayout = itemView.findViewById(R.id.standardPlanning);
            vElectricLayout = itemView.findViewById(R.id.electricPlanning);
            vDisableLayout = itemView.findViewById(R.id.disablePlanning);
            vMotorbikeLayout = itemView.findViewById(R.id.motorbikePlanning);
            vBicycleLayout = itemView.findViewById(R.id.bicyclePlanning);
            vSmallLayout = itemView.findViewById(R.id.smallPlanning);
            vLargeLayout = itemView.findViewById(R.id.largePlanning);
            vCarpoolingLayout = itemView.findViewById(R.id.carpoolingPlanning);
            vElectricBicycleLayout = itemView.findViewById(R.id.electricBicyclePlanning);
            vElectricDisabilityLayout = itemView.findViewById(R.id.electricDisabilityPlanning);
            vElectricMotorbikeLayout = itemView.findViewById(R.id.electricMotorbikePlanning);

            vCanteenTextView = itemView.findViewById(R.id.canteenName);
            vCanteenButton = itemView.findViewById(R.id.canteenFreeSpace);

            vCardMessageWhenEmpty = itemView.findViewById(R.id.cardMessageWhenEmpty);
            vLayoutMessageWhenEmpty = itemView.findViewById(R.id.cardMessageLayout);

            vSiteWorkstationLayout = itemView.findViewById(R.id.siteAvailabilities);
        }
    }

    /**
     * Plain holder for the adapter's data; the setters store the given references as they are, so
     * later changes to those lists show up in later binds.
     */
    public static class Model {
        /**
         * Stays null until setConsolidatedData is called, and binding reads it for rights, the
         * customer time and resources, so it must be set before the first bind.
         */
        protected SharvyModel.ConsolidatedData consolidatedData;
        /**
         * Read through getDates for the item count and the holiday check, in the same order as
         * dateList.
         */
        protected List<String> dates = new ArrayList<>();
        /**
         * Read by position for labels, tags and every availability query.
         */
        protected List<DateTime> dateList = new ArrayList<>();

        public void setDates(List<String> dates) {
            this.dates = dates;
        }

        public void setDateList(List<DateTime> dateList) {
            this.dateList = dateList;
        }

        public void setConsolidatedData(SharvyModel.ConsolidatedData consolidatedData) {
            this.consolidatedData = consolidatedData;
        }

        public List<String> getDates() {
            return dates;
        }
    }
}
