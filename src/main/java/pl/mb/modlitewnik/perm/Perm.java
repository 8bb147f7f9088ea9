/*
 * Static bridge for the external-storage write permission. setActivity() must be called before
 * sd(). sd() either asks the system, using the caller's tag as the request code, or reports an
 * immediate grant to the listener in pg. onRequestPermissionsResult() forwards a later grant with
 * that same code.
 */
package pl.mb.modlitewnik.perm;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Perm {
    static public Activity act;
    static public PermGrant pg;

    static public void setActivity(Activity a)
    {
        act=a;
    }

    static public void sd(int TAG)
    {
        if(ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(act,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},TAG);
        else
            if(pg!=null) pg.onPermGranted(TAG);
    }

    static public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only the first result is checked; a denial or empty result calls nothing.
        if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
            if(pg!=null) pg.onPermGranted(requestCode);
    }

}
