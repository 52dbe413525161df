// Stand-in for the PDF SDK, with PDFBox doing the work: save modes for PDFDoc.save.
package com.pdftron.sdf;

public class SDFDoc {

	/**
	 * Only the compatibility mode exists in this stub; the SDK also has modes such as incremental
	 * and linearized saving.
	 */
	public enum SaveMode { COMPATIBILITY }
}
