/*
 * Builds the items of a secret settings page from the current SettingsState. A selector maps that
 * state to a multimap of three groups, Tests, Settings and Tokens, and each group is filled by its
 * own builder method. Settings items read and write local app settings through AppSettingsService,
 * and shared helpers turn the stored value into a description string. Test actions call account
 * API endpoints on the thread-pool executor and report back with dialogs on the UI-thread
 * executor. runLostUnlimitedStorageTest temporarily replaces the global Logger delegate, runs a
 * timed chain of steps and then puts the earlier settings and delegate back.
 */
package capture.lib.views.settings.secret;

import capture.lib.DialogDisplayer;
import capture.lib.ServiceProvider;
import capture.lib.analytics.SimpleAnalytics;
import capture.lib.dataobject.FullScreenMessage;
import capture.lib.logger.Logger;
import capture.lib.logger.LoggerDelegate;
import capture.lib.objectstore.objects.FileCollectionObject;
import capture.lib.platform.AppSettings;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.BackendChangeDownloader;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.services.RemoteVariablesService;
import capture.lib.services.SettingsService;
import capture.lib.state.SettingsState;
import capture.lib.sync.ChangeInserter;
import capture.lib.util.MiscUtil;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Function;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Supplies only the items selector. The view and the service provider's update coordinator are
 * passed to the base class constructor.
 */
public class SecretSettingsMoreBinder extends SecretSettingsBinderBase {
    /**
     * Sample card-section JSON offered as a choice for the fakeBackendCardSpec override. When it
     * is picked, the whole string is stored as the setting value, and the constant's name is shown
     * as its label.
     */
    private static final String SAMPLE_BACKEND_CARD_CONFIG_0 = "{\n  \"card_sections\": [\n    {\n      \"show_as_swimlane\": true,\n      \"cards\": [\n        {\n          \"image_url\": \"https://picsum.photos/id/1/300/200\"\n        }, {\n          \"image_url\": \"https://picsum.photos/id/2/300/200\"\n        }, {\n          \"image_url\": \"https://picsum.photos/id/3/300/200\"\n        }, {\n          \"image_url\": \"https://picsum.photos/id/4/300/200\"\n        }\n      ]\n    },\n    {\n      \"section_title\": \"Minimal Non-swimlane Theme 1\",\n      \"show_as_swimlane\": false,\n      \"cards\": [\n        {\n          \"theme\": \"business_card\",\n          \"title\": \"Title 1\",\n          \"body_text\": \"This is a body text. It's a bit longer than a title.\",\n          \"action_text\": \"Nothing on tap\"\n        },\n        {\n          \"theme\": \"business_card\",\n          \"title\": \"Title 2\",\n          \"body_text\": \"This is another body text. It's also quite long.\",\n          \"action_text\": \"Still no action\"\n        }\n      ]\n    }\n  ]\n}";

    /**
     * Fuller card spec with several sections. It has swimlanes whose sizes are given as
     * percentages or plain numbers, in-app and web action URLs, per-card seen and action event
     * names, and a business card whose body holds HTML.
     */
    private static final String SAMPLE_BACKEND_CARD_CONFIG_1 = "{\n  \"card_sections\": [\n    {\n      \"show_as_swimlane\": true,\n      \"card_width\": \"28%\",\n      \"card_max_width\": \"200\",\n      \"card_height\": \"126%\",\n      \"cards\": [\n        {\n          \"image_url\": \"https://picsum.photos/id/5/200/300\",\n          \"body_text\": \"1 year ago\",\n          \"action_url\": \"capture-app://photos\",\n          \"seen_event_name\": \"Debug memories card seen\",\n          \"action_event_name\": \"Debug memories card pressed\"\n        },\n        {\n          \"image_url\": \"https://picsum.photos/id/6/200/300\",\n          \"body_text\": \"Summer 2015\",\n          \"action_url\": \"capture-app://settings\",\n          \"seen_event_name\": \"Debug memories card seen\",\n          \"action_event_name\": \"Debug memories card pressed\"\n        },\n        {\n          \"image_url\": \"https://picsum.photos/id/7/200/300\",\n          \"body_text\": \"Hamar\",\n          \"action_url\": \"https://www.telco.example/private/\",\n          \"seen_event_name\": \"Debug memories card seen\",\n          \"action_event_name\": \"Debug memories card pressed\"\n        },\n        {\n          \"image_url\": \"https://picsum.photos/id/8/200/300\",\n          \"body_text\": \"2 years ago\",\n          \"action_url\": \"capture-app://albums\",\n          \"seen_event_name\": \"Debug memories card seen\",\n          \"action_event_name\": \"Debug memories card pressed\"\n        },\n        {\n          \"image_url\": \"https://picsum.photos/id/9/200/300\",\n          \"body_text\": \"3 years ago\",\n          \"action_url\": \"capture-app://free-up-space\",\n          \"seen_event_name\": \"Debug memories card seen\",\n          \"action_event_name\": \"Debug memories card pressed\"\n        }\n      ]\n    },\n    {\n      \"section_title\": \"GIVE NEW LIFE TO YOUR PHOTOS\",\n      \"show_as_swimlane\": true,\n      \"card_width\": \"45%\",\n      \"card_max_width\": \"300\",\n      \"card_height\": \"80%\",\n      \"cards\": [\n        {\n          \"image_url\": \"https://picsum.photos/id/100/300/200\",\n          \"title\": \"Retrobox\",\n          \"body_text\": \"24 images for 179,-\",\n          \"action_url\": \"https://photo-prints.example\",\n          \"seen_event_name\": \"Debug Photoprints retrobox card seen\",\n          \"action_event_name\": \"Debug Photoprints retrobox card pressed\"\n        },\n        {\n          \"image_url\": \"https://picsum.photos/id/101/300/200\",\n          \"title\": \"2021 calendar\",\n          \"body_text\": \"Now only 199,-\",\n          \"action_url\": \"https://photo-prints.example\",\n          \"seen_event_name\": \"Debug Photoprints calendar card seen\",\n          \"action_event_name\": \"Debug Photoprints calendar card pressed\"\n        },\n        {\n          \"image_url\": \"https://picsum.photos/id/102/300/200\",\n          \"title\": \"10 post cards\",\n          \"body_text\": \"Yours for 60,-\",\n          \"action_url\": \"https://photo-prints.example\",\n          \"seen_event_name\": \"Debug Photoprints post cards card seen\",\n          \"action_event_name\": \"Debug Photoprints post cards card pressed\"\n        }\n      ]\n    },\n    {\n      \"section_title\": \"BUSINESS CARD WITH IMAGE\",\n      \"show_as_swimlane\": false,\n      \"cards\": [\n        {\n          \"theme\": \"business_card\",\n          \"image_url\": \"https://picsum.photos/id/50/300/200\",\n          \"title\": \"Message from backend\",\n          \"body_text\": \"<p>Configurable me page can be used for service message style cards.</p><p>They can have paragraphs and <b>bold text</b>.</p>\",\n          \"action_text\": \"AND A DEEPLINK CTA\",\n          \"action_url\": \"capture-app://free-up-space\",\n          \"seen_event_name\": \"Debug service message seen\",\n          \"action_event_name\": \"Debug service message pressed\"\n        }\n      ]\n    }\n  ]\n}";

