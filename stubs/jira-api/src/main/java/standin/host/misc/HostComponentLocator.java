// Stand-in for SAL's component locator of the host: SAL ComponentLocator answers from the host's ComponentAccessor.
package standin.host.misc;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.component.ComponentLocator;

import standin.host.HostComponent;

/** Made with the host's components, it becomes the locator that ComponentLocator.getComponent asks. */
@HostComponent
public class HostComponentLocator extends ComponentLocator {

    public HostComponentLocator() {
        ComponentLocator.setComponentLocator(this);
    }

    @Override
    protected <T> T getComponentInternal(Class<T> type) {
        return ComponentAccessor.getComponent(type);
    }
}
