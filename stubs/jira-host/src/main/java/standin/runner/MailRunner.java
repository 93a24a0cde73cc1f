// Stand-in for Jira's incoming mail service: hands mail read from .eml files to the plugin's message handler and
// tells what the host did with each.
package standin.runner;

import com.atlassian.jira.service.util.handler.MessageHandler;
import com.atlassian.jira.service.util.handler.MessageHandlerExecutionMonitor;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import standin.host.RequestScope;
import standin.host.misc.HostIssue;
import standin.host.misc.HostIssueManager;
import standin.runner.common.HostContexts;

/**
 * The handler is the plugin's {@code <message-handler>} module, created in the plugin's context and given the
 * service's handler params ("project=SW, stripquotes=true") by {@code init}, as the host's mail service does. Each
 * mail is handled in a request scope of its own.
 */
public final class MailRunner {

    private final MessageHandler handler;
    private final MessageHandlerExecutionMonitor monitor = new MessageHandlerExecutionMonitor() { };
    private final HostIssueManager issues;

    public MailRunner(HostRunner.Running running, String params) throws ClassNotFoundException {
        String className = running.descriptor.messageHandlers.values().stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("the plugin has no message-handler module"));
        handler = (MessageHandler) HostContexts.instance(running.plugin,
                Class.forName(className, true, Thread.currentThread().getContextClassLoader()));
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : params.split(",")) {
            String[] keyAndValue = pair.split("=", 2);
            if (keyAndValue.length == 2) {
                map.put(keyAndValue[0].trim(), keyAndValue[1].trim());
            }
        }
        handler.init(map, monitor);
        issues = running.host.getBean(HostIssueManager.class);
    }

    /** A mail of an .eml file. */
    public static MimeMessage read(String file) throws Exception {
        try (InputStream in = Files.newInputStream(Path.of(file))) {
            return new MimeMessage(Session.getInstance(new Properties()), in);
        }
    }

    /** Handles the mail: whether it was handled, then each issue and comment the host stored for it. */
    public String handle(Message message) throws MessagingException {
        List<String> stored = store();
        boolean handled;
        RequestScope.clear();
        try {
            handled = handler.handleMessage(message, () -> monitor);
        } finally {
            RequestScope.clear();
        }
        StringBuilder result = new StringBuilder(handled ? "handled" : "not handled");
        List<String> now = store();
        stored.forEach(now::remove);
        now.forEach(line -> result.append("\n  ").append(line));
        return result.toString();
    }

    private List<String> store() {
        List<String> lines = new ArrayList<>();
        for (HostIssue issue : issues.getIssues()) {
            lines.add("issue " + issue.getKey() + " \"" + issue.getSummary() + "\" reported by "
                    + (issue.getReporter() == null ? null : issue.getReporter().getName()));
            for (HostIssueManager.Comment comment : issues.getComments(issue)) {
                lines.add("comment on " + issue.getKey() + " by " + comment.author().getName() + ": " + comment.body());
            }
        }
        return lines;
    }
}
