/*
 * Builds one list row per Equipment element and shows its equipment type id and equipment id in
 * two text views of the user_equipment_item layout. getView reuses the recycled row when the list
 * passes one and inflates a new row otherwise. Positions are plain indices into the list, and each
 * item id equals its position.
 */
package com.selriria.library.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selriria.AppOrder.R;
import com.selriria.library.domain.Equipment;

import java.util.List;

public class EquipmentAdapter extends BaseAdapter {

    /**
     * Used both to inflate rows and to reach the layout inflater.
     */
    private AppCompatActivity contextActivity;
    /**
     * Kept by reference, so getCount and getView reflect any later changes the caller makes to the
     * same list.
     */
    private List<Equipment> equipment;
    private static final String TAG = "EquipmentAdapter";

    public EquipmentAdapter(AppCompatActivity contextActivity, List<Equipment> equipment){
        this.contextActivity = contextActivity;
        this.equipment = equipment;
        // Calls size() on the list, so a null list throws here rather than later when the list
        // first asks for rows.
        Log.d(TAG, "EquipmentAdapter: equipments: " + equipment.size());
    }

    @Override
    public int getCount() {
        return equipment.size();
    }

    @Override
    public Object getItem(int position) {
        return equipment.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id is only meaningful against the list as it is now.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates with the parent for layout parameters but without attaching, because the list
        // attaches the returned view itself.
        if(convertView == null)
            convertView = LayoutInflater.from(contextActivity).inflate(R.layout.user_equipment_item, parent, false);

        Log.d(TAG, "getView: equipments: " + equipment.toString());
        Log.d(TAG, "getView: position: " + position);
        Log.d(TAG, "getView: equipment: " + equipment.get(position).toXML());
        contextActivity.getLayoutInflater().inflate(R.layout.user_equipment_item, null);
        // Goes through getItem so the same index rules apply as for the list's own lookups.
        Equipment curEquipment = (Equipment)getItem(position);
        ((TextView)convertView.findViewById(R.id.equipmentType)).setText(curEquipment.getEquipmentTypeId());
        TextView nameText = ((TextView)convertView.findViewById(R.id.equipmentName));
        // Forced visible on every bind, whatever state a recycled row left it in.
        nameText.setVisibility(View.VISIBLE);
        nameText.setText(curEquipment.getEquipmentId());
        Log.d(TAG, "getView: equipmentname: " + curEquipment.getEquipmentId());
        Log.d(TAG, "getView: text: " + nameText.getText());
        return convertView;
    }
}
