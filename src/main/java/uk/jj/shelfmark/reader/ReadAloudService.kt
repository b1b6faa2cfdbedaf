package uk.jj.shelfmark.reader

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import uk.jj.shelfmark.R

/**
 * Foreground service that keeps read-aloud running in the background and shows a notification with a Stop action.
 * Companion API: [start]/[stop], and [onStopRequested] which is invoked when Stop is pressed.
 */
class ReadAloudService : Service() {

  companion object {
    private const val CHANNEL = "readaloud"
    private const val ACTION_STOP = "stop"

    /** Called when the user hits Stop in the notification. */
    var onStopRequested: (() -> Unit)? = null

    /** Start (or update the notification of) the foreground service for [title]. */
    fun start(context: Context, title: String, bookId: Long = -1): ComponentName? =
      context.startForegroundService(Intent(context, ReadAloudService::class.java).putExtra("title", title).putExtra("bookId", bookId))

    fun stop(context: Context) {
      context.stopService(Intent(context, ReadAloudService::class.java))
    }
  }

  private var wake: PowerManager.WakeLock? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The callback runs before stopSelf; with no callback set, the service still stops.
    if (intent?.action == ACTION_STOP) {
      onStopRequested?.invoke()
      stopSelf()
      return START_NOT_STICKY
    }
    val nm = getSystemService(NotificationManager::class.java)
    nm.createNotificationChannel(NotificationChannel(CHANNEL, "Read aloud", NotificationManager.IMPORTANCE_LOW))
    val openIntent = PendingIntent.getActivity(
      this, 0, Intent(this, ReaderActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(ReaderActivity.EXTRA_BOOK_ID, intent?.getLongExtra("bookId", -1L) ?: -1L),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val stopIntent = PendingIntent.getService(
      this, 1, Intent(this, ReadAloudService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE)
    val title = intent?.getStringExtra("title") ?: ""
    val notification = NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_book)
      .setContentTitle("Reading aloud")
      .setContentText(title)
      .setContentIntent(openIntent)
      .setOngoing(true)
      .addAction(0, "Stop", stopIntent)
      .build()
    // Must follow startForegroundService promptly or the system stops the app; the media-playback
    // type has to be declared for this service in the manifest.
    startForeground(42, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    // Hold a partial wake lock for the foreground session, bounded to four hours; released in onDestroy.
    if (wake == null) {
      val pm = getSystemService(PowerManager::class.java)
      wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "shelfmark:readaloud")
        .also { it.acquire(4 * 60 * 60_000L) }
    }
    // The service is not recreated after its process is killed; read-aloud must start it again.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // A timed lock that has already expired throws on release; that failure is ignored.
    runCatching { wake?.release() }
    wake = null
    super.onDestroy()
  }
}
