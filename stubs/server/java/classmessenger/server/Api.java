/*
 * Stand-in for one endpoint of the app backend's API (POST <server>api/<name>, form params):
 * the handler type the area files register, and the form parameters it reads.
 */
package classmessenger.server;

import java.util.Map;

interface Api {
	/** Returns the reply: a Map/List/String value written as JSON. */
	Object call(P p);

	/** The form parameters of one request. */
	final class P {
		final Map<String, String> map;

		P(Map<String, String> map) {
			this.map = map;
		}

		/** The value, or "" when absent. */
		String s(String k) {
			String v = map.get(k);
			return v == null ? "" : v;
		}

		boolean has(String k) {
			return map.containsKey(k);
		}

		/** The value; a missing or empty one is an API error. */
		String req(String k) {
			String v = s(k).trim();
			if (v.isEmpty()) throw new Store.ApiError("Missing required parameter " + k);
			return v;
		}

		int i(String k, int dflt) {
			try {
				return Integer.parseInt(s(k).trim());
			} catch (NumberFormatException e) {
				return dflt;
			}
		}
	}
}
