/*
 * Carries a failure from annotation syncing as a type (ANNOT_ERROR or CATCH_ERROR) plus an error
 * code, which is either UNKNOWN_ERROR or a code from the server.
 */
package de.lanrito.android.net;

public class AnnotationSyncException extends Exception {

	private static final long serialVersionUID = -1051022696519847079L;

	public static final int UNKNOWN_ERROR = -1;

	public static final int CATCH_ERROR = 2;
	public static final int ANNOT_ERROR = 1;

	/**
	 * The ERROR_ codes share values with the type constants (1 and 2), so compare them only with
	 * getErrCode, never with getType.
	 */
	public static final int ERROR_ANNOTS_NOT_SUPPORTED = 1;
	public static final int ERROR_DOLFDNR_NOT_SUBMITTED = 2;
	public static final int ERROR_BI_NOT_SUPPORTED = 3;
	public static final int ERROR_CRC_NOT_SUBMITTED = 4;
	public static final int ERROR_NO_DOC_AVAILABLE = 5;
	public static final int ERROR_CRC_CHANGED = 6;

	private int type;
	private int errCode;

	public AnnotationSyncException(int type, int errCode) {
		this.type = type;
		this.errCode = errCode;
	}

	public int getErrCode() {
		return errCode;
	}

	public int getType() {
		return type;
	}

}
