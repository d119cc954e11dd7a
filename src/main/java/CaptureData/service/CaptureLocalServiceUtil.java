/*
 * Reads and writes Capture rows over plain JDBC, using connections from Liferay's DataAccess.
 * createCapture only builds an unsaved object. addCapture and updateCapture pass it to the shared
 * write helper, which binds the same five fields in one fixed order, so both statements must list
 * captureId last. getCaptures walks the whole ordered result set and keeps a window of it.
 * SQLExceptions are rethrown as the unchecked SystemException, and connections are released in
 * finally blocks.
 */
package CaptureData.service;

import CaptureData.model.Capture;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.exception.SystemException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps Capture rows in the portal's database, table Capture of META-INF/sql/tables.sql.
 */
public class CaptureLocalServiceUtil {

	/**
	 * Only sets the id; nothing is stored until addCapture is called with the object.
	 */
	public static Capture createCapture(long captureId) {
		Capture capture = new Capture();
		capture.setCaptureId(captureId);
		return capture;
	}

	public static Capture addCapture(Capture capture) {
		// captureId comes last so the column order matches write's binding order: groupId,
		// portletId, searchKey, displayType, captureId.
		return write("insert into Capture (groupId, portletId, searchKey, displayType, captureId) values (?, ?, ?, ?, ?)",
				capture);
	}

	public static Capture updateCapture(Capture capture) {
		return write("update Capture set groupId = ?, portletId = ?, searchKey = ?, displayType = ? where captureId = ?",
				capture);
	}

	/** The rows in captureId order from start (inclusive) to end (exclusive); -1 for both gives all. */
	public static List<Capture> getCaptures(int start, int end) {
		List<Capture> captures = new ArrayList<>();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = DataAccess.getConnection();
			ps = con.prepareStatement(
					"select captureId, groupId, portletId, searchKey, displayType from Capture order by captureId");
			rs = ps.executeQuery();
			// The window is cut in Java, not SQL: rows before start are read and dropped, and the
			// loop stops once i reaches end. Example: start 2 and end 5 keep rows 2, 3 and 4. A
			// start past the row count gives an empty list.
			for (int i = 0; rs.next() && (end < 0 || i < end); i++) {
				if (i >= start) {
					Capture capture = createCapture(rs.getLong(1));
					capture.setGroupId(rs.getLong(2));
					capture.setPortletId(rs.getString(3));
					capture.setSearchKey(rs.getString(4));
					capture.setDisplayType(rs.getString(5));
					captures.add(capture);
				}
			}
		} catch (SQLException e) {
			throw new SystemException(e);
		} finally {
			DataAccess.cleanUp(con, ps, rs);
		}
		return captures;
	}

	private static Capture write(String sql, Capture capture) {
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = DataAccess.getConnection();
			ps = con.prepareStatement(sql);
			ps.setLong(1, capture.getGroupId());
			ps.setString(2, capture.getPortletId());
			ps.setString(3, capture.getSearchKey());
			ps.setString(4, capture.getDisplayType());
			ps.setLong(5, capture.getCaptureId());
			// The affected-row count is not checked, so updating a captureId that has no row
			// changes nothing and still returns the capture.
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new SystemException(e);
		} finally {
			DataAccess.cleanUp(con, ps);
		}
		return capture;
	}

}
