/*
 * Firebase ComponentFactory that builds a LibraryVersion from a fixed library name and a version
 * string. The version comes from applying the stored extractor to the Context fetched from the
 * component container, and it is extracted again on each create call.
 */
package app.platform.info;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.platforminfo.LibraryVersion;
import com.google.firebase.platforminfo.LibraryVersionComponent;

public final class LibraryVersionProvider implements ComponentFactory {
    public final String libraryName;
    public final LibraryVersionComponent.VersionExtractor versionExtractor;

    public LibraryVersionProvider(String str, LibraryVersionComponent.VersionExtractor versionExtractor) {
        this.libraryName = str;
        this.versionExtractor = versionExtractor;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        return LibraryVersion.create(this.libraryName, this.versionExtractor.extract((Context) componentContainer.get(Context.class)));
    }
}
