<%@ page contentType="text/html; charset=UTF-8" session="false" %>
<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>

<portlet:defineObjects />

<portlet:renderURL var="searchURL" />

<form action="${searchURL}" method="post">
	<input type="text" name="<portlet:namespace />searchText" value="<c:out value="${categoryNameAsMenu}" />"
		list="<portlet:namespace />pages" placeholder="Category" />
	<datalist id="<portlet:namespace />pages">
		<c:forEach var="page" items="${menuListAsCategory}">
			<option value="<c:out value="${page}" />"></option>
		</c:forEach>
	</datalist>
	<select name="<portlet:namespace />heroCardText">
		<c:forEach var="type" items="${heroCardList}">
			<c:if test="${type != 'V-Card' or guestUser != 'true'}">
				<option value="${type}" ${type == heroCardText ? 'selected' : ''}>${type}</option>
			</c:if>
		</c:forEach>
	</select>
	<button type="submit">Show</button>
</form>

<ul class="category-menu">
	<li>
		<a href="<portlet:actionURL name="categoryAction"><portlet:param name="searchText" value="Search All" /><portlet:param name="heroCardText" value="${heroCardText}" /></portlet:actionURL>">Search All</a>
	</li>
	<c:forEach var="parent" items="${parentChildCategoryMap}">
		<li>
			<a href="<portlet:actionURL name="categoryAction"><portlet:param name="searchText" value="${categoryIdNameMap[parent.key]}" /><portlet:param name="heroCardText" value="${heroCardText}" /></portlet:actionURL>"><c:out value="${categoryIdNameMap[parent.key]}" /></a>
			<ul>
				<c:forEach var="childId" items="${parent.value}">
					<li>
						<a href="<portlet:actionURL name="categoryAction"><portlet:param name="searchText" value="${categoryIdNameMap[childId]}" /><portlet:param name="heroCardText" value="${heroCardText}" /></portlet:actionURL>"><c:out value="${categoryIdNameMap[childId]}" /></a>
					</li>
				</c:forEach>
			</ul>
		</li>
	</c:forEach>
</ul>

<div class="cards ${heroCardText}">
	<c:forEach var="card" items="${journalArticleInfoList}">
		<div class="card">
			<a href="${URLHome}${card.friendlyUrl}">
				${card.articleImage}
				<h3><c:out value="${card.articleTitle}" /></h3>
			</a>
			${card.articleContent}
			<p class="author">
				<img src="${card.authorImage}" alt="" /> <c:out value="${card.authorName}" />, ${card.createdDate}
			</p>
			<p class="stats">
				<span class="stars">${card.ratingCount} stars</span>, <span class="comments">${card.commentCount} comments</span>
				<c:if test="${not empty card.minutesOfReading}">, <span class="read-time">${card.minutesOfReading}</span></c:if>
				<c:if test="${card.video}">, <span class="video">Video</span></c:if>
			</p>
		</div>
	</c:forEach>
</div>