    /**
     * Smallest fullscreen message sample for fakeFullscreenMessageSpec: a single generic_message_1
     * entry with only a title and a primary CTA, whose dismiss_on_tap is the string "1".
     */
    private static final String SAMPLE_FULLSCREEN_MESSAGE_CONFIG_0 = "{\n  \"data\": [\n    {\n      \"template\": \"generic_message_1\",\n      \"card_id\": \"fake_id_a\",\n      \"values\": {\n        \"title\": \"Minimal test title\",\n        \"primary_cta\": {\n          \"label\": \"Open Search\",\n          \"deeplink\": \"capture-app://photos?modal=search\",\n          \"dismiss_on_tap\": \"1\"\n        }\n      }\n    }\n  ]\n}";

    /**
     * Adds a body with HTML, a secondary CTA, a close label and an illustration. Across these
     * samples dismiss_on_tap is spelled as the strings "1", "0", "true" and "false", as JSON
     * booleans and as the number 0.
     */
    private static final String SAMPLE_FULLSCREEN_MESSAGE_CONFIG_1 = "{\n  \"data\": [\n    {\n      \"template\": \"generic_message_1\",\n      \"card_id\": \"fake_id_b\",\n      \"values\": {\n        \"title\": \"Medium test title\",\n        \"body\": \"A body text with a <b>bold</b> part.<br><br>A second paragraph. Can we test line wrapping?\",\n        \"primary_cta\": {\n          \"label\": \"Show subscriptions\",\n          \"deeplink\": \"capture-app://buy-more-storage\",\n          \"dismiss_on_tap\": false\n        },\n        \"secondary_cta\": {\n          \"label\": \"More information\",\n          \"deeplink\": \"capture-app://webview?external-link=https%3A%2F%2Fcloud-storage.example%2Fsupport\",\n          \"dismiss_on_tap\": \"0\"\n        },\n        \"close_label\": \"Not now\",\n        \"illustration\": \"subscriptions\"\n      }\n    }\n  ]\n}";

    /**
     * Its body text states its aim: enough text to force scrolling while both CTAs stay visible,
     * together with a long primary CTA label.
     */
    private static final String SAMPLE_FULLSCREEN_MESSAGE_CONFIG_2 = "{\n  \"data\": [\n    {\n      \"template\": \"generic_message_1\",\n      \"card_id\": \"fake_id_c\",\n      \"values\": {\n        \"title\": \"Title for long body text\",\n        \"body\": \"A body text that will be very long and still has a <b>bold</b> part.<br><br>A second paragraph. Can we test line wrapping?<br><br>A third paragraph. This one is so long that we'll force scrolling or similar. No buttons should disappear. There should still be a primary and secondary CTA. Scrolling can be used to read the full text here. There's actually room for quite a lot of text on a long screen, so this text needs to be extra long. Also, we use a long primary CTA label in this sample to test that behaviour.\",\n        \"primary_cta\": {\n          \"label\": \"Take me to the interesting photos tab\",\n          \"deeplink\": \"capture-app://photos\",\n          \"dismiss_on_tap\": \"true\"\n        },\n        \"secondary_cta\": {\n          \"label\": \"Support\",\n          \"deeplink\": \"capture-app://webview?external-link=https%3A%2F%2Fcloud-storage.example%2Fsupport\",\n          \"dismiss_on_tap\": 0\n        },\n        \"close_label\": \"Obliterate\",\n        \"illustration\": \"warning\"\n      }\n    }\n  ]\n}";

