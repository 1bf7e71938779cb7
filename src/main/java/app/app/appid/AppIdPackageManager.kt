/*
 * Wraps a PackageManager so that package lookups for this app report an extra application
 * meta-data entry carrying the HMS app id, and otherwise behaves like the wrapped manager. Every
 * override forwards to `base` with the same arguments. The only changed results come from
 * `getApplicationInfo` and the two `getPackageInfo` overloads, which route the returned
 * ApplicationInfo through `addAppIdMetaData` before handing it back. The added value is written
 * into the returned object in place, so callers read it through the normal `metaData` bundle. No
 * state is kept beyond the three constructor values, and no call order is required.
 */
package app.appid

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ChangedPackages
import android.content.pm.FeatureInfo
import android.content.pm.InstrumentationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.PermissionGroupInfo
import android.content.pm.PermissionInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.pm.SharedLibraryInfo
import android.content.pm.VersionedPackage
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.UserHandle
import kotlin.ReplaceWith

/**
 * `base` receives every call. `baseContext` is only read for its package name, which decides when
 * the `getPackageInfo` overloads inject. `appID` is the string written under the meta-data key.
 * The class extends `HiddenApiPackageManager` instead of PackageManager directly, so the overrides
 * below have to match whatever that type declares.
 */
class AppIdPackageManager(val baseContext: Context, val base: PackageManager, val appID: String) : HiddenApiPackageManager() {

    // Puts the HMS app id into the application's meta-data, when it has any.
    fun addAppIdMetaData(info: ApplicationInfo) {
        // The safe call makes this a no-op when the ApplicationInfo has no meta-data bundle. It
        // does not create one, so the key only shows up for apps whose lookup already returned
        // meta-data. When the key is already present, `putString` replaces its value with `appID`.
        // The bundle is changed in place, so the caller sees the value on the very object it was
        // given.
        info.metaData?.putString("com.huawei.hms.client.appid", appID)
    }

    /**
     * Pure pass-through to `base`: no argument is changed and nothing is cached. Most overrides
     * below follow this same pattern.
     */
    override fun addPackageToPreferred(packageName: String) {
        base.addPackageToPreferred(packageName)
    }

    override fun addPermission(info: PermissionInfo): Boolean {
        return base.addPermission(info)
    }

    override fun addPermissionAsync(info: PermissionInfo): Boolean {
        return base.addPermissionAsync(info)
    }

    override fun addPreferredActivity(
        filter: IntentFilter,
        iMatch: Int,
        set: Array<ComponentName>?,
        activity: ComponentName
    ) {
        base.addPreferredActivity(filter, iMatch, set, activity)
    }

    override fun canRequestPackageInstalls(): Boolean {
        return base.canRequestPackageInstalls()
    }

    /**
     * Arrays are passed straight to `base` and the returned array comes back as is, with no
     * copying or filtering here.
     */
    override fun canonicalToCurrentPackageNames(packageNames: Array<out String>): Array<String> {
        return base.canonicalToCurrentPackageNames(packageNames)
    }

    override fun checkPermission(permName: String, packageName: String): Int {
        return base.checkPermission(permName, packageName)
    }

    override fun checkSignatures(packageName1: String, packageName2: String): Int {
        return base.checkSignatures(packageName1, packageName2)
    }

    override fun clearInstantAppCookie() {
        base.clearInstantAppCookie()
    }

    override fun clearPackagePreferredActivities(packageName: String) {
        base.clearPackagePreferredActivities(packageName)
    }

    override fun currentToCanonicalPackageNames(packageNames: Array<out String>): Array<String> {
        return base.currentToCanonicalPackageNames(packageNames)
    }

    override fun extendVerificationTimeout(id: Int, verificationCodeAtTimeout: Int, millisecondsToDelay: Long) {
        base.extendVerificationTimeout(id, verificationCodeAtTimeout, millisecondsToDelay)
    }

    override fun getActivityBanner(activityName: ComponentName): Drawable? {
        return base.getActivityBanner(activityName)
    }

    /**
     * Overloads keyed by ComponentName and by Intent both exist; each forwards to the matching
     * overload on `base`, so neither falls back to the other.
     */
    override fun getActivityIcon(activityName: ComponentName): Drawable {
        return base.getActivityIcon(activityName)
    }

    override fun getActivityInfo(component: ComponentName, flags: Int): ActivityInfo {
        return base.getActivityInfo(component, flags)
    }

    override fun getActivityLogo(activityName: ComponentName): Drawable? {
        return base.getActivityLogo(activityName)
    }

    override fun getAllPermissionGroups(flags: Int): MutableList<PermissionGroupInfo> {
        return base.getAllPermissionGroups(flags)
    }

    override fun getApplicationBanner(info: ApplicationInfo): Drawable? {
        return base.getApplicationBanner(info)
    }

