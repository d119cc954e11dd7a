create table Capture (
	captureId BIGINT not null primary key,
	groupId BIGINT,
	portletId VARCHAR(200),
	searchKey VARCHAR(75),
	displayType VARCHAR(75)
);

create table RecentViewed (
	recentViewedId BIGINT not null primary key,
	siteId BIGINT,
	userId BIGINT,
	pageId BIGINT,
	modifiedDate TIMESTAMP
);
