/*
 * Edits the street address of the Location detail held by a DetailActivityCore through a custom
 * dialog, writing changes into that shared Address object in place and passing the formatted text
 * to the host activity. The inputs are filled from the Address when the dialog is built. The set
 * button saves them; the GPS button saves them, geocodes through Location.getLocationFromGoogle
 * and hands the resulting LatLng to the host; the intersection toggle swaps the number and street
 * inputs for two street inputs. A background task can also send coordinates and address details as
 * headers to a configured service, parse its JSON reply into a PhoenixLocationResponse and show
 * the status. The host activity must implement EditLocationDialogListener, and
 * DetailActivityCoreHolder for recreation.
 */
package com.selriria.library.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selriria.AppOrder.R;
import com.selriria.library.activity.common.DetailActivityCore;
import com.selriria.library.activity.detail.DetailActivityCoreHolder;
import com.selriria.library.detail.Location;
import com.selriria.library.domain.Address;
import com.selriria.library.domain.PhoenixLocationResponse;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

public class EditLocation extends DialogFragment {

    /**
     * Source of the Location detail; every read and write of the Address here goes through it.
     */
    DetailActivityCore core;
    ArrayAdapter<CharSequence> stateAdapter;

    /**
     * Created in onPreExecute and dismissed in onPostExecute of the background task.
     */
    ProgressDialog progressDialog;

    private static final String TAG = EditLocation.class.toString();
    /**
     * Set only when the background task parses a reply without error; onPostExecute reads it.
     */
    PhoenixLocationResponse locationResponse;
    /**
     * Mirrors the intersection toggle; updateAddressWithDialogFields uses it to choose which
     * inputs form the street name.
     */
    boolean isIntersection = false;

    public EditLocation() {}

    public EditLocation(ArrayAdapter<CharSequence> stateAdapter, DetailActivityCore core) {
        this.stateAdapter = stateAdapter;
        this.core = core;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Rebuilt after a recreation through the empty constructor, it takes its new activity's core.
        if (core == null) {
            // The host activity must implement DetailActivityCoreHolder here, or the cast fails.
            core = ((DetailActivityCoreHolder) getActivity()).getCore();
        }
        final Dialog editDialog = new Dialog(getActivity());
        editDialog.setTitle("Street Address");
        editDialog.setContentView(R.layout.edit_address);

        // Rebuilt on every creation, replacing any adapter passed to the constructor.
        // getStateIndex assumes the state spinner lists its entries in this array's order.
        stateAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.states_array, android.R.layout.simple_spinner_item);

        setDialogFields(editDialog);
        setDialogButtonListeners(editDialog);

