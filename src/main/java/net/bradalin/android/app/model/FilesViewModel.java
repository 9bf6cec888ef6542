/*
 * Holds one location's file listing for the UI: a FilesProvider supplies a parent and its
 * children, which pass through the optional Filter and then the Sorter before being posted as an
 * FBundle into the shared data holder. Setting the provider, sorter or filter starts a fresh load
 * or a re-sort. add, remove and changed patch the last completed listing in place and then ask the
 * provider to invalidate and reload. These edits act only when the current state is done, so they
 * are ignored while a load runs or after an error.
 */
package net.bradalin.android.app.model;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.files.Sorter;
import net.bradalin.android.foundation.tasks.DataWithState;

public class FilesViewModel extends DataWithStateViewModel<FBundle> {
  private static final String TAG = FilesViewModel.class.getName();

  /**
   * Source of the listing; while null, update does nothing.
   */
  FilesProvider provider;
  Sorter sorter;
  /**
   * Optional predicate; null keeps every child.
   */
  Filter filter;

  public FilesViewModel(Application application) {
    super(application);
    sorter = Sorter.defaultSorter(application);
    filter = null;

    getData();
  }

  /**
   * Filtering copies the kept children into a new list rather than removing from the given one,
   * and sorting runs after filtering, so the sorter sees only kept children.
   */
  private void postDone(final String locationID, FFile file, List<FFile> children) {
    if (filter != null) {
      List<FFile> filteredChildren = new ArrayList<>();
      for (FFile child : children) {
        if (filter.filter(child)) {
          filteredChildren.add(child);
        }
      }
      children = filteredChildren;
    }

    data.postDone(new FBundle(locationID, file, sorter.sort(children)));
  }

  @Override
  public void update() {
    // Copied to a local so the callback reports the location of the provider this call used, even
    // if setProvider swaps it later.
    final FilesProvider fp = provider;
    if (fp == null) {
      return;
    }

    FilesProvider.FilesData data = fp.get(this.app, sorter, new FilesProvider.UpdateCallback() {
      @Override
      public void onUpdate(FilesProvider.FilesData data) {
        postDone(fp.location().id, data.parent, data.files);
      }

      @Override
      public void onError(Exception e) {
        FilesViewModel.this.data.postError(e);
      }
    });
    // A non-null result is posted at once; otherwise the state is set to running until the
    // callback posts a result or an error.
    if (data != null) {
      postDone(fp.location().id, data.parent, data.files);
    }
    else {
      this.data.postRunning();
    }
  }

  public void setProvider(FilesProvider provider) {
    this.provider = provider;

    // A comparator description saved in the app preferences for this location replaces the current
    // sorter; with none saved, the previous sorter stays.
    if (provider != null) {
      String fileComparatorDescription = this.app.prefs()
        .getFileComparatorDescription(provider.location().id);

      if (fileComparatorDescription != null) {
        sorter = provider.sorter(this.app, fileComparatorDescription);
      }
    }

    update();
  }

  public void setSorter(Sorter sorter) {
    this.sorter = sorter;
    // A provider that sorts natively gets a reload so it applies the new order; otherwise the done
    // listing is re-posted through postDone, which filters and sorts it locally.
    if (provider != null && provider.nativeSort()) {
      update();
    }
    else {
      if (this.data.getValue().getState() == DataWithState.State.STATE_DONE) {
        FBundle data = this.data.getValue().getData();
        postDone(data.locationID, data.file, data.children);
      }
    }
  }

  public void setFilter(Filter filter) {
    this.filter = filter;
    update();
  }

  public FilesProvider getProvider() {
    return provider;
  }

  public Sorter getSorter() {
    return sorter;
  }

  /**
   * Index of the first child whose path equals the given one, or -1 when no listing is done or no
   * child matches.
   */
  private int pathPosition(String path) {
    if (data.getValue().getState() != DataWithState.State.STATE_DONE) {
      return -1;
    }

    int i = 0;
    for (FFile child : data.getValue().getData().children) {
      if (child.path.equals(path)) {
        return i;
      }
      i += 1;
    }

    return -1;
  }

  public void add(FFile file) {
    if (data.getValue().getState() != DataWithState.State.STATE_DONE) {
      return;
    }

    if (filter != null) {
      if (!filter.filter(file)) {
        return;
      }
    }

    FBundle fb = data.getValue().getData();
    // Stops at the first child the new file sorts before: with children a, c, e and new file d,
    // the loop stops at e and position is 2. An equal child already present makes the call a
    // no-op.
    int position = 0;
    for (FFile child : fb.children) {
      if (child.equals(file)) {
        return;
      }
      else {
        if (getSorter().compare(file, child) < 0) {
          break;
        }
      }

      position += 1;
    }

    fb.children.add(position, file);
    postDone(provider.location().id, fb.file, fb.children);

    // After the local patch is posted, the provider is invalidated and update reloads, replacing
    // the patched list.
    getProvider().invalidate(app);
    update();
  }

  public void remove(String path) {
    if (data.getValue().getState() != DataWithState.State.STATE_DONE) {
      return;
    }

    int position = pathPosition(path);
    if (position >= 0) {
      FBundle fb = data.getValue().getData();
      fb.children.remove(position);
      postDone(provider.location().id, fb.file, fb.children);
    }

    // The provider is invalidated and reloaded even when the path was not in the list.
    getProvider().invalidate(app);
    update();
  }

  public void changed(FFile file) {
    if (data.getValue().getState() != DataWithState.State.STATE_DONE) {
      return;
    }

    FBundle fb = data.getValue().getData();
    // A matching child takes the new file's contents and is re-posted without a reload; only when
    // no child matches is the provider invalidated and reloaded.
    for (FFile child : fb.children) {
      if (child.equals(file)) {
        child.copy(file);
        postDone(provider.location().id, fb.file, fb.children);

        return;
      }
    }

    getProvider().invalidate(app);
    update();
  }

  /**
   * Returns true to keep a file in the listing.
   */
  public interface Filter {
    boolean filter(FFile file);
  }
}
