/*
 * Registers the notification channel groups and channels with the system NotificationManager and
 * removes any that are no longer defined. maybeDefineNotificationChannels builds an instance and
 * defines the groups first and then the channels, because channels refer to group ids. Each pass
 * reads what the system already holds, reuses existing objects or creates new ones, submits the
 * full set, and then deletes ids that are not in that set.
 */
package capture.app.service;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.Nullable;

import capture.app.App;
import capture.app.R;
import capture.lib.util.async.AsyncResult;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines our notification channels (and channel groups).
 */
public class NotificationChannels {
  private final Context ctx;
  private final NotificationManager nm;

  private NotificationChannels(Context ctx, NotificationManager nm) {
    this.ctx = ctx;
    this.nm = nm;
  }

  /**
   * An existing group object is reused as it is, so its displayed name is not refreshed from
   * resources. Groups the system knows of but that are not listed here are deleted after the
   * create call.
   */
  private void defineNotificationChannelGroups() {
    ImmutableMap<String, NotificationChannelGroup> currGroupsById = getCurrGroupsById(nm);
    Map<String, NotificationChannelGroup> groups = new HashMap<>();
    groups.put(Group.ALBUMS, ensureGroupDefined(currGroupsById, Group.ALBUMS, R.string.Notification_ChannelGroupName_Albums));
    groups.put(Group.PHOTOS, ensureGroupDefined(currGroupsById, Group.PHOTOS, R.string.Notification_ChannelGroupName_Photos));
    nm.createNotificationChannelGroups(ImmutableList.copyOf(groups.values()));
    for (String groupId : currGroupsById.keySet()) {
      if (!groups.containsKey(groupId)) {
        nm.deleteNotificationChannelGroup(groupId);
      }
    }
  }

  /**
   * Group ids are string constants inside an annotation, which also marks parameters that take one
   * of these ids.
   */
  @interface Group {
    String ALBUMS = "capture.group.albums";
    String PHOTOS = "capture.group.photos";
  }

  /**
   * Source-only marker for parameters that take an importance level from NotificationManager; it
   * declares no values of its own.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Importance {}

  /**
   * ImmutableMap.Builder.build throws IllegalArgumentException on a duplicate key, so the same
   * group id reported twice would throw here.
   */
  private static ImmutableMap<String, NotificationChannelGroup> getCurrGroupsById(NotificationManager nm) {
    List<NotificationChannelGroup> groups = nm.getNotificationChannelGroups();
    ImmutableMap.Builder<String, NotificationChannelGroup> builder = ImmutableMap.builder();
    for (NotificationChannelGroup group : groups) {
      builder.put(group.getId(), group);
    }
    return builder.build();
  }

