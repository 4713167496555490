// Stand-in for the editor SDK's missing part (backend.model.state.HistoryState): the undo/redo history
// of a session, kept per history level (the tool panels use their own levels). Each saved step holds the
// saved states of the settings models it was asked to record; undo and redo set those settings back.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

open class HistoryState : ImglyState() {
  private class Level {
    val steps = ArrayList<List<Settings.SaveState>>()
    var index = -1
  }

  private val levels = HashMap<Int, Level>()

  private fun level(historyLevel: Int) = levels.getOrPut(historyLevel) { Level() }

  /** Records the current state of the settings as a new step of the level; steps that were undone are dropped. */
  @Synchronized
  fun save(historyLevel: Int, settingsClasses: Array<out Class<*>>) {
    val level = level(historyLevel)
    while (level.steps.size > level.index + 1) level.steps.removeAt(level.steps.size - 1)
    @Suppress("UNCHECKED_CAST")
    level.steps.add(settingsClasses.mapNotNull { (getStateModel(it as Class<StateObservable<*>>) as? Settings<*>)?.createSaveState() })
    level.index = level.steps.size - 1
    dispatchEvent(Event.HISTORY_CREATED)
  }

  @Synchronized
  fun hasUndoState(historyLevel: Int): Boolean = level(historyLevel).index > 0

  @Synchronized
  fun hasRedoState(historyLevel: Int): Boolean = level(historyLevel).let { it.index < it.steps.size - 1 }

  /** Sets the settings of the level back to the step before the current one. */
  fun undo(historyLevel: Int) {
    val step = synchronized(this) {
      val level = level(historyLevel)
      if (level.index <= 0) return
      level.steps[--level.index]
    }
    step.forEach { it.settings.revertState(it) }
    dispatchEvent(Event.UNDO)
  }

  /** Sets the settings of the level forward to the step after the current one. */
  fun redo(historyLevel: Int) {
    val step = synchronized(this) {
      val level = level(historyLevel)
      if (level.index >= level.steps.size - 1) return
      level.steps[++level.index]
    }
    step.forEach { it.settings.revertState(it) }
    dispatchEvent(Event.REDO)
  }

  /** Sets those of the settings that the level's first step holds back to that step, and forgets the level. */
  fun revertToInitial(historyLevel: Int, settingsClasses: Array<out Class<*>>) {
    val step = synchronized(this) { levels.remove(historyLevel)?.steps?.firstOrNull() } ?: return
    step.filter { saved -> settingsClasses.any { it.isInstance(saved.settings) } }.forEach { it.settings.revertState(it) }
    dispatchEvent(Event.UNDO)
  }

  /** A new source starts a new history. */
  fun onSourceInfoChanged() {
    synchronized(this) { levels.clear() }
    dispatchEvent(Event.HISTORY_CREATED)
  }

  object Event {
    const val UNDO = "HistoryState.UNDO"
    const val REDO = "HistoryState.REDO"
    const val HISTORY_CREATED = "HistoryState.HISTORY_CREATED"
  }
}
