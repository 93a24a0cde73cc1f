package de.landevex.jira.addon.IUM.mailaddresshandler;

import static de.landevex.jira.addon.IUM.IumHost.isMember;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerExecutionMonitor;
import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.SeatFixture;
import java.util.Map;
import java.util.Properties;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import standin.host.RequestScope;

/** J30: the incoming-mail handler lets a parked reporter create issues with the enabled group's permissions. */
class MailHandlerTest {

    private static boolean handle(String from) throws Exception {
        IUMCreateOrCommentHandler handler = IumHost.start().plugin.getAutowireCapableBeanFactory().createBean(IUMCreateOrCommentHandler.class);
        MessageHandlerExecutionMonitor monitor = new MessageHandlerExecutionMonitor() { };
        MessageHandlerContext context = () -> monitor;
        handler.init(Map.of("project", "SW"), monitor);
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(from));
        message.setSubject("Printer on fire");
        RequestScope.clear();
        try {
            return handler.handleMessage(message, context);
        } finally {
            RequestScope.clear();
        }
    }

    @Test
    void parkedReporterMayCreateStrangerMayNot() throws Exception {
        try {
            String parked = SeatFixture.user("mail_parked", "IUM_Disabled");
            String stranger = SeatFixture.user("mail_stranger");

            assertTrue(handle(parked), "CREATE_ISSUES through IUM_Enabled, for this mail only");
            assertFalse(isMember(parked, "IUM_Enabled"));
            assertFalse(handle(stranger));
        } finally {
            IumHost.sql("DELETE FROM cwd_membership WHERE lower_child_name LIKE 'mail\\_%'");
        }
    }
}
