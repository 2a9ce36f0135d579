/*
 * Shows one download notification through a foreground service. updateProgress and complete only
 * start the service with a title and either a percent or a success flag. onStartCommand rebuilds
 * the notification under one fixed id, so each call replaces the one before. A call that carries
 * the success flag shows the final text, leaves the foreground while keeping that notification,
 * and stops the service.
 */
package com.caltador.launcher

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * 下载通知：下载进行中以前台服务显示标题与百分比，结束时留下成功或失败的通知并停止服务。
 */
class DownloadForegroundService : Service() {

  companion object {
    private const val CHANNEL_ID = "downloads"
    private const val NOTIFICATION_ID = 1001
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_PERCENT = "percent"
    private const val EXTRA_SUCCESS = "success"

    fun updateProgress(context: Context, title: String, percent: Int) {
      ContextCompat.startForegroundService(context, Intent(context, DownloadForegroundService::class.java)
        .putExtra(EXTRA_TITLE, title)
        .putExtra(EXTRA_PERCENT, percent))
    }

    fun complete(context: Context, title: String, success: Boolean) {
      ContextCompat.startForegroundService(context, Intent(context, DownloadForegroundService::class.java)
        .putExtra(EXTRA_TITLE, title)
        .putExtra(EXTRA_SUCCESS, success))
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager::class.java)
        ?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW))
    }
    val title = intent?.getStringExtra(EXTRA_TITLE).orEmpty()
    val builder = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
    // The presence of the success extra picks this branch, not its value, so complete with false
    // ends the same way.
    if (intent?.hasExtra(EXTRA_SUCCESS) == true) {
      // 结束前台状态但保留完成通知
      val success = intent.getBooleanExtra(EXTRA_SUCCESS, false)
      // startForeground is still called here because a service started with startForegroundService
      // must enter the foreground. DETACH then leaves this notification in place after the service
      // stops.
      startForeground(NOTIFICATION_ID, builder.setContentText(if (success) "下载完成" else "下载失败").setAutoCancel(true).build())
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
      // Stops the service only if no newer start request has arrived since this one.
      stopSelf(startId)
    } else {
      val percent = intent?.getIntExtra(EXTRA_PERCENT, 0) ?: 0
      startForeground(NOTIFICATION_ID, builder.setContentText("$percent%").setOngoing(true).setProgress(100, percent, false).build())
    }
    return START_NOT_STICKY
  }
}
