/*
 * Builds a preference screen in code from categorized settings items that a binder supplies, with
 * no XML layout. onCreatePreferences creates the empty screen and asks the subclass for its
 * binder, and onResume and onPause start and stop the binder's updates. setItemsByCategory, the
 * SecretSettingsView callback, clears the screen and rebuilds one category per key. Each item
 * becomes a list, an editable text field, a read-only copy-to-clipboard row or a tappable action
 * row. Changes and taps go back to the item objects rather than into shared preferences.
 */
package capture.app.settings.secret;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import capture.lib.views.settings.secret.SecretSettingsBinderBase;
import capture.lib.views.settings.secret.SecretSettingsItem;
import capture.lib.views.settings.secret.SecretSettingsView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;

/**
 * A secret settings fragment that builds up the entire UI for the user.
 */
public abstract class SecretSettingsWithBinderFragment extends SecretSettingsFragmentBase implements SecretSettingsView
{
    /**
     * Root screen created in onCreatePreferences; setItemsByCategory empties and refills it on
     * every call, so it must exist before the first update arrives.
     */
    protected PreferenceScreen screen;
    /**
     * Assigned only in onCreatePreferences, which runs before onResume, so the start and stop
     * calls below can rely on it being set.
     */
    protected SecretSettingsBinderBase binder;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = requireContext();
        // The screen is created and installed before the binder exists, so screen is already
        // non-null whenever setItemsByCategory can run.
        screen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(screen);

        binder = createBinder();
    }

    /**
     * Subclasses return the binder that feeds this view; being package-private and abstract, the
     * implementations must sit in this package.
     */
    abstract SecretSettingsBinderBase createBinder();

    /**
     * Listening is paired with onPause, so updates only rebuild the screen while the fragment is
     * resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // start getting updates from binder
        binder.startListeningForUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop getting updates from binder
        binder.stopListeningForUpdates();
    }

    @Override
    public void setItemsByCategory(ImmutableListMultimap<String, SecretSettingsItem> itemsByCategory)
    {
        // Clearing first makes each call a full rebuild: categories and items missing from the new
        // map disappear, and delivering the same map twice produces no duplicates.
        screen.removeAll();

        Context context = getPreferenceContext();
        // When getPreferenceContext returns null, the screen stays empty after the removeAll
        // above.
        if (context != null)
        {
            // Iterating the keySet of an ImmutableListMultimap follows the order in which keys
            // were first added, so categories appear in the order the binder built them.
            for (String categoryName : itemsByCategory.keySet())
            {
                PreferenceCategory category = new PreferenceCategory(context);
                category.setTitle(categoryName);
                screen.addPreference(category);

                ImmutableList<SecretSettingsItem> items = itemsByCategory.get(categoryName);
                addPreferenceCategory(category, items);
            }
        }
    }

    /**
     * Appends one preference per item in list order and skips items that are none of ChoiceItem,
     * ValueItem or ActionItem. Every added preference is non-persistent and uses the item name as
     * both key and title.
     */
    private void addPreferenceCategory(PreferenceCategory category, ImmutableList<SecretSettingsItem> items)
    {
        Context context = getPreferenceContext();
        if (context != null)
        {
            for (SecretSettingsItem item : items)
            {
                if (item instanceof SecretSettingsItem.ChoiceItem)
                {
                    SecretSettingsItem.ChoiceItem choiceItem = (SecretSettingsItem.ChoiceItem)item;
                    ListPreference preference = new ListPreference(context);
                    preference.setKey(choiceItem.getName());
                    preference.setTitle(choiceItem.getName());
                    preference.setSummary(choiceItem.getDescription());
                    String[] choices = choiceItem.getChoices();
                    String[] labels = choiceItem.getLabels();
                    // Without labels, the raw choice values double as the display text, which
                    // keeps entries and entry values the same length so a picked row maps back to
                    // its value.
                    if (labels == null) {
                        labels = choices;
                    }
                    preference.setEntries(labels);
                    preference.setEntryValues(choices);
                    // Sends the chosen entry value back to the item; returning true lets the
                    // ListPreference keep it as its current selection.
                    preference.setOnPreferenceChangeListener((p, newValue) -> {
                        choiceItem.setValue((String)newValue);
                        return true;    // true for data update in the state
                    });
                    // Seeds the selection from the item; a value that matches none of the choices
                    // leaves no entry checked.
                    preference.setValue(choiceItem.getValue());
                    // Non-persistent, so the key is never read from or written to
                    // SharedPreferences and the value lives only in the item.
                    preference.setPersistent(false);
                    category.addPreference(preference);
                }
                else if (item instanceof SecretSettingsItem.ValueItem)
                {
                    SecretSettingsItem.ValueItem valueItem = (SecretSettingsItem.ValueItem)item;
                    Preference preference;
                    // Read-only values become plain rows whose tap copies the value to the
                    // clipboard, labelled with the item name, and shows a short toast.
                    if (valueItem.isReadOnly()) {
                        preference = new Preference(context);
                        preference.setOnPreferenceClickListener(p -> {
                            ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // If no clipboard service is returned, the click reports itself as
                            // unhandled.
                            if (clipboard != null) {
                                ClipData clip = ClipData.newPlainText(valueItem.getName(), valueItem.getValue());
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(context,"Copied to clipboard", Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            return false;
                        });
                    } else {
                        EditTextPreference editPreference = new EditTextPreference(context);
                        preference = editPreference;

                        // The text comes from the item when the screen is built; because nothing
                        // is persisted, this is the value the edit dialog opens with.
                        editPreference.setText(valueItem.getValue());
                        // IntItem allows digits with a sign, and DoubleItem also allows a decimal
                        // point; other value items keep the default text keyboard. In every case
                        // setValue receives the raw String, unparsed.
                        if (valueItem instanceof SecretSettingsItem.IntItem) {
                            editPreference.setOnBindEditTextListener(e -> {
                                e.setInputType(
                                        InputType.TYPE_CLASS_NUMBER |
                                                InputType.TYPE_NUMBER_FLAG_SIGNED);
                            });
                        } else if (valueItem instanceof SecretSettingsItem.DoubleItem) {
                            editPreference.setOnBindEditTextListener(e -> {
                                e.setInputType(
                                        InputType.TYPE_CLASS_NUMBER |
                                                InputType.TYPE_NUMBER_FLAG_DECIMAL |
                                                InputType.TYPE_NUMBER_FLAG_SIGNED);
                            });
                        }
                        preference.setOnPreferenceChangeListener((p, newValue) -> {
                            valueItem.setValue((String)newValue);
                            return true;    // true for data update in the state
                        });
                    }
                    // Key, title, summary and persistence are set after the branch, so the
                    // read-only and editable forms share them.
                    preference.setKey(valueItem.getName());
                    preference.setTitle(valueItem.getName());
                    preference.setSummary(valueItem.getDescription());
                    preference.setPersistent(false);
                    category.addPreference(preference);
                }
                else if (item instanceof SecretSettingsItem.ActionItem)
                {
                    // Actions get no summary or value; a tap runs onTap and reports the click as
                    // handled.
                    SecretSettingsItem.ActionItem actionItem = (SecretSettingsItem.ActionItem)item;
                    Preference preference = new Preference(context);
                    preference.setKey(actionItem.getName());
                    preference.setTitle(actionItem.getName());
                    preference.setOnPreferenceClickListener(p -> {
                        actionItem.onTap();
                        return true;
                    });
                    preference.setPersistent(false);
                    category.addPreference(preference);
                }
            }
        }
    }
}
