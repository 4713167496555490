package capture.lib.views.settings.secret;

import com.google.common.collect.ImmutableListMultimap;

public interface SecretSettingsView {

  //display all items at once (they will be sorted by the binder)
  void setItemsByCategory(ImmutableListMultimap<String, SecretSettingsItem> itemsByCategory);

}
