/*
 * Checks the server for a newer build, downloads it and hands it to the system installer. check
 * reads version info on a worker thread and, only when the remote version code beats the installed
 * one, posts showDialog to the main thread through the shared handler. Accepting leads to
 * startDownload, which on Android 9 and later first asks for the install-unknown-apps permission,
 * then streams the APK into the cache directory while posting progress. The file goes to the
 * installer only after matchesInstalledApp confirms package name and signers; otherwise it is
 * deleted and a failure dialog shows.
 */
package com.eldevan.aidoctor2

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/** 检查并更新 App：发现新版本→下载 APK→弹系统安装界面。 */
object Updater {

    /**
     * Every dialog change from the worker threads is posted here, since windows may only be
     * touched on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** 静默检查，仅当服务器版本号更高时弹出更新提示；任何异常都忽略。 */
    fun check(activity: Activity) {
        Thread {
            try {
                val ctx = activity.applicationContext
                val http = OkHttpClient.Builder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .build()
                val req = Request.Builder()
                    .url("${Settings.baseUrl(ctx)}/api/app-version").get().build()
                http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) return@Thread
                    val obj = JSONObject(r.body!!.string())
                    if (!obj.optBoolean("available", false)) return@Thread
                    val remote = obj.optInt("version_code", 0)
                    val local = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
                    // E.g. remote 12 with installed 12 shows nothing, remote 13 shows the prompt;
                    // a missing version_code reads as 0 and never wins.
                    if (remote <= local) return@Thread
                    val name = obj.optString("version_name", "")
                    val note = obj.optString("note", "")
                    val force = obj.optBoolean("force", false)
                    // The activity may have finished or been recreated while the check ran.
                    handler.post { if (!activity.isFinishing && !activity.isDestroyed) showDialog(activity, name, note, force) }
                }
            } catch (e: Exception) { /* 网络等异常一律静默 */ }
        }.start()
    }

    private fun showDialog(activity: Activity, name: String, note: String, force: Boolean) {
        val b = AlertDialog.Builder(activity)
            .setTitle("发现新版本 v$name")
            .setMessage(if (note.isBlank()) "是否立即更新？" else note)
            .setPositiveButton("立即更新") { _, _ -> startDownload(activity) }
        // A forced update has no dismiss button and ignores back, so updating is the only choice
        // offered.
        if (force) b.setCancelable(false) else b.setNegativeButton("以后再说", null)
        b.show()
    }

    private fun startDownload(activity: Activity) {
        // Android 9+ 先检查"允许安装未知来源"权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity)
                .setTitle("需要安装权限")
                .setMessage("请允许本应用安装更新包（只需开启一次）")
                .setPositiveButton("去开启") { _, _ ->
                    activity.startActivity(
                        Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                            Uri.parse("package:${activity.packageName}"))
                    )
                }
                .setNegativeButton("取消", null)
                .show()
            return
        }

        // Built on the main thread before the worker starts and not cancelable, so it stays until
        // the success or failure post dismisses it.
        val pd = ProgressDialog(activity).apply {
            setTitle("正在下载更新")
            setMessage("0%")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setCancelable(false)
            show()
        }
        Thread {
            try {
                val ctx = activity.applicationContext
                val http = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build()
                val req = Request.Builder()
                    .url("${Settings.baseUrl(ctx)}/api/app-download").get().build()
                http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) throw Exception("下载失败（HTTP ${r.code}）")
                    // A missing body gives 0 and an unknown length gives -1; in both cases no
                    // progress is posted and the dialog stays at 0%.
                    val total = r.body?.contentLength() ?: 0L
                    // Fixed name in the cache directory, so each download overwrites the previous
                    // file.
                    val out = File(ctx.cacheDir, "family-doctor-update.apk")
                    FileOutputStream(out).use { fos ->
                        val src = r.body!!.byteStream()
                        val buf = ByteArray(65536)
                        var read: Long = 0
                        var n: Int
                        // read returns -1 at end of stream; each chunk of up to 64 KiB is written
                        // as it arrives.
                        while (src.read(buf).also { n = it } >= 0) {
                            fos.write(buf, 0, n)
                            read += n
                            if (total > 0) {
                                // Multiplying before dividing keeps integer precision: 32,768 of
                                // 65,536 bytes gives 3,276,800 / 65,536 = 50.
                                val pct = (read * 100 / total).toInt()
                                handler.post { pd.progress = pct; pd.setMessage("$pct%") }
                            }
                        }
                    }
                    // Runs after use has closed the output stream, so the package manager parses
                    // the complete file.
                    if (!matchesInstalledApp(ctx, out)) {
                        out.delete()
                        throw Exception("安装包校验失败，请稍后重试")
                    }
                    handler.post {
                        // A destroyed activity's windows are gone already, its dialog with them.
                        if (!activity.isDestroyed) pd.dismiss()
                        install(activity, out)
                    }
                }
            } catch (e: Exception) {
                // Every failure, including a failed check, closes the progress dialog and shows
                // the message, unless the activity is destroyed and its windows are gone.
                handler.post {
                    if (activity.isDestroyed) return@post
                    pd.dismiss()
                    AlertDialog.Builder(activity)
                        .setTitle("更新失败")
                        .setMessage(e.message ?: "下载失败，请稍后重试")
                        .setPositiveButton("知道了", null)
                        .show()
                }
            }
        }.start()
    }

    /** 安装包须与当前应用包名一致、签名证书一致。 */
    @Suppress("DEPRECATION")
    private fun matchesInstalledApp(ctx: Context, apk: File): Boolean {
        // True only when the archive parses, names this app's package and its signers match the
        // installed app; any null on the way or any exception yields false.
        val pm = ctx.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                if (archive.packageName != ctx.packageName) return false
                val archiveInfo = archive.signingInfo ?: return false
                // With key rotation the archive's whole certificate history is compared, so an
                // update signed with a newer key still lists the installed app's signer.
                val archiveCerts = (if (archiveInfo.hasPastSigningCertificates()) archiveInfo.signingCertificateHistory
                    else archiveInfo.apkContentsSigners) ?: return false
                val installedCerts = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners ?: return false
                // Every installed signer must appear among the archive's certificates; an empty
                // installed list fails rather than passing vacuously.
                installedCerts.isNotEmpty() && installedCerts.all { c -> archiveCerts.any { it == c } }
            } else {
                val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: return false
                if (archive.packageName != ctx.packageName) return false
                val archiveSigs = archive.signatures ?: return false
                val installedSigs = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
                    .signatures ?: return false
                // Before Android 9 the two signature sets must be equal, ignoring order and
                // duplicates.
                installedSigs.isNotEmpty() && archiveSigs.toSet() == installedSigs.toSet()
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun install(activity: Activity, apk: File) {
        // The installer cannot open a path in this app's private cache, so it gets a content URI;
        // the authority has to name the app's declared FileProvider.
        val uri = FileProvider.getUriForFile(
            activity, "com.eldevan.aidoctor2.fileprovider", apk)
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Lets the installer read that one URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            activity.startActivity(i)
        } catch (e: Exception) {
            AlertDialog.Builder(activity)
                .setTitle("无法打开安装器")
                .setMessage("请在文件管理器中手动安装：${apk.absolutePath}")
                .setPositiveButton("知道了", null)
                .show()
        }
    }
}
