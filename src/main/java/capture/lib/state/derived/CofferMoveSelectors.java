/*
 * Derives values from the coffer-move state. Each selector wraps one or two parent selectors and
 * maps what they yield, either straight from CofferMoveState or by combining the candidate list
 * with the state or with the set of selected ids. The untyped map(Object) overrides only cast and
 * forward to a typed overload, and that overload holds the logic. selectedFilesSelector and
 * previewFileObjectSelector both read candidateSelector, so they see whatever list that selector
 * yields.
 */
package capture.lib.state.derived;

import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.Selector;
import capture.lib.state.CofferMoveState;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class CofferMoveSelectors {

  public static final Selector candidateIdSelector = new MappingSelector(CofferMoveState.selector) {
    @Override
    public Object map(Object state) {
      return map((CofferMoveState) state);
    }

    public List<UUID> map(CofferMoveState state) {
      // A null candidates field yields an empty immutable list rather than null, so readers of
      // this selector can iterate without a null check.
      return state.candidates != null ? state.candidates : ImmutableList.of();
    }
  };

  public static final Selector candidateSelector = new CofferMoveCandidateSelector();

  public static final Selector moveFinishedSelector = new MappingSelector(CofferMoveState.selector) {
    @Override
    public Object map(Object state) {
      return map((CofferMoveState) state);
    }

    public Boolean map(CofferMoveState state) {
      return state.isMoveFinished;
    }
  };

  public static final Selector filesToMoveSelector = new MappingSelector(CofferMoveState.selector) {
    @Override
    public Object map(Object state) {
      return map((CofferMoveState) state);
    }

    public List<FileObject> map(CofferMoveState state) {
      return state.filesToMove;
    }
  };

  public static final Selector selectedFileIdsSelector = new MappingSelector(CofferMoveState.selector) {
    @Override
    public Object map(Object state) {
      return map((CofferMoveState) state);
    }

    public ImmutableSet map(CofferMoveState state) {
      return state.selectedFileIds;
    }
  };

  public static final Selector selectedFilesSelector = new MappingSelector2(candidateSelector, selectedFileIdsSelector) {
    @Override
    public Object map(Object fileCandidates, Object selectedFileIds) {
      return map((List) fileCandidates, (ImmutableSet) selectedFileIds);
    }

    public List<FileObject> map(List<FileObject> fileCandidates, ImmutableSet selectedFileIds) {
      // Output keeps the order of fileCandidates and filters by whether each file's id is in the
      // selected set; ids in the set with no matching candidate are dropped, and a candidate id
      // appearing twice would be emitted twice.
      List<FileObject> selectedFiles = new ArrayList<FileObject>();
      for (FileObject fileObject : fileCandidates) {
        if (selectedFileIds.contains(fileObject.id)) {
          selectedFiles.add(fileObject);
        }
      }

      return selectedFiles;
    }
  };

  public static final Selector previewVisibleSelector = new MappingSelector(CofferMoveState.selector) {
    @Override
    public Object map(Object state) {
      return map((CofferMoveState) state);
    }

    public Boolean map(CofferMoveState state) {
      // The code treats -1 as no preview, so any other id counts as visible, even one that matches
      // no candidate.
      return state.previewFileId != -1;
    }
  };

  public static final Selector previewFileObjectSelector = new MappingSelector2(CofferMoveState.selector, candidateSelector) {
    @Override
    public Object map(Object state, Object fileObjects) {
      return map((CofferMoveState) state, (List) fileObjects);
    }

    public Optional<FileObject> map(CofferMoveState state, List<FileObject> fileObjects) {
      // Linear scan that returns the first candidate whose id equals previewFileId; when none
      // matches the result is absent rather than null.
      for (FileObject fileObject : fileObjects) {
        if (fileObject.getId() == state.previewFileId) {
          return Optional.of(fileObject);
        }
      }

      return Optional.absent();
    }
  };

}
