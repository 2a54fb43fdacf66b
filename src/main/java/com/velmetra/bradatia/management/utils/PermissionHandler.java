/*
 * Checks and requests the fine location permission, and checks whether any location provider is
 * switched on. canUseGps reports only the permission and isDeviceGpsModuleOn only the providers,
 * so callers need both. request either asks the system directly or takes the rationale path.
 * displayManualPermissionDialog sends the user to the app's settings page to grant the permission
 * by hand.
 */
package com.velmetra.bradatia.management.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velmetra.bradatia.management.R;

public class PermissionHandler {

    /**
     * Request code that comes back with the permission result in the activity's
     * onRequestPermissionsResult.
     */
    public static int TAG_CODE_PERMISSION_LOCATION = 99;

    public boolean canUseGps(Context context) {
        // Check for the fine location permission
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);

        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isDeviceGpsModuleOn(Context context) {
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // A provider whose check throws counts as off, so the method returns false instead of
        // failing.
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        // Network location alone is enough for true, even with GPS switched off.
        return gps_enabled || network_enabled;
    }

    public boolean shouldShowRationale(Activity activity) {
        // Check if we should show an explanation
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public void request(final Activity activity) {
        if (shouldShowRationale(activity)) {

            // This path does not call requestPermissions; the request is left to showExplanation.
            showExplanation(activity, activity.getString(R.string.sites_gps_perm_title), activity.getString(R.string.sites_gps_perm_content));
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    TAG_CODE_PERMISSION_LOCATION);
        }
    }

    public void displayManualPermissionDialog(final Activity activity, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(R.string.sites_gps_perm_title);
        alertDialogBuilder.setMessage(R.string.sites_gps_perm_manual_content);
        // Not cancelable, so the user must press one of the two buttons.
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(R.string.sites_gps_perm_manual_button, (dialog, which) -> {
            dialog.dismiss();

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI opens this app's own details screen, where the permission can be
            // switched on by hand.
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        });

        // Cancel passes the dialog and button to the caller's listener, which decides what happens
        // next.
        alertDialogBuilder.setNegativeButton("Cancel", cancelListener);

        alertDialogBuilder.show();
    }

    private void showExplanation(Activity activity, String title, String message) {
    }


}
