/*
 * Describes one part of a note: a subject, text, subheading or an attachment, the last carrying
 * its NotizAnlage.
 */
package de.lanrito.android.business;

public class NotizPart {
	public enum Type {
		SUBJECT, TEXT, SUBHEADING, ATTACHMENT
	}

	private Type type;
	private NotizAnlage anlage;

	/**
	 * SUBJECT and TEXT are kept; every other value, ATTACHMENT and null included, becomes
	 * SUBHEADING, so ATTACHMENT parts only come from the other constructor.
	 */
	public NotizPart(final Type type) {
		if (type == Type.SUBJECT || type == Type.TEXT)
			this.type = type;
		else
			this.type = Type.SUBHEADING;
	}

	public NotizPart(final NotizAnlage anlage) {
		this.type = Type.ATTACHMENT;
		this.anlage = anlage;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Null for every part not built from an attachment.
	 */
	public NotizAnlage getAnlage() {
		return anlage;
	}

}