    override fun getApplicationEnabledSetting(packageName: String): Int {
        return base.getApplicationEnabledSetting(packageName)
    }

    override fun getApplicationIcon(info: ApplicationInfo): Drawable {
        return base.getApplicationIcon(info)
    }

    /**
     * Unlike the `getPackageInfo` overloads, this one injects for any package name, not only
     * `baseContext.packageName`. For example, with `baseContext.packageName` "com.example.host", a
     * lookup of "com.example.other" still gets the app id here when that app has meta-data.
     */
    override fun getApplicationInfo(packageName: String, flags: Int): ApplicationInfo {
        // If `base` throws (for example NameNotFoundException for an unknown package), the
        // exception leaves before `also` runs, so nothing is injected and the error reaches the
        // caller unchanged.
        return base.getApplicationInfo(packageName, flags)
            .also {
                // Runs on the object `base` returned, then `also` returns that same object, so the
                // caller receives the modified instance.
                addAppIdMetaData(it)
            }
    }

    override fun getApplicationLabel(info: ApplicationInfo): CharSequence {
        return base.getApplicationLabel(info)
    }

    override fun getApplicationLogo(info: ApplicationInfo): Drawable? {
        return base.getApplicationLogo(info)
    }

    override fun getChangedPackages(sequenceNumber: Int): ChangedPackages? {
        return base.getChangedPackages(sequenceNumber)
    }

    override fun getComponentEnabledSetting(componentName: ComponentName): Int {
        return base.getComponentEnabledSetting(componentName)
    }

    /**
     * `base.defaultActivityIcon` is Kotlin's property syntax for `base.getDefaultActivityIcon()`.
     * It calls the wrapped manager, not this override, so there is no recursion. The other
     * property-style reads below (`instantAppCookie`, `packageInstaller`,
     * `systemAvailableFeatures`, `isSafeMode` and so on) work the same way.
     */
    override fun getDefaultActivityIcon(): Drawable {
        return base.defaultActivityIcon
    }

    override fun getDrawable(packageName: String, resId: Int, appInfo: ApplicationInfo?): Drawable? {
        return base.getDrawable(packageName, resId, appInfo)
    }

    /**
     * The ApplicationInfo entries in this list are not passed through `addAppIdMetaData`, so the
     * app id shows up only through the single-package lookups.
     */
    override fun getInstalledApplications(flags: Int): MutableList<ApplicationInfo> {
        return base.getInstalledApplications(flags)
    }

    /**
     * Same as the list above: these PackageInfo entries keep the meta-data `base` gave them.
     */
    override fun getInstalledPackages(flags: Int): MutableList<PackageInfo> {
        return base.getInstalledPackages(flags)
    }

    override fun getInstallerPackageName(packageName: String): String? {
        return base.getInstallerPackageName(packageName)
    }

    override fun getInstantAppCookie(): ByteArray {
        return base.instantAppCookie
    }

    override fun getInstantAppCookieMaxBytes(): Int {
        return base.instantAppCookieMaxBytes
    }

    override fun getInstrumentationInfo(className: ComponentName, flags: Int): InstrumentationInfo {
        return base.getInstrumentationInfo(className, flags)
    }

    override fun getLaunchIntentForPackage(packageName: String): Intent? {
        return base.getLaunchIntentForPackage(packageName)
    }

    override fun getLeanbackLaunchIntentForPackage(packageName: String): Intent? {
        return base.getLeanbackLaunchIntentForPackage(packageName)
    }

    override fun getNameForUid(uid: Int): String? {
        return base.getNameForUid(uid)
    }

    override fun getPackageGids(packageName: String): IntArray {
        return base.getPackageGids(packageName)
    }

    /**
     * Injects only when the requested name equals this app's own package name. For example, with
     * `baseContext.packageName` "com.example.host", a call with "com.example.host" gets the app
     * id, while "com.example.other" comes back unchanged.
     */
    @Deprecated("Deprecated in Java")
    override fun getPackageInfo(packageName: String, flags: Int): PackageInfo {
        return base.getPackageInfo(packageName, flags)
            .also {
                // The comparison is exact string equality on package names, so any other package
                // is passed through untouched.
                if (packageName == baseContext.packageName) {
                    // `applicationInfo` on PackageInfo may be null. The safe call skips injection
                    // in that case, and `addAppIdMetaData` itself also skips when `metaData` is
                    // null. Injection therefore needs both values present.
                    it.applicationInfo?.also{
                        addAppIdMetaData(it)
                    }
                }
            }
    }

    override fun getPackageInstaller(): PackageInstaller {
        return base.packageInstaller
    }

    override fun getPackageUid(packageName: String, flags: Int): Int {
        return base.getPackageUid(packageName, flags)
    }

    override fun getPackagesForUid(uid: Int): Array<String>? {
        return base.getPackagesForUid(uid)
    }