    /**
     * Reuses card_id fake_id_c from the previous sample, this time with a long title, a primary
     * CTA that does not dismiss and a long secondary CTA that dismisses.
     */
    private static final String SAMPLE_FULLSCREEN_MESSAGE_CONFIG_3 = "{\n  \"data\": [\n    {\n      \"template\": \"generic_message_1\",\n      \"card_id\": \"fake_id_c\",\n      \"values\": {\n        \"title\": \"This time it's a long title that we want to test\",\n        \"body\": \"Body text can be short\",\n        \"primary_cta\": {\n          \"label\": \"Non-dismiss primary\",\n          \"deeplink\": \"capture-app://webview?external-link=https%3A%2F%2Fcloud-storage.example%2Fsupport\",\n          \"dismiss_on_tap\": \"false\"\n        },\n        \"secondary_cta\": {\n          \"label\": \"And what if the secondary CTA label is long and dismisses?\",\n          \"deeplink\": \"capture-app://upload-tip\",\n          \"dismiss_on_tap\": true\n        },\n        \"close_label\": \"A longer than usual close label\",\n        \"illustration\": \"photos\"\n      }\n    }\n  ]\n}";

    /**
     * Source of the services used here. The app settings service and the change downloader are
     * fetched once in the constructor; dialog displayers, API clients and the other services are
     * obtained from it at each use.
     */
    private final ServiceProvider serviceProvider;
    private final AppSettingsService appSettingsService;
    private final BackendChangeDownloader backendChangeDownloader;

    public SecretSettingsMoreBinder(SecretSettingsView view, ServiceProvider serviceProvider) {
        super(view, serviceProvider.getUpdateCoordinator());
        this.serviceProvider = serviceProvider;
        this.appSettingsService = serviceProvider.getAppSettingsService();
        this.backendChangeDownloader = serviceProvider.getBackendChangeDownloader();
    }

    @Override
    protected Selector getItemsSelector() {
        return this.itemsSelector;
    }

    /**
     * Field initializers run after super(...) but before the constructor body, so serviceProvider
     * and appSettingsService are still unset at this point. The lambda reads them only when it is
     * invoked. The builder keeps keys in insertion order, so the groups come out as Tests,
     * Settings, Tokens.
     */
    private final Selector itemsSelector = MappingSelector.<SettingsState, Object>map(SettingsState.selector, settingsState -> {
        ImmutableListMultimap.Builder<String, SecretSettingsItem> items = new ImmutableListMultimap.Builder<>();
        items.putAll("Tests", this.createTestItems(settingsState));
        items.putAll("Settings", this.createSettingsItems(settingsState));
        items.putAll("Tokens", this.createTokenItems(settingsState));
        return items.build();
    });

    /**
     * Builds the Tests group. Most entries are action items that start asynchronous work on tap.
     * The tooltip entry picks its label and action from the testingLipSearchTooltipVariations flag
     * in the given SettingsState.
     */
    private ImmutableList<SecretSettingsItem> createTestItems(final SettingsState settingsState) {
        RemoteVariablesService remoteVariablesService = serviceProvider.getRemoteVariablesService();

        List<SecretSettingsItem> items = new ArrayList<>();
        items.add(new SecretSettingsItem.ActionItem()
                .name("Run 'Lost unlimited storage' test")
                .onTap(this::runLostUnlimitedStorageTest));

        // The flag is read from SettingsState but written through appSettingsService, so whether
        // this shows Start or Stop depends on the state the selector was given.
        if (settingsState.getAppSettingAsBoolean("testingLipSearchTooltipVariations", false)) {
            items.add(new SecretSettingsItem.ActionItem()
                    .name("Stop testing lip search tooltip variations")
                    .onTap(() -> {
                        // Stopping clears the flag and removes the same two remote variable
                        // overrides that the start action sets.
                        appSettingsService.edit().setBoolean("testingLipSearchTooltipVariations", false).apply();
                        remoteVariablesService.removeOverride(20232L);
                        remoteVariablesService.removeOverride(20230L);
                    }));
        } else {
            items.add(new SecretSettingsItem.ActionItem()
                    .name("Start testing lip search tooltip variations")
                    .onTap(() -> {
                        appSettingsService.edit().setBoolean("testingLipSearchTooltipVariations", true).apply();
                        // Overrides remote variable 20230 to 2 and 20232 to 0. The dialog then
                        // tells the tester to revisit the photos tab to see a new variation each
                        // time.
                        remoteVariablesService.overrideVariable(20230L, 2);
                        remoteVariablesService.overrideVariable(20232L, 0);
                        DialogDisplayer dialogDisplayer = serviceProvider.createDialogDisplayer();
                        dialogDisplayer.showDialog("Testing tooltip variations", "To test, visit the photos tab and get a new variation each time.", DialogDisplayer.Button.Ok, null, null, null);
                    }));
        }

        items.add(new SecretSettingsItem.ActionItem()
                .name("Clear memory events")
                .onTap(this::clearMemoryEvents));

        items.add(new SecretSettingsItem.ActionItem()
                .name("Test memory push notification")
                .onTap(this::testMemoryPushNotification));

        items.add(new SecretSettingsItem.ActionItem()
                .name("Test badge/animation for unseen memory cards")
                .onTap(this::testBadgeForUnseenMemoryCards));

        items.add(new SecretSettingsItem.ActionItem()
                .name("Migrate consents")
                .onTap(this::testMigrateConsents));

        items.add(new SecretSettingsItem.ActionItem()
                .name("Test Collections")
                .onTap(this::testCollections));

        items.add(new SecretSettingsItem.ActionItem()
                .name("Test Collections push notification")
                .onTap(this::testCollectionsPushNotification));

        // The description is computed when the item is built, from the current fakeReadOnlyUser
        // boolean. The setter maps the chosen label back to a boolean: "Enabled" gives true and
        // anything else gives false.
        items.add(new SecretSettingsItem.ChoiceItem()
                .name("Force Read Only user")
                .choices(new String[]{"Disabled", "Enabled"})
                .description(appSettingsItemDescription("fakeReadOnlyUser", appSettingsService.getBoolean("fakeReadOnlyUser", false) ? "Enabled" : "Disabled"))
                .setter(value -> {
                    appSettingsService.edit().setBoolean("fakeReadOnlyUser", value.equals("Enabled")).apply();
                    // After the flag is written, a timeline and stories refresh is started without
                    // waiting for it; its AsyncResult is passed to ignore().
                    backendChangeDownloader.updateTimelineAndStoriesAsync(false, 0).ignore();
                }));

        // Both template entries share testFullscreenMessage and differ only in the template they
        // pass.
        items.add(new SecretSettingsItem.ActionItem()
                .name("Sunset fullscreen message")
                .onTap(() -> testFullscreenMessage(FullScreenMessage.Template.USER_SUNSET)));

        items.add(new SecretSettingsItem.ActionItem()
                .name("Facial grouping fullscreen message")
                .onTap(() -> testFullscreenMessage(FullScreenMessage.Template.FACIAL_GROUPING_MIGRATION)));

        items.add(new SecretSettingsItem.ActionItem()
                .name("Generic fullscreen message")
                .onTap(this::testGenericFullscreenMessage));

        items.add(new SecretSettingsItem.ActionItem()
                .name("Set read-only grant")
                .onTap(this::setReadOnlyGrant));

        // Returns an immutable snapshot of the items in the order they were added.
        return ImmutableList.copyOf(items);
    }

