// Stand-in for the device's DexFile under Robolectric, whose own shadow can't list classes: the
// class list is the names of the .class entries in the archive at the given path.
package dexfile;

import dalvik.system.DexFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DexFile.class)
public class ShadowDexFileArchive {
    private ZipFile archive;

    @Implementation
    protected void __constructor__(String fileName) throws IOException {
        archive = new ZipFile(fileName);
    }

    @Implementation
    protected Enumeration<String> entries() {
        List<String> names = new ArrayList<>();
        for (ZipEntry entry : Collections.list(archive.entries())) {
            String name = entry.getName();
            if (name.endsWith(".class")) {
                names.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
            }
        }
        return Collections.enumeration(names);
    }

    @Implementation
    protected void close() throws IOException {
        archive.close();
    }
}
