/*
 * Feeds the incoming-mail handler MIME messages built in memory, then reads the host's issue
 * manager to check the results. A reporter in the IUM_Disabled group can open an issue and comment
 * on it, while a user in no group is turned away both times. The handler runs with project SW and
 * quote stripping, so the quoted part of a reply never reaches the stored comment. Membership rows
 * of every mail_ user are deleted in finally, so a rerun starts from the same groups.
 */
package de.landevex.jira.addon.IUM.mailaddresshandler;

import static de.landevex.jira.addon.IUM.IumHost.isMember;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.landevex.jira.addon.IUM.IumHost;
import de.landevex.jira.addon.IUM.SeatFixture;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import standin.host.misc.HostIssue;
import standin.host.misc.HostIssueManager;
import standin.runner.MailRunner;

/**
 * The incoming-mail handler, as the host's mail service hands it mail, lets a parked reporter create issues and
 * comment with the enabled group's permissions.
 */
class MailHandlerTest {

    /**
     * Builds the smallest message the handler needs: an empty-property session, a sender whose
     * local part is the fixture user's name, a subject and a plain-text body.
     */
    private static MimeMessage mail(String from, String subject, String body) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(from + "@example.com"));
        message.setSubject(subject);
        message.setText(body);
        return message;
    }

    @Test
    void parkedReporterMayCreateAndCommentStrangerMayNot() throws Exception {
        try {
            String parked = SeatFixture.user("mail_parked", "IUM_Disabled");
            String stranger = SeatFixture.user("mail_stranger");
            // The second argument is the handler's own parameter string: issues go to project SW,
            // and quoted reply lines are stripped.
            MailRunner mailService = new MailRunner(IumHost.start(), "project=SW, stripquotes=true");
            HostIssueManager issues = IumHost.start().host.getBean(HostIssueManager.class);

            // Only the first line of the handler's output is compared, so any lines it adds after
            // the status word don't break the check.
            assertEquals("handled", mailService.handle(mail(parked, "Printer on fire", "Help")).lines().findFirst().get(),
                    "CREATE_ISSUES through IUM_Enabled, for this mail only");
            // The issue just created is read as the last element of getIssues, and its summary and
            // reporter must come from the mail.
            HostIssue issue = issues.getIssues().get(issues.getIssues().size() - 1);
            assertEquals("Printer on fire", issue.getSummary());
            assertEquals(parked, issue.getReporter().getName());
            // The group right is granted for this one mail only, so the parked reporter must not
            // be left in IUM_Enabled afterwards.
            assertFalse(isMember(parked, "IUM_Enabled"));

            // A subject of "Re: " plus the issue key turns the mail into a comment. With
            // stripquotes the line "> Help" is dropped, which leaves exactly "Out now".
            assertEquals("handled", mailService.handle(mail(parked, "Re: " + issue.getKey(), "Out now\n\n> Help")).lines().findFirst().get());
            assertEquals(List.of("Out now"), issues.getComments(issue).stream().map(HostIssueManager.Comment::body).collect(Collectors.toList()));

            // The issue count is taken before the stranger's mails, so the later equality proves
            // neither of them stored an issue.
            int stored = issues.getIssues().size();
            assertEquals("not handled", mailService.handle(mail(stranger, "Printer on fire", "Help")));
            assertEquals("not handled", mailService.handle(mail(stranger, "Re: " + issue.getKey(), "Me too")));
            assertEquals(stored, issues.getIssues().size());
            assertEquals(1, issues.getComments(issue).size());
        } finally {
            // The underscore is escaped because LIKE treats a bare _ as any single character; with
            // the escape, only names starting with the literal "mail_" match.
            IumHost.sql("DELETE FROM cwd_membership WHERE lower_child_name LIKE 'mail\\_%'");
        }
    }
}
