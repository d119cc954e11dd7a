/*
 * Stand-in for Liferay Portal (test code, never in the bundle): one site read from a JSON file (see
 * stubs/site.json), answering the local services, query factories and utilities that the portlet and
 * MVCPortlet call as Liferay answers them from its database, and the portal's database itself: an
 * in-memory HSQLDB with the module's tables.sql and the site's RecentViewed rows.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.persistence.AssetEntryQuery;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.model.JournalArticleResource;
import com.liferay.journal.model.JournalContentSearch;
import com.liferay.message.boards.kernel.model.MBMessage;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.dao.orm.Criterion;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactory;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.Order;
import com.liferay.portal.kernel.dao.orm.OrderFactory;
import com.liferay.portal.kernel.dao.orm.OrderFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactory;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.service.permission.PortletPermission;
import com.liferay.portal.kernel.service.permission.PortletPermissionUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReader;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import com.liferay.ratings.kernel.model.RatingsStats;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.RegistryUtil;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.hsqldb.jdbc.JDBCDataSource;
import org.xml.sax.InputSource;

public class Site {

	static Site current;

	final Map<String, Stub> services = new HashMap<>();
	final long groupId;
	final String friendlyURL;
	final List<Layout> layouts = new ArrayList<>();
	final List<User> users = new ArrayList<>();
	final List<AssetVocabulary> vocabularies = new ArrayList<>();
	final List<AssetCategory> categories = new ArrayList<>();
	final List<AssetEntry> entries = new ArrayList<>();
	final List<JournalContentSearch> contentSearches = new ArrayList<>();
	final AtomicLong counter = new AtomicLong();

	@SuppressWarnings("unchecked")
	Site(File file) throws Exception {
		Map<String, Object> site = new ObjectMapper().readValue(file, Map.class);
		groupId = ((Number) site.get("groupId")).longValue();
		friendlyURL = (String) site.get("friendlyURL");
		Group group = new Stub(site).as(Group.class);
		for (Map<String, Object> page : list(site, "pages")) {
			page.putIfAbsent("groupId", groupId);
			page.put("group", group);
			page.put("primaryKey", page.get("plid"));
			page.putIfAbsent("HTMLTitle", page.get("name"));
			layouts.add(new Stub(page).as(Layout.class));
		}
		for (Map<String, Object> user : list(site, "users")) {
			user.put("roles", ((List<String>) user.get("roles")).stream()
					.map(name -> new Stub(Collections.singletonMap("name", name)).as(Role.class)).collect(Collectors.toList()));
			users.add(new Stub(user).as(User.class));
		}
		for (Map<String, Object> vocabulary : list(site, "vocabularies")) {
			List<AssetCategory> vocabularyCategories = new ArrayList<>();
			for (Map<String, Object> category : list(vocabulary, "categories")) {
				category.put("rootCategory", ((Number) category.get("parentCategoryId")).longValue() == 0);
				vocabularyCategories.add(new Stub(category).as(AssetCategory.class));
			}
			vocabulary.put("categories", vocabularyCategories);
			categories.addAll(vocabularyCategories);
			vocabularies.add(new Stub(vocabulary).as(AssetVocabulary.class));
		}
		// each article is a JournalArticle, its JournalArticleResource and its AssetEntry (classPK)
		Map<Object, Map<String, Object>> articles = new HashMap<>();
		for (Map<String, Object> article : list(site, "articles")) {
			article.putIfAbsent("groupId", groupId);
			article.put("contentByLocale", article.get("content"));
			article.put("layoutIds", ((List<Number>) article.get("layoutIds")).stream().map(Number::longValue)
					.collect(Collectors.toList()));
			for (Object layoutId : (List<Object>) article.get("layoutIds")) {
				Map<String, Object> contentSearch = new HashMap<>(article);
				contentSearch.put("layoutId", layoutId);
				contentSearches.add(new Stub(contentSearch).as(JournalContentSearch.class));
			}
			articles.put(article.get("articleId"), article);
			entries.add(new Stub(article).as(AssetEntry.class));
		}
		List<AssetTag> tags = models(site, "tags", AssetTag.class);
		List<DDMTemplate> templates = models(site, "templates", DDMTemplate.class);

		// Ids start at 1 for each loaded site and are kept only in memory, whereas Liferay's
		// counter is persisted.
		service("CounterLocalService").on("increment", (p, a) -> counter.incrementAndGet());
		service("UserLocalService").on("getUser", (p, a) -> find(users, "userId", a[0]));
		service("LayoutLocalService").on("dynamicQuery", (p, a) -> query(layouts, a))
				.on("getLayout", (p, a) -> find(layouts, "layoutId", a[2]));
		// The group id is ignored and every vocabulary in the file comes back, where Liferay
		// returns only that group's.
		service("AssetVocabularyLocalService").on("getGroupVocabularies", (p, a) -> vocabularies);
		service("AssetCategoryLocalService").on("getAssetCategories", (p, a) -> range(categories, a))
				.on("getAssetCategoriesCount", (p, a) -> categories.size());
		service("AssetTagLocalService").on("getAssetTags", (p, a) -> range(tags, a))
				.on("getAssetTagsCount", (p, a) -> tags.size());
		service("AssetEntryLocalService").on("dynamicQuery", (p, a) -> query(entries, a))
				.on("getGroupEntries", (p, a) -> entries.stream()
						.filter(entry -> entry.getGroupId() == (Long) a[0]).collect(Collectors.toList()))
				.on("getEntries", (p, a) -> {
					// Only the query's all-category and all-tag ids are applied, and results
					// always come newest modifiedDate first. The query's group ids, any-ids,
					// order-by columns and start/end, which Liferay honours, are ignored here.
					AssetEntryQuery entryQuery = (AssetEntryQuery) a[0];
					return entries.stream()
							.filter(tagged("categoryIds", entryQuery.getAllCategoryIds())
									.and(tagged("tagIds", entryQuery.getAllTagIds())))
							.sorted(Comparator.comparing(entry -> (String) Stub.data(entry).get("modifiedDate"),
									Comparator.reverseOrder()))
							.collect(Collectors.toList());
				});
		service("JournalContentSearchLocalService").on("getArticleContentSearches", (p, a) -> contentSearches)
				.on("getLayoutIds", (p, a) -> articles.get(a[2]).get("layoutIds"));
		service("JournalArticleResourceLocalService").on("getJournalArticleResource",
				(p, a) -> new Stub(Stub.data(find(entries, "classPK", a[0]))).as(JournalArticleResource.class));
		// The article is looked up by articleId alone, ignoring the group id and status that
		// Liferay's fetchLatestArticle(groupId, articleId, status) also matches.
		service("JournalArticleLocalService").on("fetchLatestArticle",
				(p, a) -> articles.containsKey(a[1]) ? new Stub(articles.get(a[1])).as(JournalArticle.class) : null);
		// Every structure in the file comes back, whatever the arguments, where Liferay filters by
		// them.
		service("DDMStructureLocalService").on("getStructures",
				(p, a) -> models(site, "structures", DDMStructure.class));
		service("DDMTemplateLocalService").on("getDDMTemplates", (p, a) -> range(templates, a))
				.on("getDDMTemplatesCount", (p, a) -> templates.size());
		// ratings and comments of a page: its averageScore, and its number of messages with the root
		service("RatingsStatsLocalService").on("getStats",
				(p, a) -> new Stub(Stub.data(find(layouts, "plid", a[1]))).as(RatingsStats.class));
		service("MBMessageLocalService").on("getMessages", (p, a) -> Collections.nCopies(
				(Integer) Stub.data(find(layouts, "plid", a[1])).getOrDefault("messages", 0),
				new Stub(new HashMap<>()).as(MBMessage.class)));

		try (Connection connection = InfrastructureUtil.getDataSource().getConnection()) {
			connection.createStatement().execute("drop schema public cascade");
			try (InputStream sql = Site.class.getResourceAsStream("/META-INF/sql/tables.sql")) {
				for (String statement : new Scanner(sql, "UTF-8").useDelimiter(";\\s*").tokens()
						.collect(Collectors.toList())) {
					connection.createStatement().execute(statement);
				}
			}
			PreparedStatement insert = connection.prepareStatement("insert into RecentViewed values (?, ?, ?, ?, ?)");
			for (List<Object> row : (List<List<Object>>) site.get("recentViewed")) {
				for (int i = 0; i < row.size(); i++) {
					insert.setObject(i + 1, row.get(i));
				}
				insert.executeUpdate();
			}
		}
	}

	/** Reads the site file and makes it the one the portal's services answer from. */
	public static synchronized void load(File file) throws Exception {
		if (current == null) {
			JDBCDataSource dataSource = new JDBCDataSource();
			dataSource.setUrl("jdbc:hsqldb:mem:portal");
			dataSource.setUser("SA");
			new InfrastructureUtil().setDataSource(dataSource);
			RegistryUtil.setRegistry(new BasicRegistryImpl());
			// Every property except xml.security.enabled reads as null here, unlike Liferay, whose
			// PropsUtil answers from the portal's configured properties.
			PropsUtil.setProps(new Stub(new HashMap<>())
					.on("get", (p, a) -> a[0].equals("xml.security.enabled") ? "true" : null).as(Props.class));
			PortalBeanLocatorUtil.setBeanLocator(new Stub(new HashMap<>())
					.on("locate", (p, a) -> locate(Class.forName((String) a[0]))).as(BeanLocator.class));
			new DynamicQueryFactoryUtil().setDynamicQueryFactory(new Stub(new HashMap<>()).on("forClass", (p, a) -> {
				List<Object> criteria = new ArrayList<>();
				List<Object> orders = new ArrayList<>();
				Map<String, Object> query = new HashMap<>();
				query.put("criteria", criteria);
				query.put("orders", orders);
				return new Stub(query).on("add", (q, b) -> {
					criteria.add(b[0]);
					return q;
				}).on("addOrder", (q, b) -> {
					orders.add(b[0]);
					return q;
				}).as(DynamicQuery.class);
			}).as(DynamicQueryFactory.class));
			new RestrictionsFactoryUtil().setRestrictionsFactory(new Stub(new HashMap<>())
					.on("eq", (p, a) -> new Stub(map("propertyName", a[0], "value", a[1])).as(Criterion.class))
					.as(RestrictionsFactory.class));
			new OrderFactoryUtil().setOrderFactory(new Stub(new HashMap<>())
					.on("asc", (p, a) -> new Stub(map("propertyName", a[0], "ascending", true)).as(Order.class))
					.on("desc", (p, a) -> new Stub(map("propertyName", a[0], "ascending", false)).as(Order.class))
					.as(OrderFactory.class));
			// the portlet's CONFIGURATION permission is the site administrators'
			new PortletPermissionUtil().setPortletPermission(new Stub(new HashMap<>()).on("contains", (p, a) -> ((PermissionChecker) a[0])
					.getUser().getRoles().stream().anyMatch(role -> role.getName().equals("Site Administrator"))).as(PortletPermission.class));
			new SAXReaderUtil().setSAXReader(new Stub(new HashMap<>()).on("read", (p, a) -> {
				org.w3c.dom.Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader((String) a[0])));
				return new Stub(new HashMap<>()).on("selectSingleNode", (q, b) -> {
					org.w3c.dom.Node node = (org.w3c.dom.Node) XPathFactory.newInstance().newXPath()
							.evaluate((String) b[0], document, XPathConstants.NODE);
					return node == null ? null : new Stub(map("text", node.getTextContent())).as(Node.class);
				}).as(Document.class);
			}).as(SAXReader.class));
		}
		current = new Site(file);
	}

	/** The service of that type, answered by the site loaded last. */
	public static Object locate(Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
				(p, method, a) -> current.service(type.getSimpleName()).invoke(p, method, a));
	}

	Stub service(String name) {
		return services.computeIfAbsent(name, key -> new Stub(new HashMap<>()));
	}

	ThemeDisplay themeDisplay(HttpServletRequest request, String portletId) throws PortalException {
		ThemeDisplay themeDisplay = new ThemeDisplay();
		String userId = request.getParameter("userId");
		themeDisplay.setUser(userId == null
				? users.stream().filter(user -> user.getRoles().stream().anyMatch(role -> role.getName().equals("Guest")))
						.findFirst().get()
				: find(users, "userId", Long.valueOf(userId)));
		themeDisplay.setPermissionChecker(new Stub(map("user", themeDisplay.getUser())).as(PermissionChecker.class));
		themeDisplay.setScopeGroupId(groupId);
		themeDisplay.setSiteGroupId(groupId);
		List<Layout> menu = layouts.stream().filter(layout -> layout.getParentLayoutId() == 0 && !layout.isHidden())
				.sorted(Comparator.comparing(Layout::getPriority)).collect(Collectors.toList());
		themeDisplay.setLayouts(menu);
		themeDisplay.setLayout(menu.stream().filter(layout -> request.getRequestURI().endsWith(layout.getFriendlyURL()))
				.findFirst().orElse(menu.get(0)));
		themeDisplay.setURLHome(request.getRequestURL().toString().replaceFirst("(//[^/]*).*", "$1/web") + friendlyURL);
		themeDisplay.setLocale(Locale.US);
		themeDisplay.getPortletDisplay().setId(portletId);
		return themeDisplay;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> map, String key) {
		return (List<Map<String, Object>>) map.getOrDefault(key, Collections.emptyList());
	}

	static <T> List<T> models(Map<String, Object> site, String key, Class<T> type) {
		return list(site, key).stream().map(data -> new Stub(data).as(type)).collect(Collectors.toList());
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static Object value(Object value) {
		return value instanceof Number ? (Object) ((Number) value).longValue() : value;
	}

	/**
	 * A missing match throws a plain PortalException, where Liferay's getters throw a subclass
	 * such as NoSuchUserException or NoSuchLayoutException.
	 */
	static <T> T find(List<T> models, String key, Object value) throws PortalException {
		for (T model : models) {
			if (Objects.equals(value(Stub.data(model).get(key)), value(value))) {
				return model;
			}
		}
		throw new PortalException("No " + key + " " + value);
	}

	static <T> List<T> range(List<T> models, Object[] startEnd) {
		int start = (Integer) startEnd[startEnd.length - 2];
		int end = (Integer) startEnd[startEnd.length - 1];
		return start < 0 ? models : models.subList(Math.min(start, models.size()), Math.min(end, models.size()));
	}

	/** Entries whose list under key holds all those ids. */
	static Predicate<AssetEntry> tagged(String key, long[] ids) {
		return entry -> ((List<?>) Stub.data(entry).get(key)).stream().map(Site::value).collect(Collectors.toList())
				.containsAll(LongStream.of(ids).boxed().collect(Collectors.toList()));
	}

	/** The models that a DynamicQuery's eq restrictions keep, in its orders, within start and end if given. */
	@SuppressWarnings("unchecked")
	static <T> List<T> query(List<T> models, Object[] args) {
		Map<String, Object> query = Stub.data(args[0]);
		List<T> result = new ArrayList<>(models);
		for (Object criterion : (List<Object>) query.get("criteria")) {
			Map<String, Object> eq = Stub.data(criterion);
			result.removeIf(model -> !Objects.equals(value(Stub.data(model).get(eq.get("propertyName"))),
					value(eq.get("value"))));
		}
		Comparator<T> comparator = (model, other) -> 0;
		for (Object order : (List<Object>) query.get("orders")) {
			Map<String, Object> by = Stub.data(order);
			Comparator<T> next = Comparator.comparing(
					model -> (Comparable<Object>) Stub.data(model).get(by.get("propertyName")));
			comparator = comparator.thenComparing((Boolean) by.get("ascending") ? next : next.reversed());
		}
		result.sort(comparator);
		return args.length == 3 ? range(result, args) : result;
	}

}
