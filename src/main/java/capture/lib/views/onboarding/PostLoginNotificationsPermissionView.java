/*
 * Post-login step view for the notifications-permission screen, with no additional actions.
 */
package capture.lib.views.onboarding;

public interface PostLoginNotificationsPermissionView extends PostLoginView {
}
