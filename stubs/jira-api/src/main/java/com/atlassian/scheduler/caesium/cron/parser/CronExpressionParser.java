// Stand-in for com.atlassian.scheduler.caesium.cron.parser.CronExpressionParser (host API): parses with cron-utils.
package com.atlassian.scheduler.caesium.cron.parser;

import com.atlassian.scheduler.caesium.cron.rule.CronExpression;
import com.atlassian.scheduler.cron.CronSyntaxException;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.util.Locale;

/** Reads the six or seven field cron syntax (seconds first, optional year, '?', L, W, #, names). */
public class CronExpressionParser {

    private static final CronParser PARSER = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    public static CronExpression parse(String cronExpression) throws CronSyntaxException {
        if (cronExpression == null || cronExpression.isBlank()) {
            throw new CronSyntaxException("Cron expression is empty");
        }
        try {
            Cron cron;
            synchronized (PARSER) {
                // Syntax checks and error messages here come from cron-utils' Quartz rules, not
                // from caesium's own parser.
                cron = PARSER.parse(cronExpression.trim().toUpperCase(Locale.ROOT)).validate();
            }
            return new CronExpression(cronExpression, cron);
        } catch (IllegalArgumentException e) {
            throw new CronSyntaxException(e.getMessage(), e);
        }
    }
}
