package ru.renrato.vpnwidget;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Common Russian apps (banks, government services, marketplaces) that refuse or break behind a
 * foreign VPN, so the tunnel leaves them out. The manifest's queries list lets the app see them.
 */
final class RussianAppExclusions {
    private static final List<String> PACKAGES = Arrays.asList(
            "ru.sberbankmobile",
            "com.idamob.tinkoff.android",
            "ru.vtb24.mobilebanking.android",
            "ru.alfabank.mobile.android",
            "ru.rostel",
            "ru.ozon.app.android",
            "com.wildberries.ru",
            "com.avito.android");

    private RussianAppExclusions() {
    }

    /** The installed ones among the packages above, in the same order. */
    static List<String> installedPackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<String> installed = new ArrayList<>();
        for (String packageName : PACKAGES) {
            try {
                packageManager.getPackageInfo(packageName, 0);
                installed.add(packageName);
            } catch (PackageManager.NameNotFoundException notInstalled) {
                // Not on this device: nothing to exclude.
            }
        }
        return installed;
    }
}
