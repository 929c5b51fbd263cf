/*
 * Polls a server for app updates and for new notices, jobs, doctors, gallery items and services,
 * and posts a system notification for each new item. Checks start from app start and resume, from
 * a repeating alarm that reaches the Alarm receiver, and from main-looper handler loops, including
 * the minute and five-minute loops inside the Svc foreground service. Each check runs on a new
 * thread, and list results come back through Cb or CbExtra. These compare the highest id against
 * one stored in the "alrelor_notify" preferences. onAppStart, onResumeCheck and Svc do nothing
 * until the "pp_v" preference in "tdc_prefs" is at least 1.
 */
package com.alrelor.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Background and foreground update checks with alarm and handler polling */
object Notify {
    /**
     * Channel id for every content and update notification. A channel's importance cannot be
     * changed after it is created, so a different importance would need a new id.
     */
    private const val CH = "alrelor_upd_v2"
    /**
     * The update notification always uses this id, so a later update notice replaces the earlier
     * one. It stays apart from the content ids 100–104 and the service id 105.
     */
    private const val NID_APK = 99

    /**
     * Set by onResumeCheck after its toast. As a plain field it goes back to false whenever the
     * process restarts.
     */
    private var shownOff = false
    /** The app-start polling loop's handler; a later start replaces its loop rather than adding one. */
    private var pollHd: Handler? = null

