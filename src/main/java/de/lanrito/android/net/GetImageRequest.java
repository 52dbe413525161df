/*
 * Fetches a PNG image from a relative server path and a file name, and keeps the image type
 * alongside for the caller.
 */
package de.lanrito.android.net;

import de.lanrito.android.business.Mandant;

import java.util.Date;

public class GetImageRequest extends HttpRequest {

	String relPath;
	String fileName;
	int imageType;
	
	public GetImageRequest(Mandant mandant, int imageType, String relPath, String fileName, ResultListener finishListener) {
		// The image type also goes to the superclass as a string; setImageType later changes only
		// the field, not that string.
		super(mandant, new Date(), finishListener, String.valueOf(imageType));
		this.relPath = relPath;
		this.fileName = fileName;
		this.imageType = imageType;
	}
	
	@Override
	public String getUrl() {
		// Adds a slash only when relPath lacks one, so "img" and "img/" with "a.png" both give
		// "img/a.png".
		return relPath + ((relPath.endsWith("/")) ? "" : "/") + fileName;
	}

	public String getRelativePath() {
		return relPath;
	}
	
	public String getFileName() {
		return fileName;
	}

	public int getImageType() {
		return imageType;
	}
	
	public void setImageType(int imageType) {
		this.imageType = imageType;
	}
	
	@Override
	public int getExpectedContentType() {
		return HttpResponse.CONTENTTYPE_PNG;
	}
	
}
