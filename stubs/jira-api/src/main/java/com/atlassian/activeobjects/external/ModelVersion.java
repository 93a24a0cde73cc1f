// Stand-in for the ActiveObjects model version (host API).
package com.atlassian.activeobjects.external;

import java.util.Objects;

/** A model version; value equality on its text. */
public final class ModelVersion {

    private final String version;

    private ModelVersion(String version) {
        this.version = Objects.requireNonNull(version, "version");
    }

    public static ModelVersion valueOf(String version) {
        return new ModelVersion(version);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelVersion && version.equals(((ModelVersion) o).version);
    }

    @Override
    public int hashCode() {
        return version.hashCode();
    }

    @Override
    public String toString() {
        return version;
    }
}
