/*
 * Fills list rows with a car plate's number, description and country, reusing recycled row views
 * and caching their child views in a holder stored as the row's tag. Each row's delete control is
 * tagged with its position, so a click handler can tell which plate to remove.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorsavel.carspotclient.mycarspot.SharvyModel.parkingCarPlate;

import java.util.List;

public class CarPlateAdapter extends ArrayAdapter<parkingCarPlate> {

    public CarPlateAdapter(Context context, List<parkingCarPlate> carplates) {
        // The resource id 0 is never used for inflation, because getView is overridden and
        // inflates row_carplate itself.
        super(context, 0, carplates);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view

        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_carplate, parent, false);
        }

        // A recycled row already carries its holder, so the findViewById lookups below run only
        // once per row view.
        CarPlateViewHolder viewHolder = (CarPlateViewHolder) convertView.getTag();

        if (viewHolder == null)
        {
            viewHolder = new CarPlateViewHolder();
            viewHolder.carplate = convertView.findViewById(R.id.carPlate);
            viewHolder.carplatedescription = convertView.findViewById(R.id.carPlateDescription);
            viewHolder.carplatecountry = convertView.findViewById(R.id.carPlateCountry);
            viewHolder.deleteplate = convertView.findViewById(R.id.deletePlate);
            convertView.setTag(viewHolder);
        }



        // Get the data item for this position
        parkingCarPlate carplate = getItem(position);
        // Fill the row with the plate data
        if (carplate != null) {

            viewHolder.carplate.setText(carplate.carPlate);
            viewHolder.carplatedescription.setText(carplate.carPlateDescription);
            viewHolder.carplatecountry.setText(carplate.carPlateCountry);
        }
        // This is set on every bind, including for recycled rows, so the tag always matches the
        // row's current position.
        viewHolder.deleteplate.setTag(position);



        // Return the completed view to render on screen
        return convertView;
    }

    private static class CarPlateViewHolder {
        public TextView carplate;
        public TextView carplatedescription;
        public TextView carplatecountry;
        public TextView deleteplate;
    }
}
