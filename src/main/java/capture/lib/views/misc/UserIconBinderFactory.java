/*
 * Creates a user icon binder for a given view.
 */
package capture.lib.views.misc;

public interface UserIconBinderFactory {
    UserIconBinder createUserIconBinder(UserIconView view);
}
