// Stand-in for Jira's ProjectManager: the host's projects in memory, from standin/host.properties and addProject.
package standin.host.misc;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.host.HostComponent;

/** Settings {@code project.<KEY>=<id>,<project type>,<name>} give the projects the host starts with. */
@HostComponent
public class HostProjectManager implements ProjectManager {

    private final Map<String, Project> projectsByKey = new ConcurrentHashMap<>();

    public HostProjectManager() {
        for (String name : HostProperties.names("project.")) {
            String[] value = HostProperties.get(name, "").split(",", 3);
            String key = name.substring("project.".length());
            addProject(new HostProject(Long.valueOf(value[0].trim()), key, value.length > 1 ? value[1].trim() : "software",
                    value.length > 2 ? value[2].trim() : key));
        }
    }

    /** Adds (or replaces) a project of the host. */
    public void addProject(Project project) {
        projectsByKey.put(project.getKey().toUpperCase(Locale.ROOT), project);
    }

    /** Project keys are upper case; the key is matched whatever its case. */
    @Override
    public Project getProjectByCurrentKey(String key) {
        return key == null ? null : projectsByKey.get(key.toUpperCase(Locale.ROOT));
    }

    @Override
    public Project getProjectObjByKey(String key) {
        return getProjectByCurrentKey(key);
    }
}
