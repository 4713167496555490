/*
 * Kotlin lazy delegates that fetch a state model by its reified class from a state handler on
 * first access and then cache it, offered for three kinds of receivers.
 */
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.ui.activity.StateHandlerAware

inline fun <reified T : StateObservable<*>> StateHandlerAware.stateHandlerResolve()
        = lazy { stateHandler.getStateModel(T::class.java) }
inline fun <reified T : StateObservable<*>> StateObservable<*>.stateHandlerResolve()
        = lazy { getStateModel(T::class.java) }
inline fun <reified T : StateObservable<*>> StateHandlerContext.stateHandlerResolve()
        = lazy { stateHandler.getStateModel(T::class.java) }


/**
 * A non-null settings argument is returned as it is; only a null one falls back to the handler
 * lookup, and that lookup runs on first access.
 */
inline fun <reified T : StateObservable<*>> StateHandlerAware.stateHandlerResolve(settings: T?)
        = lazy { settings ?: stateHandler.getStateModel(T::class.java) }
inline fun <reified T : StateObservable<*>> StateObservable<*>.stateHandlerResolve(settings: T?)
        = lazy { settings ?: getStateModel(T::class.java) }
