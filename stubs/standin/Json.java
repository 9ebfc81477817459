// Stand-in helper of the stand-in server: a small JSON reader and writer.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in helper: the little JSON the stand-in server reads and writes. Objects are LinkedHashMaps,
 * arrays Lists, numbers Long (no '.' or exponent) or Double, as the app's org.json types them.
 */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		try {
			Object v = p.value();
			p.space();
			if (p.i != text.length()) {
				throw new IllegalArgumentException("JSON: trailing text at " + p.i);
			}
			return v;
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("JSON: unexpected end");
		}
	}

	private void space() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private Object value() {
		space();
		if (i >= s.length()) {
			throw new IllegalArgumentException("JSON: unexpected end");
		}
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			i++;
			space();
			if (s.charAt(i) == '}') {
				i++;
				return m;
			}
			while (true) {
				space();
				String k = string();
				space();
				expect(':');
				m.put(k, value());
				space();
				if (s.charAt(i++) == '}') {
					return m;
				}
				if (s.charAt(i - 1) != ',') {
					throw new IllegalArgumentException("JSON: ',' expected at " + (i - 1));
				}
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			i++;
			space();
			if (s.charAt(i) == ']') {
				i++;
				return l;
			}
			while (true) {
				l.add(value());
				space();
				if (s.charAt(i++) == ']') {
					return l;
				}
				if (s.charAt(i - 1) != ',') {
					throw new IllegalArgumentException("JSON: ',' expected at " + (i - 1));
				}
			}
		}
		if (c == '"') {
			return string();
		}
		int start = i;
		while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) {
			i++;
		}
		String w = s.substring(start, i);
		if (w.equals("true") || w.equals("false")) {
			return Boolean.valueOf(w);
		}
		if (w.equals("null")) {
			return null;
		}
		if (w.indexOf('.') >= 0 || w.indexOf('e') >= 0 || w.indexOf('E') >= 0) {
			return Double.valueOf(w);
		}
		return Long.valueOf(w);
	}

	private void expect(char c) {
		if (i >= s.length() || s.charAt(i) != c) {
			throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
		}
		i++;
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(i++);
			if (c == '"') {
				return b.toString();
			}
			if (c == '\\') {
				c = s.charAt(i++);
				switch (c) {
				case 'n': b.append('\n'); break;
				case 'r': b.append('\r'); break;
				case 't': b.append('\t'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: b.append(c);
				}
			} else {
				b.append(c);
			}
		}
	}

	/** Writes ASCII-only JSON (\\u escapes); a Double always keeps its decimal point. */
	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder b, Object v) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof String) {
			b.append('"');
			String t = (String) v;
			for (int k = 0; k < t.length(); k++) {
				char c = t.charAt(k);
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < 0x20 || c > 0x7e) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			b.append('"');
		} else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (e.getValue() == null) {
					continue;
				}
				if (!first) {
					b.append(',');
				}
				first = false;
				write(b, e.getKey());
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object o : (List<Object>) v) {
				if (!first) {
					b.append(',');
				}
				first = false;
				write(b, o);
			}
			b.append(']');
		} else {
			// Double.toString keeps a '.' (120.0, 1.0E-5); Long, Integer and Boolean print plain
			b.append(v.toString());
		}
	}
}
