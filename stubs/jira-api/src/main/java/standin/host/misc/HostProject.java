// Stand-in for Jira's Project: a project of the stand-in host (id, key, project type, name).
package standin.host.misc;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.type.ProjectTypeKey;

public final class HostProject implements Project {

    private final Long id;
    private final String key;
    private final ProjectTypeKey projectTypeKey;
    private final String name;

    public HostProject(Long id, String key, String projectTypeKey, String name) {
        this.id = id;
        this.key = key;
        this.projectTypeKey = new ProjectTypeKey(projectTypeKey);
        this.name = name;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public ProjectTypeKey getProjectTypeKey() {
        return projectTypeKey;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostProject && id.equals(((HostProject) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return key + " (" + name + ")";
    }
}
