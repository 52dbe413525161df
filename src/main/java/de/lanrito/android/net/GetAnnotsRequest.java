/*
 * Fetches a document's annotations as XML. The request is dated with the document's own timestamp
 * instead of the current time.
 */
package de.lanrito.android.net;

import de.lanrito.android.LanritoApplication;
import de.lanrito.android.business.Dokument;

public class GetAnnotsRequest extends HttpRequest {
		
	private Dokument dokument;
	
	public GetAnnotsRequest(Dokument dokument, ResultListener listener) {
		
		super(dokument.getMandant(), dokument.getGuid(), dokument.getTimestamp(), listener);
		this.dokument = dokument;
	}

	@Override
	public String getUrl() {
		
		// Version 4 servers use the doc path, and any other version uses do027.asp. Both fill
		// their two placeholders with getLfdnr and the document type.
		if (getMandant().getServerVersion() == LanritoApplication.SERVER_VERSION_4)
			return replace("doc?DOLFDNR=@&DOCTYP=@&OTYP=50",
					String.valueOf(getLfdnr()),
					String.valueOf(dokument.getTyp()));
			
		return replace("do027.asp?DOLFDNR=@&options=128&dtyp=@", 
				String.valueOf(getLfdnr()),
				String.valueOf(dokument.getTyp()));
		
	}

	@Override
	public int getExpectedContentType() {
		return HttpResponse.CONTENTTYPE_XML;
	}
	
}