    /**
     * Whatever PackageInfo objects `base` returns here are left without the injected entry.
     */
    override fun getPackagesHoldingPermissions(permissions: Array<out String>, flags: Int): MutableList<PackageInfo> {
        return base.getPackagesHoldingPermissions(permissions, flags)
    }

    override fun getPermissionGroupInfo(groupName: String, flags: Int): PermissionGroupInfo {
        return base.getPermissionGroupInfo(groupName, flags)
    }

    override fun getPermissionInfo(permName: String, flags: Int): PermissionInfo {
        return base.getPermissionInfo(permName, flags)
    }

    override fun getPreferredActivities(
        outFilters: MutableList<IntentFilter>,
        outActivities: MutableList<ComponentName>,
        packageName: String?
    ): Int {
        return base.getPreferredActivities(outFilters, outActivities, packageName)
    }

    override fun getPreferredPackages(flags: Int): MutableList<PackageInfo> {
        return base.getPreferredPackages(flags)
    }

    override fun getProviderInfo(component: ComponentName, flags: Int): ProviderInfo {
        return base.getProviderInfo(component, flags)
    }

    override fun getReceiverInfo(component: ComponentName, flags: Int): ActivityInfo {
        return base.getReceiverInfo(component, flags)
    }

    override fun getResourcesForActivity(activityName: ComponentName): Resources {
        return base.getResourcesForActivity(activityName)
    }

    /**
     * This method receives an ApplicationInfo from the caller, and it is handed to `base`
     * unmodified. Injection happens only in the lookup methods that return an ApplicationInfo.
     */
    override fun getResourcesForApplication(app: ApplicationInfo): Resources {
        return base.getResourcesForApplication(app)
    }

    override fun getServiceInfo(component: ComponentName, flags: Int): ServiceInfo {
        return base.getServiceInfo(component, flags)
    }

    override fun getSharedLibraries(flags: Int): MutableList<SharedLibraryInfo> {
        return base.getSharedLibraries(flags)
    }

    override fun getSystemAvailableFeatures(): Array<FeatureInfo?> {
        return base.systemAvailableFeatures
    }

    override fun getSystemSharedLibraryNames(): Array<String>? {
        return base.systemSharedLibraryNames
    }

    override fun getText(packageName: String, resid: Int, appInfo: ApplicationInfo?): CharSequence? {
        return base.getText(packageName, resid, appInfo)
    }

    /**
     * All four arguments, including the nullable `badgeLocation`, are forwarded as given. Any null
     * handling is left to `base`.
     */
    override fun getUserBadgedDrawableForDensity(
        drawable: Drawable,
        user: UserHandle,
        badgeLocation: Rect?,
        badgeDensity: Int
    ): Drawable {
        return base.getUserBadgedDrawableForDensity(drawable, user, badgeLocation, badgeDensity)
    }

    override fun getUserBadgedIcon(drawable: Drawable, user: UserHandle): Drawable {
        return base.getUserBadgedIcon(drawable, user)
    }

    override fun getUserBadgedLabel(label: CharSequence, user: UserHandle): CharSequence {
        return base.getUserBadgedLabel(label, user)
    }

    override fun getXml(packageName: String, resId: Int, appInfo: ApplicationInfo?): XmlResourceParser? {
        return base.getXml(packageName, resId, appInfo)
    }

    override fun hasSystemFeature(featureName: String): Boolean {
        return base.hasSystemFeature(featureName)
    }

    override fun isInstantApp(): Boolean {
        return base.isInstantApp
    }

    override fun isPermissionRevokedByPolicy(permName: String, packageName: String): Boolean {
        return base.isPermissionRevokedByPolicy(permName, packageName)
    }

    override fun isSafeMode(): Boolean {
        return base.isSafeMode
    }

    override fun queryBroadcastReceivers(intent: Intent, flags: Int): MutableList<ResolveInfo> {
        return base.queryBroadcastReceivers(intent, flags)
    }

    /**
     * `processName` may be null and is passed through. This wrapper does no filtering of the
     * result.
     */
    override fun queryContentProviders(
        processName: String?,
        uid: Int,
        flags: Int
    ): MutableList<ProviderInfo> {
        return base.queryContentProviders(processName, uid, flags)
    }

    override fun queryInstrumentation(targetPackage: String, flags: Int): MutableList<InstrumentationInfo> {
        return base.queryInstrumentation(targetPackage, flags)
    }

    override fun queryIntentActivities(intent: Intent, flags: Int): MutableList<ResolveInfo> {
        return base.queryIntentActivities(intent, flags)
    }

    override fun queryIntentActivityOptions(
        caller: ComponentName?,
        specifics: Array<out Intent>?,
        intent: Intent,
        flags: Int
    ): MutableList<ResolveInfo> {
        return base.queryIntentActivityOptions(caller, specifics, intent, flags)
    }

