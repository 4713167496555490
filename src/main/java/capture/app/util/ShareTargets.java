/*
 * Builds the rows of a share sheet for an album link and serves them to a RecyclerView.
 * setUpShareTargets asks the package manager for activities that accept plain-text ACTION_SEND and
 * sorts them with ORDERING. It keeps up to maxAppsShown distinct labels, then appends a
 * copy-to-clipboard row and a "More" row that opens the system share sheet. Each row is an Entry
 * whose click listener performs the share. Adapter reads the shared entries list and Holder binds
 * one Entry per row, so nothing shows until setUpShareTargets has run.
 */
package capture.app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.RequestCode;
import capture.lib.CaptureStrings;
import capture.lib.analytics.Analytics;
import capture.lib.analytics.ContextEvent;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.AppSettingsUtil;
import capture.lib.util.CaptureShareUtil;
import capture.lib.views.gamified.GamifiedOnboardingBinder;

import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles generating the list of known applications which the user can share a url with, as well as
 * handling the case that a url should be copied to the clip board
 */
public class ShareTargets {

    private static final String PACKAGE_NAME_FACEBOOK = "com.facebook.katana";
    private static final String PACKAGE_NAME_FACEBOOK_MESSENGER = "com.facebook.orca";
    private static final String PACKAGE_NAME_SNAPCHAT = "com.snapchat.android";
    private static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
    private static final String PACKAGE_NAME_VIBER = "com.viber.voip";
    private static final String PACKAGE_NAME_LINE = "jp.naver.line.android";
    private static final String PACKAGE_NAME_HANGOUTS = "com.google.android.talk";
    private static final String PACKAGE_NAME_SLACK = "com.Slack";
    private static final String PACKAGE_NAME_GMAIL = "com.google.android.gm";
    private static final String PACKAGE_NAME_BLUETOOTH = "com.android.bluetooth";

    private static final String CLIPBOARD_GOOGLE_DRIVE = "com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity";

    private FragmentActivity activity;
    private LayoutInflater inflater;
    /**
     * Chooses which analytics event each click reports and, for the clipboard row, whether the
     * onboarding completion is recorded.
     */
    private boolean isShareSuccessPrompt;
    /**
     * Run only by the clipboard row after it copies the link; the app rows and the More row do not
     * call it.
     */
    private Runnable exiter;
    /**
     * Cap on app rows only; the clipboard and More rows are added on top, so a value of 4 gives up
     * to 6 rows.
     */
    private int maxAppsShown;

    /**
     * Replaced by a new list on each setUpShareTargets call; Adapter reads this field when it
     * binds, so the swap shows only after notifyDataSetChanged.
     */
    private List<Entry> entries = new ArrayList<>();
    private Adapter adapter;
    /**
     * Lazily filled cache of the default SMS app's package; see getSmsPackageName.
     */
    private String smsPackageName;
    private Analytics analytics;
    private AppSettingsService appSettingsService;