    /**
     * Builds the Settings group of overrides for local app settings. In each choice item, picking
     * "not set" removes the key rather than storing a value.
     */
    private ImmutableList<SecretSettingsItem> createSettingsItems(final SettingsState settingsState) {
        List<SecretSettingsItem> items = new ArrayList<>();

        // The SimpleAnalytics default is used only for the description, shown as "<default> (not
        // set)" when the key is absent. The key itself is left untouched until the tester enters a
        // value.
        items.add(appSettingsDoubleItem("delayBeforeSendingLostUnlimitedStorageEvent", SimpleAnalytics.DEFAULT_DELAY_BEFORE_SENDING_LOST_UNLIMITED_STORAGE_EVENT));
        // Boolean override with the choices "not set", "false" and "true". With no labels, its
        // description is the stored value as a string.
        items.add(appSettingsBooleanItem("logBrazeEvents", false));

        // The choice values are the full JSON strings and the labels are the constant names, so
        // the description shows the name of whichever sample is stored. After any change,
        // including "not set", the card service is asked to update its backend card sections.
        items.add(appSettingsChoiceItem("fakeBackendCardSpec", new String[]{
                "not set",
                SAMPLE_BACKEND_CARD_CONFIG_0,
                SAMPLE_BACKEND_CARD_CONFIG_1
        }, new String[]{
                "not set",
                "SAMPLE_BACKEND_CARD_CONFIG_0",
                "SAMPLE_BACKEND_CARD_CONFIG_1"
        }, null, value -> serviceProvider.getCardService().updateBackendCardSections()));


        // Same pattern for fullscreen messages. After a change, the extra setter forces a
        // fullscreen message fetch and triggers a sync.
        items.add(appSettingsChoiceItem("fakeFullscreenMessageSpec", new String[]{
                "not set",
                SAMPLE_FULLSCREEN_MESSAGE_CONFIG_0,
                SAMPLE_FULLSCREEN_MESSAGE_CONFIG_1,
                SAMPLE_FULLSCREEN_MESSAGE_CONFIG_2,
                SAMPLE_FULLSCREEN_MESSAGE_CONFIG_3
        }, new String[]{
                "not set",
                "SAMPLE_FULLSCREEN_MESSAGE_CONFIG_0",
                "SAMPLE_FULLSCREEN_MESSAGE_CONFIG_1",
                "SAMPLE_FULLSCREEN_MESSAGE_CONFIG_2",
                "SAMPLE_FULLSCREEN_MESSAGE_CONFIG_3"
        }, null, value -> {
            // The static flag is set before the sync starts, so it is already true when the sync
            // triggered next runs. Failures of the sync are only logged under the given message.
            ChangeInserter.forceGetFullscreenMessages = true;
            // trigger a sync with changes and wait for it to finish
            serviceProvider.getBackendChangeDownloader().updateTimelineAndStoriesThenWaitForSync(true, 0, 30.0)
            .logException("Error updating after changing fake fullscreen message");
        }));


        // The choices and labels are identical, so a stored value that matches is shown as itself.
        // The "Random" default only affects the description, which reads "Random (not set)" while
        // the key is absent. No extra setter runs.
        items.add(appSettingsChoiceItem("postLoginStepCounterMode", new String[]{
                "Random",
                "Disabled",
                "Enabled"
        }, new String[]{
                "Random",
                "Disabled",
                "Enabled"
        }, "Random", null));

        return ImmutableList.copyOf(items);
    }

