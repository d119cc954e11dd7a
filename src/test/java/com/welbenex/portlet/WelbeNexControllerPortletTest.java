/*
 * Tests the portlet's rendering end to end over HTTP. The StandInPortal is started once on the
 * data of stubs/site.json, and each test requests the page of one portlet instance and checks the
 * returned HTML with regular expressions. render builds the URL with the instance's namespaced
 * parameters, get reads the whole response as UTF-8, and cards picks the card titles out of the h3
 * headings. Each test uses its own instance name, so settings saved for one instance are kept
 * apart from the others. The last test reads the built bundle's manifest, so it needs a compiled
 * build.
 */
package com.welbenex.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import CaptureData.service.CaptureLocalServiceUtil;

import java.io.FileInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInPortal;

/**
 * Each job of the portlet, through the stand-in portal (stubs/) on the data of stubs/site.json.
 */
public class WelbeNexControllerPortletTest {

	private static String home;

	@BeforeClass
	public static void startPortal() throws Exception {
		// The port actually bound is read back from the connector rather than fixed, and home ends
		// with a slash so that query strings can be appended directly.
		home = "http://localhost:" + StandInPortal.start(0, "stubs/site.json").getConnector().getLocalPort() + "/";
	}

	/** The page of portlet instance WelbeNexController_INSTANCE_{instance}, with its parameters name, value, ... */
	private static String render(String instance, String query, String... parameters) throws Exception {
		// query is appended unencoded, so it must be empty or start with &, as in "&userId=20139".
		StringBuilder url = new StringBuilder(home + "?p_p_id=WelbeNexController_INSTANCE_" + instance + query);
		// parameters come as name, value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException. Each name gets the instance's namespace, so searchText
		// on instance yoga becomes _WelbeNexController_INSTANCE_yoga_searchText, and each value is
		// URL-encoded, so "Search All" is sent as Search+All.
		for (int i = 0; i < parameters.length; i += 2) {
			url.append("&_WelbeNexController_INSTANCE_").append(instance).append('_').append(parameters[i]).append('=')
					.append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
		}
		return get(url.toString());
	}

