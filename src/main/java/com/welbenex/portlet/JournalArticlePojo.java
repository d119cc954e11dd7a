/*
 * Carries the display values of one card to the view as a plain mutable bean, with no logic beyond
 * value equality. equals and hashCode both go through toList, which puts all twelve fields into a
 * list in one fixed order, so two cards with the same values count as the same card in hash-based
 * sets and maps. Fields left unset are null, 0 or false, and they compare equal to unset fields of
 * another card.
 */
package com.welbenex.portlet;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One card: what the view shows of a page and the articles on it.
 */
public class JournalArticlePojo {

	private String articleImage;
	private String articleContent;
	private String articleTitle;
	private int commentCount;
	private int ratingCount;
	private Date modifiedDate;
	private String authorName;
	/**
	 * Unlike modifiedDate, this is held as ready-made text, so equality compares the text, not the
	 * moment it names.
	 */
	private String createdDate;
	private String authorImage;
	private String friendlyUrl;
	/**
	 * Kept as text, so two cards compare by its exact wording.
	 */
	private String minutesOfReading;
	private boolean video;

	public String getArticleImage() {
		return articleImage;
	}

	public void setArticleImage(String articleImage) {
		this.articleImage = articleImage;
	}

	public String getArticleContent() {
		return articleContent;
	}

	public void setArticleContent(String articleContent) {
		this.articleContent = articleContent;
	}

	public String getArticleTitle() {
		return articleTitle;
	}

	public void setArticleTitle(String articleTitle) {
		this.articleTitle = articleTitle;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getRatingCount() {
		return ratingCount;
	}

	public void setRatingCount(int ratingCount) {
		this.ratingCount = ratingCount;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getAuthorImage() {
		return authorImage;
	}

	public void setAuthorImage(String authorImage) {
		this.authorImage = authorImage;
	}

	public String getFriendlyUrl() {
		return friendlyUrl;
	}

	public void setFriendlyUrl(String friendlyUrl) {
		this.friendlyUrl = friendlyUrl;
	}

	public String getMinutesOfReading() {
		return minutesOfReading;
	}

	public void setMinutesOfReading(String minutesOfReading) {
		this.minutesOfReading = minutesOfReading;
	}

	public boolean isVideo() {
		return video;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}

	@Override
	public boolean equals(Object object) {
		// instanceof also rejects null, and it lets an instance of a subclass equal a plain
		// JournalArticlePojo.
		if (!(object instanceof JournalArticlePojo)) {
			return false;
		}
		JournalArticlePojo other = (JournalArticlePojo) object;
		return toList().equals(other.toList());
	}

	@Override
	public int hashCode() {
		// The hash is recomputed from the current field values, so changing a card after it has
		// gone into a HashSet or become a HashMap key makes it unfindable there.
		return toList().hashCode();
	}

	/**
	 * A field added to the class must be added here too, or equals and hashCode will ignore it.
	 * Arrays.asList accepts the nulls of unset fields, and List.equals compares element by
	 * element. Example: two cards that differ only in commentCount, 3 against 4, are unequal.
	 */
	private List<Object> toList() {
		return Arrays.<Object>asList(articleImage, articleContent, articleTitle, commentCount, ratingCount,
				modifiedDate, authorName, createdDate, authorImage, friendlyUrl, minutesOfReading, video);
	}

}