    /**
     * Read-only display of setting 1000 from SettingsState and of the firebaseToken app setting.
     * Each falls back to an empty string when absent, and each is shown as both value and
     * description.
     */
    private ImmutableList<SecretSettingsItem> createTokenItems(final SettingsState settingsState) {
        List<SecretSettingsItem> items = new ArrayList<>();

        items.add(readOnlyItem("Auth Token", settingsState.getSetting(1000L, "")));
        items.add(readOnlyItem("Firebase Token", appSettingsService.getString("firebaseToken", "")));

        return ImmutableList.copyOf(items);
    }

    /**
     * Builds a numeric override. A null or empty input removes the key; any other input goes
     * through Double.parseDouble, so "6" stores 6.0 and non-numeric text throws
     * NumberFormatException instead of writing.
     */
    private SecretSettingsItem.DoubleItem appSettingsDoubleItem(String key, Double defaultValue) {
        return new SecretSettingsItem.DoubleItem()
                .name("Override " + key)
                .description(appSettingsItemDescription(key, defaultValue))
                .setter(value -> {
                    if (Strings.isNullOrEmpty(value)) {
                        appSettingsService.edit().remove(key).apply();
                    } else {
                        appSettingsService.edit().setDouble(key, Double.parseDouble(value)).apply();
                    }
                });
    }

    /**
     * Builds a display-only item that uses the same string for both its value and its description.
     */
    private SecretSettingsItem.StringItem readOnlyItem(String name, String value) {
        return new SecretSettingsItem.StringItem()
                .name(name)
                .value(value)
                .description(value);
    }

    /**
     * Boolean choice item built on the generic choice helper with the choices "not set", "false"
     * and "true" and no labels. With a false default and the key absent, the description reads
     * "false (not set)".
     */
    private SecretSettingsItem.ChoiceItem appSettingsBooleanItem(String key, Boolean defaultValue) {
        return appSettingsChoiceItem(key, new String[]{
                "not set", String.valueOf(false), String.valueOf(true)},
                null,
                defaultValue, null);
    }

    /**
     * Writes the chosen string according to its content. "not set" removes the key, "true" or
     * "false" is stored with setBoolean, and any other string, such as a JSON spec, is stored with
     * setString. extraSetter, when given, runs after the write with the raw chosen value,
     * including "not set".
     */
    private SecretSettingsItem.ChoiceItem appSettingsChoiceItem(String key, String[] choices, String[] labels, Object defaultValue, SecretSettingsItem.Setter extraSetter) {
        return new SecretSettingsItem.ChoiceItem()
                .name("Override " + key)
                .description(appSettingsItemDescription(key, choices, labels, defaultValue))
                .choices(choices)
                .labels(labels)
                .setter(value -> {
                    if ("not set".equals(value)) {
                        appSettingsService.edit().remove(key).apply();
                    } else {
                        if (MiscUtil.anyOf(value, new String[]{"true", "false"})) {
                            appSettingsService.edit().setBoolean(key, Boolean.parseBoolean(value)).apply();
                        } else {
                            appSettingsService.edit().setString(key, value).apply();
                        }
                    }
                    if (extraSetter != null) {
                        extraSetter.set(value);
                    }
                });
    }

    /**
     * Overload for items without choices. Passing null choices and labels makes the description
     * either the raw stored value or the default.
     */
    private String appSettingsItemDescription(String key, Object defaultValueAsStringOrStringArray) {
        return appSettingsItemDescription(key, null, null, defaultValueAsStringOrStringArray);
    }

    /**
     * When the key is set, its value is read as a string and mapped to the label at the same index
     * as the matching choice. For example, stored SAMPLE_FULLSCREEN_MESSAGE_CONFIG_1 JSON matches
     * choice index 2 and yields the label "SAMPLE_FULLSCREEN_MESSAGE_CONFIG_1". Without labels the
     * raw value is returned.
     */
    private String appSettingsItemDescription(String key, String[] choices, String[] labels, Object defaultValue) {
        if (appSettingsService.containsKey(key)) {
            String val = appSettingsService.getString(key, "");
            if (labels == null) {
                return val;
            } else {
                // Lookup by index needs choices and labels to line up one to one, so when the
                // lengths differ the raw value is returned after an error is logged.
                if (labels.length != choices.length) {
                    Logger.error("Choice value and label arrays aren't the same length");
                    return val;
                }
                for (int i = 0; i < labels.length; i++) {
                    if (choices[i].equals(val)) {
                        return labels[i];
                    }
                }
                // Reached when the stored string equals none of the choices, for example a value
                // written outside this page.
                return "value doesn't match any predefined choice";
            }
        } else {
            // defaultValue is concatenated through its toString, so a Double 6.0 reads "6.0 (not
            // set)" and a null default reads just "not set".
            return (defaultValue == null) ? "not set" : defaultValue + " (not set)";
        }
    }

