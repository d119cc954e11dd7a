/*
 * Renders a configurable list of web-content cards for a site, chosen by asset category and shown
 * in one of three display types. On each view, doView settles the category and display type from
 * the request or from a Capture row kept per scope group and portlet instance. It then builds
 * category maps for the menu, selects asset entries, and turns each entry's pages into
 * JournalArticlePojo cards that view.jsp reads from request attributes. Card fields come from the
 * page itself (title, author, dates, rating, comment count), from the XML of journal articles
 * placed on that page (first image or YouTube thumbnail, first long paragraph), and from articles
 * using a structure and template named "Is Video/Minutes of reading" (reading time and video
 * flag). The "V-Card" display type uses the current user's two most recently viewed pages instead
 * of the pages that display each article.
 */
package com.welbenex.portlet;

import CaptureData.model.Capture;
import CaptureData.service.CaptureLocalServiceUtil;

import RecentViewedServiceBuilder.model.RecentViewed;
import RecentViewedServiceBuilder.service.RecentViewedLocalServiceUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.asset.kernel.service.persistence.AssetEntryQuery;
import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.model.JournalArticleResource;
import com.liferay.journal.model.JournalContentSearch;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.journal.service.JournalArticleResourceLocalServiceUtil;
import com.liferay.journal.service.JournalContentSearchLocalServiceUtil;
import com.liferay.message.boards.kernel.model.MBMessage;
import com.liferay.message.boards.kernel.service.MBMessageLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.Order;
import com.liferay.portal.kernel.dao.orm.OrderFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.security.permission.ActionKeys;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.service.permission.PortletPermissionUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import com.liferay.ratings.kernel.model.RatingsStats;
import com.liferay.ratings.kernel.service.RatingsStatsLocalServiceUtil;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.service.component.annotations.Component;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Instanceable, so each placed instance gets its own portlet id, and doView keys the stored
 * Capture by that id together with the scope group.
 */
@Component(property = { "com.liferay.portlet.display-category=category.sample",
		"com.liferay.portlet.instanceable=true", "javax.portlet.display-name=WebContentByCategory Portlet",
		"javax.portlet.init-param.template-path=/", "javax.portlet.init-param.view-template=/view.jsp",
		"javax.portlet.name=WelbeNexController", "javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user" }, immediate = true, service = Portlet.class)
public class WelbeNexControllerPortlet extends MVCPortlet {

