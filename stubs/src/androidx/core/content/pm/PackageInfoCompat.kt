// Stand-in for androidx.core's PackageInfoCompat (no registry here serves androidx.core).
package androidx.core.content.pm

import android.content.pm.PackageInfo
import android.os.Build

object PackageInfoCompat {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getLongVersionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
}