    override fun queryIntentContentProviders(intent: Intent, flags: Int): MutableList<ResolveInfo> {
        return base.queryIntentContentProviders(intent, flags)
    }

    override fun queryIntentServices(intent: Intent, flags: Int): MutableList<ResolveInfo> {
        return base.queryIntentServices(intent, flags)
    }

    override fun queryPermissionsByGroup(permissionGroup: String?, flags: Int): MutableList<PermissionInfo> {
        return base.queryPermissionsByGroup(permissionGroup, flags)
    }

    override fun removePackageFromPreferred(packageName: String) {
        base.removePackageFromPreferred(packageName)
    }

    override fun removePermission(permName: String) {
        base.removePermission(permName)
    }

    /**
     * A null result from `base` (no match) is returned as null.
     */
    override fun resolveActivity(intent: Intent, flags: Int): ResolveInfo? {
        return base.resolveActivity(intent, flags)
    }

    override fun resolveContentProvider(authority: String, flags: Int): ProviderInfo? {
        return base.resolveContentProvider(authority, flags)
    }

    override fun resolveService(intent: Intent, flags: Int): ResolveInfo? {
        return base.resolveService(intent, flags)
    }

    override fun setApplicationCategoryHint(packageName: String, categoryHint: Int) {
        base.setApplicationCategoryHint(packageName, categoryHint)
    }

    override fun setApplicationEnabledSetting(packageName: String, newState: Int, flags: Int) {
        base.setApplicationEnabledSetting(packageName, newState, flags)
    }

    override fun setComponentEnabledSetting(componentName: ComponentName, newState: Int, flags: Int) {
        base.setComponentEnabledSetting(componentName, newState, flags)
    }

    /**
     * Write-style calls like this one take effect on the wrapped manager. The wrapper keeps no
     * copy, so later reads through either object see the same result.
     */
    override fun setInstallerPackageName(targetPackage: String, installerPackageName: String?) {
        base.setInstallerPackageName(targetPackage, installerPackageName)
    }

    override fun updateInstantAppCookie(cookie: ByteArray?) {
        base.updateInstantAppCookie(cookie)
    }

    override fun verifyPendingInstall(id: Int, verificationCode: Int) {
        base.verifyPendingInstall(id, verificationCode)
    }

    /**
     * This overload compares signatures by uid rather than by package name. It forwards to the
     * matching `base` overload, just like the name-based version above.
     */
    override fun checkSignatures(uid1: Int, uid2: Int): Int {
        return base.checkSignatures(uid1, uid2)
    }

    override fun getActivityBanner(intent: Intent): Drawable? {
        return base.getActivityBanner(intent)
    }

    override fun getActivityIcon(intent: Intent): Drawable {
        return base.getActivityIcon(intent)
    }

    override fun getActivityLogo(intent: Intent): Drawable? {
        return base.getActivityLogo(intent)
    }

    override fun getApplicationBanner(packageName: String): Drawable? {
        return base.getApplicationBanner(packageName)
    }

    override fun getApplicationIcon(packageName: String): Drawable {
        return base.getApplicationIcon(packageName)
    }

    override fun getApplicationLogo(packageName: String): Drawable? {
        return base.getApplicationLogo(packageName)
    }

    /**
     * This overload takes flags, unlike the single-argument version above. Each forwards to its
     * own counterpart on `base`.
     */
    override fun getPackageGids(packageName: String, flags: Int): IntArray {
        return base.getPackageGids(packageName, flags)
    }

    override fun getResourcesForApplication(packageName: String): Resources {
        return base.getResourcesForApplication(packageName)
    }

    override fun hasSystemFeature(featureName: String, version: Int): Boolean {
        return base.hasSystemFeature(featureName, version)
    }

    override fun isInstantApp(packageName: String): Boolean {
        return base.isInstantApp(packageName)
    }

    /**
     * The `ReplaceWith` hint suggests calling `base` directly, but that would skip the injection
     * this override performs.
     */
    @Deprecated("Deprecated in Java", ReplaceWith("base.getPackageInfo(versionedPackage, flags)"))
    override fun getPackageInfo(versionedPackage: VersionedPackage, flags: Int): PackageInfo {
        // As with the name-based overload, an exception from `base` skips the `also` block
        // entirely.
        return base.getPackageInfo(versionedPackage, flags)
            .also {
                // Only the package name inside the VersionedPackage is compared. The version it
                // carries plays no part in deciding whether to inject.
                if (versionedPackage.packageName == baseContext.packageName) {
                    // The inner `it` shadows the outer PackageInfo `it`, so `addAppIdMetaData`
                    // receives the ApplicationInfo, not the PackageInfo.
                    it.applicationInfo?.also{
                        addAppIdMetaData(it)
                    }
                }
            }
    }
}
