// Stand-in for easypermissions' EasyPermissions (the served 3.x is AndroidX only; the app passes
// support-library Fragments). Own code written from the app's callers, on Android's permission API.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class EasyPermissions {

    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    private EasyPermissions() {
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void requestPermissions(final Activity activity, String rationale, final int requestCode,
                                          final String... perms) {
        if (hasPermissions(activity, perms)) {
            notifyAlreadyGranted(activity, requestCode, perms);
            return;
        }
        boolean showRationale = false;
        for (String perm : perms)
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        Runnable request = new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(activity, perms, requestCode);
            }
        };
        if (showRationale) showRationale(activity, activity, rationale, requestCode, perms, request);
        else request.run();
    }

    public static void requestPermissions(final Fragment fragment, String rationale, final int requestCode,
                                          final String... perms) {
        if (hasPermissions(fragment.getActivity(), perms)) {
            notifyAlreadyGranted(fragment, requestCode, perms);
            return;
        }
        boolean showRationale = false;
        for (String perm : perms)
            showRationale |= fragment.shouldShowRequestPermissionRationale(perm);
        Runnable request = new Runnable() {
            @Override
            public void run() {
                fragment.requestPermissions(perms, requestCode);
            }
        };
        if (showRationale) showRationale(fragment.getActivity(), fragment, rationale, requestCode, perms, request);
        else request.run();
    }

    /**
     * Tells each receiver that is a PermissionCallbacks which permissions were granted and which
     * denied; when all were granted, runs the receivers' methods annotated with this request code.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) granted.add(permissions[i]);
            else denied.add(permissions[i]);
        }

        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty())
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                if (!denied.isEmpty())
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
            }
            if (!granted.isEmpty() && denied.isEmpty())
                runAnnotatedMethods(receiver, requestCode);
        }
    }

    /**
     * True when one of the permissions is denied and Android will no longer ask the user for it.
     */
    public static boolean somePermissionPermanentlyDenied(Activity activity, List<String> perms) {
        // Unlike the library, whose check counts a permission as permanently denied whenever
        // shouldShowRequestPermissionRationale is false, this stub also requires the permission to
        // be ungranted, so a granted entry in the list never makes it return true.
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, perm))
                return true;
        }
        return false;
    }

    public static boolean somePermissionPermanentlyDenied(Fragment fragment, List<String> perms) {
        // The fragment overload adds the same granted check, reading the rationale flag from the
        // fragment instead of the activity.
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), perm) != PackageManager.PERMISSION_GRANTED
                    && !fragment.shouldShowRequestPermissionRationale(perm))
                return true;
        }
        return false;
    }

    private static void notifyAlreadyGranted(Object receiver, int requestCode, String[] perms) {
        int[] results = new int[perms.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        onRequestPermissionsResult(requestCode, perms, results, receiver);
    }

    private static void showRationale(Activity activity, final Object receiver, String rationale,
                                      final int requestCode, final String[] perms, final Runnable request) {
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (receiver instanceof PermissionCallbacks)
                            ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, Arrays.asList(perms));
                    }
                })
                .show();
    }

    /**
     * Looks through the receiver's class and the classes it extends, so the methods of a class
     * that a generated "_" class extends are found too. Each method runs once.
     */
    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        Set<String> run = new HashSet<>();
        for (Class<?> c = receiver.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                AfterPermissionGranted ann = method.getAnnotation(AfterPermissionGranted.class);
                if (ann == null || ann.value() != requestCode || !run.add(method.getName()))
                    continue;
                try {
                    method.setAccessible(true);
                    method.invoke(receiver);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                }
            }
        }
    }
}