    @JvmStatic
    fun ensureChannel(ctx: Context) {
        // Channels exist only from API 26. Earlier versions post notifications without one, so
        // there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val ch = NotificationChannel(CH, "Updates", NotificationManager.IMPORTANCE_HIGH)
            ch.enableVibration(true)
            ch.enableLights(true)
            nm.createNotificationChannel(ch)
        } catch (e: Throwable) { }
    }

    @JvmStatic
    fun checkExtra(ctx: Context) {
        try {
            // The thread gets the application context, so a slow network call does not keep an
            // Activity alive. Running on a new thread also keeps the work off the caller's thread,
            // which matters when handler loops call this on the main looper.
            val a = ctx.applicationContext
            Thread(CheckExtra(a)).start()
        } catch (e: Throwable) { }
    }

    @JvmStatic
    fun checkUpdates(ctx: Context) {
        try {
            // Same threading as checkExtra, so Poll, Svc.Poll and the Alarm receiver can call this
            // from the main thread.
            val a = ctx.applicationContext
            Thread(Check(a)).start()
        } catch (e: Throwable) { }
    }

    /**
     * Runs one update check. It reads apk_ver and apk_url from settings.php, starts a download
     * when the version differs from the installed one, then requests notices and jobs whose
     * results go to Cb.
     */
    class Check(private val ctx: Context) : Runnable {
        override fun run() {
            var apkVersion = ""
            var apkUrl = ""
            var updateAvailable = false
            try {
                // Any failure here leaves updateAvailable false. The download is then skipped, but
                // the notice and job requests below still run.
                val o = Api.call("settings.php", "GET", null, null, false)
                apkVersion = o.optString("apk_ver", "")
                apkUrl = o.optString("apk_url", "")
                // Versions are compared only for inequality, not order. An installed "1.2" with
                // server "1.1" still counts as an update, and when ownVersion returns "" any
                // non-empty server version does.
                updateAvailable = apkVersion.isNotEmpty() && apkUrl.isNotEmpty() && apkVersion != ownVersion(ctx)
            } catch (e: Throwable) { }

            try {
                if (updateAvailable && apkUrl.isNotEmpty() && apkVersion.isNotEmpty()) {
                    updateNotify(ctx, apkVersion, apkUrl)
                }
            } catch (e: Throwable) { }

            try {
                // The kind tells Cb how to cast and store the result: 0 for notices under key n1,
                // 1 for jobs under j1.
                Api.getNotices(Cb(ctx, 0))
                Api.getJobs(Cb(ctx, 1))
            } catch (e: Throwable) { }
        }
    }

    /** Notifies when the highest id in the list is newer than the last one stored. */
    class Cb(private val ctx: Context, private val kind: Int) : Api.Cb<Any?> {
        /**
         * Finds the highest id and its title. Because the test is strict, ties keep the first
         * item. Example: ids 3, 7, 5 with 5 stored post a notification with the title of id 7,
         * then store 7.
         */
        override fun onOk(value: Any?) {
            try {
                if (kind == 0) {
                    // The cast is unchecked, so a list of another element type fails only when the
                    // loop reads an element. That failure, or a null value, is swallowed by the
                    // catch.
                    @Suppress("UNCHECKED_CAST")
                    val xs = value as List<Api.Notice>
                    var mx = 0
                    var title: String? = null
                    for (n in xs) if (n.id > mx) { mx = n.id; title = n.title }
                    // An empty list, or one whose ids are all 0 or below, stores nothing and posts
                    // nothing.
                    if (mx == 0) return
                    val p = ctx.getSharedPreferences("alrelor_notify", Context.MODE_PRIVATE)
                    val last = p.getInt("n1", 0)
                    // Only a strictly higher id notifies. On a first run last is 0, so any
                    // positive id notifies once.
                    if (mx > last) notifyContentId(ctx, "New notice posted", title, 100)
                    // The stored id is overwritten with the current maximum even when it is lower.
                    // Example: if id 7 disappears and the list tops out at 5, 5 is stored, and a
                    // later id 6 notifies.
                    p.edit().putInt("n1", mx).apply()
                } else {
                    @Suppress("UNCHECKED_CAST")
                    val xs = value as List<Api.Job>
                    var mx = 0
                    var title: String? = null
                    for (j in xs) if (j.id > mx) { mx = j.id; title = j.title }
                    if (mx == 0) return
                    val p = ctx.getSharedPreferences("alrelor_notify", Context.MODE_PRIVATE)
                    val key = "j1"
                    val last = p.getInt(key, 0)
                    // Jobs use notification id 101, so a newer job replaces the earlier job
                    // notification and leaves the notice one alone.
                    if (mx > last) notifyContentId(ctx, "New job posted", title, 101)
                    p.edit().putInt(key, mx).apply()
                }
            } catch (e: Throwable) { }
        }
        /**
         * Errors leave the stored id untouched, so the next successful check compares against the
         * same value.
         */
        override fun onErr(msg: String) { }
    }

    /**
     * Requests doctors, gallery items and services, whose results go to CbExtra with kinds 0, 1
     * and 2.
     */
    class CheckExtra(private val ctx: Context) : Runnable {
        override fun run() {
            try {
                Api.getDoctors(CbExtra(ctx, 0))
                Api.getGallery(CbExtra(ctx, 1))
                Api.getServices(CbExtra(ctx, 2))
            } catch (e: Throwable) { }
        }
    }

    /**
     * Applies Cb's highest-id rule to three more lists, each with its own key, notification id and
     * label field: doctors use d1, 102 and the name; gallery items use g1, 103 and the title;
     * services use s1, 104 and the name.
     */
    class CbExtra(private val ctx: Context, private val kind: Int) : Api.Cb<Any?> {
        override fun onOk(value: Any?) {
            try {
                when (kind) {
                    0 -> {
                        @Suppress("UNCHECKED_CAST")
                        val xs = value as List<Api.Doctor>
                        var mx = 0
                        var title: String? = null
                        for (d in xs) if (d.id > mx) { mx = d.id; title = d.name }
                        if (mx == 0) return
                        val p = ctx.getSharedPreferences("alrelor_notify", Context.MODE_PRIVATE)
                        val key = "d1"
                        val last = p.getInt(key, 0)
                        if (mx > last) notifyContentId(ctx, "New doctor added", title, 102)
                        p.edit().putInt(key, mx).apply()
                    }
                    1 -> {
                        @Suppress("UNCHECKED_CAST")
                        val xs = value as List<Api.GalleryItem>
                        var mx = 0
                        var title: String? = null
                        for (g in xs) if (g.id > mx) { mx = g.id; title = g.title }
                        if (mx == 0) return
                        val p = ctx.getSharedPreferences("alrelor_notify", Context.MODE_PRIVATE)
                        val key = "g1"
                        val last = p.getInt(key, 0)
                        if (mx > last) notifyContentId(ctx, "New gallery post", title, 103)
                        p.edit().putInt(key, mx).apply()
                    }
                    2 -> {
                        @Suppress("UNCHECKED_CAST")
                        val xs = value as List<Api.Service>
                        var mx = 0
                        var title: String? = null
                        for (sv in xs) if (sv.id > mx) { mx = sv.id; title = sv.name }
                        if (mx == 0) return
                        val p = ctx.getSharedPreferences("alrelor_notify", Context.MODE_PRIVATE)
                        val key = "s1"
                        val last = p.getInt(key, 0)
                        if (mx > last) notifyContentId(ctx, "New service added", title, 104)
                        p.edit().putInt(key, mx).apply()
                    }
                }
            } catch (e: Throwable) { }
        }
        override fun onErr(msg: String) { }
    }

    @JvmStatic
    fun updateNotify(ctx: Context, version: String, url: String) {
        try {
            val p = ctx.getSharedPreferences("alrelor_notify", Context.MODE_PRIVATE)
            val key = "dl_$version"
            // A nonzero dl_<version> flag means this version was already enqueued. After 2.0 is
            // enqueued, every later check for 2.0 returns here, while 2.1 uses a new key.
            if (p.getInt(key, 0) != 0) return
            // A URL rejected by Sec.isSafeUpdateUrl is dropped without setting the flag, so every
            // check tests it again.
            if (!Sec.isSafeUpdateUrl(url)) return
            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val req = DownloadManager.Request(Uri.parse(url))
            req.setTitle(version)
            // The system shows progress and a completion notification for the download, which the
            // text posted below points the user to.
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            req.setMimeType("application/vnd.android.package-archive")
            req.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "ExampleCare_$version.apk"
            )
            dm.enqueue(req)
            // The flag is written only after enqueue returns. If enqueue throws, the flag stays
            // unset and the next check retries.
            p.edit().putInt(key, 1).apply()
            notifyContent(ctx, "App update available",
                "Version $version — download started. Install from Notifications or Downloads folder.")
        } catch (e: Throwable) { }
    }

    @JvmStatic
    fun ownVersion(ctx: Context): String {
        // Returns "" when the package info cannot be read or has no versionName.
        return try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            pi.versionName ?: ""
        } catch (e: Throwable) { "" }
    }

    @JvmStatic
    private fun permOk(ctx: Context): Boolean {
        // Any failure counts as disabled, so callers skip posting.
        return try {
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        } catch (e: Throwable) { false }
    }

    @JvmStatic
    fun requestPerm(ctx: Context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so nothing is requested
        // before that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val ok = ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!ok) {
            try {
                // The cast needs an Activity. With any other context it throws, and the catch
                // skips the request.
                ActivityCompat.requestPermissions(
                    ctx as Activity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    1001
                )
            } catch (e: Throwable) { }
        }
    }

    @JvmStatic
    fun notifyContent(ctx: Context, title: String, text: String?) {
        try {
            // Nothing is posted while notifications are disabled. The update text is dropped, not
            // queued.
            if (!permOk(ctx)) return
            val b = NotificationCompat.Builder(ctx, CH)
                .setSmallIcon(ctx.applicationInfo.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
            val open = Intent(ctx.applicationContext, MainActivity::class.java)
            // Tapping opens MainActivity. Because every call uses request code 0 with
            // FLAG_UPDATE_CURRENT, all content notifications share one PendingIntent.
            // FLAG_IMMUTABLE is required from API 31.
            val piOpen = PendingIntent.getActivity(
                ctx.applicationContext, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            b.setContentIntent(piOpen)
            NotificationManagerCompat.from(ctx).notify(NID_APK, b.build())
        } catch (e: Throwable) { }
    }

    @JvmStatic
    fun notifyContentId(ctx: Context, title: String, text: String?, nid: Int) {
        try {
            if (!permOk(ctx)) return
            // Builds the same notification as notifyContent, except the caller picks the id. Each
            // content kind therefore replaces only its own previous notification.
            val b = NotificationCompat.Builder(ctx, CH)
                .setSmallIcon(ctx.applicationInfo.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
            val open = Intent(ctx.applicationContext, MainActivity::class.java)
            val piOpen = PendingIntent.getActivity(
                ctx.applicationContext, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            b.setContentIntent(piOpen)
            NotificationManagerCompat.from(ctx).notify(nid, b.build())
        } catch (e: Throwable) { }
    }

    @JvmStatic
    fun scheduleAlarm(ctx: Context) {
        try {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val i = Intent(ctx.applicationContext, Alarm::class.java)
            // Request code 77 with the same intent yields the same PendingIntent on every call, so
            // AlarmManager replaces the existing alarm instead of adding one.
            val pi = PendingIntent.getBroadcast(
                ctx.applicationContext, 77, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // RTC does not wake the device. The first check comes about ten minutes from now, then
            // roughly every fifteen minutes, and the system may batch or shift these times.
            am.setInexactRepeating(
                AlarmManager.RTC,
                System.currentTimeMillis() + 10 * 60_000L,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                pi
            )
        } catch (e: Throwable) { }
    }

    class Alarm : BroadcastReceiver() {
        /**
         * Runs on the main thread. checkUpdates moves the work to a new thread, so the receiver
         * returns at once.
         */
        override fun onReceive(ctx: Context, intent: Intent) { checkUpdates(ctx) }
    }

    class Boot : BroadcastReceiver() {
        /**
         * Rearms the alarm and restarts the service after a boot. This receiver does not check
         * pp_v, though Svc does.
         */
        override fun onReceive(ctx: Context, intent: Intent) {
            scheduleAlarm(ctx)
            startSvc(ctx)
        }
    }

    @JvmStatic
    fun startSvc(ctx: Context) {
        try {
            val a = ctx.applicationContext
            val i = Intent(a, Svc::class.java)
            // From API 26, startForegroundService obliges the service to call startForeground soon
            // after starting. Svc does this in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                a.startForegroundService(i)
            } else {
                a.startService(i)
            }
        } catch (e: Throwable) { }
    }

    @JvmStatic
    fun onAppStart(ctx: Context) {
        val p = ctx.getSharedPreferences("tdc_prefs", Context.MODE_PRIVATE)
        if (p.getInt("pp_v", 0) < 1) return
        // The channel is created before the check thread starts, so notifications from that check
        // have a channel.
        ensureChannel(ctx)
        requestPerm(ctx)
        // This check runs immediately, while startPolling waits 60 seconds before its first one.
        checkUpdates(ctx)
        startPolling(ctx)
        scheduleAlarm(ctx)
        startSvc(ctx)
    }

    @JvmStatic
    fun onResumeCheck(ctx: Context) {
        val p = ctx.getSharedPreferences("tdc_prefs", Context.MODE_PRIVATE)
        if (p.getInt("pp_v", 0) < 1) return
        // On API 33 and later, this asks again on each resume while the permission is missing.
        requestPerm(ctx)
        // hint about disabled notifications only once per process
        if (!permOk(ctx) && !shownOff) {
            shownOff = true
            try {
                Toast.makeText(
                    ctx,
                    "Notifications are turned OFF — enable them: Settings > Apps > Example Care > Notifications",
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: Throwable) { }
        }
        checkUpdates(ctx)
    }

    @JvmStatic
    fun startPolling(ctx: Context) {
        try {
            // removeCallbacksAndMessages(null) clears only what was posted through that Handler
            // instance. The old loop stops, while Svc's loops on the same main looper keep
            // running.
            pollHd?.removeCallbacksAndMessages(null)
            val hd = Handler(Looper.getMainLooper()); pollHd = hd
            val a = ctx.applicationContext
            hd.postDelayed(Poll(a, hd), 60_000L)
        } catch (e: Throwable) { }
    }

    /**
     * Reposts itself on hd, so the loop lasts until startPolling clears that handler or the
     * process ends.
     */
    class Poll(private val ctx: Context, private val hd: Handler) : Runnable {
        override fun run() {
            try {
                checkUpdates(ctx)
                // checkUpdates catches its own errors, so this repost is always reached.
                hd.postDelayed(this, 60_000L)
            } catch (e: Throwable) { }
        }
    }

    /**
     * The repost sits outside the try, so a failing checkExtra does not end the five-minute loop.
     * With a null handler it runs just once.
     */
    class PollExtra(private val ctx: Context, private val hd: Handler?) : Runnable {
        override fun run() {
            try {
                checkExtra(ctx)
            } catch (e: Throwable) { }
            hd?.postDelayed(this, 300_000L)
        }
    }

    /**
     * Foreground service that keeps the update and extra-content loops running on its own
     * main-looper handler.
     */
    class Svc : Service() {
        private var hd: Handler? = null

        override fun onBind(intent: Intent?): IBinder? = null

        override fun onCreate() {
            super.onCreate()
            hd = Handler(Looper.getMainLooper())
        }

        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            val p = getSharedPreferences("tdc_prefs", Context.MODE_PRIVATE)
            // Started with startForegroundService, it must go foreground even when it stops at once.
            if (p.getInt("pp_v", 0) < 1) { goForeground(); stopSelf(); return START_STICKY_COMPATIBILITY }
            goForeground()
            hd?.let {
                val ax = applicationContext
                // A repeated start replaces the two loops rather than adding another pair.
                it.removeCallbacksAndMessages(null)
                // Inside Svc, Poll resolves to the nested Svc.Poll, not Notify.Poll. The first
                // update check comes after 60 seconds and the first extra check after 300 seconds.
                it.postDelayed(Poll(this, it), 60_000L)
                it.postDelayed(PollExtra(ax, it), 300_000L)
            }
            // START_STICKY asks the system to recreate the service after it is killed.
            // onStartCommand then runs again with a null intent and restarts both loops.
            return START_STICKY
        }

        override fun onDestroy() {
            // Stops both loops so they do not keep posting checks after the service is gone.
            hd?.removeCallbacksAndMessages(null)
            super.onDestroy()
        }

        private fun goForeground() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // A minimum-importance channel keeps the ongoing notification quiet. The older
                    // service channel is deleted, so only this one remains.
                    val ch = NotificationChannel(
                        "alrelor_svc2", "Background", NotificationManager.IMPORTANCE_MIN
                    )
                    ch.setShowBadge(false)
                    nm.createNotificationChannel(ch)
                    nm.deleteNotificationChannel("alrelor_svc")
                }
                val b = NotificationCompat.Builder(this, "alrelor_svc2")
                    .setSmallIcon(applicationInfo.icon)
                    .setContentTitle("Example Care")
                    .setContentText("")
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build()
                // From API 29, the three-argument form also declares the foreground service type.
                // Id 105 stays apart from the content ids 99–104, so they never replace this
                // notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(105, b, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } else {
                    startForeground(105, b)
                }
            } catch (e: Throwable) { }
        }

        /**
         * Keeps only the application context. Like PollExtra, it reposts outside the try, so it
         * keeps checking every 60 seconds while the handler is set.
         */
        class Poll(svc: Svc, private val hd: Handler?) : Runnable {
            private val ctx: Context = svc.applicationContext
            override fun run() {
                try {
                    checkUpdates(ctx)
                } catch (e: Throwable) { }
                hd?.postDelayed(this, 60_000L)
            }
        }
    }
}