    public ShareTargets(
        final FragmentActivity activity,
        final LayoutInflater inflater,
        final boolean isShareSuccessPrompt,
        final Runnable exiter,
        final int maxAppsShown) {
        this.activity = activity;
        this.inflater = inflater;
        this.isShareSuccessPrompt = isShareSuccessPrompt;
        this.exiter = exiter;
        this.maxAppsShown = maxAppsShown;

        analytics = App.getServiceProvider(activity).getAnalytics();
        appSettingsService = App.getServiceProvider(activity).getAppSettingsService();
        adapter = new Adapter();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Rebuilds entries for one album link and refreshes the adapter; app rows send text built from
     * albumName and url, while the clipboard row copies only the url.
     */
    public void setUpShareTargets(String url, String albumName) {
        //
        // Query for registered share targets
        //

        final String shareMessage = CaptureShareUtil.generateShareTextForAlbum(albumName, url);
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager packageManager = activity.getPackageManager();
        // An empty result still yields the clipboard and More rows.
        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);

        Ordering<ResolveInfo> appComparator = ORDERING;
        // sortedCopy returns a new list and leaves apps as it was; favored messaging apps come
        // first.
        List<ResolveInfo> orderedApps = appComparator.sortedCopy(apps);

        entries = new ArrayList<>();

        for (final ResolveInfo app : orderedApps) {
            Drawable icon = app.loadIcon(packageManager);
            CharSequence label = app.loadLabel(packageManager);

            // The intent is built on each click and limited to this app's package, so the share
            // goes straight to the chosen app.
            final Entry entry = new Entry(icon, label, view -> {
                Intent appShareIntent = new Intent(Intent.ACTION_SEND);
                appShareIntent.setType("text/plain");
                appShareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                String packageName = getPackageName(app);
                appShareIntent.setPackage(packageName);

                if (isShareSuccessPrompt) {
                    analytics.createSharedAlbumShareSuccess(packageName);
                } else {
                    analytics.shareExisting(packageName);
                }
                // Unlike the clipboard row, app rows record the onboarding completion whether or
                // not this is the success prompt.
                AppSettingsUtil.addToSet(
                    appSettingsService,
                    "gamifiedOnboardingCompletions",
                    GamifiedOnboardingBinder.Completion.ALBUM_SHARE.name());
                analytics.getContext(ContextEvent.ALBUM_SUMMARY)
                    .increment(ContextEvent.AlbumSummary.N_TIMES_SHARED);

                // Does not call exiter, so the sheet stays as it is while the chosen app runs.
                activity.startActivityForResult(appShareIntent, RequestCode.IGNORED);
            });

            // if there isn't already an entry with this label, then add it.
            if (entries.stream().noneMatch(e -> TextUtils.equals(e.label, entry.label))) {
                // Duplicates are decided by label, not package, so two activities with the same
                // label give one row; a skipped duplicate does not end the loop.
                entries.add(entry);
            }
            // Checked after each add, so the loop stops once the cap is reached; with maxAppsShown
            // 0 the first app is still added before the break.
            if (entries.size() >= maxAppsShown) {
                break;
            }
        }
        entries.add(
            new Entry(
                ContextCompat.getDrawable(activity, R.drawable.cptr_copy_to_clipboard),
                CaptureStrings.getString("Album_CopyToClipBoard"),
                view -> {
                    ClipboardManager clipboardManager =
                        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the bare url, not shareMessage, with a null clip label.
                    ClipData data = ClipData.newPlainText(null, url);
                    clipboardManager.setPrimaryClip(data);

                    if (isShareSuccessPrompt) {
                        analytics.createSharedAlbumShareSuccess("Copy to clipboard");
                        AppSettingsUtil.addToSet(
                            appSettingsService,
                            "gamifiedOnboardingCompletions",
                            GamifiedOnboardingBinder.Completion.ALBUM_SHARE.name());
                    } else {
                        analytics.shareExisting("Copy to clipboard");
                    }

                    toastCopiedToClipboard();
                    exiter.run();
                }));
        entries.add(
            new Entry(
                ContextCompat.getDrawable(activity, R.drawable.cptr_more_icon),
                CaptureStrings.getString("Generic_More"),
                view -> displayNativeShare(shareMessage)));

        // Needed because entries was replaced wholesale; without it the RecyclerView keeps the old
        // count and rows.
        adapter.notifyDataSetChanged();
    }

    /**
     * One row: what it shows and what a tap does; the listener holds all of the share logic.
     */
    private class Entry {
        Drawable icon;
        CharSequence label;
        View.OnClickListener clickListener;

        public Entry(Drawable icon, CharSequence label, View.OnClickListener clickListener) {
            this.icon = icon;
            this.label = label;
            this.clickListener = clickListener;
        }
    }

    /**
     * The private constructor means only ShareTargets creates it; item count and content follow
     * whatever list entries points to at the moment.
     */
    public class Adapter extends RecyclerView.Adapter<Holder> {
        private Adapter() {}

        @Override
        public ShareTargets.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ShareTargets.Holder(parent);
        }

        @Override
        public void onBindViewHolder(ShareTargets.Holder holder, int position) {
            holder.bind(entries.get(position));
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView label;
        protected Entry entry;

        Holder(ViewGroup parent) {
            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            super(inflater.inflate(R.layout.view_holder_share_app, parent, false));
            this.icon = (ImageView) itemView.findViewById(R.id.icon);
            this.label = (TextView) itemView.findViewById(R.id.label);
        }

        /**
         * Holders are recycled across positions, so the click listener is replaced on every bind
         * along with the icon and label.
         */
        void bind(final Entry entry) {
            this.entry = entry;
            icon.setImageDrawable(entry.icon);
            label.setText(entry.label);
            itemView.setOnClickListener(entry.clickListener);
        }
    }