    /**
     * Calls the clear endpoint on the thread pool and turns any exception into false. Then, on the
     * UI executor, it shows a success or failure dialog based on that boolean. Errors from the
     * chain itself are logged with the final message.
     */
    private void clearMemoryEvents() {
        AsyncResult.onExecutor(serviceProvider.getThreadPoolExecutor(), () -> {
            Logger.debug("Clear memory events");
            ApiClient client = serviceProvider.createAccountApiClient();
            try {
                client.clearMemoryEvents();
                return true;
            } catch (Exception e) {
                Logger.exception(e, "Unable to clear memory events");
                return false;
            }
        }).then(succeeded -> {
            DialogDisplayer dialogDisplayer = serviceProvider.createDialogDisplayer();
            dialogDisplayer.showDialog(succeeded ? "Cleared memory events" : "Clear memory events failed",
                    succeeded ? "All memory cards should now appear as unseen on the next login" : "Send logs to a dev", DialogDisplayer.Button.Ok, null, null, null);
            return null;
        }, serviceProvider.getUiThreadExecutor()).logException("Error clearing memory events");
    }

    /**
     * Sends the test push request from the thread pool and logs exceptions. The boolean result is
     * not shown to the user.
     */
    private void testMemoryPushNotification() {
        AsyncResult.onExecutor(serviceProvider.getThreadPoolExecutor(), () -> {
            Logger.debug("test memory push notification");

            // On iOS the pool thread waits 10000 ms before the request is sent; other platforms
            // send at once.
            if (serviceProvider.getPlatformDelegate().getPlatform().equals("iOS")) {
                Thread.sleep(10000);
            }

            ApiClient client = serviceProvider.createAccountApiClient();
            try {
                client.testMemoryPushNotification();
                return true;
            } catch (Exception e) {
                Logger.exception(e, "Unable to send push notification for memory");
                return false;
            }
        }).logException("Error testing memory push notification");
    }

    /**
     * Asks for a collection_type, then on the thread pool waits 10 s and sends the request. That
     * stage returns null on success or the exception message on failure, and the UI stage turns it
     * into the dialog title and text. An empty entry is passed on unchanged.
     */
    private void testCollectionsPushNotification() {
        DialogDisplayer dialogDisplayer = serviceProvider.createDialogDisplayer();
        dialogDisplayer.showTextInputDialog("Enter collection_type",
                "Once you click 'OK' the test message will be triggered after a 10 second delay, giving you time exit settings. " +
                        "Exiting the app may or may not work. Some supported values are: " + "christmas, new_years_eve, " +
                        "christmas, norwegian_constitution_day. Leave empty if you want to attempt receiving a push for a currently active collection.",
                "collection_type", false).then(collectionType -> {
            ApiClient client = serviceProvider.createAccountApiClient();
            try {
                Thread.sleep(10000);
                client.testCollectionsPushNotification(collectionType);
                return null;
            } catch (Exception e) {
                Logger.exception(e, "Unable to trigger collections push");
                return e.getMessage();
            }
        }, serviceProvider.getThreadPoolExecutor()).then(error -> {
            // A null result means the request did not throw; any non-null string is the error
            // message that was caught.
            boolean succeeded = (error == null);
            serviceProvider.createDialogDisplayer().showDialog(succeeded ? "Triggered collections push" : "Failed to trigger collections push",
                    succeeded ? "Enjoy your notification!" : "Error: " + error + "\nCheck which backend you're logged in towards and that you have entered a valid collection_type?",
                    DialogDisplayer.Button.Ok, null, null, null);
            return null;
        }, serviceProvider.getUiThreadExecutor()).logException("Error triggering generic fullscreen message");
    }

    /**
     * Fires the consent migration request from the thread pool. Failures are only logged, and no
     * dialog is shown.
     */
    private void testMigrateConsents() {
        AsyncResult.onExecutor(serviceProvider.getThreadPoolExecutor(), () -> {
            Logger.debug("Migrate consents");
            ApiClient client = serviceProvider.createAccountApiClient();
            try {
                client.testMigrateConsents();
                return true;
            } catch (Exception e) {
                Logger.exception(e, "Unable to migrate consents!");
                return false;
            }
        }).logException("Error migrating consents!");
    }

    /**
     * Loads object 2 from the object store, blocking on getValue, casts it to FileCollectionObject
     * and sends its remote id. A failed load, a wrong type or a null result all land in the catch,
     * which logs and returns false.
     */
    private void testCollections() {
        AsyncResult.onExecutor(serviceProvider.getThreadPoolExecutor(), () -> {
            ApiClient client = serviceProvider.createAccountApiClient();
            try {
                FileCollectionObject fileCollection = (FileCollectionObject) serviceProvider.getObjectStore().getObjectAsync(2L).getValue();
                client.testCollections(fileCollection.getRemoteId());
                // Clears setting 1551 by storing an empty string. The store is not awaited, and
                // its failure is only logged.
                serviceProvider.getSettingsService().storeSetting(1551L, "")
                        .logException("Error storing COLLECTION_CARD_TRIGGERED_FOR");
                return true;
            } catch (Exception e) {
                Logger.exception(e, "Unable to test collections");
                return false;
            }
        }).logException("Error testing collections");
    }

