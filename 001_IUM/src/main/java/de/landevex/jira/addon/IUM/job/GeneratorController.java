/*
 * Exposes admin REST endpoints under /generator for inspecting and maintaining Jira's database.
 * Listing tables and indexes, and running a SQL statement, each take a connection from Jira's
 * DefaultOfBizConnectionFactory, write a plain-text report into a buffer, and close the connection
 * in a finally block. Database info and index creation or removal are delegated to DBEngine.
 * Failures become 500 responses with a short message, or, for the index operations, a
 * ResultOperation whose success is false. The class is admin-only, and the SQL runner also
 * requires system admin.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.annotations.security.SystemAdminOnly;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.jira.addon.IUM.config.DBEngine;
import de.landevex.jira.addon.IUM.config.ResultOperation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/generator")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Component
@AdminOnly
public class GeneratorController {

	private static final Logger LOG = LoggerFactory.getLogger(GeneratorController.class);

	@ComponentImport
	private final JiraAuthenticationContext jiraAuthenticationContext;
	
	private final DBEngine dbEngine;
	// One factory instance serves every request, and each handler asks it for its own connection.
	private final DefaultOfBizConnectionFactory connectionFactory= DefaultOfBizConnectionFactory.getInstance();

	public GeneratorController(JiraAuthenticationContext jiraAuthenticationContext, DBEngine dbEngine) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.dbEngine= dbEngine;
	}

	@Path("/indexes")
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response indexesGenerator() throws SQLException {
		// The database type is only logged here and does not affect the report.
		String databaseType= this.connectionFactory.getDatasourceInfo().getDatabaseTypeFromJDBCConnection().getName().toUpperCase();
		LOG.info("database type is "+databaseType);

		// The connection is obtained outside the try, so a failure to connect propagates as
		// SQLException instead of producing the 500 entity built below.
		Connection connection = connectionFactory.getConnection();
		StringBuffer sb= new StringBuffer();

		try {
				DatabaseMetaData md = connection.getMetaData();
				LOG.info("database major version is "+md.getDatabaseMajorVersion());

				// The "%" pattern with null catalog, schema and types asks for every object the
				// driver reports, which can include views and system tables. The type check below
				// keeps only tables.
				try (ResultSet tableRS= md.getTables(null, null, "%", null);) {
					while (tableRS.next()) {
						String catalog = tableRS.getString(1);
						String schema = tableRS.getString(2);
						String name = tableRS.getString(3);
						String type = tableRS.getString(4);

						if (type != null && type.equalsIgnoreCase("TABLE")) {
							sb.append("Table: " + name + "\n");
							// unique=false asks for all indexes, not only unique ones. Statistic
							// rows of type tableIndexStatistic carry no index name and print as
							// "Index: null".
							ResultSet indexRS = md.getIndexInfo(catalog, schema, name, false, false);
							while (indexRS.next()) {
								sb.append("Index: " + indexRS.getString("INDEX_NAME") + "\n");
							}
						}
					}
				} catch (SQLException e) {
					LOG.error("Error while getting database metadata"+e.getMessage(), e);
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error while getting database metadata").build();
				}
		} catch (SQLException e) {
				LOG.error("Error while getting database metadata"+e.getMessage(), e);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error while getting database metadata").build();
		} finally {
				// Runs on every path, including the early returns inside the try, so the
				// connection is closed even when reading metadata fails.
				connection.close();
		}

		return Response.ok(sb.toString()).build();
	}

	@Path("/runner")
	@POST
	@SystemAdminOnly
	@Produces({MediaType.APPLICATION_JSON})
	public Response sqlRunner(@QueryParam("sql") String sql) throws SQLException {
		StringBuffer sb= new StringBuffer();

		// A null or empty sql parameter is rejected before any connection is taken.
		if( null==sql || sql.isEmpty() ) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Bad request, probably sql parameter missing ").build();
		} else {

			Connection connection = connectionFactory.getConnection();
			
			try {
				LOG.debug("SQL - "+sql);
				// The report starts with the statement itself, and the labels that follow have no
				// separators between them. For example, an update touching two rows gives the SQL
				// text followed by "ResultType:<type>UpdateCount:2".
				sb.append(sql);
				
				Statement stmt = connection.createStatement();
				// execute returns false when the first result is an update count or there is no
				// result, and true when it is a result set. The two branches report those two
				// cases.
				if( !stmt.execute(sql) ) {
					sb.append("ResultType:"+stmt.getResultSetType());
					sb.append("UpdateCount:"+stmt.getUpdateCount());	
				} else {
						sb.append("ResultType:"+stmt.getResultSetType());
						ResultSet resultSet = stmt.getResultSet();
						ResultSetMetaData rsm = resultSet.getMetaData();
						// Column headers are written once, in column order, before any row.
						int columnCount = rsm.getColumnCount();

						for (int nCol = 1; nCol <= columnCount; nCol++) {
							sb.append("Column:"+rsm.getColumnName(nCol));
						}
			
						//Note: get via index to avoid duplicates headers
						while (resultSet.next()) {
							List<String> row= new ArrayList<>();
							for (int nCol = 1; nCol <= columnCount; nCol++) {
								// Columns are read by position, and String.valueOf turns SQL NULL
								// into the text null, so a row (1, NULL) is written as "Row:1,
								// null".
								row.add(String.valueOf(resultSet.getObject(nCol)));
							}
							sb.append("Row:"+String.join(", ", row));
						}
		
						resultSet.close();
				}

				// This return happens inside the try, and the finally block still closes the
				// connection afterwards.
				return Response.ok(sb.toString()).build();
			} catch (Exception e) {
				// Any exception, such as one from a malformed statement, yields a 500 with the
				// exception message appended.
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error while running sql "+e.getMessage()).build();
			} finally {
				connection.close();
			}
		}
	}

	@Path("/dbinfo")
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response getDatabaseInfo() throws SQLException {
		try {
			// Whatever DBEngine.getDatabaseInfo returns becomes the body. Only a SQLException is
			// turned into a 500 here.
			return Response.ok( this.dbEngine.getDatabaseInfo() ).build();
		} catch (SQLException e) {
			LOG.error("Error while getting database metadata"+e.getMessage(), e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error while getting database metadata").build();
		}
	}

	@Path("/createIndexes")
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	public Response createIndexes() throws SQLException {
		try {
			// The ResultOperation from DBEngine is returned unchanged with status 200. Only a
			// thrown exception produces the failure response.
			ResultOperation resultOperation= this.dbEngine.createIndexes();
			return Response.ok(resultOperation).build();
		} catch (Exception e) {
			LOG.error("Error while created indexes "+e.getMessage(), e);
			ResultOperation resultOperation= new ResultOperation(false, "Error while created indexes "+e.getMessage() );
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(resultOperation).build();
		}
	}

	@Path("/dropIndexes")
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	public Response dropIndexes() throws SQLException {
		try {
			// Behaves like createIndexes: an exception becomes a ResultOperation with success
			// false and status 500.
			ResultOperation resultOperation= this.dbEngine.dropIndexes();
			return Response.ok(resultOperation).build();
		} catch (Exception e) {
			LOG.error("Error while dropped indexes "+e.getMessage(), e);
			ResultOperation resultOperation= new ResultOperation(false, "Error while dropped indexes "+e.getMessage() );
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(resultOperation).build();
		}
	}
}
