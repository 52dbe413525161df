// Kleiner XML-Schreiber für die Antworten des Test-Ratsinformationsservers
package stubserver;

final class Xml {

	private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

	/** Öffnet ein Element. Attribute kommen als Name-Wert-Paare; leere Werte entfallen. */
	Xml auf(String name, Object... attribute) {
		kopf(name, attribute);
		sb.append('>');
		return this;
	}

	Xml leer(String name, Object... attribute) {
		kopf(name, attribute);
		sb.append("/>");
		return this;
	}

	Xml text(String name, Object wert, Object... attribute) {
		kopf(name, attribute);
		sb.append('>').append(esc(wert)).append("</").append(name).append('>');
		return this;
	}

	Xml zu(String name) {
		sb.append("</").append(name).append('>');
		return this;
	}

	private void kopf(String name, Object[] attribute) {
		sb.append('<').append(name);
		for (int i = 0; i + 1 < attribute.length; i += 2) {
			String wert = attribute[i + 1] == null ? "" : attribute[i + 1].toString();
			if (!wert.isEmpty()) {
				sb.append(' ').append(attribute[i]).append("=\"").append(esc(wert)).append('"');
			}
		}
	}

	static String esc(Object o) {
		String s = o == null ? "" : o.toString();
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
