package se.dalnetro.mymmxtc.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionManager {

    public static final int MODE_PRIVATE = 0;

    private static final String PREFS_FILE_NAME = "PermissionPreferences";

    //add more permission here to be used in the permission manager
    public static String RECORD_AUDIO_PERMISSION = Manifest.permission.RECORD_AUDIO;
    public static String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    public static String ACCESS_FINE_LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static String ACCESS_COARSE_LOCATION_PERMISSION = Manifest.permission.ACCESS_COARSE_LOCATION;


    //use in callback to notify if the permission has been accepted or not
    public interface PermissionAskListener{
        /*
        ask the permission
         */
        void onPermissionAsk();
        /*
        permission denied before, a rationale should be shown
         */
        void onPermissionPreviouslyDenied();
        /*
        permission denied and no longer asked, it has to be enabled in the settings
         */
        void onPermissionDisabled();
        /*
        permission granted
         */
        void onPermissionGranted();
    }

    /**
     * General method to check a list of permissions for a given activity
     * @param permissions
     *  List of permissions to be added
     */
    public static void checkPermissions(Activity activity, List<String> permissions) {
        Log.d("myMMXtc", "---- checkPermissions");
        List<String> permissionsToBeAccepted = new ArrayList<>();
        for(String permission : permissions) {
            if(!isPermitted(activity, permission)) {
                Log.d("myMMXtc", "---- Ask permissions for " + permission);
                permissionsToBeAccepted.add(permission);
            }
        }
        for(String permission : permissionsToBeAccepted) {
            Log.d("myMMXtc", "requesting permission: " + permission);
        }
        if(permissionsToBeAccepted.size() > 0) {
            requestPermissions(activity, 0,  permissionsToBeAccepted.toArray(new String[permissionsToBeAccepted.size()]));
        }
    }

    /**
     * Does the same as checkPermissions for a fixed set of camera, microphone, fine location and
     * coarse location.
     */
    public static void checkAllPermissions(Activity activity) {
        Log.d("myMMXtc", "---- checkPermissions");
        List<String> permissionsToBeAccepted = new ArrayList<>();
        if(!isPermitted(activity, Manifest.permission.CAMERA)) {
            Log.d("myMMXtc", "---- Ask permissions for camera");
            permissionsToBeAccepted.add(Manifest.permission.CAMERA);
        }
        if(!isPermitted(activity, Manifest.permission.RECORD_AUDIO)) {
            Log.d("myMMXtc", "---- Ask permissions for mic");
            permissionsToBeAccepted.add(Manifest.permission.RECORD_AUDIO);
        }
        if(!isPermitted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.d("myMMXtc", "---- Ask permissions for Fine Location");
            permissionsToBeAccepted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if(!isPermitted(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Log.d("myMMXtc", "---- Ask permissions for coarse location");
            permissionsToBeAccepted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        for(String permission : permissionsToBeAccepted) {
            Log.d("myMMXtc", "requesting permission: " + permission);
        }
        if(permissionsToBeAccepted.size() > 0) {
            requestPermissions(activity, 0,  permissionsToBeAccepted.toArray(new String[permissionsToBeAccepted.size()]));
        }
    }

    /**
     * General method to check if a list of permissions has been granted or not
     * @param permissions
     *  list of permissions
     * @return
     *  return true if all permissions have been granted, false otherwise
     */
    public static boolean hasPermissions(Activity activity, List<String> permissions) {
        for(String permission : permissions) {
            if(!isPermitted(activity, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * simple wrapper to check if should show permission rationale or not
     * @param permission
     *  permission to be checked against
     * @return return true if should show, false otherwise
     */
    public static boolean shouldShowPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * check if the SDK version has Android M version number
     * @return true if the user is using Android M and above
     */
    public static boolean shouldAskPermission() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    /**
     * check if the permission can be asked from the user
     * @param permission
     *  permission in question
     * @param permissionAskListener
     *  instance from PermissionAskListener
     */
    public static void checkPermission(Activity activity, String permission, PermissionAskListener permissionAskListener){
        if(shouldAskPermission(myMMXtcApplication.getContext(), permission)){
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){
                permissionAskListener.onPermissionPreviouslyDenied();
            }
            else{
                if(isFirstTimeAskingPermission(myMMXtcApplication.getContext(), permission)){
                    firstTimeAskingPermission(myMMXtcApplication.getContext(), permission, false);
                    permissionAskListener.onPermissionAsk();
                }
                else{
                    permissionAskListener.onPermissionDisabled(); //permission disabled, go to settings and enable permissions
                }
            }
        }
        else{
            permissionAskListener.onPermissionGranted();
        }
    }

    /**
     * check to see if we need to ask the user or not for a specific set of permissions
     * @param permissionAskListener
     *  callback method
     */
    public static void checkLocationPermissions(Activity activity, PermissionAskListener permissionAskListener){
        if(shouldAskPermission(myMMXtcApplication.getContext(), ACCESS_FINE_LOCATION_PERMISSION)
                || shouldAskPermission(myMMXtcApplication.getContext(), ACCESS_COARSE_LOCATION_PERMISSION)){
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, ACCESS_FINE_LOCATION_PERMISSION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, ACCESS_COARSE_LOCATION_PERMISSION)){
                permissionAskListener.onPermissionPreviouslyDenied();
            }
            else{
                if(isFirstTimeAskingPermission(myMMXtcApplication.getContext(), ACCESS_FINE_LOCATION_PERMISSION)
                        || isFirstTimeAskingPermission(myMMXtcApplication.getContext(), ACCESS_COARSE_LOCATION_PERMISSION)){
                    firstTimeAskingPermission(myMMXtcApplication.getContext(), ACCESS_FINE_LOCATION_PERMISSION, false);
                    firstTimeAskingPermission(myMMXtcApplication.getContext(), ACCESS_COARSE_LOCATION_PERMISSION, false);
                    permissionAskListener.onPermissionAsk();
                }
                else{
                    permissionAskListener.onPermissionDisabled();
                }
            }
        }
        else{
            permissionAskListener.onPermissionGranted();
        }
    }

    /**
     * check to see if the permission has been granted or not
     * @return
     *  true if the permission has been granted, false otherwise
     */
    public static boolean hasLocationPermissions(Activity activity){
        return hasPermissions(activity, Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    /**
     * request for a specific list of permissions
     */
    public static void requestLocationPermissions(Activity activity){
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
    }

    /**
     * simple wrapper to set the isFirstTimeAsking or not
     * @param context
     * @param permission
     * @param isFirstTime
     */
    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime){
        SharedPreferences sharedPreference = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        sharedPreference.edit().putBoolean(permission, isFirstTime).apply();
    }

    /**
     * check to see if we need to ask user for the permission or not
     * @param context
     * @param permission
     * @return
     *   return true if we need to ask, false otherwise
     */
    public static boolean isFirstTimeAskingPermission(Context context, String permission){
        return context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE).getBoolean(permission, true);
    }

    /**
     * help method to call the requestPermissions method with specific activity to show the dialog message
     * @param context
     * @param code
     * @param permissions
     */
    public static void requestPermissions(Activity context, int code, String[] permissions){
        if(null != permissions) {
            ActivityCompat.requestPermissions(context, permissions, code);
        }
    }

    /**
     * simple method to check to see if we should ask the user if they have granted the permission.
     * @param context
     * @param permission
     * @return
     *  true if we should ask the user for the permission, false otherwise
     */
    private static boolean shouldAskPermission(Context context, String permission){
        if(shouldAskPermission()){
            int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
            if(permissionResult != PackageManager.PERMISSION_GRANTED){
                return true;
            }
        }
        return false;
    }

    /**
     * simple method to check to see if the user has granted the permission
     * @param activity
     * @param permission
     * @return
     *  true if permission has been granted, false otherwise
     */
    private static boolean isPermitted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }


}
