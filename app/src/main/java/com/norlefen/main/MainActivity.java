package com.norlefen.main;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norlefen.OprekCek.R;
import com.norlefen.view.MockDialog;

import java.util.ArrayList;

/**
 * The launcher screen: the 18 checks, a button that runs them and one that opens the info sheet.
 */
public class MainActivity extends AppCompatActivity implements CheckRootTask.OnCheckRootFinishedListener {
    public static final String info = "info";
    public static final String pass = "pass";
    public static final String notpass = "notpass";

    /** The mode that a MockDialog picks up when it is created. */
    public static String mode = info;
    /** The verdict text that the sheet shows as its title. */
    public static String results;

    private static boolean sSpoof;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sSpoof = findSpoof();

        final ArrayList<ImageView> images = new ArrayList<>();
        ViewGroup checks = findViewById(R.id.checks);
        for (int i = 0; i < checks.getChildCount(); i++) {
            if (checks.getChildAt(i) instanceof ImageView) {
                images.add((ImageView) checks.getChildAt(i));
            }
        }

        findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CheckRootTask(MainActivity.this, MainActivity.this, images).execute();
            }
        });
        findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = info;
                new MockDialog().show(getSupportFragmentManager(), "MockDialog");
            }
        });
    }

    @Override
    public void onCheckRootFinished(boolean isRooted) {
        results = getString(isRooted ? R.string.verdict_rooted : R.string.verdict_clean);
        mode = isRooted ? notpass : pass;
        new MockDialog().show(getSupportFragmentManager(), "MockDialog");
    }

    /** Whether the system supports signature spoofing, as found when the screen was created. */
    public static boolean getSpoof() {
        return sSpoof;
    }

    /** Shows the verdict on this screen. */
    public void showMe() {
        Toast.makeText(this, results, Toast.LENGTH_LONG).show();
    }

    private boolean findSpoof() {
        try {
            getPackageManager().getPermissionInfo("android.permission.FAKE_PACKAGE_SIGNATURE", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