    /**
     * Sends the template request with no scenario. It then sets the force flag and starts a
     * timeline refresh without waiting for it, so a success dialog means only that the request did
     * not throw.
     */
    private void testFullscreenMessage(FullScreenMessage.Template template) {
        AsyncResult.onExecutor(serviceProvider.getThreadPoolExecutor(), () -> {
            ApiClient client = serviceProvider.createAccountApiClient();
            try {
                client.testFullscreenMessage(template, null);
                // The flag is set before the refresh starts so that this refresh fetches
                // fullscreen messages.
                ChangeInserter.forceGetFullscreenMessages = true;
                serviceProvider.getBackendChangeDownloader().updateTimelineAndStoriesAsync(true, 0);
                return null;
            } catch (Exception e) {
                Logger.exception(e, "Unable to test " + template + " fullscreen message");
                return e.getMessage();
            }
        }).then(error -> {
            boolean succeeded = (error == null);
            serviceProvider.createDialogDisplayer().showDialog(
                    succeeded ? "Triggered " + template : "Failed to trigger " + template,
                    succeeded ? "Exit settings to see the message" : "Error: " + error + "\nAre you using a test backend?",
                    DialogDisplayer.Button.Ok, null, null, null);
            return null;
        }, serviceProvider.getUiThreadExecutor()).logException("Error triggering " + template + " fullscreen message");
    }

    /**
     * Asks for a scenario string, then calls the same endpoint with a null template and that
     * scenario. The 10 s sleep on the pool thread gives the tester time to leave settings, as the
     * prompt says.
     */
    private void testGenericFullscreenMessage() {
        DialogDisplayer dialogDisplayer = serviceProvider.createDialogDisplayer();
        dialogDisplayer.showTextInputDialog("Enter test scenario",
                "Once you click 'OK' the test message will be triggered after a 10 second delay, giving you time exit settings. Some supported values are: tnse, freemium, tnn_churner or b2c_churner",
                "scenario", true).then((scenario) -> {
            ApiClient client = serviceProvider.createAccountApiClient();
            try {
                Thread.sleep(10000);
                client.testFullscreenMessage(null, scenario);
                // Same order as in testFullscreenMessage: the flag is set first, then the refresh
                // is started and not awaited.
                ChangeInserter.forceGetFullscreenMessages = true;
                serviceProvider.getBackendChangeDownloader().updateTimelineAndStoriesAsync(true, 0);
                return null;
            } catch (Exception e) {
                Logger.exception(e, "Unable to test generic fullscreen message with scenario: " + scenario);
                return e.getMessage();
            }
        }, serviceProvider.getThreadPoolExecutor())
        .then(error -> {
            boolean succeeded = (error == null);
            serviceProvider.createDialogDisplayer().showDialog(
                        succeeded ? "Triggered generic fullscreen message" : "Failed to trigger generic fullscreen message",
                        succeeded ? "Enjoy your test case!" : "Error: " + error + "\nAre you using a test backend (login-staging or similar)?",
                        DialogDisplayer.Button.Ok, null, null, null);
                        return null;
        }, serviceProvider.getUiThreadExecutor())
        .logException("Error triggering generic fullscreen message");
    }

    /**
     * Resets instantsUnseenCardsViewed to false and instantsTimeOfLastUnseenAnimation to 0.0 in a
     * single editor apply, then shows a dialog describing the badge and animation to expect. The
     * dialog displayer is created on the calling thread before any async work starts.
     */
    private void testBadgeForUnseenMemoryCards() {
        DialogDisplayer dialogDisplayer = serviceProvider.createDialogDisplayer();

        AsyncResult.onExecutor(serviceProvider.getThreadPoolExecutor(), () -> {
            Logger.debug("test badge for unseen memory cards");
            serviceProvider.getAppSettingsService().edit().setBoolean("instantsUnseenCardsViewed", false).setDouble("instantsTimeOfLastUnseenAnimation", 0.0).apply();
            return null;
        }).then(instantsState -> {
            dialogDisplayer.showDialog("Badge/animation state reset",
                    "The Me tab button should now show a blue badge with the number of unseen memories provided there are unseen memories " +
                            "and no unseen update cards. The memory cards themselves should show an animation when entering the me page provided " +
                            "there are at least 3 unseen memories.",
                    DialogDisplayer.Button.Ok, null, null, null);
            return null;
        })
        .logException("Error testing badge for unseen memory cards");
    }

