package de.landevex.jira.addon.automation.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a component's config value (a map, a JSON string or an already typed object) into the
 * given type. It never returns null: a missing or unreadable value gives an empty instance, so the
 * actions' validation reports the blank fields.
 */
public class Json {

    private static final Logger LOG = LoggerFactory.getLogger(Json.class);

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T convertObject(Object value, Class<T> type) {
        T retVal = null;
        try {
            if (type.isInstance(value)) {
                retVal = type.cast(value);
            } else if (value instanceof String) {
                if (StringUtils.isNotBlank((String) value)) {
                    retVal = MAPPER.readValue((String) value, type);
                }
            } else if (value != null) {
                retVal = MAPPER.convertValue(value, type);
            }
        } catch (Exception e) {
            LOG.warn("Config value could not be read as {}: {}", type.getSimpleName(), e.getMessage());
        }
        if (retVal == null) {
            try {
                retVal = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No empty instance of " + type.getName(), e);
            }
        }
        return retVal;
    }
}
