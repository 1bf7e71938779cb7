/*
 * Gives every platform-only PackageManager member a body that throws
 * UnsupportedOperationException, so subclasses only have to implement the public API. The class
 * stays abstract, so the public abstract members of PackageManager are left for the subclass to
 * fill in. A subclass that needs one of these calls to work overrides it again.
 */
package app.appid;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.InstantAppInfo;
import android.content.pm.IntentFilterVerificationInfo;
import android.content.pm.KeySet;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.SharedLibraryInfo;
import android.content.pm.VerifierDeviceIdentity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.UserHandle;
import android.os.storage.VolumeInfo;
import java.util.List;
import android.content.pm.PackageManager;

/**
 * The members of the platform's PackageManager that apps do not see (hidden and system APIs). The
 * build compiles against the whole platform (android-all), where they are abstract, so a
 * PackageManager subclass must implement them. An app's wrapper is never given these calls: each
 * throws, as the missing member would on a device.
 */
public abstract class HiddenApiPackageManager extends PackageManager {
    /**
     * Returns the exception instead of throwing it, so each member writes throw hidden(). The
     * compiler then sees that the method cannot complete normally, so non-void members need no
     * return value. A new instance per call gives each failure its own stack trace.
     */
    private static UnsupportedOperationException hidden() {
        return new UnsupportedOperationException("hidden platform API");
    }

