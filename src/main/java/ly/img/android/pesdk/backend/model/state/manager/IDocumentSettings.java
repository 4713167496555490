package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcelable;

import java.util.Map;

import kotlin.reflect.KClass;

/**
 * Holds the {@link StateObservable}'s and
 * all relevant settings.
 */
public interface IDocumentSettings extends Parcelable {

    /**
     * Get the {@link StateObservable}
     *
     * @param classRef a given Kotlin class to load the config form
     * @param <StateClass>   A class which inherits {@link StateObservable}
     * @return return the {@link StateObservable} that you ask for
     */
    <StateClass extends StateObservable<?>> StateClass get(KClass classRef);

    /**
     * Get the {@link StateObservable}
     *
     * @param kClass A Class which inherits {@link StateObservable}
     * @param <StateClass>   A class which inherits {@link StateObservable}
     * @return return the {@link StateObservable} that you ask for
     */
    <StateClass extends StateObservable<?>> StateClass get(Class<StateClass> kClass);

    /**
     * Get the {@link StateObservable}
     *
     * An easier way to get the state list is {@link #get(Class)}
     *
     * @return return the map with all {@link StateObservable}'s
     */
    Map<Class<? extends StateObservable<?>>, StateObservable<?>> getAsMap();

    /**
     * Save the uri permissions to get files over the next restart of the App.
     *
     * @param saveUriPermissions enable the permission
     */
    void setSaveUriPermissions(boolean saveUriPermissions);

    /**
     * Save the uri permissions to get files over the next restart of the App.
     *
     * @return is permission enabled
     */
    boolean getSaveUriPermissions();

    /**
     * Declared with no parameters or result. Implementations must also meet the Parcelable
     * contract that this interface extends.
     */
    void release();
}