	// Sets every attribute view.jsp needs before handing over to MVCPortlet. The category filter
	// arrives as searchText and the display type as heroCardText; both are trimmed and are null
	// when absent. Any exception inside the try is printed, and the view still renders with
	// whichever attributes were set before it.
	@Override
	public void doView(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {
		ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
	
		String portletId = themeDisplay.getPortletDisplay().getId();
		
		String categoryNameAsMenu = StringUtil.trim(renderRequest.getParameter("searchText"));
		String heroCardText = StringUtil.trim(renderRequest.getParameter("heroCardText"));
		// Display types offered to the view; only "V-Card" changes which pages are read, and the
		// other values share one selection path.
		List<String> heroCardList = new ArrayList<String>(); 
		heroCardList.add("Card");
		heroCardList.add("V-Card");
		heroCardList.add("Hero");
		
		// guestUser is set only when one of the user's roles is named Guest; for other users the
		// attribute stays unset rather than being set to false.
		List<Role> roleList=themeDisplay.getUser().getRoles();
		for (Role role:roleList) {
			if("Guest".equalsIgnoreCase(role.getName())) {
				renderRequest.setAttribute("guestUser", "true");
			}
		}

		try {

			// Save user's preference 
			
			Capture categorySearch = getCategorySearchByGroupAndPortlet(themeDisplay.getScopeGroupId(),portletId);
			// Without a searchText parameter, the stored choice drives the render if one exists.
			// With the parameter, the choice is saved only for users who hold the CONFIGURATION
			// permission on this portlet on the current page.
			if (categoryNameAsMenu == null) {
				if (categorySearch == null) {
					categorySearch = getCategorySearchByGroupAndPortlet(themeDisplay.getScopeGroupId(),portletId);
				}
			} else if (!PortletPermissionUtil.contains(themeDisplay.getPermissionChecker(), themeDisplay.getLayout(), portletId,
					ActionKeys.CONFIGURATION)) {
				// not saved for all: only who may configure the portlet changes its shared choice
				categorySearch = null;
			}
			else{
				// First save for this group and portlet: the new id comes from the counter keyed
				// by the Capture class name, and then the row is inserted.
				if (categorySearch == null) {
					long id = CounterLocalServiceUtil.increment(Capture.class.getName());
					categorySearch = CaptureLocalServiceUtil.createCapture(id);
					categorySearch.setPortletId(portletId);
					categorySearch.setGroupId(themeDisplay.getScopeGroupId());
					categorySearch.setSearchKey(categoryNameAsMenu);
					categorySearch.setDisplayType(heroCardText);
					CaptureLocalServiceUtil.addCapture(categorySearch);
				} else {
					// Later saves overwrite the row that was found instead of adding another.
					categorySearch.setSearchKey(categoryNameAsMenu);
					categorySearch.setDisplayType(heroCardText);
					CaptureLocalServiceUtil.updateCapture(categorySearch);
				}
			}
			// When a capture applies, its stored values replace the request values. For a user
			// without the permission, categorySearch is null here, so the request values are used
			// for this render only and are not stored.
			if (categorySearch != null) {	
				categoryNameAsMenu = categorySearch.getSearchKey();
				heroCardText = categorySearch.getDisplayType();
			}
			
			// Both maps read the scope group's vocabularies; the second also reads the site's
			// top-level pages to decide which categories become menu entries.
			Map<Long, String> categoryIdNameMap = getCategory(themeDisplay);
			Map<Long, List<Long>> parentChildCategoryMap = getParentChildCategory(themeDisplay);

			renderRequest.setAttribute("categoryIdNameMap", categoryIdNameMap);
			renderRequest.setAttribute("parentChildCategoryMap", parentChildCategoryMap);
			// URLHome is the site's home link built from the group's friendly URL; see getURL.
			renderRequest.setAttribute("URLHome", getURL(themeDisplay, themeDisplay.getLayout().getGroup().getFriendlyURL()));
			renderRequest.setAttribute("heroCardText", heroCardText);

			List<JournalArticlePojo> journalArticlePojoList = null;
			// V-Card takes the three-argument overload, which uses recently viewed pages. Any
			// other value, including null, uses the pages each article is displayed on.
			if(heroCardText!=null && heroCardText.equalsIgnoreCase("V-Card")){
			 journalArticlePojoList = getSelectedWebContents(themeDisplay, getSelectedAssetEntry(themeDisplay, categoryNameAsMenu,heroCardText),heroCardText);
			}else{
			 journalArticlePojoList = getSelectedWebContents(themeDisplay, getSelectedAssetEntry(themeDisplay, categoryNameAsMenu,heroCardText));
			}

			renderRequest.setAttribute("journalArticleInfoList", journalArticlePojoList);
			renderRequest.setAttribute("heroCardList", heroCardList);
			renderRequest.setAttribute("portletId", portletId);

			// A null category becomes empty so the Search All check below cannot throw; Search All
			// itself is shown to the view as an empty field.
			if (categoryNameAsMenu == null) {
				categoryNameAsMenu = "";
			}
			
			renderRequest.setAttribute("categoryNameAsMenu", categoryNameAsMenu.equalsIgnoreCase("Search All")? "" : categoryNameAsMenu);
			
			renderRequest.setAttribute("menuListAsCategory",getMenuAsCategory(themeDisplay));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.doView(renderRequest, renderResponse);
	}
	
	// Reads the captures at positions 0 to 99 and returns the first whose group id and portlet id
	// both match, or null when none of those does.
	private Capture getCategorySearchByGroupAndPortlet(long groupId, String portletId) {

		List<Capture> captureList = CaptureLocalServiceUtil.getCaptures(0, 100);
		
		for( Capture capture : captureList){
			if( groupId == capture.getGroupId() && portletId.equals(capture.getPortletId())) {
					return  capture;
			}
		}

		return null;
	}
	
	// Keeps the portal home URL up to its last slash and appends the given path, so a home of
	// a/b/c with path /d gives a/b/d.
	private String getURL(ThemeDisplay themeDisplay, String currentUrl) {
		String urlHome = themeDisplay.getURLHome();
		return urlHome.substring(0, urlHome.lastIndexOf("/")) + currentUrl;
	}

	// Maps category id to name for every category in every vocabulary of the scope group. Ids are
	// unique keys, so two categories with the same name both stay, under different ids. Returns an
	// empty map when the group has no vocabularies or their lookup fails.
	public static Map<Long, String> getCategory(ThemeDisplay themeDisplay) {
		Map<Long, String> categoryMap = new HashMap<Long, String>();
		List<AssetVocabulary> assetVocabularyList = getAssetVocabularyList(themeDisplay);
		for (AssetVocabulary assetVocabulary : assetVocabularyList) {
			for (AssetCategory assetCategory : assetVocabulary.getCategories()) {
				categoryMap.put(assetCategory.getCategoryId(), assetCategory.getName());
			}
		}
		return categoryMap;
	}

	// Adds one key, with an empty child list, for each visible top-level page of the site whose
	// HTML title equals a category name, ignoring case. Pages are read in ascending priority and
	// the target is a LinkedHashMap, so the keys follow the site's menu order. A page with no
	// matching category adds nothing.
	private void mapLayoutSequence(ThemeDisplay themeDisplay, List<AssetCategory> parentAssetCat, Map<Long, List<Long>> parentChildMapList) {

		Map<Long, String> categoryIdNameMap = getCategory(themeDisplay);
		Order order = OrderFactoryUtil.asc("priority");
		// parentLayoutId 0 limits the query to the top-level pages of the site group.
		DynamicQuery layoutOrder = DynamicQueryFactoryUtil.forClass(Layout.class)
				.add(RestrictionsFactoryUtil.eq("parentLayoutId", new Long(0)))
				.add(RestrictionsFactoryUtil.eq("groupId", themeDisplay.getSiteGroupId())).addOrder(order);

		List<Layout> menuOrder = LayoutLocalServiceUtil.dynamicQuery(layoutOrder);
		if (menuOrder != null) {
			for (Layout menuItem : menuOrder) {
				String title = menuItem.getHTMLTitle(Locale.US);
				if (menuItem.isHidden()) {
					continue;
				}
				// The break keeps only the first matching category for a page; when several
				// categories share the title, which one wins follows the HashMap's iteration
				// order.
				for (Long catKey : categoryIdNameMap.keySet()) {
					if (categoryIdNameMap.get(catKey).equalsIgnoreCase(title)) {
						parentChildMapList.put(catKey, new ArrayList<Long>());
						break;
					}

				}
			}
		}
	}

	// Builds the menu structure: keys are the categories matched to top-level pages, in menu
	// order, and each value lists the ids of the categories whose direct parent is that key. For
	// page Fitness matching category 101, with categories 205 and 206 under 101, the result is
	// {101: [205, 206]}. Grandchildren are not added, because only the direct parent id is
	// checked.
	public Map<Long, List<Long>> getParentChildCategory(ThemeDisplay themeDisplay) {

		Map<Long, List<Long>> parentChildMapList = new LinkedHashMap<Long, List<Long>>();
		List<AssetCategory> allAssetCategoryList = new ArrayList<>();

		List<AssetVocabulary> assetVocabularyList = getAssetVocabularyList(themeDisplay);
		List<AssetCategory> parentAssetCat = new ArrayList<>();
		for (AssetVocabulary assetVocabulary : assetVocabularyList) {
			allAssetCategoryList.addAll(assetVocabulary.getCategories());
			for (AssetCategory assetCategory : assetVocabulary.getCategories()) {
				if (assetCategory.isRootCategory()) {
					parentAssetCat.add(assetCategory);
				}
			}
		}

		// Must run before the loop below, which only appends to keys this call created.
		mapLayoutSequence(themeDisplay, parentAssetCat, parentChildMapList);

		for (AssetCategory assetCategory : allAssetCategoryList) {
			if (parentChildMapList.containsKey(assetCategory.getParentCategoryId())) {
				List<Long> category = parentChildMapList.get(assetCategory.getParentCategoryId());
				category.add(assetCategory.getCategoryId());
				parentChildMapList.put(assetCategory.getParentCategoryId(), category);
			}

		}
		return parentChildMapList;

	}

	// Returns an empty list when the vocabulary lookup throws a PortalException.
	private static List<AssetVocabulary> getAssetVocabularyList(ThemeDisplay themeDisplay) {
		List<AssetVocabulary> assetVocabularyList = new ArrayList<AssetVocabulary>();
		try {
			assetVocabularyList = AssetVocabularyLocalServiceUtil.getGroupVocabularies(themeDisplay.getScopeGroupId());
		} catch (PortalException e) {
			e.printStackTrace();
		}
		return assetVocabularyList;
	}

	// Formats as a two-digit day, the abbreviated month name in the JVM's default locale, and a
	// four-digit year. A new SimpleDateFormat is made on each call, so no instance is shared
	// between threads.
	private String getStringByDate(Date date) {
		DateFormat df = new SimpleDateFormat("dd MMM yyyy");
		return df.format(date);
	}

	// Action handler that only sets the categoryAction request attribute.
	public void categoryAction(ActionRequest actionRequest, ActionResponse actionResponse) {
		actionRequest.setAttribute("categoryAction", "true");
	}

	// Collects the US-English names of the pages held by the theme display, in their given order,
	// for the view's menu.
	private List<String> getMenuAsCategory(ThemeDisplay themeDisplay) {
		List<Layout> pageList = themeDisplay.getLayouts();
		List<String> menuListAsCategory= new ArrayList<>();
		for(Layout page : pageList ) {
			menuListAsCategory.add(page.getName(Locale.US));
		}
		return menuListAsCategory;
	}
	
	// Counts the message-board messages with status 0 attached to the page key under the Layout
	// class name, leaving one message out of the count: 1 message gives 0, and 4 give 3.
	private static int getMessageCount(long resourcePrimKey) {
		List<MBMessage> messageList = MBMessageLocalServiceUtil.getMessages(Layout.class.getName(), resourcePrimKey, 0);
		if (messageList.size() > 1) {
			return messageList.size() - 1;
		}

		return 0;
	}
	// Returns the page's average rating score, or 0 when there are no stats or the lookup throws.
	// Callers multiply by 5 and round, so an average of 0.7 becomes 3.5 and then 4.
	private static double getRatingCount(long resourcePrimKey) {
		RatingsStats ratingsStats = null;

		try {
			ratingsStats = RatingsStatsLocalServiceUtil.getStats(Layout.class.getName(), resourcePrimKey);
		} catch (Exception e) {
			return 0;
		}

		if (ratingsStats != null) {
			return ratingsStats.getAverageScore();
		}

		return 0;
	}

	// V-Card variant. For each asset entry that resolves to a journal article resource, it builds
	// one card per page among the current user's two most recently viewed pages in this site, so
	// the cards describe those pages rather than the pages that show the article. Pages are looked
	// up as public pages of the article's group. Results keep insertion order and are not sorted.
	// An exception for an entry drops the rest of that entry, and the loop moves on to the next
	// one.
	private List<JournalArticlePojo> getSelectedWebContents(ThemeDisplay themeDisplay, List<AssetEntry> assetEntries, String heroText) {

		JournalArticleResource journalArticleResource = null;
		JournalArticlePojo articlePojo = null;
		
		List<JournalContentSearch> contentSearchs= JournalContentSearchLocalServiceUtil.getArticleContentSearches();
		Set<JournalArticlePojo> articleSet = new LinkedHashSet<>();
		// Keys of the newest structure and template named Is Video/Minutes of reading; only
		// articles that use both supply the reading time and video flag.
		String ddmStructureKey = getDDMStructureKeyByName("Is Video/Minutes of reading",themeDisplay.getScopeGroupId());
		String ddmTemplateKey = getDDMTemplateKeyByName("Is Video/Minutes of reading",themeDisplay.getScopeGroupId());
		// Computed once before the loop, because the recently viewed pages do not depend on the
		// entry.
		List<Long> uniqueLayOutIds= new ArrayList<>(getPageIdForRecentlyViewedArticles(themeDisplay));
	
		for (AssetEntry entry : assetEntries) {
			try {
				try {
					// An entry's classPK is read as a journal article resource primary key.
					// Entries that do not resolve leave the resource null and are skipped.
					journalArticleResource = JournalArticleResourceLocalServiceUtil
							.getJournalArticleResource(entry.getClassPK());
				} catch (Exception e) {
					journalArticleResource = null;
				}

				if (journalArticleResource != null) {
				if (uniqueLayOutIds.size() > 0) {
					for (Long layOutId : uniqueLayOutIds) {
						Layout layout = LayoutLocalServiceUtil.getLayout(journalArticleResource.getGroupId(),
								false, layOutId);
						articlePojo = new JournalArticlePojo();
						boolean imageFound=false;
						boolean contentFound = false;
						boolean minutesOfRead=false;
						// Scans every content search record and uses only those placed on the
						// current page; each one yields the latest article, in any status, for the
						// resource's group. The first article with a usable image supplies the
						// image, the first with a usable paragraph supplies the text, and the
						// first using the named structure and template supplies the reading time.
						// One card can therefore mix fields from different articles on the page.
						for(JournalContentSearch journalContentSearch:contentSearchs){
							if(journalContentSearch.getLayoutId()!=layOutId){
								continue;
							}
							
						    JournalArticle journalArticle =
	                                JournalArticleLocalServiceUtil.fetchLatestArticle(
				                            journalArticleResource.getGroupId(),journalContentSearch.getArticleId(), -1);
						      // Passing !imageFound and !contentFound skips parsing for fields
						      // that are already filled.
						      JournalArticlePojo journalArticlePojo= getArticleByRoot(
			                                    journalArticle,!imageFound,!contentFound);
						       if(journalArticlePojo!=null){
			                          // The 51-character floor rejects the bare wrapper that
			                          // getImageTag returns when it finds nothing, which is 30
			                          // characters long.
			                          if(!imageFound &&journalArticlePojo.getArticleImage()!=null
			                                        && journalArticlePojo.getArticleImage().length()>51){
			                                articlePojo.setArticleImage(journalArticlePojo.getArticleImage());
			                                imageFound=true;
			                          } 
						
			                          // getArticleContent returns an empty string when no
			                          // paragraph qualifies, so a length above 1 means a paragraph
			                          // was found.
			                          if(!contentFound && journalArticlePojo.getArticleContent()!=null
			                                        && journalArticlePojo.getArticleContent().length()>1){
			                              articlePojo.setArticleContent(journalArticlePojo.getArticleContent());
			                              contentFound = true;
			                          }
			                      }
						    
						    if(!minutesOfRead && journalArticle!=null){
						        if(ddmStructureKey.equalsIgnoreCase(journalArticle.getDDMStructureKey())
						                &&ddmTemplateKey.equalsIgnoreCase(journalArticle.getDDMTemplateKey())){
										getContentOfJournalArticle(journalArticle,articlePojo);
										minutesOfRead=true;
						        }
						      }
						    
						    // Stops scanning the page's articles as soon as all three fields are
						    // filled.
						    if(imageFound && contentFound && minutesOfRead){
						        break;
						    }
						          
						}
						// Page-level fields are set even when no article on the page filled the
						// image, text or reading time; those fields then stay unset.
						double ratingCount = getRatingCount(layout.getPrimaryKey())*5;
						int messageCount = getMessageCount(layout.getPrimaryKey());
						
						articlePojo.setArticleTitle(layout.getName(Locale.US));
						articlePojo.setCommentCount(messageCount);
						articlePojo.setRatingCount((int)Math.round(ratingCount));
						articlePojo.setModifiedDate(layout.getModifiedDate());
						articlePojo.setAuthorName(layout.getUserName());
						articlePojo.setCreatedDate(getStringByDate(layout.getCreateDate()));
						articlePojo.setAuthorImage(getUserData(layout.getUserId(),themeDisplay));
						articlePojo.setFriendlyUrl(layout.getFriendlyURL(Locale.US));
						articleSet.add(articlePojo);
					}
					
				}
				}
					
			} catch (Exception e) {
			}
		}
		List<JournalArticlePojo> articleList = new ArrayList<>(articleSet);
		return articleList;
	}

    // Returns at most two distinct page ids from the current user's recently viewed records in the
    // current site, newest first. Every RecentViewed row is loaded and filtered here, then sorted
    // by modified date in descending order. For views of pages 7, 7, 3 and 9 from newest to
    // oldest, the result is {7, 3}, because the repeated 7 does not count toward the limit.
    private Set<Long> getPageIdForRecentlyViewedArticles(ThemeDisplay themeDisplay) {
        
        //Get Page Id's for last Two Recently Viewed Pages.
        
        Set<Long> uniqueLayOutIds=new LinkedHashSet<>();
        
        List<RecentViewed>  recentViewedList=
                RecentViewedLocalServiceUtil.getRecentVieweds(0, RecentViewedLocalServiceUtil.getRecentViewedsCount());
        
        List<RecentViewed> modifiableList= new ArrayList<>();
        
        for(RecentViewed recentViewed: recentViewedList){
            if(recentViewed.getSiteId()==themeDisplay.getSiteGroupId() && 
                        recentViewed.getUserId() ==themeDisplay.getUserId()){
               modifiableList.add(recentViewed);
            }
           
        }
        
        // Sort by date.
        
        Collections.sort(modifiableList, new Comparator<RecentViewed>() {
            @Override
            public int compare(RecentViewed arg0, RecentViewed arg1) {
                 return arg1.getModifiedDate().compareTo(arg0.getModifiedDate());               
            }
        });
        
        for(RecentViewed recentViewed: modifiableList){
            uniqueLayOutIds.add(recentViewed.getPageId());
            
            // The set ignores repeats, so its size reaches 2 only at the second distinct page.
            if(uniqueLayOutIds.size() == 2 ) {
                    break;
            }
        }
            return uniqueLayOutIds;
    }
	
	// Default variant. For each asset entry that resolves to a journal article resource, it finds
	// every public page in the article's group that displays the article and builds one card per
	// page. Cards are filled the same way as in the V-Card variant. Unlike that variant, errors
	// here are printed and the result is sorted.
	private List<JournalArticlePojo> getSelectedWebContents(ThemeDisplay themeDisplay, List<AssetEntry> assetEntries) {
		
		JournalArticleResource journalArticleResource = null;
		JournalArticlePojo articlePojo = null;
		
		List<JournalContentSearch> contentSearchs= JournalContentSearchLocalServiceUtil.getArticleContentSearches();
		Set<JournalArticlePojo> articleSet = new LinkedHashSet<>();
		String ddmStructureKey = getDDMStructureKeyByName("Is Video/Minutes of reading",themeDisplay.getScopeGroupId());
		String ddmTemplateKey = getDDMTemplateKeyByName("Is Video/Minutes of reading",themeDisplay.getScopeGroupId());
		
		for (AssetEntry entry : assetEntries) {
			try {
				try {
					journalArticleResource = JournalArticleResourceLocalServiceUtil
							.getJournalArticleResource(entry.getClassPK());
				} catch (Exception e) {
					journalArticleResource = null;
				}

				if (journalArticleResource != null) {
					// Pages where the article is placed in a content display, as recorded in the
					// content search table.
					List<Long> layOutIds = JournalContentSearchLocalServiceUtil.getLayoutIds(journalArticleResource.getGroupId(), false,
								journalArticleResource.getArticleId());

				if (layOutIds.size() > 0) {
					for (Long layOutId : layOutIds) {
						Layout layout = LayoutLocalServiceUtil.getLayout(journalArticleResource.getGroupId(),
								false, layOutId);
						
						articlePojo = new JournalArticlePojo();
						boolean imageFound=false;
						boolean contentFound = false;
						boolean minutesOfRead=false;
						for(JournalContentSearch journalContentSearch:contentSearchs){
							if(journalContentSearch.getLayoutId()!=layOutId){
								continue;
							}
							
						    JournalArticle journalArticle =
	                                JournalArticleLocalServiceUtil.fetchLatestArticle(
				                            journalArticleResource.getGroupId(),journalContentSearch.getArticleId(), -1);
						      JournalArticlePojo journalArticlePojo= getArticleByRoot(
			                                    journalArticle,!imageFound,!contentFound);
						       if(journalArticlePojo!=null){
			                          if(!imageFound &&journalArticlePojo.getArticleImage()!=null
			                                        && journalArticlePojo.getArticleImage().length()>51){
			                                articlePojo.setArticleImage(journalArticlePojo.getArticleImage());
			                                imageFound=true;
			                          } 
						
			                          if(!contentFound && journalArticlePojo.getArticleContent()!=null
			                                        && journalArticlePojo.getArticleContent().length()>1){
			                              articlePojo.setArticleContent(journalArticlePojo.getArticleContent());
			                              contentFound = true;
			                          }
			                      }
						    
						    if(!minutesOfRead && journalArticle!=null){
						        if(ddmStructureKey.equalsIgnoreCase(journalArticle.getDDMStructureKey())
						                &&ddmTemplateKey.equalsIgnoreCase(journalArticle.getDDMTemplateKey())){
										getContentOfJournalArticle(journalArticle,articlePojo);
										minutesOfRead=true;
						        }
						      }
						    
						    if(imageFound && contentFound && minutesOfRead){
						        break;
						    }
						          
						}
						double ratingCount = getRatingCount(layout.getPrimaryKey())*5;
						int messageCount = getMessageCount(layout.getPrimaryKey());
						
						articlePojo.setArticleTitle(layout.getName(Locale.US));
						articlePojo.setCommentCount(messageCount);
						articlePojo.setRatingCount((int)Math.round(ratingCount));
						articlePojo.setModifiedDate(layout.getModifiedDate());
						articlePojo.setAuthorName(layout.getUserName());
						articlePojo.setCreatedDate(getStringByDate(layout.getCreateDate()));
						articlePojo.setAuthorImage(getUserData(layout.getUserId(),themeDisplay));
						articlePojo.setFriendlyUrl(layout.getFriendlyURL(Locale.US));
						articleSet.add(articlePojo);
						}
						
					}
					
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		List<JournalArticlePojo> articleList = new ArrayList<>(articleSet);
		// Sorts with the most recently modified page first. If either date is null, the pair
		// counts as equal, so the stable sort keeps their existing order.
		Collections.sort(articleList, new Comparator<JournalArticlePojo>() {
			@Override
			public int compare(JournalArticlePojo arg0, JournalArticlePojo arg1) {
				if (arg0.getModifiedDate() != null && arg1.getModifiedDate() != null) {
					return arg1.getModifiedDate().compareTo(arg0.getModifiedDate());
				} else {
					return 0;
				}
			}

		});
		return articleList;
	}

	
	// Parses the article's stored XML with DOM and goes through its dynamic-content elements in
	// document order. It takes the first image tag longer than 51 characters and the first
	// qualifying paragraph, each only when asked for. Returns null only for a null article.
	// Otherwise the pojo may have neither field set, including when parsing fails or an element
	// has no child, because the exception ends the scan and is printed.
	private static JournalArticlePojo getArticleByRoot(JournalArticle journalArticle, boolean searchImage,
			boolean searchContent) {
		JournalArticlePojo journalArticlePojo = null;
		if (journalArticle == null) {
			return journalArticlePojo;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		journalArticlePojo = new JournalArticlePojo();
		try {
			// Article content never needs a DTD; refusing one blocks external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);

			DocumentBuilder builder = factory.newDocumentBuilder();

			org.w3c.dom.Document document = builder
					.parse(new InputSource(new StringReader(journalArticle.getContent())));

			NodeList nodeList = document.getElementsByTagName("dynamic-content");

			boolean isImageFound = false;
			boolean isContentFound = false;
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				String journalArticleImage = null;
				String journalArticleContent = null;

				if (searchImage && !isImageFound) {
					journalArticleImage = getImageTag(node.getFirstChild().getTextContent());
					if (journalArticleImage != null && journalArticleImage.length() > 51) {
						journalArticlePojo.setArticleImage(journalArticleImage);
						isImageFound = true;
					}

				}
				if (searchContent && !isContentFound) {
					journalArticleContent = getArticleContent(node.getFirstChild().getTextContent());
					if (journalArticleContent != null && journalArticleContent.length() > 1) {
						journalArticlePojo.setArticleContent(journalArticleContent);
						isContentFound = true;
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return journalArticlePojo;
	}

	// Splits the HTML on <p> and returns the first piece that, after removing &nbsp; and line
	// breaks, is over 100 characters and contains no image, no button class and no h1 to h3
	// heading. The piece is returned unstripped with <p> put back in front. The piece before the
	// first <p> is tested too and also gets the prefix. Returns an empty string when nothing
	// qualifies.
	private static String getArticleContent(String description) {
		String[] strList = description.split("<p>");
		for (int i = 0; i < strList.length; i++) {
			String newRow = strList[i].replaceAll("&nbsp;", "").replaceAll("\r", "").replaceAll("\n", "");
			
			if (!(newRow.contains("<img src=")) && newRow.length() > 100 && !(newRow.contains("<img "))
					&& !(newRow.contains("btn ")) && !(newRow.contains("<h1>"))&& !(newRow.contains("<h2>"))&& !(newRow.contains("<h3>"))) {
				return "<p>" + strList[i];
			}
		}
		return "";
	}

	// Builds an image tag from HTML. With an inline image, it keeps the attributes between the
	// first "<img " and the next "/>". Otherwise, for an iframe, it makes a YouTube thumbnail
	// source from the embed id. Everything is wrapped in an image-profile img tag, which is 30
	// characters on its own, so callers reject results of 51 characters or fewer.
	private static String getImageTag(String textContent) {

		String img = "";
		if (textContent.contains("<img src=") || textContent.contains("<img ")) {
			img = textContent.split("<img ")[1].split("/>")[0];
		} else {
			if (textContent.contains("iframe")) {
				// 1. split youtube
				String parentStr = textContent.split("youtube.com/embed/")[1];
				String urlId = "";

				// 2. If have list in url take only id
				if (parentStr.contains("list=")) {
					// For .../embed/abc123?list=XYZ, splitting on list gives abc123?, and dropping
					// its last character leaves abc123.
					String childUrl = parentStr.split("list")[0];
					urlId = childUrl.substring(0, childUrl.length() - 1);
				} else {
					// Without a playlist, the id runs up to the closing quote of the src
					// attribute.
					String childUrl = parentStr.split("\"")[0];
					urlId = childUrl;
				}
				// 3. generate image url
				img = "src=\"https://img.youtube.com/vi/" + urlId + "/default.jpg" + "\"";

			}
		}
		img = "<img class=\"image-profile\" " + img + " />";

		return img;
	}

	// Picks asset entries for the chosen category. Search All, null or empty means no category
	// filter: V-Card then takes every entry of the site group, and other types take the 50 most
	// recently modified entries. A named category is looked up by name across all categories; if
	// none matches or the query throws, the result is empty.
	private List<AssetEntry> getSelectedAssetEntry(ThemeDisplay themeDisplay, String categoryNameAsMenu,String heroCardText ) {

		if (categoryNameAsMenu != null && categoryNameAsMenu.equalsIgnoreCase("Search All")) {
			categoryNameAsMenu = null;
		}

		List<String> categoryList = new ArrayList<>();
		List<AssetEntry> assetList = new ArrayList<>();
		AssetCategory assetCategory;
		AssetEntryQuery assetEntryQuery;

		if (categoryNameAsMenu != null && !categoryNameAsMenu.isEmpty()) {

			categoryList.add(categoryNameAsMenu);
			try {
				assetCategory = getCategoryByName(categoryList);

				// If AssetCategory found in System
				if (assetCategory != null) {
					// setAllCategoryIds requires each returned entry to carry this category.
					long[] allCategoryIds = { assetCategory.getCategoryId() };
					assetEntryQuery = new AssetEntryQuery();
					assetEntryQuery.setAllCategoryIds(allCategoryIds);

					// For a top-level category, entries must also carry the tag named after it
					// plus Featured, for example HealthFeatured for Health. If no such tag exists,
					// the category filter alone applies.
					if (assetCategory.getParentCategoryId() == 0) {

						long[] tagIds = getTagIdByName(assetCategory.getName() + "Featured");
						if (tagIds.length > 0) {
							assetEntryQuery.setAllTagIds(tagIds);
						}

						assetList = AssetEntryLocalServiceUtil.getEntries(assetEntryQuery);

					} else {
						assetList = AssetEntryLocalServiceUtil.getEntries(assetEntryQuery);
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}

		} else {
			// get all ASSETS
			
			if(heroCardText != null && heroCardText.equalsIgnoreCase("V-Card")){
				assetList = AssetEntryLocalServiceUtil.getGroupEntries(themeDisplay.getSiteGroupId());
			}else{
			Order order = OrderFactoryUtil.desc("modifiedDate");
			DynamicQuery entryQuery = DynamicQueryFactoryUtil.forClass(AssetEntry.class)
					.add(RestrictionsFactoryUtil.eq("groupId", themeDisplay.getSiteGroupId())).addOrder(order);
			// Positions 0 to 50 give at most 50 entries, newest modification first.
			assetList = AssetEntryLocalServiceUtil.dynamicQuery(entryQuery, 0, 50);
			}
		}
		
		return assetList;
	}

	// Returns the first category, across every group, whose name equals any given name ignoring
	// case; the order comes from the service's full listing. Returns null when nothing matches or
	// the listing throws.
	private static AssetCategory getCategoryByName(List<String> categoryNames) {
		try {
			List<AssetCategory> assetCategory = AssetCategoryLocalServiceUtil.getAssetCategories(0,
					AssetCategoryLocalServiceUtil.getAssetCategoriesCount());
			for (AssetCategory asset : assetCategory) {
				for (String name : categoryNames) {
					if (asset.getName().equalsIgnoreCase(name)) {
						return asset;
					}
				}
			}
		} catch (SystemException e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	// Finds the group's structures whose English name equals the given name, ignoring case, and
	// returns the numerically largest key as a string, or an empty string when none match. Keys
	// 30501 and 41022 give 41022. Keys must parse as integers; a non-numeric key makes parseInt
	// throw out of this method.
	public static String getDDMStructureKeyByName(String structureName, long groupId) {

		List<DDMStructure> ddmStructures = DDMStructureLocalServiceUtil.getStructures(groupId);
		List<Integer> ddmStructureKeyList=new ArrayList<>();
		for (DDMStructure structure : ddmStructures) {
			if (structure.getName(Locale.ENGLISH).equalsIgnoreCase(structureName)) {
				String ddmStructureKey = structure.getStructureKey();
				ddmStructureKeyList.add(Integer.parseInt(ddmStructureKey));
			}
		}
		
		Collections.sort(ddmStructureKeyList,new Comparator<Integer>() {
            public int compare(Integer arg0, Integer arg1) {
                
                if (arg0 != null && arg1 != null) {
                    return arg1.compareTo(arg0);
                } else {
                    return 0;
                }
            }
        });
		
		if(ddmStructureKeyList.size()>0){
		return ddmStructureKeyList.get(0).toString();}
		else{
		return "";
		}
	}

	
	// Same selection as getDDMStructureKeyByName, but for templates, and it reads every template
	// in the portal; groupId plays no part in the result.
	public static String getDDMTemplateKeyByName(String templateName, long groupId) {
			List<Integer> ddmTemplateKeyList=new ArrayList<>();
			List<DDMTemplate> ddmTemplates = DDMTemplateLocalServiceUtil.getDDMTemplates(0, 
					DDMTemplateLocalServiceUtil.getDDMTemplatesCount());
			for (DDMTemplate template : ddmTemplates) {
				if (template.getName(Locale.ENGLISH).equalsIgnoreCase(templateName)) {
					String ddmTemplateKey  = template.getTemplateKey();
					ddmTemplateKeyList.add(Integer.parseInt(ddmTemplateKey));
				}
			}
			
			Collections.sort(ddmTemplateKeyList,new Comparator<Integer>() {
	            public int compare(Integer arg0, Integer arg1) {
	            
	                if (arg0 != null && arg1 != null) {
	                    return arg1.compareTo(arg0);
	                } else {
	                    return 0;
	                }
	            }
	        });
			
			if(ddmTemplateKeyList.size()>0){
			    return ddmTemplateKeyList.get(0).toString();}
			    else{
			    return "";
			}

	}
	
	// Reads the article's English content and copies two field values when present.
	// MinutesOfReading 5 becomes "5 Read Time", and IsVideo becomes true only for the text true,
	// ignoring case. A parse failure is printed and leaves the pojo as it was.
	private static void getContentOfJournalArticle(JournalArticle journalArticle, JournalArticlePojo journalArticlePojo ) {
		try {
			com.liferay.portal.kernel.xml.Document document = SAXReaderUtil.read(journalArticle.getContentByLocale(Locale.ENGLISH.toString()));
			com.liferay.portal.kernel.xml.Node minutesOfReadingNode = document.selectSingleNode("/root/dynamic-element[@name='MinutesOfReading']/dynamic-content");
			com.liferay.portal.kernel.xml.Node isVideoNode = document.selectSingleNode("/root/dynamic-element[@name='IsVideo']/dynamic-content");

			if (minutesOfReadingNode != null ) {
				journalArticlePojo.setMinutesOfReading(minutesOfReadingNode.getText()+" Read Time");
			}
			if(isVideoNode != null){
			    journalArticlePojo.setVideo(Boolean.parseBoolean(isVideoNode.getText()));
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
	
	// Portrait URL of the given user as rendered for this theme display; an empty string if the
	// user lookup throws a PortalException.
	private static String getUserData(long userId,ThemeDisplay themeDisplay) {
		String userImage ="";
		try {
			userImage = UserLocalServiceUtil.getUser(userId).getPortraitURL(themeDisplay);
		} catch (PortalException e) {
			e.printStackTrace();
		}
		return userImage;
	}

	// Collects, as an array, the ids of every tag in the portal whose name equals tagName ignoring
	// case. Returns an empty array when none match or the listing fails, which callers treat as no
	// tag filter.
	private static long[] getTagIdByName(String tagName) {

		long[] allTagIds = new long[0];
		List<Long> allTagList = new ArrayList<>();
		try {
			List<AssetTag> assetTagList = AssetTagLocalServiceUtil.getAssetTags(0,
					AssetTagLocalServiceUtil.getAssetTagsCount());
			for (AssetTag asset : assetTagList) {
				if (asset.getName().equalsIgnoreCase(tagName)) {
					allTagList.add(asset.getTagId());
				}
			}
		} catch (SystemException e) {
			e.printStackTrace();
		}
		if (allTagList != null && allTagList.size() > 0) {
			allTagIds = new long[allTagList.size()];
			for (int i = 0; i < allTagList.size(); i++) {
				allTagIds[i] = allTagList.get(i);
			}
		}

		return allTagIds;
	}

}
