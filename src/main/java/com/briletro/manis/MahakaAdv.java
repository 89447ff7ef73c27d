/*
 * Runs one of two SQL Server stored procedures chosen by a command name and prints a single JSON
 * object to standard output. The second argument is URL-decoded JSON that supplies the procedure's
 * parameters and, optionally, connection settings that replace built-in defaults. Result rows are
 * printed under "list", and any failure becomes one "error" string instead.
 */
package com.briletro.manis;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.json.JSONArray;
import org.json.JSONObject;

public class MahakaAdv {

	public static void main(String[] args) {
		JSONObject result = new JSONObject();
		if (args.length < 2) {
			result.put("error", "2 arguments needed, command & json data");
		} else {
			try {
				// decode url
                JSONObject arg = new JSONObject(URLDecoder.decode(args[1], "utf-8"));

				String sqlQuery = "";
				// values bound to the query placeholders, in order
				String[] params = new String[0];
				// Matching ignores case. A missing key sets "error", which skips the database
				// step.
				if ("login".equalsIgnoreCase(args[0])) {
	                if (!arg.has("PGCardNo")) {
						result.put("error", "[PGCardNo] required");
	                } else if (!arg.has("EmailAddress")) {
						result.put("error", "[EmailAddress] required");
					} else {
						sqlQuery = "EXEC sp_PGGetActivePoint ?, ?";
						// String.valueOf lets numeric or text JSON values bind alike, e.g. 12345
						// becomes "12345".
						params = new String[] { String.valueOf(arg.get("PGCardNo")), String.valueOf(arg.get("EmailAddress")) };
					}
				} else if ("rewards".equalsIgnoreCase(args[0])) {
	                if (!arg.has("Points")) {
						result.put("error", "[Points] required");
					} else {
						sqlQuery = "EXEC sp_PGGetRewards ?";
						params = new String[] { String.valueOf(arg.get("Points")) };
					}
				}

				if (!result.has("error")) {
					String host = "203.0.113.10";
					if (arg.has("host") && !"".equals(arg.getString("host"))) {
						host = arg.getString("host");
					}

					int port = 1433;
					// Port is compared through get rather than getString because the value may be
					// a JSON number.
					if (arg.has("port") && !"".equals(arg.get("port"))) {
						port = arg.getInt("port");
					}

					String user = "report_user";
					if (arg.has("user") && !"".equals(arg.getString("user"))) {
						user = arg.getString("user");
					}

					String pass = "YOUR_DB_PASSWORD";
					if (arg.has("pass") && !"".equals(arg.getString("pass"))) {
						pass = arg.getString("pass");
					}

					String connectionUrl = "jdbc:sqlserver://" + host + ":" + port + ";";
					Connection conn = null;
					PreparedStatement stmt = null;
					ResultSet rs = null;

					try {
						Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
						conn = DriverManager.getConnection(connectionUrl, user, pass);
						stmt = conn.prepareStatement(sqlQuery);
						for (int p = 0; p < params.length; p++) {
							// JDBC placeholders are 1-based, so params[0] fills the first "?".
							stmt.setString(p + 1, params[p]);
						}
						rs = stmt.executeQuery();
						// get column header
						ResultSetMetaData metadata = rs.getMetaData();
						// parse result
						JSONArray results = new JSONArray();
						while (rs.next()) {
							JSONObject r = new JSONObject();
							for (int i = 0; i < metadata.getColumnCount(); i++) {
								// Each row becomes an object keyed by column name, with every
								// value read as a string.
								r.put(metadata.getColumnName(i + 1), rs.getString(i + 1));
							}
							results.put(r);
						}
						// An empty result set is reported as an error rather than as an empty
						// list.
						if (results.length() > 0) {
							result.put("list", results);
						} else {
							result.put("error", "Access denied, Invalid PG Card Number and Email");
						}
					} catch (Exception e) {
						// Driver, connection and SQL exceptions all yield this generic message,
						// and the cause is dropped.
						result.put("error", "Connection failed, please try again in few minutes");
					} finally {
						// Resources close in reverse order, and close failures are ignored so each
						// close still runs.
						if (rs != null) {
							try {
								rs.close();
							} catch (Exception e) {}
						}
						if (stmt != null) {
							try {
								stmt.close();
							} catch (Exception e) {}
						}
						if (conn != null) {
							try {
								conn.close();
							} catch (Exception e) {}
						}
					}
				}
			} catch (Exception e) {
				// Bad URL encoding or malformed JSON reports the exception's own message.
				result.put("error", e.getMessage());
			}
		}
		System.out.println(result);
	}
}
