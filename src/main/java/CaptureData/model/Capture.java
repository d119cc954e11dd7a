/*
 * Holds one row of the Capture table as a mutable bean: captureId identifies the row in updates,
 * groupId and portletId say which site and portlet instance it belongs to, and searchKey and
 * displayType carry the saved choice. CaptureLocalServiceUtil fills it from query results and
 * writes it back field by field.
 */
package CaptureData.model;

/**
 * A site's and portlet instance's saved choice of category (searchKey) and display type.
 */
public class Capture {

	private long captureId;
	private long groupId;
	private String portletId;
	private String searchKey;
	private String displayType;

	public long getCaptureId() {
		return captureId;
	}

	public void setCaptureId(long captureId) {
		this.captureId = captureId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getPortletId() {
		return portletId;
	}

	public void setPortletId(String portletId) {
		this.portletId = portletId;
	}

	public String getSearchKey() {
		return searchKey;
	}

	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

}