    /**
     * Instance field rather than static because valueOf reaches isDefaultSmsApp, which needs
     * activity and the SMS cache.
     */
    private final Ordering<ResolveInfo> ORDERING =
        new Ordering<ResolveInfo>() {

            @Override
            public int compare(ResolveInfo a, ResolveInfo b) {
                int aVal = valueOf(a);
                int bVal = valueOf(b);

                // Ascending on valueOf, so lower values sort first: Messenger at -106 against
                // WhatsApp at -104 gives -2, putting Messenger ahead.
                int result = aVal - bVal;

                if (result != 0) {
                    return result;
                } else {
                    // Ties, including all unlisted apps at 0, fall back to ResolveInfo.priority,
                    // higher first: a.priority 5 and b.priority 0 give 0 - 5 = -5, so a comes
                    // first.
                    return b.priority - a.priority;
                }
            }

            private int valueOf(ResolveInfo info) {
                String packageName = ShareTargets.getPackageName(info);
                // Uses contains, not equals, so the checks run in this order and the first match
                // wins; Messenger is tested before Facebook, and the SMS check sits between the
                // two groups.
                if (packageName.contains(PACKAGE_NAME_FACEBOOK_MESSENGER)) {
                    return -106; // negative: highest priority is least "value"
                } else if (packageName.contains(PACKAGE_NAME_LINE)) {
                    return -105;
                } else if (packageName.contains(PACKAGE_NAME_WHATSAPP)) {
                    return -104;
                } else if (packageName.contains(PACKAGE_NAME_VIBER)) {
                    return -103;
                } else if (isDefaultSmsApp(packageName)) {
                    return -102;
                } else if (packageName.contains(PACKAGE_NAME_FACEBOOK)) {
                    return -95;
                } else if (packageName.contains(PACKAGE_NAME_HANGOUTS)) {
                    return -94;
                } else if (packageName.contains(PACKAGE_NAME_SLACK)) {
                    return -93;
                } else if (packageName.contains(PACKAGE_NAME_SNAPCHAT)) {
                    return -92;
                } else if (packageName.contains(PACKAGE_NAME_GMAIL)) {
                    return -91;
                } else if (packageName.contains(PACKAGE_NAME_BLUETOOTH)) {
                    return -90;
                }
                // Reached only when no package above matched; compares the activity class name, so
                // only this one Drive activity goes to the end at 1000.
                if (CLIPBOARD_GOOGLE_DRIVE.equals(info.activityInfo.name)) {
                    // sort this one last
                    return 1000;
                }
                return 0;
            }
        };

    private boolean isDefaultSmsApp(String packageName) {
        String smsPackageName = getSmsPackageName();
        // A null packageName gives false.
        return packageName != null && packageName.equals(smsPackageName);
    }

    private String getSmsPackageName() {
        if (smsPackageName == null) {
            // If the platform returns null because there is no default SMS app, the field stays
            // null and the query repeats on the next call.
            smsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);
        }
        return smsPackageName;
    }

    /**
     * Takes the package from whichever of activityInfo, providerInfo or serviceInfo is set,
     * checked in that order.
     */
    private static String getPackageName(ResolveInfo info) {
        if (info.activityInfo != null) {
            return info.activityInfo.packageName;
        } else if (info.providerInfo != null) {
            return info.providerInfo.packageName;
        } else {
            return info.serviceInfo.packageName;
        }
    }

    private void displayNativeShare(String shareMessage) {
        // Hands the full shareMessage, not just the url, to ShareMediaHelper with the native share
        // title.
        ShareMediaHelper.shareLinkWithTargetTracking(
            activity,
            shareMessage,
            CaptureStrings.getString("Generic_NativeShareTitle"),
            false,
            "More");
    }

    private void toastCopiedToClipboard() {
        String text = CaptureStrings.getString("Album_LinkCopied");
        Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