        return editDialog;
    }

    private void setDialogFields(Dialog editDialog) {
        if (editDialog == null) {
            return;
        }

        // The detail is cast to Location, so the core must hold one.
        Address address = ((Location) core.getDetail()).getAddress();
        if (address == null) {
            // With no Address, the inputs keep their layout defaults.
            return;
        }
        Log.d(TAG, "setDialogFields: state: " + address.getState());

        ((EditText) editDialog.findViewById(R.id.number)).setText(address.getStreetNumber());
        ((EditText) editDialog.findViewById(R.id.street)).setText(address.getStreetName());
        ((EditText) editDialog.findViewById(R.id.city)).setText(address.getCity());
        ((Spinner) editDialog.findViewById(R.id.state)).setSelection(getStateIndex(address.getState()));
        ((EditText) editDialog.findViewById(R.id.zipCode)).setText(address.getZipCode());
    }
    /**
     * Searches the adapter's text entries in order and returns the first matching position. It
     * returns 0 when nothing matches, including for a null state, so an unknown state selects the
     * spinner's first entry.
     */
    private int getStateIndex(String state) {
        for (int i = 0; i < stateAdapter.getCount(); i++) {
            CharSequence s = stateAdapter.getItem(i);
            if (s.toString().equals(state)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Wires four controls: cancel closes without saving, set saves, GPS saves and then geocodes,
     * and the intersection control switches the input layout.
     */
    private void setDialogButtonListeners(final Dialog editDialog) {
        editDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDialog.dismiss();
            }
        });

        editDialog.findViewById(R.id.setAddress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inputs are saved before any dismissal, so the Address holds them even when
                // the dialog stays open.
                updateAddressWithDialogFields(editDialog);
                Log.d(TAG, "at intersection: " + editDialog.findViewById(R.id.at_intersection).isSelected());
                // In intersection mode the dialog stays open after saving; only normal mode closes
                // it.
                if (!editDialog.findViewById(R.id.at_intersection).isSelected()) {
                    editDialog.dismiss();
                }
            }
        });

        editDialog.findViewById(R.id.setAddressGPS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before any save, so the state at click time drives the rest of this
                // handler.
                boolean hasStreetIntersection = editDialog.findViewById(R.id.at_intersection).isSelected();
                Log.d(TAG, "Intersection: " + hasStreetIntersection);

                updateAddressWithDialogFields(editDialog);
                // In intersection mode the two street inputs are also combined into the street
                // field, and the Address is rewritten once more before geocoding.
                if (hasStreetIntersection) {
                    String streetAddress1 = ((TextView) editDialog.findViewById(R.id.street_1)).getText().toString();
                    String streetAddress2 = ((TextView) editDialog.findViewById(R.id.street_2)).getText().toString();
                    String streetAddress = String.format("%s & &%s", streetAddress1, streetAddress2);
                    ((EditText) editDialog.findViewById(R.id.street)).setText(streetAddress);
                    updateAddressWithDialogFields(editDialog);
                }
                Location l = (Location) core.getDetail();
                // Geocodes the shared Location in place; the boolean result picks between handing
                // coordinates to the host and showing a toast.
                boolean gotAddress = l.getLocationFromGoogle(getActivity());
                Log.d(TAG, "onClick: gotAddress: " + gotAddress);

                if (gotAddress) {
                    EditLocationDialogListener activity = (EditLocationDialogListener) getActivity();

                    try {
                        Log.d(TAG, "At intersection: " + (hasStreetIntersection? "StreetInt" : ""));
                    }
                    catch (Exception e) {
                        Log.d(TAG, "error");
                    }

                    editDialog.dismiss();

                    // Saved once more from the dialog's views after dismissal, so the host's
                    // address text is current when setLocation follows.
                    updateAddressWithDialogFields(editDialog);
                    Log.d(TAG, "onClick: l.getAddress: " + l.getAddress().getStreetName());
                    Log.d(TAG, "onClick: l.getAddress city: " + l.getAddress().getCity());
                    Log.d(TAG, "onClick: l.gotAddress: " + gotAddress);
                    Log.d(TAG, "onClick: l.getAddress.getLatLon(): " + l.getAddress().getLatLng());
                    // Passes the coordinates that the geocoding step stored on the Address.
                    activity.setLocation(l.getAddress().getLatLng());
                }
                else {
                    Toast.makeText(core.getActivity(), "Google could not find address.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        editDialog.findViewById(R.id.at_intersection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state of at_intersection serves as the toggle's on/off flag.
                boolean alreadyIntersection = editDialog.findViewById(R.id.at_intersection).isSelected();
                editDialog.findViewById(R.id.at_intersection).setSelected(!alreadyIntersection);

                // street_1 hidden means the dialog is switching to intersection mode
                boolean streetNumberStreetNameVisible = editDialog.findViewById(R.id.street_1).getVisibility() == View.GONE;

                // For example, starting with street_1 hidden and the control unselected, one click
                // selects the control, hides number_street, shows street_1 and street_2, and sets
                // isIntersection to true. A second click reverses all four.
                editDialog.findViewById(R.id.number_street).setVisibility(streetNumberStreetNameVisible ? View.GONE : View.VISIBLE);
                editDialog.findViewById(R.id.street_1).setVisibility(streetNumberStreetNameVisible ? View.VISIBLE : View.GONE);
                editDialog.findViewById(R.id.street_2).setVisibility(streetNumberStreetNameVisible ? View.VISIBLE : View.GONE);
                isIntersection = streetNumberStreetNameVisible;
            }
        });
    }

    /**
     * Copies every input into the shared Address, then sends its toString form to the host through
     * setAddress. Repeated calls simply overwrite the Address with the current inputs.
     */
    private void updateAddressWithDialogFields(Dialog editDialog) {
        Log.d(TAG, "At intersection: " + isIntersection);
        if (editDialog == null) {
            return;
        }

        Address address = ((Location) core.getDetail()).getAddress();

        if (isIntersection) {
            String streetAddress1 = ((EditText) editDialog.findViewById(R.id.street_1)).getText().toString();
            String streetAddress2 = ((EditText) editDialog.findViewById(R.id.street_2)).getText().toString();
            // For example, "Main" and "1st" give the street name "Main and 1st" with an empty
            // street number.
            String streetAddress = streetAddress1 + " and " + streetAddress2;
            Log.d(TAG, "street address: " + streetAddress);
            address.setStreetNumber("");
            address.setStreetName(streetAddress);
            Log.d(getClass().toString(), "isIntersection: " + isIntersection);
            Log.d(TAG, "address: " + address.toString());
        }
        else {
            address.setStreetNumber(((EditText) editDialog.findViewById(R.id.number)).getText().toString());
            address.setStreetName(((EditText) editDialog.findViewById(R.id.street)).getText().toString());
        }
        address.setCity(((EditText) editDialog.findViewById(R.id.city)).getText().toString());
        // getSelectedItem needs a non-empty spinner; the state is stored as the selected item's
        // text.
        address.setState(((Spinner) editDialog.findViewById(R.id.state)).getSelectedItem().toString());
        address.setZipCode(((EditText) editDialog.findViewById(R.id.zipCode)).getText().toString());

        EditLocationDialogListener activity = (EditLocationDialogListener) getActivity();
        Log.d(TAG, "address: " + address.toString());
        activity.setAddress(address.toString());
    }
    /**
     * Ignores null; otherwise it overwrites the street of the shared Address with the service's
     * returned text. When called from the task, it runs on the background thread.
     */
    private void updateAddressFromLocationData(String streetAddress) {
        if (streetAddress == null) {
            return;
        }

        Address address = ((Location) core.getDetail()).getAddress();

        Log.d(TAG, "setting address: " + streetAddress);
        address.setStreet(streetAddress);
        Log.d(TAG, "set address: " + address.toString());
    }

    /**
     * Callbacks the host activity provides; only setAddress and setLocation are called in this
     * class.
     */
    public interface EditLocationDialogListener {
        void setAddress(String address);
        void getPhoenixLocationData();
        void setHasPermission(boolean hasPermission);
        void setLocation(LatLng location);
        void setPermissionGiverDetails(String partyOwner, String partyPhone, String partyEmail);
    }

    public void showToast(String message) {
        Toast.makeText(core.getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Fetches location data off the main thread: it shows a progress dialog first, makes the HTTP
     * call and parses the JSON in doInBackground, and shows the status afterwards.
     */
    private class getPhoenixLocationData extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // getContext needs the fragment to be attached when the task starts.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("Finding address...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... lotData) {
            Log.d(TAG, "getting custom location");
            // Callers must pass at least four strings in this order: address number, latitude,
            // longitude, intersection. These reads sit outside the try.
            String aptNum = lotData[0];
            String latitude = lotData[1];
            String longitude = lotData[2];
            String intersection = lotData[3];
            String statusMessage = "";
            String address_string = "";
            boolean statusPresent = false;
            boolean permissionGranted = false;

            try {
                String nsdUrl = getString(R.string.nsd_url);
                // The endpoint is the configured base URL with "location" appended directly, so
                // the resource string must end with any separator the path needs.
                URL url = new URL(nsdUrl + "location");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Timeouts are in milliseconds: 2.5 s to connect and 5 s to read. Either expiry
                // lands in the catch below.
                conn.setConnectTimeout(2500);
                conn.setReadTimeout(5000);
                // This is always false here, since the method was just set to GET.
                conn.setDoOutput(!conn.getRequestMethod().equals("GET"));
                conn.setUseCaches(false);
                conn.setRequestProperty("APIKey", "YOUR_API_KEY");
                // The inputs travel as request headers, not as a query string or a body.
                conn.setRequestProperty("latitude", latitude);
                conn.setRequestProperty("longitude", longitude);
                conn.setRequestProperty("intersection", intersection);
                conn.setRequestProperty("address", aptNum);
                conn.setRequestProperty("postDirection", "N");

                int responseCode = conn.getResponseCode();
                Log.d(TAG, "response code: " + responseCode);

                // For error status codes HttpURLConnection throws here, which also ends in the
                // catch.
                InputStream in = conn.getInputStream();
                JsonReader reader = new JsonReader(new InputStreamReader(in));
                // Lenient mode lets the reader accept slightly malformed JSON from the service.
                reader.setLenient(true);

                reader.beginObject(); //Removes first curly brace
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    Log.d(TAG, "name: " + name);

                    // Each known key is read only when its value is not JSON null; a null value
                    // falls through to skipValue and leaves the default in place.
                    if (name.equals("statusMessage") && reader.peek() != JsonToken.NULL) {
                        statusMessage = reader.nextString();
                        Log.d(TAG, "name: " + name + "value: " + statusMessage);
                    }
                    else if (name.equals("statusPresent") && reader.peek() != JsonToken.NULL) {
                        // Accepts either a JSON boolean or a string; for example, "TRUE" counts as
                        // true.
                        if (reader.peek() == JsonToken.BOOLEAN) {
                            statusPresent = reader.nextBoolean();
                        }
                        else {
                            String statusString = reader.nextString();
                            statusPresent = statusString.equalsIgnoreCase("true");
                        }
                        Log.d(TAG, "name: " + name + "value: " + statusPresent);
                    }
                    else if (name.equals("returnedAddress") && reader.peek() != JsonToken.NULL) {
                        address_string = reader.nextString();
                        // The returned address is also written straight into the shared Address.
                        updateAddressFromLocationData(address_string);
                        Log.d(TAG, "name: " + name + "value: " + address_string);
                    }
                    else if (name.equals("partyApproval") && reader.peek() != JsonToken.NULL) {
                        String permission = reader.nextString();

                        // "yes" or "na", in any letter case, count as granted; any other text
                        // denies.
                        if (permission.equalsIgnoreCase("yes") || permission.equalsIgnoreCase("na")) {
                            permissionGranted = true;
                        }
                        else {
                            permissionGranted = false;
                        }
                        Log.d(TAG, "name: " + name + "value: " + permissionGranted);
                    }
                    else if (name.equals("StreetInt")) {
                        String streetInt = reader.nextString();
                        Log.d(TAG, "name: " + name + "value: " + streetInt);
                    }
                    else {
                        // Unknown keys are skipped, so new fields in the reply do not break
                        // parsing.
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();

                // Reached only when the whole object parsed, so a failure leaves locationResponse
                // as it was.
                locationResponse = new PhoenixLocationResponse(permissionGranted, address_string, statusMessage, statusPresent);
            }

            catch (Exception e) {
                Log.d(TAG, "ERROR");
                Log.d(TAG, "error " + e.toString());
                Log.d(TAG, "message " + e.getMessage());
                Log.d(TAG, "cause: " + e.getCause());

                // On failure the exception text becomes the result, which onPostExecute shows in a
                // toast.
                return e.toString();
            }
            Log.d(TAG, "present: " + statusPresent);

            return statusMessage;
        }

        @Override
        protected void onPostExecute(String phoenixLocationString) {
            super.onPostExecute(phoenixLocationString);
            Log.d(TAG, "response: " + phoenixLocationString);

            // Dismissed first so the result dialog or toast is not hidden behind it.
            progressDialog.dismiss();

            // A reply flagged with statusPresent updates the host's address text and shows the
            // status message in an alert. Otherwise the result string, either the status message
            // or the error text, appears as a toast.
            if (locationResponse != null && locationResponse.getStatusPresent()) {
                ((EditLocationDialogListener)core.getActivity()).setAddress(locationResponse.getReturnedAddress());

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(core.getActivity());
                dialogBuilder.setCancelable(true);
                dialogBuilder.setTitle("Attention");
                dialogBuilder.setMessage(locationResponse.getStatusMessage());

                // The empty handler still closes the alert, since AlertDialog buttons dismiss it
                // after the click.
                dialogBuilder.setNegativeButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
            else {
                Toast.makeText(core.getActivity(), phoenixLocationString, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void updateAddressFromPhoenixLocation(JsonReader reader) throws IOException {
        try {
            while (reader.hasNext()) {

            }
        }
        catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        finally {
            // The reader is closed whether or not reading throws; close can itself throw
            // IOException, which the method declares.
            reader.close();
        }
    }

    /**
     * Plain value holder for a service reply; toString returns only the returned address.
     */
    public class PhoenixLocationResponseE {

        private String statusMessage;
        private boolean statusPresent;
        private String returnedAddress;
        private boolean permission;

        /**
         * partyApproval is stored as permission; all four values are logged before being assigned.
         */
        public PhoenixLocationResponseE(boolean partyApproval, String returnedAddress, String statusMessage, boolean statusPresent) throws JSONException {
            Log.d(TAG, "instantiating LocationResponse with values: ");
            Log.d(TAG, "partyApproval: " + partyApproval);
            Log.d(TAG, "returnedAddress: " + returnedAddress);
            Log.d(TAG, "statusMessage: " + statusMessage);
            Log.d(TAG, "statusPresent: " + statusPresent);
            this.permission = partyApproval;
            this.returnedAddress = returnedAddress;
            this.statusMessage = statusMessage;
            this.statusPresent = statusPresent;
        }
        public String toString() {
            return returnedAddress;
        }

        public String getReturnedAddress() {
            return returnedAddress;
        }
        public void setReturnedAddress(String returnedAddress) {
            this.returnedAddress = returnedAddress;
        }

        public boolean getPermission() {
            return permission;
        }
        public void setPermission(boolean permission) {
            this.permission = permission;
        }

        public boolean getStatusPresent() {
            return statusPresent;
        }
        public void setStatusPresent(boolean statusPresent) {
            this.statusPresent = statusPresent;
        }

        public String getStatusMessage() {
            return statusMessage;
        }
        public void setStatusMessage(String statusMessage) { this.statusMessage = statusMessage; }
    }
}
