/*
 * Writes job run records into the Active Objects JobResult table and reads them back page by page.
 * save maps a JobResultDTO field by field to the table's column constants and creates the row
 * inside a transaction; both findAll variants return rows highest ID first, one of them limited to
 * a set of process names. The injected ActiveObjects instance is the only state and is shared by
 * all calls.
 */
package de.landevex.jira.addon.IUM.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import de.landevex.jira.addon.IUM.model.JobResult;
import de.landevex.jira.addon.IUM.model.JobResultDTO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository to insert the results of the jobs to Active Object
 */
@ExportAsService({JobResultRepository.class})
@Named("JobResultRepository")
public class JobResultRepository {
    private static final Logger logger = LoggerFactory.getLogger(JobResultRepository.class);

    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public JobResultRepository(ActiveObjects ao) {
        this.ao = ao;
    }

    // When checkAO fails, this returns null and writes nothing.
    public JobResult save(JobResultDTO jobResultDTO) {
        if (!UtilRepository.checkAO(ao)) {
            return null;
        }
        // Keyed by the JobResult column constants; the DTO's ID and display fields are not copied,
        // as the table assigns the ID on create.
        final Map<String, Object> values = new HashMap<String, Object>();
        values.put(JobResult.PROCESS, jobResultDTO.getProcess());
        values.put(JobResult.USER_NAME, jobResultDTO.getUserName());
        values.put(JobResult.USER_COPIED, jobResultDTO.getUserCopied());
        values.put(JobResult.USER_REMOVED, jobResultDTO.getUserRemoved());
        values.put(JobResult.SOURCE_GROUPS, jobResultDTO.getSourceGroups());
        values.put(JobResult.TARGET_GROUP, jobResultDTO.getTargetGroup());
        values.put(JobResult.START_TIME, jobResultDTO.getStartTime());
        values.put(JobResult.END_TIME, jobResultDTO.getEndTime());
        values.put(JobResult.ERROR, jobResultDTO.getError());

        // The returned entity carries the ID assigned to the new row.
        JobResult response = ao.executeInTransaction(new TransactionCallback<JobResult>() {
            @Override
            public JobResult doInTransaction() {
                return ao.create(JobResult.class, values);
            }
        });
        logger.debug("Successfully save result of {}", jobResultDTO.getProcess());
        return response;
    }

    // idx is the number of rows skipped and ctx the page size, highest ID first.
    public JobResult[] findAll(int idx, int ctx) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called findAll from  {} count {}", idx, ctx);
        }
        // Example: idx 20 and ctx 10 skip the 20 highest IDs and return at most the next 10.
        return ao.find(JobResult.class, Query.select().order(JobResult.ID + " DESC").offset(idx).limit(ctx));
    }

    // The same paging over the results of the given processes only.
    public JobResult[] findAll(String[] processes, int idx, int ctx) {
        if (logger.isDebugEnabled()) {
            logger.debug("Called findAll for processes {} from  {} count {}", processes, idx, ctx);
        }
        // Null or empty input returns an empty array without a query, since an IN list needs at
        // least one entry.
        if (processes == null || processes.length == 0) {
            return new JobResult[0];
        }
        // One placeholder per name, so three processes give "?,?,?"; the names are bound as
        // parameters, not put into the SQL text.
        String placeholders = String.join(",", Collections.nCopies(processes.length, "?"));
        return ao.find(JobResult.class, Query.select()
                .where(JobResult.PROCESS + " IN (" + placeholders + ")", (Object[]) processes)
                .order(JobResult.ID + " DESC")
                .offset(idx)
                .limit(ctx));
    }
}
