/*
 * Tests the file ordering rules of Sorter and FilesViewModel's handling of a sorter change.
 * Folders always come before files, and ties break by name. A sorter's description must rebuild an
 * equal sorter. Giving the model a new sorter reorders the files it already holds without asking
 * the provider again.
 */
package net.bradalin.android.app.files;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.app.model.FilesViewModel;

@RunWith(RobolectricTestRunner.class)
public class FilesRulesTest {
    /**
     * Builds a file on mount "m" with path "/" + name.
     */
    static FFile file(String name, boolean dir, long size, long mtime) {
        FFile f = new FFile();
        f.mountId = "m";
        f.path = "/" + name;
        f.name = name;
        f.isDir = dir;
        f.size = size;
        f.mtime = mtime;
        return f;
    }

    static List<String> names(List<FFile> files) {
        return files.stream().map(f -> f.name).collect(Collectors.toList());
    }

    /**
     * Two folders (Zeta, alpha) and three files, sizes 5, 5, 1 and times 3, 2, 9, chosen so that
     * sizes tie.
     */
    final List<FFile> files = Arrays.asList(file("b.txt", false, 5, 3), file("Zeta", true, 0, 1),
            file("a.txt", false, 5, 2), file("c.bin", false, 1, 9), file("alpha", true, 0, 5));

    @Test
    public void foldersComeFirstInEveryOrderAndTiesGoByName() {
        // "alpha" before "Zeta" shows that name order ignores case.
        assertEquals(Arrays.asList("alpha", "Zeta", "a.txt", "b.txt", "c.bin"),
                names(new Sorter("name", 1).sort(new ArrayList<>(files))));
        // Descending reverses the order within both groups, but folders still lead.
        assertEquals(Arrays.asList("Zeta", "alpha", "c.bin", "b.txt", "a.txt"),
                names(new Sorter("name", -1).sort(new ArrayList<>(files))));
        // By size, c.bin (1) comes first, and a.txt and b.txt (both 5) fall back to name. The
        // folders, both size 0, also go by name.
        assertEquals(Arrays.asList("alpha", "Zeta", "c.bin", "a.txt", "b.txt"),
                names(new Sorter("size", 1).sort(new ArrayList<>(files))));
        // Newest first after a round trip through description(): folders alpha (5), Zeta (1), then
        // files c.bin (9), b.txt (3), a.txt (2).
        assertEquals(Arrays.asList("alpha", "Zeta", "c.bin", "b.txt", "a.txt"),
                names(Sorter.fromDescription(new Sorter("time", -1).description()).sort(new ArrayList<>(files))));
    }

    @Test
    public void aNewSorterReordersTheLoadedFilesWithoutLoadingAgain() {
        // An array holds the count so the anonymous provider can change it.
        int[] loads = {0};
        FilesProvider provider = new FilesProvider() {
            @Override
            public Location location() {
                return new Location("test");
            }

            @Override
            protected FilesData load(BradalinApp app) {
                return null;
            }

            @Override
            public FilesData get(BradalinApp app, Sorter sorter, UpdateCallback callback) {
                loads[0]++;
                return new FilesData(file("here", true, 0, 0), new ArrayList<>(files));
            }
        };
        FilesViewModel model = new FilesViewModel(RuntimeEnvironment.getApplication());
        model.setProvider(provider);

        // Size descending gives folders Zeta, alpha, then b.txt, a.txt (the 5-byte tie in reversed
        // name order), then c.bin.
        model.setSorter(new Sorter("size", -1));

        assertEquals(Arrays.asList("Zeta", "alpha", "b.txt", "a.txt", "c.bin"),
                names(model.getData().getValue().getData().children));
        // Setting the provider and the sorter together led to just one load.
        assertEquals(1, loads[0]);

        // Even with the provider cleared, the new sorter reorders the data the model already
        // holds.
        model.setProvider(null);
        model.setSorter(new Sorter("name", 1));
        assertEquals(Arrays.asList("alpha", "Zeta", "a.txt", "b.txt", "c.bin"),
                names(model.getData().getValue().getData().children));
    }
}
