/*
 * Builds and posts the app's notifications and toasts on three fixed channels: a debug alert, a
 * guide recommendation and a campaign reminder. Every public show overload fills a
 * NotificationCompat.Builder and ends in the private instance notify, which re-registers the
 * channels before posting. Guide notifications wait for two image lookups, the landscape picture
 * then the square icon, and post only when both complete. Campaign notifications get their icon
 * from an SVG file, a decoded bitmap or the app icon, in that order. The hint method moves toast
 * display onto the main thread, so it can be called from any thread.
 */
package com.dratetro.app.android.dratetro.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.annotation.IntRange
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.toBitmap

import com.caverock.androidsvg.SVG
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.core.utils.ImageUtils
import com.dratetro.base.data.FrontEndCampaign
import com.dratetro.cps.helper.LatLongUtils

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.FileInputStream

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset

import timber.log.Timber

@Keep
class NotificationProvider(private val context: Context) {
    /**
     * Without an explicit id, a random id over the whole Int range is drawn, so each such call
     * usually adds a separate notification. Posting again with the same tag and id pair replaces
     * the shown one, which the campaign and guide paths rely on.
     */
    private fun notify(notification: Notification, notificationId: Int = (Int.MIN_VALUE..Int.MAX_VALUE).random(), tag: String? = null) {
        Timber.tag(NotificationProvider::class.simpleName).v("Showing notification $notificationId")
        // On API 26 and later, a notification on a channel that has not been created is not shown,
        // so the channels are registered before every post.
        createNotificationChannels()
        NotificationManagerCompat.from(context).notify(tag, notificationId, notification)
    }

