package de.landevex.jira.addon.IUM.config;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The REST routes on which users of the IUM disabled groups are intercepted: the default routes and
 * those set in the advanced settings ("urlRest", entries separated by commas, semicolons or white
 * space). A request is intercepted when its URI contains one of them.
 */
public class RestRoute {

	public static final String[] REST_ROUTE_DEFAULT = { "rest/api/2/user" };

	private static final String SEPARATORS = "[,;\\s]+";

	private static RestRoute instance;

	private volatile String[] routes;

	private RestRoute() {
		updateRestRoute(DAO.getUrlRest());
	}

	public static synchronized RestRoute getInstance() {
		if (instance == null) {
			instance = new RestRoute();
		}
		return instance;
	}

	public boolean isEmpty() {
		return routes.length == 0;
	}

	public String[] getAllRestRoutes() {
		return routes;
	}

	/** The default routes followed by the configured ones, each once. */
	public void updateRestRoute(String urlRest) {
		Set<String> all = new LinkedHashSet<>(Arrays.asList(REST_ROUTE_DEFAULT));
		all.addAll(splitRoutes(urlRest));
		routes = all.toArray(new String[0]);
	}

	/** The configured routes without the default ones, as shown to the admin. */
	public static String removeDefaultRoute(String urlRest) {
		Set<String> configured = splitRoutes(urlRest);
		configured.removeAll(Arrays.asList(REST_ROUTE_DEFAULT));
		return String.join(",", configured);
	}

	private static Set<String> splitRoutes(String urlRest) {
		if (StringUtils.isBlank(urlRest)) {
			return new LinkedHashSet<>();
		}
		return Arrays.stream(urlRest.trim().split(SEPARATORS))
				.filter(StringUtils::isNotEmpty)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}
}