    /**
     * The throws clauses match the platform signatures, but these bodies never throw
     * NameNotFoundException, only the unchecked UnsupportedOperationException. A catch for
     * NameNotFoundException alone does not stop them.
     */
    @Override public PackageInfo getPackageInfoAsUser(String p0, int p1, int p2) throws PackageManager.NameNotFoundException { throw hidden(); }
    @Override public Intent getCarLaunchIntentForPackage(String p0) { throw hidden(); }
    /**
     * Both getPackageUidAsUser overloads fail the same way, whichever arity a caller uses.
     */
    @Override public int getPackageUidAsUser(String p0, int p1) throws PackageManager.NameNotFoundException { throw hidden(); }
    @Override public int getPackageUidAsUser(String p0, int p1, int p2) throws PackageManager.NameNotFoundException { throw hidden(); }
    @Override public boolean arePermissionsIndividuallyControlled() { throw hidden(); }
    @Override public boolean isWirelessConsentModeEnabled() { throw hidden(); }
    @Override public ApplicationInfo getApplicationInfoAsUser(String p0, int p1, int p2) throws PackageManager.NameNotFoundException { throw hidden(); }
    @Override public List<PackageInfo> getInstalledPackagesAsUser(int p0, int p1) { throw hidden(); }
    /**
     * Permission grants, revokes and flag updates throw before changing anything, so no permission
     * state is ever altered through this class.
     */
    @Override public void grantRuntimePermission(String p0, String p1, UserHandle p2) { throw hidden(); }
    @Override public void revokeRuntimePermission(String p0, String p1, UserHandle p2) { throw hidden(); }
    @Override public int getPermissionFlags(String p0, String p1, UserHandle p2) { throw hidden(); }
    @Override public void updatePermissionFlags(String p0, String p1, int p2, int p3, UserHandle p4) { throw hidden(); }
    @Override public boolean shouldShowRequestPermissionRationale(String p0) { throw hidden(); }
    /**
     * Arguments are never read, so null or empty uid arrays and names raise the same exception as
     * valid ones.
     */
    @Override public String[] getNamesForUids(int[] p0) { throw hidden(); }
    @Override public int getUidForSharedUser(String p0) throws PackageManager.NameNotFoundException { throw hidden(); }
    @Override public List<ApplicationInfo> getInstalledApplicationsAsUser(int p0, int p1) { throw hidden(); }
    /**
     * setInstantAppCookie throws instead of returning false, so a caller checking its boolean
     * result never reaches that check.
     */
    @Override public List<InstantAppInfo> getInstantApps() { throw hidden(); }
    @Override public Drawable getInstantAppIcon(String p0) { throw hidden(); }
    @Override public int getInstantAppCookieMaxSize() { throw hidden(); }
    @Override public boolean setInstantAppCookie(byte[] p0) { throw hidden(); }
    /**
     * These lookups and queries throw instead of returning null or an empty list, so loops over
     * their results never run.
     */
    @Override public List<SharedLibraryInfo> getSharedLibrariesAsUser(int p0, int p1) { throw hidden(); }
    @Override public String getServicesSystemSharedLibraryPackageName() { throw hidden(); }
    @Override public String getSharedSystemSharedLibraryPackageName() { throw hidden(); }
    @Override public ResolveInfo resolveActivityAsUser(Intent p0, int p1, int p2) { throw hidden(); }
    @Override public List<ResolveInfo> queryIntentActivitiesAsUser(Intent p0, int p1, int p2) { throw hidden(); }
    @Override public List<ResolveInfo> queryBroadcastReceiversAsUser(Intent p0, int p1, int p2) { throw hidden(); }
    @Override public ResolveInfo resolveServiceAsUser(Intent p0, int p1, int p2) { throw hidden(); }
    @Override public List<ResolveInfo> queryIntentServicesAsUser(Intent p0, int p1, int p2) { throw hidden(); }
    @Override public List<ResolveInfo> queryIntentContentProvidersAsUser(Intent p0, int p1, int p2) { throw hidden(); }
    @Override public ProviderInfo resolveContentProviderAsUser(String p0, int p1, int p2) { throw hidden(); }
    @Override public Drawable getUserBadgeForDensity(UserHandle p0, int p1) { throw hidden(); }
    @Override public Drawable getUserBadgeForDensityNoBackground(UserHandle p0, int p1) { throw hidden(); }
    @Override public Resources getResourcesForApplicationAsUser(String p0, int p1) throws PackageManager.NameNotFoundException { throw hidden(); }
    /**
     * All three install-existing members throw UnsupportedOperationException, not the declared
     * NameNotFoundException.
     */
    @Override public int installExistingPackage(String p0) throws PackageManager.NameNotFoundException { throw hidden(); }
    @Override public int installExistingPackage(String p0, int p1) throws PackageManager.NameNotFoundException { throw hidden(); }
    @Override public int installExistingPackageAsUser(String p0, int p1) throws PackageManager.NameNotFoundException { throw hidden(); }
    /**
     * Verification and default-browser setters throw before doing anything, so their boolean
     * results are never returned.
     */
    @Override public void verifyIntentFilter(int p0, int p1, List<String> p2) { throw hidden(); }
    @Override public int getIntentVerificationStatusAsUser(String p0, int p1) { throw hidden(); }
    @Override public boolean updateIntentVerificationStatusAsUser(String p0, int p1, int p2) { throw hidden(); }
    @Override public List<IntentFilterVerificationInfo> getIntentFilterVerifications(String p0) { throw hidden(); }
    @Override public List<IntentFilter> getAllIntentFilters(String p0) { throw hidden(); }
    @Override public String getDefaultBrowserPackageNameAsUser(int p0) { throw hidden(); }
    @Override public boolean setDefaultBrowserPackageNameAsUser(String p0, int p1) { throw hidden(); }
    @Override public void setUpdateAvailable(String p0, boolean p1) { throw hidden(); }
    /**
     * The observers and the IntentSender passed here are never called, so code that waits on those
     * callbacks gets the exception instead.
     */
    @Override public void deletePackage(String p0, IPackageDeleteObserver p1, int p2) { throw hidden(); }
    @Override public void deletePackageAsUser(String p0, IPackageDeleteObserver p1, int p2, int p3) { throw hidden(); }
    @Override public void clearApplicationUserData(String p0, IPackageDataObserver p1) { throw hidden(); }
    @Override public void deleteApplicationCacheFiles(String p0, IPackageDataObserver p1) { throw hidden(); }
    @Override public void deleteApplicationCacheFilesAsUser(String p0, int p1, IPackageDataObserver p2) { throw hidden(); }
    @Override public void freeStorageAndNotify(String p0, long p1, IPackageDataObserver p2) { throw hidden(); }
    @Override public void freeStorage(String p0, long p1, IntentSender p2) { throw hidden(); }
    @Override public void getPackageSizeInfoAsUser(String p0, int p1, IPackageStatsObserver p2) { throw hidden(); }
    /**
     * None of these members records a preferred activity, a restriction or a hidden setting,
     * because each one throws first.
     */
    @Override public void replacePreferredActivity(IntentFilter p0, int p1, ComponentName[] p2, ComponentName p3) { throw hidden(); }
    @Override public ComponentName getHomeActivities(List<ResolveInfo> p0) { throw hidden(); }
    @Override public void flushPackageRestrictionsAsUser(int p0) { throw hidden(); }
    @Override public boolean setApplicationHiddenSettingAsUser(String p0, boolean p1, UserHandle p2) { throw hidden(); }
    @Override public boolean getApplicationHiddenSettingAsUser(String p0, UserHandle p1) { throw hidden(); }
    /**
     * Adding a permissions listener keeps nothing, so that listener is never called and removing
     * it also throws.
     */
    @Override public void addOnPermissionsChangeListener(PackageManager.OnPermissionsChangedListener p0) { throw hidden(); }
    @Override public void removeOnPermissionsChangeListener(PackageManager.OnPermissionsChangedListener p0) { throw hidden(); }
    @Override public KeySet getKeySetByAlias(String p0, String p1) { throw hidden(); }
    @Override public KeySet getSigningKeySet(String p0) { throw hidden(); }
    /**
     * isSignedBy and isSignedByExactly throw rather than answer false, so an unsigned package
     * cannot be told apart through them.
     */
    @Override public boolean isSignedBy(String p0, KeySet p1) { throw hidden(); }
    @Override public boolean isSignedByExactly(String p0, KeySet p1) { throw hidden(); }
    @Override public boolean isPackageSuspendedForUser(String p0, int p1) { throw hidden(); }
    /**
     * A callback given to registerMoveCallback is never stored, and movePackage and
     * movePrimaryStorage never return a move id.
     */
    @Override public int getMoveStatus(int p0) { throw hidden(); }
    @Override public void registerMoveCallback(PackageManager.MoveCallback p0, Handler p1) { throw hidden(); }
    @Override public void unregisterMoveCallback(PackageManager.MoveCallback p0) { throw hidden(); }
    @Override public int movePackage(String p0, VolumeInfo p1) { throw hidden(); }
    @Override public VolumeInfo getPackageCurrentVolume(ApplicationInfo p0) { throw hidden(); }
    @Override public List<VolumeInfo> getPackageCandidateVolumes(ApplicationInfo p0) { throw hidden(); }
    @Override public int movePrimaryStorage(VolumeInfo p0) { throw hidden(); }
    @Override public VolumeInfo getPrimaryStorageCurrentVolume() { throw hidden(); }
    @Override public List<VolumeInfo> getPrimaryStorageCandidateVolumes() { throw hidden(); }
    @Override public VerifierDeviceIdentity getVerifierDeviceIdentity() { throw hidden(); }
    /**
     * isUpgrade and the cross-profile filter members throw as soon as they are called.
     */
    @Override public boolean isUpgrade() { throw hidden(); }
    @Override public void addCrossProfileIntentFilter(IntentFilter p0, int p1, int p2, int p3) { throw hidden(); }
    @Override public void clearCrossProfileIntentFilters(int p0) { throw hidden(); }
    @Override public Drawable loadItemIcon(PackageItemInfo p0, ApplicationInfo p1) { throw hidden(); }
    @Override public Drawable loadUnbadgedItemIcon(PackageItemInfo p0, ApplicationInfo p1) { throw hidden(); }
    /**
     * isPackageAvailable and getInstallReason throw instead of giving a default answer.
     */
    @Override public boolean isPackageAvailable(String p0) { throw hidden(); }
    @Override public int getInstallReason(String p0, UserHandle p1) { throw hidden(); }
    @Override public ComponentName getInstantAppResolverSettingsComponent() { throw hidden(); }
    @Override public ComponentName getInstantAppInstallerComponent() { throw hidden(); }
    @Override public String getInstantAppAndroidId(String p0, UserHandle p1) { throw hidden(); }
    /**
     * The callback passed to registerDexModule is never called.
     */
    @Override public void registerDexModule(String p0, PackageManager.DexModuleRegisterCallback p1) { throw hidden(); }
}
