/*
 * Lists apps that have a launcher entry as maps with packageName, appName and iconPng keys, sorted
 * case-insensitively by name. Both public methods share queryLauncherApps and differ only in
 * whether apps flagged FLAG_SYSTEM are skipped. Each row's icon is drawn to a bitmap, shrunk to
 * fit ICON_MAX_PX and encoded as PNG bytes. When the label or icon cannot be obtained, the row
 * falls back to the package name and an empty byte array.
 */
package com.selvovel.courier.mobile.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 枚举已安装应用（桌面可启动入口）。
 */
public final class InstalledAppsHelper {

    /**
     * This is the largest width or height an icon may have after scaling.
     */
    private static final int ICON_MAX_PX = 128;

    private InstalledAppsHelper() {
    }

    public static List<Map<String, Object>> getAllInstalledApps(Context context) {
        return queryLauncherApps(context, false);
    }

    /**
     * 仅第三方应用（ApplicationInfo 无 FLAG_SYSTEM，与手机上非系统用户应用一致）。
     */
    public static List<Map<String, Object>> getThirdPartyInstalledApps(Context context) {
        return queryLauncherApps(context, true);
    }

    private static List<Map<String, Object>> queryLauncherApps(Context context, boolean thirdPartyOnly) {
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> activities = pm.queryIntentActivities(mainIntent, 0);
        Set<String> seen = new HashSet<>();
        List<Map<String, Object>> out = new ArrayList<>();

        for (ResolveInfo ri : activities) {
            if (ri.activityInfo == null) continue;
            ApplicationInfo ai = ri.activityInfo.applicationInfo;
            if (ai == null) continue;
            // An app with several launcher activities yields only one row; the first activity
            // returned wins.
            if (!seen.add(ai.packageName)) continue;

            if (thirdPartyOnly && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }

            out.add(buildRow(pm, ai));
        }
        sortByAppName(out);
        return out;
    }

    private static Map<String, Object> buildRow(PackageManager pm, ApplicationInfo ai) {
        Map<String, Object> row = new HashMap<>();
        row.put("packageName", ai.packageName);
        try {
            // If anything here throws, including icon encoding after the label was stored, appName
            // is overwritten with the package name.
            CharSequence name = pm.getApplicationLabel(ai);
            row.put("appName", name != null ? name.toString() : ai.packageName);
            Drawable icon = pm.getApplicationIcon(ai);
            row.put("iconPng", drawableToPngBytes(icon, ICON_MAX_PX));
        } catch (Exception e) {
            row.put("appName", ai.packageName);
            row.put("iconPng", new byte[0]);
        }
        return row;
    }

    private static void sortByAppName(List<Map<String, Object>> apps) {
        Collections.sort(apps, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                // Every row sets appName, so String.valueOf never sees a missing key here.
                String n1 = String.valueOf(a.get("appName"));
                String n2 = String.valueOf(b.get("appName"));
                return String.CASE_INSENSITIVE_ORDER.compare(n1, n2);
            }
        });
    }

    private static byte[] drawableToPngBytes(Drawable drawable, int maxPx) {
        if (drawable == null) {
            return new byte[0];
        }
        Bitmap bmp = drawableToBitmap(drawable, maxPx);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value 92. The bitmap is recycled
        // afterward because only the encoded bytes are kept.
        bmp.compress(Bitmap.CompressFormat.PNG, 92, bos);
        if (!bmp.isRecycled()) {
            bmp.recycle();
        }
        return bos.toByteArray();
    }

    private static Bitmap drawableToBitmap(Drawable drawable, int maxPx) {
        int iw = drawable.getIntrinsicWidth();
        int ih = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size, such as plain colors, report -1 and are rendered at
        // maxPx square instead.
        if (iw <= 0) iw = maxPx;
        if (ih <= 0) ih = maxPx;

        Bitmap bitmap = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, iw, ih);
        drawable.draw(canvas);

        return scaleDown(bitmap, maxPx);
    }

    private static Bitmap scaleDown(Bitmap src, int maxDimension) {
        if (src == null || src.isRecycled()) {
            // A 1x1 blank bitmap stands in so that callers always receive something to encode.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= maxDimension && h <= maxDimension) {
            return src;
        }
        // Both sides use one ratio, which keeps the aspect ratio. For example, 256x192 gives
        // min(0.5, 0.667) = 0.5, so the result is 128x96. For 1000x10, the ratio is 0.128, which
        // gives 128x1, and Math.max keeps each side at least 1.
        float ratio = Math.min(
                (float) maxDimension / w,
                (float) maxDimension / h);
        int nw = Math.max(1, Math.round(w * ratio));
        int nh = Math.max(1, Math.round(h * ratio));
        Bitmap scaled = Bitmap.createScaledBitmap(src, nw, nh, true);
        // createScaledBitmap can return the same instance, so the source is recycled only when a
        // new bitmap was made.
        if (scaled != src && !src.isRecycled()) {
            src.recycle();
        }
        return scaled;
    }
}