  /**
   * Keys the channel definitions by id so they can be compared against what the system already
   * has.
   */
  private void defineNotificationChannels(Context ctx) {
    ImmutableMap<String, NotificationChannel> currChannelsById = getCurrChannelsById(nm);

    // gather builds an ImmutableMap, so two definitions that share a channel id make build throw.
    ImmutableMap<String, NotificationChannel> channelsById = gather(
        // Channels (not associated with a group):
        ensureDefined(currChannelsById, null, "capture.default", NotificationManager.IMPORTANCE_DEFAULT, R.string.Notification_ChannelName_General),
        ensureDefined(currChannelsById, null, "promotional", NotificationManager.IMPORTANCE_DEFAULT, R.string.Notification_ChannelName_Promotional),
        ensureDefined(currChannelsById, null, "capture.service", NotificationManager.IMPORTANCE_DEFAULT, R.string.Notification_ChannelName_Service),
        ensureDefined(currChannelsById, null, "capture.account", NotificationManager.IMPORTANCE_DEFAULT, R.string.Notification_ChannelName_Account),
        ensureDefined(currChannelsById, null, "capture.freeUpSpace", NotificationManager.IMPORTANCE_DEFAULT, R.string.Notification_ChannelName_FreeUpSpace),
        // Photos:
        ensureDefined(currChannelsById, Group.PHOTOS, "capture.photoDownloads", NotificationManager.IMPORTANCE_DEFAULT, R.string.Notification_ChannelName_PhotoDownloads),
        ensureDefined(currChannelsById, Group.PHOTOS, "capture.photoUploads", NotificationManager.IMPORTANCE_LOW, R.string.Notification_ChannelName_PhotoUploads),
        // Albums:
        ensureDefined(currChannelsById, Group.ALBUMS, "capture.albums.subscribers", NotificationManager.IMPORTANCE_DEFAULT, R.string.Notification_ChannelName_Subscribers),
        ensureDefined(currChannelsById, Group.ALBUMS, "capture.albums.commentsAndReactions", NotificationManager.IMPORTANCE_HIGH, R.string.Notification_ChannelName_Comments),
        ensureDefined(currChannelsById, Group.ALBUMS, "capture.albums.photosAdded", NotificationManager.IMPORTANCE_DEFAULT, R.string.Notification_ChannelName_PhotosAdded));
    nm.createNotificationChannels(ImmutableList.copyOf(channelsById.values()));

    // Delete any unnecessary channels:
    for (String id : currChannelsById.keySet()) {
      // Each delete runs on the shared thread pool and any failure is only logged, so one failed
      // delete neither stops the loop nor reaches the caller.
      if (!channelsById.containsKey(id)) {
        AsyncResult.onExecutor(App.getServiceProvider(ctx).getThreadPoolExecutor(), () -> {
          nm.deleteNotificationChannel(id);
          return null;
        }).logException("Failed to delete notification channel " + id + "!");
      }
    }
  }

  private ImmutableMap<String, NotificationChannel> gather(NotificationChannel... channels) {
    ImmutableMap.Builder<String, NotificationChannel> builder = ImmutableMap.builder();
    for (NotificationChannel channel : channels) {
      builder.put(channel.getId(), channel);
    }
    return builder.build();
  }

  private static ImmutableMap<String, NotificationChannel> getCurrChannelsById(NotificationManager nm) {
    List<NotificationChannel> channels = nm.getNotificationChannels();
    ImmutableMap.Builder<String, NotificationChannel> builder = ImmutableMap.builder();
    for (NotificationChannel channel : channels) {
      builder.put(channel.getId(), channel);
    }
    return builder.build();
  }

  /**
   * Returns the system's existing group when there is one; otherwise creates a group named from
   * the string resource.
   */
  private NotificationChannelGroup ensureGroupDefined(
      ImmutableMap<String, NotificationChannelGroup> currGroupsById, 
      @Group String groupId, 
      int name) {
    NotificationChannelGroup res = currGroupsById.get(groupId);
    if (res == null) {
      res = new NotificationChannelGroup(groupId, ctx.getString(name));
    }
    return res;
  }

  /**
   * An existing channel keeps its name but gets the given importance. A group is set only when
   * groupId is non-null. Every channel gets the same light color, lights on, vibration off and
   * badges on.
   */
  private NotificationChannel ensureDefined(
      ImmutableMap<String, NotificationChannel> currChannelsById, 
      @Nullable @Group String groupId, 
      String channelId, 
      @Importance int importance, 
      int name) {
    NotificationChannel res = currChannelsById.get(channelId);
    if (res == null) {
      res = new NotificationChannel(channelId, ctx.getString(name), importance);
    } else {
      res.setImportance(importance);
    }
    if (groupId != null) {
      res.setGroup(groupId);
    }
    res.setLightColor(ctx.getColor(R.color.CaptureBlue500));
    res.enableLights(true);
    res.enableVibration(false);
    res.setShowBadge(true);
    return res;
  }

  /**
   * Entry point. Groups are defined before channels so that the group ids passed to setGroup
   * already exist.
   */
  public static void maybeDefineNotificationChannels(Context ctx) {
    NotificationChannels channels = new NotificationChannels(
        ctx, (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    channels.defineNotificationChannelGroups();
    channels.defineNotificationChannels(ctx);
  }  
}
