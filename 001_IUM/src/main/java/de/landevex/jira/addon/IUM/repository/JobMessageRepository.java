/*
 * Reads and writes JobMessage rows in Active Objects and is exported as a service. save maps a
 * JobMessageDTO into column values and creates the row inside a transaction. The query methods
 * fetch the newest unread message after a date, all unread valid messages, or pages of messages
 * for one user or for everyone, always highest id first. markReadMessage sets ADMIN_READ to 1 on
 * the row with a given id, which drops it from the results of getLatestMessage and
 * getUnreadMessage.
 */
package de.landevex.jira.addon.IUM.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import de.landevex.jira.addon.IUM.model.JobMessage;
import de.landevex.jira.addon.IUM.model.JobMessageDTO;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository to insert Job log to Active Object
 */
@ExportAsService({JobMessageRepository.class})
@Named("JobMessageRepository")
public class JobMessageRepository {
    private static final Logger logger = LoggerFactory.getLogger(JobMessageRepository.class);

    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public JobMessageRepository(ActiveObjects ao) {
        this.ao = ao;
    }


    // Returns null without writing when UtilRepository.checkAO(ao) is false; otherwise it returns
    // the row created inside the transaction.
    public JobMessage save(JobMessageDTO jobMessageDTO) {
        if (!UtilRepository.checkAO(ao)) {
            return null;
        }
        final Map<String, Object> values = new HashMap<String, Object>();
        values.put(JobMessage.ADMIN_READ, jobMessageDTO.getAdminRead());
        values.put(JobMessage.VALID, jobMessageDTO.getValid());
        values.put(JobMessage.USER_NAME, jobMessageDTO.getUserName());
        values.put(JobMessage.MESSAGE, jobMessageDTO.getMessage());
        values.put(JobMessage.CREATION_TIME, jobMessageDTO.getCreationTime());
        // getMessageType() must not be null, since getValue() is called on it before anything is
        // written.
        values.put(JobMessage.MESSAGE_TYPE, jobMessageDTO.getMessageType().getValue());
        values.put(JobMessage.ADJUST_SEATS, jobMessageDTO.getAdjustSeats());

        JobMessage response = ao.executeInTransaction(new TransactionCallback<JobMessage>() {
            @Override
            public JobMessage doInTransaction() {
                return ao.create(JobMessage.class, values);
            }
        });
        logger.debug("Successfully save for user {}", jobMessageDTO.getUserName());
        return response;
    }


    // Returns at most one message: the unread one with the highest id created strictly after date,
    // or an empty array if there is none.
    public JobMessage[] getLatestMessage(final Date date) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called getLatestMessage for date  {} ", date);
        }
        JobMessage[] queryResult = ao.find(JobMessage.class,
                                           Query.select()
                                                   .where(JobMessage.ADMIN_READ + "= ? AND " + JobMessage.CREATION_TIME + " > ? ", 0, date)
                                                   .order("ID DESC")
                                                   .limit(1)
        );

        if (logger.isDebugEnabled()) {
            logger.debug("Successfully fetch result for date  {} ", date);
        }
        return queryResult;
    }

    // Returns every message with ADMIN_READ 0 and VALID 0, highest id first, with no limit.
    public JobMessage[] getUnreadMessage() {
        if (logger.isDebugEnabled()) {
            logger.debug("Called getUnreadMessage");
        }
        JobMessage[] queryResult = ao.find(JobMessage.class,
                                           Query.select()
                                                   .where(JobMessage.ADMIN_READ + " = ?  AND " + JobMessage.VALID + " = ? ", 0, 0)
                                                   .order("ID DESC")
        );

        if (logger.isDebugEnabled()) {
            logger.debug("Successfully fetch result ");
        }
        return queryResult;
    }

    // idx is the offset and ctx the page size; with idx 20 and ctx 10, the 20 newest messages of
    // that user are skipped and the next 10 are returned.
    public JobMessage[] getByUserName(final String userName, int idx, int ctx) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called getByUserName for userName {} ", userName);
        }
        JobMessage[] queryResult = ao.find(JobMessage.class,
                                           Query.select()
                                                   .where(JobMessage.USER_NAME + " = ? ", userName)
                                                   .order("ID DESC")
                                                   .offset(idx)
                                                   .limit(ctx)

        );

        if (logger.isDebugEnabled()) {
            logger.debug("Successfully fetch result for userName {} ", userName);
        }
        return queryResult;
    }


    // Uses the same paging as getByUserName over all users; ctx is a count, so idx 0 and ctx 25
    // yields the first 25 rows by descending id.
    public JobMessage[] findAll(int idx, int ctx) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called findAll from  {} to {}", idx, ctx);
        }
        JobMessage[] queryResult = ao.find(JobMessage.class,
                Query.select().order("ID DESC").offset(idx).limit(ctx));
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully findAll from  {} to {}", idx, ctx);
        }
        return queryResult;
    }


    // ID is the primary key, so at most one row matches; returns true when that row existed, even
    // if it was already read.
    public boolean  markReadMessage(long id) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called markReadMessage for date  {} ", id);
        }
        JobMessage[] queryResult = ao.find(JobMessage.class,
                Query.select()
                        .where(JobMessage.ID + " = ? ", id)
        );

        // Each match is saved on its own, and no transaction wraps the update.
        for (JobMessage jobMessage : queryResult) {
            jobMessage.setAdminRead(1);
            jobMessage.save();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully fetch result for date  {} ", id);
        }
        return queryResult.length > 0;
    }
}
