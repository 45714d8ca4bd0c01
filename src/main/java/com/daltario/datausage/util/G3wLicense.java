/*
 * Describes a build's license by its type and an optional licensee, and derives a suffix that
 * getVersionName appends to the package's version name. The static table maps each type to a short
 * code; the constructor looks it up once and stores "_" plus the code, or an empty suffix when the
 * code is empty. Only GOOGLE_PLAY asks for a Google license check.
 */
package com.daltario.datausage.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Hashtable;
import java.util.Map;

public class G3wLicense {
    public enum LicenseType {
        DEV, TEST, TEST_UNSECURE, BULK, GOOGLE_PLAY, GOOGLE_PLAY_TRAFFIC_LOGS, GOOGLE_PLAY_ALIX_LOGS,
        STORE,
        ADS, ADS_ALIX_LOGS,
    }

    /**
     * A null type makes Hashtable.get throw a NullPointerException in the constructor; a type
     * missing from the table gets an empty suffix.
     */
    private static Map<LicenseType, String> licenseTypeToSuffix = new Hashtable<LicenseType, String>();
    static {
        licenseTypeToSuffix.put(LicenseType.DEV, "");
        licenseTypeToSuffix.put(LicenseType.TEST, "t");
        licenseTypeToSuffix.put(LicenseType.TEST_UNSECURE, "tu");
        licenseTypeToSuffix.put(LicenseType.BULK, "b");
        licenseTypeToSuffix.put(LicenseType.GOOGLE_PLAY, "g");
        licenseTypeToSuffix.put(LicenseType.GOOGLE_PLAY_TRAFFIC_LOGS, "gtl");
        licenseTypeToSuffix.put(LicenseType.GOOGLE_PLAY_ALIX_LOGS, "gal");
        licenseTypeToSuffix.put(LicenseType.STORE, "s");
        licenseTypeToSuffix.put(LicenseType.ADS, "a");
        licenseTypeToSuffix.put(LicenseType.ADS_ALIX_LOGS, "aal");
    }

    private LicenseType type;
    private String licensee;
    private String typeSuffix;

    public G3wLicense(LicenseType type, String licensee) {
        this.type = type;
        this.typeSuffix = getTypeSuffixForLicenseType(type);
        // A null licensee is stored as empty, so hasLicensee and getLicensee never see null.
        this.licensee = (licensee != null) ? licensee : "";
    }

    public G3wLicense(LicenseType type) {
        this(type, null);
    }

    public boolean needsGoogleLicenseCheck() {
        return (type == LicenseType.GOOGLE_PLAY);
    }

    public boolean hasLicensee() {
        return (licensee.length() > 0);
    }

    public LicenseType getType() {
        return type;
    }

    public String getLicensee() {
        return licensee;
    }

    public String getTypeSuffix() {
        return typeSuffix;
    }

    public String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing, this shouldn't happen
        }
        // Example: version name 1.2 with TEST gives 1.2_t, and with DEV it stays 1.2; if the
        // package is not found, the result is only the suffix.
        return versionName + typeSuffix;
    }

    private static String getTypeSuffixForLicenseType(LicenseType licenseType) {
        String typeSuffix = licenseTypeToSuffix.get(licenseType);
        return (typeSuffix != null && typeSuffix.length() > 0) ? ("_" + typeSuffix) : "";
    }
}
