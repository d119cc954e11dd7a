package RecentViewedServiceBuilder.model;

import java.util.Date;

/**
 * A page (pageId, the layout id) of a site that a user viewed, written by the site's page-view tracking.
 */
public class RecentViewed {

	private long recentViewedId;
	private long siteId;
	private long userId;
	private long pageId;
	private Date modifiedDate;

	public RecentViewed(long recentViewedId, long siteId, long userId, long pageId, Date modifiedDate) {
		this.recentViewedId = recentViewedId;
		this.siteId = siteId;
		this.userId = userId;
		this.pageId = pageId;
		this.modifiedDate = modifiedDate;
	}

	public long getRecentViewedId() {
		return recentViewedId;
	}

	public long getSiteId() {
		return siteId;
	}

	public long getUserId() {
		return userId;
	}

	public long getPageId() {
		return pageId;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

}
