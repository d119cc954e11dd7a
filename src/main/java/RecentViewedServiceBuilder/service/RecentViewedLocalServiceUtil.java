/*
 * Reads the RecentViewed table over plain JDBC with connections from Liferay's DataAccess. One
 * method returns a window of the rows ordered by recentViewedId and the other the total row count,
 * so callers can page through them. Each call opens and releases its own connection, and
 * SQLExceptions come back as SystemException.
 */
package RecentViewedServiceBuilder.service;

import RecentViewedServiceBuilder.model.RecentViewed;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.exception.SystemException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads RecentViewed rows from the portal's database, table RecentViewed of META-INF/sql/tables.sql.
 */
public class RecentViewedLocalServiceUtil {

	/** The rows in recentViewedId order from start (inclusive) to end (exclusive); -1 for both gives all. */
	public static List<RecentViewed> getRecentVieweds(int start, int end) {
		List<RecentViewed> recentVieweds = new ArrayList<>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = DataAccess.getConnection();
			ps = con.prepareStatement("select recentViewedId, siteId, userId, pageId, modifiedDate from RecentViewed "
					+ "order by recentViewedId");
			rs = ps.executeQuery();
			// Windowing works as in getCaptures: start 10 and end 20 read the first 20 rows and
			// keep rows 10 to 19.
			for (int i = 0; rs.next() && (end < 0 || i < end); i++) {
				if (i >= start) {
					// getTimestamp returns a java.sql.Timestamp, which is a Date, so modifiedDate
					// keeps the time of day; a SQL NULL gives null.
					recentVieweds.add(new RecentViewed(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4),
							rs.getTimestamp(5)));
				}
			}
		} catch (SQLException e) {
			throw new SystemException(e);
		} finally {
			DataAccess.cleanUp(con, ps, rs);
		}
		return recentVieweds;
	}

	public static int getRecentViewedsCount() {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = DataAccess.getConnection();
			ps = con.prepareStatement("select count(*) from RecentViewed");
			rs = ps.executeQuery();
			// count(*) always yields exactly one row, so the result of next() is not checked.
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			throw new SystemException(e);
		} finally {
			DataAccess.cleanUp(con, ps, rs);
		}
	}

}
