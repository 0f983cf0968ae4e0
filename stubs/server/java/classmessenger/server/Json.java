/*
 * Stand-in for the JSON encoding of the app's backend: a minimal writer and parser
 * (JDK only). Objects are LinkedHashMap<String,Object>, arrays List<Object>, numbers
 * Long/Double, plus String, Boolean and null.
 */
package classmessenger.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private Json() {
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			quote(sb, (String) v);
		} else if (v instanceof Number || v instanceof Boolean) {
			Object n = v;
			if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) n = ((Double) v).longValue();
			sb.append(n);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				quote(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Collection<Object>) v) {
				if (!first) sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
			}
		}
		sb.append('"');
	}

	/** Parses text; throws IllegalArgumentException on malformed input. */
	static Object parse(String text) {
		Json.Parser p = new Json.Parser(text);
		p.ws();
		Object v = p.value();
		p.ws();
		if (p.i != text.length()) throw new IllegalArgumentException("trailing text at " + p.i);
		return v;
	}

	/** Parses text, giving null for empty or malformed input. */
	static Object tryParse(String text) {
		if (text == null || text.trim().isEmpty()) return null;
		try {
			return parse(text.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static final class Parser {
		final String s;
		int i;

		Parser(String s) {
			this.s = s;
		}

		void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		char peek() {
			if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
			return s.charAt(i);
		}

		Object value() {
			char c = peek();
			if (c == '{') {
				i++;
				Map<String, Object> m = new LinkedHashMap<>();
				ws();
				if (peek() == '}') { i++; return m; }
				while (true) {
					ws();
					String k = string();
					ws();
					expect(':');
					ws();
					m.put(k, value());
					ws();
					if (peek() == ',') { i++; continue; }
					expect('}');
					return m;
				}
			}
			if (c == '[') {
				i++;
				List<Object> l = new ArrayList<>();
				ws();
				if (peek() == ']') { i++; return l; }
				while (true) {
					ws();
					l.add(value());
					ws();
					if (peek() == ',') { i++; continue; }
					expect(']');
					return l;
				}
			}
			if (c == '"') return string();
			if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
			if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
			if (s.startsWith("null", i)) { i += 4; return null; }
			// Unlike the JSON grammar, which rejects a leading plus sign, this scan takes any run
			// of these characters: "+1" parses to the Double 1.0, and "1-2" fails in
			// Double.parseDouble with a NumberFormatException.
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			if (st == i) throw new IllegalArgumentException("bad value at " + i);
			String num = s.substring(st, i);
			if (num.matches("-?\\d{1,18}")) return Long.parseLong(num);
			return Double.parseDouble(num);
		}

		void expect(char c) {
			if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + i);
			i++;
		}

		String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = peek();
				i++;
				if (c == '"') return sb.toString();
				if (c == '\\') {
					char e = peek();
					i++;
					switch (e) {
						case 'n': sb.append('\n'); break;
						case 'r': sb.append('\r'); break;
						case 't': sb.append('\t'); break;
						case 'b': sb.append('\b'); break;
						case 'f': sb.append('\f'); break;
						case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
						// JSON rejects an escape it does not define, such as \x, but here it gives
						// the bare character.
						default: sb.append(e);
					}
				} else {
					// Raw control characters inside a string are kept here, although JSON requires
					// them to be escaped.
					sb.append(c);
				}
			}
		}
	}
}