	private static String get(String url) throws Exception {
		// An HTTP error status makes openStream throw, which fails the calling test.
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Collects group 1 of each match in page order, so every regex passed here must have exactly
	 * one capturing group.
	 */
	private static List<String> all(String regex, String page) {
		List<String> found = new ArrayList<>();
		Matcher matcher = Pattern.compile(regex).matcher(page);
		while (matcher.find()) {
			found.add(matcher.group(1));
		}
		return found;
	}

	private static List<String> cards(String page) {
		// The greedy .* does not cross line breaks, so two headings on one line would merge into
		// one match.
		return all("<h3>(.*)</h3>", page);
	}

	@Test
	public void categoryShowsThePagesOfItsWebContent() throws Exception {
		assertEquals(Arrays.asList("Healthy Breakfast"), cards(render("category", "", "searchText", "nutrition")));
		assertEquals(Arrays.asList("Morning Yoga"), cards(render("category", "", "searchText", "Yoga")));
	}

	@Test
	public void rootCategoryIsNarrowedToItsFeaturedTag() throws Exception {
		assertEquals(Arrays.asList("Morning Yoga"), cards(render("featured", "", "searchText", "Fitness")));
	}

	@Test
	public void searchAllShowsTheNewestPagesFirst() throws Exception {
		assertEquals(Arrays.asList("Morning Yoga", "Healthy Breakfast", "Running Basics"),
				cards(render("all", "", "searchText", "Search All")));
	}

	@Test
	public void unknownCategoryShowsNoCards() throws Exception {
		assertEquals(Arrays.asList(), cards(render("unknown", "", "searchText", "Gardening")));
	}

	@Test
	public void cardShowsThePageAndItsArticles() throws Exception {
		// Splitting on class="card" leaves the text before the first card at index 0, so index 1
		// is the first card's markup up to the next card.
		String card = render("card", "", "searchText", "Yoga").split("class=\"card\"")[1];
		for (String expected : new String[] {home + "web/welbenex/morning-yoga", "https://img.youtube.com/vi/yoga10min/default.jpg",
				"<p>Ten minutes of slow stretching", "/image/user_portrait?img_id=20140", "Anna Smith, 06 Oct 2026",
				"3 stars", "2 comments", "5 Read Time", "class=\"video\""}) {
			assertTrue(expected, card.contains(expected));
		}
	}

	@Test
	public void cardRules() throws Exception {
		String[] cards = render("rules", "", "searchText", "Search All").split("class=\"card\"");
		// Indexes 2 and 3 are the second and third cards, which in the Search All order checked by
		// searchAllShowsTheNewestPagesFirst are Healthy Breakfast and Running Basics.
		String breakfast = cards[2];
		String running = cards[3];
		assertTrue(breakfast.contains("<img class=\"image-profile\" src=\"/documents/20121/0/oat-bowl.jpg\""));
		assertTrue(breakfast.contains("4 stars") && breakfast.contains("0 comments"));
		assertTrue(running.contains("https://img.youtube.com/vi/run4beginners/default.jpg"));
		// the other article of that page has the structure but another template
		assertFalse(running.contains("Read Time") || running.contains("class=\"video\""));
	}

	@Test
	public void displayTypeLaysOutTheCards() throws Exception {
		String page = render("hero", "", "heroCardText", "Hero", "searchText", "Yoga");
		// heroCardText picks the display type, which becomes a class on the cards container and
		// the selected option of the display menu.
		assertTrue(page.contains("<div class=\"cards Hero\">") && page.contains("<option value=\"Hero\" selected>"));
	}

	@Test
	public void vCardShowsTheUsersTwoLastViewedPagesOfThisSite() throws Exception {
		assertEquals(Arrays.asList("Running Basics", "Healthy Breakfast"),
				cards(render("recent", "&userId=20139", "heroCardText", "V-Card", "searchText", "Search All")));
		// two users at once: each sees only the own pages
		List<Callable<Boolean>> renders = new ArrayList<>();
		// Forty renders alternate between the two users and run on eight threads, so requests of
		// both users overlap. User 20139 must always get two cards and user 20150 one, which fails
		// if one request's user leaks into another's.
		for (int i = 0; i < 40; i++) {
			String user = i % 2 == 0 ? "20139" : "20150";
			renders.add(() -> cards(render("recent", "&userId=" + user, "heroCardText", "V-Card", "searchText", "Search All"))
					.size() == (user.equals("20139") ? 2 : 1));
		}
		// invokeAll waits for every task, and get rethrows any exception a render threw, wrapped
		// in ExecutionException.
		for (Future<Boolean> own : Executors.newFixedThreadPool(8).invokeAll(renders)) {
			assertTrue(own.get());
		}
	}

	@Test
	public void choiceIsSavedPerInstanceAndUpdated() throws Exception {
		// User 20139 may configure the portlet, so this request saves Fitness and Hero for
		// instance saved. The next request, which has no parameters, shows them back.
		render("saved", "&userId=20139", "searchText", "Fitness", "heroCardText", "Hero");
		String page = render("saved", "");
		assertTrue(page.contains("class=\"cards Hero\"") && page.contains("value=\"Fitness\""));
		// one who may not configure the portlet sees the category chosen, not saved for all
		assertEquals(Arrays.asList("Healthy Breakfast"), cards(render("saved", "&userId=20150", "searchText", "Nutrition")));
		// The guest still sees the saved Fitness choice, so user 20150's Nutrition was shown but
		// not stored.
		assertEquals(Arrays.asList("Morning Yoga"), cards(render("saved", "")));
		render("saved", "&userId=20139", "searchText", "Nutrition", "heroCardText", "Card");
		assertEquals(Arrays.asList("Healthy Breakfast"), cards(render("saved", "")));
		// Saving twice for the same instance must leave one capture row, not add a second.
		assertEquals(1, CaptureLocalServiceUtil.getCaptures(-1, -1).stream()
				.filter(capture -> capture.getPortletId().equals("WelbeNexController_INSTANCE_saved")).count());
		// A new instance with nothing saved shows three cards, the count that Search All gives.
		assertEquals(3, cards(render("fresh", "")).size());
	}

	@Test
	public void categoryMenuFollowsTheVisiblePagesInPriorityOrder() throws Exception {
		String page = render("menu", "");
		assertEquals(Arrays.asList("Search All", "Nutrition", "Recipes", "Fitness", "Yoga"),
				all("categoryAction\">([^<]*)</a>", page));
		assertEquals(Arrays.asList("Home", "Nutrition", "Fitness"), all("<option value=\"(\\w+)\"></option>", page));
	}

	@Test
	public void guestIsNotOfferedVCard() throws Exception {
		assertFalse(render("guest", "").contains("V-Card"));
		// Any user id, here 20150, is enough to be offered V-Card. A request without one is a
		// guest's.
		assertTrue(render("guest", "&userId=20150").contains("<option value=\"V-Card\""));
	}

	@Test
	public void categoryActionShowsThatCategory() throws Exception {
		// The link's query is taken from the href, and its &amp; entities are turned back into &
		// before it is requested.
		String link = all("href=\"\\?([^\"]*)\">Yoga</a>", render("action", "")).get(0).replace("&amp;", "&");
		assertEquals(Arrays.asList("Morning Yoga"), cards(get(home + "?" + link)));
	}

	@Test
	public void bundleManifestRegistersThePortlet() throws Exception {
		// The path is relative to the working directory and points into target/classes, so the
		// bundle must have been built first.
		Attributes manifest = new Manifest(new FileInputStream("target/classes/META-INF/MANIFEST.MF")).getMainAttributes();
		assertEquals("com.welbenex.portlet", manifest.getValue("Bundle-SymbolicName"));
		assertEquals("OSGI-INF/com.welbenex.portlet.WelbeNexControllerPortlet.xml", manifest.getValue("Service-Component"));
		assertTrue(manifest.getValue("Web-ContextPath").startsWith("/"));
	}

}
