/*
 * Holds four descriptive strings about the database as a mutable bean with no constructor
 * arguments. Each value is null until its setter runs, and nothing here checks or normalizes them.
 */
package de.landevex.jira.addon.IUM.config;

/**
 * Catalog, schema, name and type of the database Jira runs on.
 */
public class DbInfo {

    private String catalog;
    private String schema;
    private String name;
    private String type;

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
