/*
 * Keeps the devices for a list in an ArrayList and shows each as a two-line row, with the name
 * above the address. addDevice does not check for repeats, so a caller that wants each device once
 * tests hasDevice first. Both addDevice and clear call notifyDataSetChanged, so an attached list
 * redraws without further calls.
 */
package com.cyrevik.ceeclo.adapters;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The devices offered by the "Select device" dialog, one row each with its name and address.
 */
public class BluetoothDevicesListAdapter extends BaseAdapter {
    private ArrayList<BluetoothDevice> devices = new ArrayList<>();

    public void addDevice(BluetoothDevice device) {
        devices.add(device);
        // An open dialog shows the new device at once.
        notifyDataSetChanged();
    }

    /**
     * contains compares with BluetoothDevice.equals, which matches devices by their address.
     */
    public boolean hasDevice(BluetoothDevice device) {
        return devices.contains(device);
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row's position, so it changes when the list is cleared and refilled
        // in another order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A row the ListView offers for reuse already has the two-line layout, so inflating
        // happens only when none is offered.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        // simple_list_item_2 supplies text1 and text2, which hold the name and the address.
        BluetoothDevice device = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
        return view;
    }
}
