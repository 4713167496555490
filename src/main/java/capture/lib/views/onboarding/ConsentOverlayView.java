/*
 * Display callbacks that ConsentOverlayBinder calls to show one consent's header, description and
 * toggle state, and to hide or show the prompt.
 */
package capture.lib.views.onboarding;

import com.google.j2objc.annotations.ObjectiveCName;

public interface ConsentOverlayView {
    @ObjectiveCName("setToggle:")
    void setToggle(boolean value);

    @ObjectiveCName("setHeaderLabel:")
    void setHeaderLabel(String title);

    @ObjectiveCName("setDescriptionLabel:")
    void setDescriptionLabel(String description);

    @ObjectiveCName("toggleContentVisible:")
    void toggleContentVisible(boolean visible);
}