    private fun createNotificationChannels() {
        // Below API 26 there are no channels, and the importance comes from each builder's
        // priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Channels.values().forEach {
                val channel = NotificationChannel(it.id, context.getString(it.title), it.importance)
                channel.description = context.getString(it.description)
                NotificationManagerCompat.from(context).createNotificationChannel(channel)
            }
        }
    }

    /**
     * Importance is held to the platform range 1 to 5. GUIDE is low, CAMPAIGN is high and DEBUG is
     * the maximum.
     */
    enum class Channels(@StringRes internal val title: Int, @StringRes internal val description: Int, @IntRange(from = 1, to = 5) internal val importance: Int) {
        GUIDE(R.string.notification_channel_guide_title, R.string.notification_channel_guide_description, NotificationManagerCompat.IMPORTANCE_LOW),
        CAMPAIGN(R.string.notification_channel_campaign_title, R.string.notification_channel_campaign_description, NotificationManagerCompat.IMPORTANCE_HIGH),
        DEBUG(R.string.notification_channel_debug_title, R.string.notification_channel_debug_description, NotificationManagerCompat.IMPORTANCE_MAX);

        /**
         * The enum constant name is used as the channel id and as the group key passed to
         * setGroup. For GUIDE it is also the notification tag.
         */
        val id: String = name
    }

    companion object Builder {
        /**
         * The Single is used only to move the toast onto the Android main thread, because Toast
         * must be shown there. The result is ignored because the chain emits one value and
         * finishes.
         */
        fun hint(context: Context, text: String, @IntRange(from = 0, to = 1) toastLength: Int = Toast.LENGTH_SHORT) {
            @Suppress("CheckResult")
            Single
                .just(text)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { message -> showToast(context, toastLength, message) }
                .subscribe()
        }

        /**
         * Each call posts a new notification with a random id, so debug messages stack instead of
         * replacing each other. The text defaults to the title and is also shown expanded in
         * BigTextStyle.
         */
        fun show(context: Context, title: String, text: String = title) {
            val channel = Channels.DEBUG
            NotificationCompat.Builder(context, channel.id)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setGroup(channel.name)
                .setOnlyAlertOnce(false)
                .setShowWhen(true)
                .setWhen(org.threeten.bp.Instant.now().toEpochMilli())
                .setUsesChronometer(false)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .let { builder -> NotificationProvider(context).notify(builder.build()) }
        }

        /**
         * The notification is built here but posted only in notifyGuide, after both image steps
         * below have run.
         */
        fun show(context: Context, guide: Backend.GuideAbstract, intent: Intent) {
            val channel = Channels.GUIDE
            val builder = NotificationCompat.Builder(context, channel.id)
                .setContentTitle(context.getString(R.string.notification_title_named_guide_available, guide.guideName))
                .setContentText(context.getString(R.string.notification_text_named_guide_available))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .setGroup(channel.name)

            // The distance subtext is added only when the manager instance exists and has a
            // current position. Otherwise the notification has no subtext.
            DratetroManager.getInstance()?.position?.let { position ->
                builder.setSubText(Utils.getDistanceString(LatLongUtils.distance(position, guide.position)))
            }

            // Auto-cancel removes the notification when it is tapped. Alert-once keeps a repost
            // for the same guide from sounding again.
            builder
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)

            // Each image emitted changes the shared builder as a side effect: the landscape image
            // becomes the big picture and the square image becomes the large icon.
            val landscapeImageObservable = ImageProvider(context).getImageObservable(Tables.Images.Type.GUIDE_LANDSCAPE, guide.guideID, guide.guideID).doOnNext { resource -> setBigPicture(builder, context, resource) }
            val squareImageObservable = ImageProvider(context).getImageObservable(Tables.Images.Type.GUIDE_SQUARE, guide.guideID, guide.guideID).doOnNext { resource -> setLargeIconFromImage(builder, context, resource) }
            // The landscape stream must complete before the square stream starts, and the
            // notification is posted only after the square stream completes. An error in either
            // stream skips the post and only logs a warning.
            @Suppress("CheckResult")
            Completable.fromObservable(landscapeImageObservable).andThen(squareImageObservable).doOnComplete { notifyGuide(context, builder, guide) }.subscribe({}, { error -> Timber.tag(NotificationProvider::class.simpleName).w(error, "Guide notification not shown") })
        }

        fun show(context: Context, campaignEntry: FrontEndCampaign, triggerID: Int, triggerTimestamp: Instant? = null) {
            // The pair is null when the event has no tag. In that case the notification gets
            // neither a content intent nor the navigate action.
            val targetPendingIntent = campaignEntry.event.tag?.let { tagId ->
                Pair(
                    PendingIntent.getActivity(
                        context,
                        0,
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://cn.gt/$tagId")),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    ),
                    PendingIntent.getActivity(
                        context,
                        0,
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://cn.gt/$tagId")),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
            val channel = Channels.CAMPAIGN
            // The unsubscribe broadcast uses triggerID as its request code, so each trigger keeps
            // its own PendingIntent and does not overwrite another trigger's extras.
            val builder = NotificationCompat.Builder(context, channel.id)
                .setGroup(channel.name)
                .setAllowSystemGeneratedContextualActions(false)
                .setContentTitle(campaignEntry.event.name.ifBlank { null } ?: "Unnamed campaign")
                // First non-blank text: the campaign data, then its fallback, then a placeholder
                .setContentText(listOf(campaignEntry.event.data, campaignEntry.event.fallback, "Campaign without data").first { !it.isNullOrBlank() })
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(createLargeIcon(campaignEntry, context))
                .setOnlyAlertOnce(true)
                .addAction(
                    R.drawable.book,
                    context.getString(R.string.notification_campaign_action_unsubscribe),
                    PendingIntent.getBroadcast(context, triggerID, RepeatingCampaignEngine.unsubscribeIntent(context, triggerID), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                )
            // The first intent of the pair opens the tag's page when the notification body is
            // tapped.
            if (targetPendingIntent != null) builder.setContentIntent(targetPendingIntent.first)
            triggerTimestamp?.let { timestamp ->
                builder.setShowWhen(true)
                // The conversion goes through whole epoch seconds and drops the sub-second part.
                // For example, an instant at 1000.750 s becomes 1000000 ms.
                builder.setWhen(LocalDateTime.ofInstant(timestamp, ZoneOffset.UTC).toEpochSecond(ZoneOffset.UTC) * 1000)
            }
            // The second intent of the pair backs the navigate action button.
            targetPendingIntent?.second?.let { category ->
                builder.addAction(R.drawable.ic_beacon, context.getString(R.string.notification_campaign_action_navigate), category)
            }
            // The notification is posted with triggerID as its id and no tag, so a later show for
            // the same trigger replaces this one.
            builder.setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build().let { notification ->
                    NotificationProvider(context).notify(notification, triggerID)
                }
        }

        // Renders the campaign image as SVG, falling back to a plain bitmap decode and then to the app icon
        private fun createLargeIcon(campaignEntry: FrontEndCampaign, context: Context): Bitmap? {
            // The SVG is drawn onto a transparent ARGB bitmap sized to the system large-icon
            // dimensions. Any exception, such as a missing file or bad SVG, falls through to a
            // plain decode.
            val bitmap = try {
                SVG.getFromInputStream(campaignEntry.event.imageUri.let(::FileInputStream)).let {
                    Bitmap.createBitmap(
                        context.resources.getDimension(android.R.dimen.notification_large_icon_width).toInt(),
                        context.resources.getDimension(android.R.dimen.notification_large_icon_height).toInt(),
                        Bitmap.Config.ARGB_8888
                    ).apply {
                        Canvas(this).apply {
                            drawARGB(0, 0, 0, 0)
                            it.renderToCanvas(this)
                        }
                    }
                }
            } catch (e: Exception) {
                // If the file cannot be decoded, decodeFile returns null, which leads to the
                // app-icon fallback below.
                BitmapFactory.decodeFile(campaignEntry.event.imageUri)
            }
            return bitmap ?: AppCompatResources.getDrawable(context, R.drawable.ic_notification)?.toBitmap()
        }

        /**
         * The text is passed explicitly, so this call goes to the two-string overload with the
         * text equal to the title.
         */
        fun show(context: Context, title: String) = show(context, title, title)

        private fun showToast(context: Context, duration: Int, text: String) {
            Toast.makeText(context, text, duration).show()
        }

        /**
         * The landscape image is decoded from its file path and given 3 dp rounded corners before
         * it becomes the expanded picture.
         */
        private fun setBigPicture(builder: NotificationCompat.Builder, context: Context, resource: Frontend.ImageResource) {
            builder.setStyle(NotificationCompat.BigPictureStyle()
                .bigPicture(ImageUtils.getRoundedCornerBitmap(BitmapFactory.decodeFile(resource.uri), Utils.dipToPixels(context, 3f))))
        }

        /**
         * The square image gets a larger 5 dp corner radius than the landscape picture.
         */
        private fun setLargeIconFromImage(builder: NotificationCompat.Builder, context: Context, resource: Frontend.ImageResource) {
            builder.setLargeIcon(ImageUtils.getRoundedCornerBitmap(BitmapFactory.decodeFile(resource.uri), Utils.dipToPixels(context, 5f)))
        }

        /**
         * The tag is the GUIDE channel id and the id is guideID, so showing the same guide again
         * replaces its earlier notification.
         */
        private fun notifyGuide(context: Context, builder: NotificationCompat.Builder, guide: Backend.GuideAbstract) {
            NotificationProvider(context).notify(builder.build(), guide.guideID, Channels.GUIDE.id)
        }
    }
}