    /**
     * Checks whether a lost-unlimited-storage analytics event gets logged. It records the earlier
     * values, wraps the logger so every message is also kept in loggedMessages, sets a 6.0 delay,
     * enables logBrazeEvents and stores the current time in setting 1470. It then waits, scans the
     * captured messages for the event text and restores everything.
     */
    private void runLostUnlimitedStorageTest() {
        Logger.debug("runLostUnlimitedStorageTest");
        final DialogDisplayer dialogDisplayer = serviceProvider.createDialogDisplayer();
        SettingsService settingsService = serviceProvider.getSettingsService();
        Executor threadPoolExecutor = serviceProvider.getThreadPoolExecutor();
        SettingsState settingsState = serviceProvider.getStateStore().getState().settings;
        final ArrayList<String> loggedMessages = new ArrayList<>();
        // A missing key reads as 0.0. The restore step treats any value not above 0 as absent and
        // removes the key.
        final double previousDelay = appSettingsService.getDouble("delayBeforeSendingLostUnlimitedStorageEvent", 0.0);
        final double previousTimeOfLostUnlimitedStorage = settingsState.getSettingAsDouble(1470L, 0.0);
        // Null records that the key was absent, as distinct from a stored false, so the restore
        // step can remove the key instead of writing false.
        final Boolean previousLogBrazeEvents = appSettingsService.containsKey("logBrazeEvents") ? appSettingsService.getBoolean("logBrazeEvents", false) : null;
        final LoggerDelegate originalLogger = Logger.getDelegate();
        // capture log output so the analytics event can be detected
        Logger.setDelegate(new LoggerDelegate() {
            @Override
            public void reportException(Throwable e) {
                originalLogger.reportException(e);
            }

            @Override
            public void outputMessage(int level, String message) {
                loggedMessages.add(message);
                originalLogger.outputMessage(level, message);
            }
        });

        // The 6.0 delay has to fit inside the waits that come before the log scan. The chain
        // sleeps 1000 ms and then 7200 ms, about 8.2 s after the timestamp is stored, which leaves
        // about 2.2 s of slack.
        appSettingsService.edit().setDouble("delayBeforeSendingLostUnlimitedStorageEvent", 6.0).setBoolean("logBrazeEvents", true).apply();
        // Each sleepMillis stage is handed threadPoolExecutor, so the waits block a pool thread.
        // The dialog stages are given no executor.
        settingsService.storeSetting(1470L, TimeUtil.currentTimeSeconds())
                .then(showDialog(dialogDisplayer, "Pretending to lose storage", "Setting TIME_OF_LOST_UNLIMITED_STORAGE"))
                .then(sleepMillis(1000), threadPoolExecutor)
                .then(showDialog(dialogDisplayer, "Waiting for event delay", "Up to 6.0s"))
                .then(sleepMillis(7200), threadPoolExecutor)
                .then((v) -> {
                    // Scans all captured messages for the trackAnalyticsEvent text. The first
                    // match ends the loop, and the Success dialog step is invoked directly as this
                    // stage's result.
                    for (String m : loggedMessages) {
                        if (m.contains("trackAnalyticsEvent: Lost unlimited storage")) {
                            return showDialog(dialogDisplayer, "Success", "Event sent").call(v);
                        }
                    }
                    return showDialog(dialogDisplayer, "Failed", "Event not sent").call(v);
                })
                .then(sleepMillis(1000), threadPoolExecutor)
                .then(hideDialog(dialogDisplayer))
                .thenAsync((v) -> {
                    // restore the previous settings and logger
                    AppSettings.Editor appSettingsEditor = appSettingsService.edit();
                    // Writes back the earlier delay only if it was positive; otherwise the
                    // override key is removed.
                    if (previousDelay > 0) {
                        appSettingsEditor.setDouble("delayBeforeSendingLostUnlimitedStorageEvent", previousDelay);
                    } else {
                        appSettingsEditor.remove("delayBeforeSendingLostUnlimitedStorageEvent");
                    }
                    if (previousLogBrazeEvents != null) {
                        appSettingsEditor.setBoolean("logBrazeEvents", previousLogBrazeEvents);
                    } else {
                        appSettingsEditor.remove("logBrazeEvents");
                    }
                    appSettingsEditor.apply();
                    // The original logger delegate is restored only at this point, once all the
                    // earlier stages have finished.
                    Logger.setDelegate(originalLogger);
                    // Writes back the earlier timestamp, or clears setting 1470 if it was not
                    // above 0. The returned AsyncResult becomes the last step of the chain, ahead
                    // of logException.
                    if (previousTimeOfLostUnlimitedStorage > 0) {
                        return settingsService.storeSetting(1470L, previousTimeOfLostUnlimitedStorage);
                    } else {
                        return settingsService.clearSetting(1470L);
                    }
                })
                .logException("Error runLostUnlimitedStorageTest");
    }

    /**
     * Returns a pass-through chain step that dismisses the current dialog before opening a
     * progress dialog, so successive steps replace each other's dialogs.
     */
    private static Function<Void, Void> showDialog(final DialogDisplayer dialogDisplayer, final String title, final String description) {
        return (v) -> {
            dialogDisplayer.dismiss();
            dialogDisplayer.showProgressDialog(title, description, null);
            return v;
        };
    }

    /**
     * Returns a pass-through chain step that closes whatever dialog is open.
     */
    private static Function<Void, Void> hideDialog(final DialogDisplayer dialogDisplayer) {
        return (v) -> {
            dialogDisplayer.dismiss();
            return v;
        };
    }

    /**
     * Returns a pass-through step that blocks the thread it runs on for the given time; callers
     * pair it with the thread-pool executor.
     */
    private static Function<Void, Void> sleepMillis(final long millis) {
        return (v) -> {
            Thread.sleep(millis);
            return v;
        };
    }

    /**
     * Sends the read-only grant request from the thread pool. Both catch branches log the
     * exception and return its message, and no dialog shows the result.
     */
    private void setReadOnlyGrant() {
        AsyncResult.onExecutor(serviceProvider.getThreadPoolExecutor(), () -> {
            ApiClient client = serviceProvider.createAccountApiClient();
            try {
                client.setReadOnlyGrant();
                return null;
            } catch (HttpStatusException e) {
                Logger.exception(e, "Unable to set read-only grant!");
                return e.getMessage();
            } catch (final Exception e) {
                Logger.exception(e, "Unable to set read-only grant!");
                return e.getMessage();
            }
        }).logException("Error setReadOnlyGrant");
    }
}
