/*
 * Turns a JSON string into nested plain Java maps and lists, then searches that structure for
 * keys. Parsing goes through one shared Jackson ObjectMapper into a JsonNode tree. Three private
 * converters walk that tree recursively: objects become insertion-ordered maps, arrays become
 * lists, and scalars become strings, numbers, booleans or null. The search walks maps and lists
 * the same way and returns one record per key whose name contains the search term.
 * getAllValueForKey narrows those records to exact names and extracts a nested name value.
 */
package de.landevex.jira.addon.IUM.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONUtil {
    private static final Logger LOG = LoggerFactory.getLogger(JSONUtil.class);

    /**
     * One mapper serves all calls; Jackson's ObjectMapper can be shared across threads once
     * configured, and it is not reconfigured here.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static Map<String, Object> convertToGenericStructure(String jsonString) {
        Map<String, Object> result = new LinkedHashMap<>();
        try {

            JsonNode rootNode = objectMapper.readTree(jsonString);
            // If parsing fails, the error is logged and the empty map created above is returned,
            // so callers cannot tell bad JSON from an empty object.
            result = convertToGenericStructure(rootNode);

        } catch (Exception e) {
            LOG.error("Error processing JSON: " + e.getMessage(), e);
        }
        return result;
    }

    public static List<String> getAllValueForKey(Map<String, Object> structure, String key) {
        List<String> valueForKey = new ArrayList<>();
        try {

            // searchForKey matches by case-insensitive substring, so a key of status also finds
            // statusCategory; the checks below narrow that down.
            List<Map<String, Object>> results = JSONUtil.searchForKey(structure,key);
            for (Map<String, Object> result : results) {
                if (!result.containsKey("name"))
                    continue;
                if (!result.containsKey("value"))
                    continue;
                if (!result.containsKey("type"))
                    continue;
                // Only keys equal to the requested key, with matching case, are kept.
                if (!result.get("name").equals(key))
                    continue;
                if (!(result.get("value") instanceof Map))
                    continue;


                // The value must be a nested object, and its name entry is converted to a string.
                // An exception anywhere ends the loop, and the names gathered so far are returned.
                // Example: for {"fields":{"status":{"name":"Open"}}} and key status, the result is
                // [Open].
                Map<String, Object> mapValue = (Map<String, Object>) result.get("value");
                valueForKey.add(mapValue.get("name").toString());
            }
        } catch (Exception e) {
            LOG.error("Error processing JSON: " + e.getMessage(), e);
        }
        return valueForKey;
    }

    /**
     * JsonNode-Structure to generic Map structure
     *
     * @param jsonNode
     * @return
     */
    private static Map<String, Object> convertToGenericStructure(JsonNode jsonNode) {
        Map<String, Object> result = new LinkedHashMap<>();

        // Only object nodes yield entries; a JSON array or scalar at the top level produces an
        // empty map.
        if (jsonNode.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String key = field.getKey();
                JsonNode value = field.getValue();

                if (value.isObject()) {
                    result.put(key, convertToGenericStructure(value));
                } else if (value.isArray()) {
                    result.put(key, convertArrayToGenericStructure(value));
                } else {
                    result.put(key, convertValueNode(value));
                }
            }
        }

        return result;
    }

    /**
     * Convert array structure
     *
     * @param arrayNode
     * @return
     */
    private static List<Object> convertArrayToGenericStructure(JsonNode arrayNode) {
        List<Object> result = new ArrayList<>();

        // Iterating a JsonNode visits array elements in order, so list positions match the JSON
        // array indexes.
        for (JsonNode element : arrayNode) {
            if (element.isObject()) {
                result.add(convertToGenericStructure(element));
            } else if (element.isArray()) {
                result.add(convertArrayToGenericStructure(element));
            } else {
                result.add(convertValueNode(element));
            }
        }

        return result;
    }

    /**
     * Convert value nodes directly to Mapper
     *
     * @param valueNode
     * @return
     */
    private static Object convertValueNode(JsonNode valueNode) {
        if (valueNode.isTextual()) {
            return valueNode.asText();
        } else if (valueNode.isNumber()) {
            // numberValue keeps Jackson's own numeric type: 5 becomes an Integer, a larger whole
            // number a Long or BigInteger, and 1.5 a Double.
            return valueNode.numberValue();
        } else if (valueNode.isBoolean()) {
            return valueNode.asBoolean();
        } else if (valueNode.isNull()) {
            return null;
        } else {
            // Any other node kind, such as binary data, falls back to its JSON text.
            return valueNode.toString();
        }
    }
    /**
     * Search for key name inside the structure
     *
     * @param structure
     * @param targetKey
     * @return
     */
    public static List<Map<String, Object>> searchForKey(Map<String, Object> structure, String targetKey) {
        List<Map<String, Object>> results = new ArrayList<>();
        // The search starts with an empty path, so top-level keys appear without a leading dot.
        searchForKeyRecursive(structure, targetKey, "", results);
        return results;
    }

    /**
     * Help recursiv search
     *
     * @param structure
     * @param targetKey
     * @param currentPath
     * @param results
     */
    private static void searchForKeyRecursive(Map<String, Object> structure, String targetKey, String currentPath,
                                              List<Map<String, Object>> results) {
        for (Map.Entry<String, Object> entry : structure.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Paths join keys with dots and list positions with brackets, for example
            // issues[0].fields.status.
            String newPath = currentPath.isEmpty() ? key : currentPath + "." + key;

            // Find Match?
            if (key.toLowerCase().contains(targetKey.toLowerCase())) {
                // A match means the key contains the target, ignoring case, so one key can satisfy
                // several different targets.
                Map<String, Object> result = new HashMap<>();
                result.put("path", newPath);
                result.put("name", key);
                result.put("value", value);
                result.put("type", value != null ? value.getClass().getSimpleName() : null);
                results.add(result);
            }

            // Is deeper level
            if (value instanceof Map) {
                // A matching key is still descended into, so nested keys that also match are
                // reported after their parent.
                searchForKeyRecursive((Map<String, Object>) value, targetKey, newPath, results);
            } else if (value instanceof List) {
                searchInList((List<Object>) value, targetKey, newPath, results);
            }
        }
    }

    /**
     * Search in list's
     *
     * @param list
     * @param targetKey
     * @param currentPath
     * @param results
     */
    private static void searchInList(List<Object> list, String targetKey, String currentPath,
                                     List<Map<String, Object>> results) {
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            String listPath = currentPath + "[" + i + "]";

            // Only maps and lists inside a list are searched; bare scalars in a list hold no keys
            // and are skipped.
            if (item instanceof Map) {
                searchForKeyRecursive((Map<String, Object>) item, targetKey, listPath, results);
            } else if (item instanceof List) {
                searchInList((List<Object>) item, targetKey, listPath, results);
            }
        }
    }

    /**
     * Print structure
     *
     * @param structure
     * @param depth
     */
    private static void printStructure(Map<String, Object> structure, int depth) {
        // Each depth level adds two spaces of indent to the debug output, and printList recurses
        // back here for nested maps.
        String indent = "  ".repeat(depth);
        for (Map.Entry<String, Object> entry : structure.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            LOG.debug(indent + key + ": ");
            if (value instanceof Map) {
                LOG.debug("\n{");
                printStructure((Map<String, Object>) value, depth + 1);
                LOG.debug("\n " + indent + "}");
            } else if (value instanceof List) {
                LOG.debug("\n [");
                printList((List<Object>) value, depth + 1);
                LOG.debug("\n " + indent + "]");
            } else {
                LOG.debug("\n " + value);
            }
        }
    }

    /**
     * Print a List
     */
    private static void printList(List<Object> list, int depth) {
        String indent = "  ".repeat(depth);
        for (Object item : list) {
            LOG.debug(indent);
            if (item instanceof Map) {
                LOG.debug("\n {");
                printStructure((Map<String, Object>) item, depth + 1);
                LOG.debug("\n " + indent + "}");
            } else if (item instanceof List) {
                LOG.debug("\n [");
                printList((List<Object>) item, depth + 1);
                LOG.debug("\n " + indent + "]");
            } else {
                LOG.debug("\n " + item);
            }
        }
    }
}
