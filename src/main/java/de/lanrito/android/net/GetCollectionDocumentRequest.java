/*
 * Fetches one document of a collection by its path. The checksum is only kept so the caller can
 * read it back.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Mandant;

import java.util.Date;

public class GetCollectionDocumentRequest extends HttpRequest {
		
	private String checksum, path;
	
	public GetCollectionDocumentRequest(Mandant mandant, String checksum, String path, ResultListener listener) {		
		super(mandant, new Date(), listener);
		this.checksum = checksum;
		this.path = path;
	}
	
	public String getChecksum() {
		return checksum;
	}
	
	public String getPath() {
		return path;
	}

	@Override
	public String getUrl() {
		
		// Only version 4 servers get a URL; any other version gets an empty string.
		if (getMandant().getServerVersion() == LanritoApplication.SERVER_VERSION_4)
			return replace("coll?PATH=@", path);
		return "";
	}

	@Override
	public int getExpectedContentType() {
		return HttpResponse.CONTENTTYPE_UNKNOWN;
	}

}
