/*
 * Asks the sync service, through the GetARUserIdByClientUserID SOAP call, for the ARUserID linked
 * to a client user ID. compose adds UserId, PartnerId and an MD5 Signature, and parse reads the
 * GetARUserIdByClientUserIDResult string. On success it stores the ID with code OK; on an error
 * reply it records a RequestError with code ERROR. OnlineSync responds to
 * USER_NOT_FOUND_OR_ALREADY_EXISTS by creating the user.
 */
package com.evderio.ebookreader.network.onlinesync;

import com.evderio.ebookreader.network.NetworkAction;
import com.evderio.ebookreader.network.SingleSoapRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GetARUserIDByClientUserIdRequest extends SingleSoapRequest {
	
	@ToSend(name = "UserId")
	private String mUserID;
	
	private String mARUserID;
	
	public GetARUserIDByClientUserIdRequest(String ID, String userID) {
		super(ID, "GetARUserIdByClientUserID");
		mUserID = userID;
	}

	@Override
	public InputStream getContentAsStream() {
		return null;
	}

	@Override
	protected SoapObject compose() {
		// Properties are added by hand here, not through autoComposeToSOAPRequest.
		SoapObject soap = new SoapObject("http://tempuri.org/", mMethod);
		soap.addProperty("UserId", mUserID);
		soap.addProperty("PartnerId", "YOUR_PARTNER_ID");
		// The signature covers the user ID alone, followed by '|' and the same fixed trailing
		// segment, so for user 42 the hashed string begins "42|".
		soap.addProperty("Signature", getMD5Hash(mUserID+"|YOUR_SIGNATURE_SECRET"));
		return soap;
	}

	@Override
	protected void parse(SoapObject response) {
		
		final String responseString = response.getPropertyAsString("GetARUserIdByClientUserIDResult");
		// A reply starting with "<error" carries a code attribute. Any other reply is read as an
		// element wrapping the ID.
		if (responseString.startsWith("<error")) { //We have error
			DocumentBuilder builder;
			try {
				builder = newDocumentBuilder();
				// getBytes uses the platform default charset when handing the reply to the parser.
				InputSource is = new InputSource(new ByteArrayInputStream(responseString.getBytes()));
				final Document doc = builder.parse(is);
				final Element rootElement = doc.getDocumentElement();
				// mCode becomes ERROR only after a known code is mapped, so OnlineSync can test
				// getError in its default branch. An unlisted or missing code throws first and
				// leaves mCode unchanged.
				final int errorCode = Integer.parseInt(rootElement.getAttribute("code"));
				mRequestError = Errors.RequestError.getErrorByCode(errorCode);
				mCode = NetworkAction.Code.ERROR;
				
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (FactoryConfigurationError e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else { //User ARUserID
			DocumentBuilder builder;
			try {
				builder = newDocumentBuilder();
				InputSource is = new InputSource(new ByteArrayInputStream(responseString.getBytes()));
				final Document doc = builder.parse(is);
				final Element rootElement = doc.getDocumentElement();
				// The ID is the root's first child text, so <r>ab12</r> gives "ab12". An empty
				// root makes child null, and the NullPointerException lands in the last catch,
				// which sets ERROR.
				final Node child = rootElement.getFirstChild();
				mARUserID = child.getNodeValue();
				
				mCode = NetworkAction.Code.OK;
			} catch (SAXException e) {
				mCode = NetworkAction.Code.ERROR;
				e.printStackTrace();
			} catch (IOException e) {
				mCode = NetworkAction.Code.ERROR;
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				mCode = NetworkAction.Code.ERROR;
				e.printStackTrace();
			} catch (FactoryConfigurationError e) {
				mCode = NetworkAction.Code.ERROR;
				e.printStackTrace();
			} catch (NumberFormatException e) {
				mCode = NetworkAction.Code.ERROR;
				e.printStackTrace();
			} catch (Exception e) {
				mCode = NetworkAction.Code.ERROR;
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * A new factory and builder are created for each parse, so no parser state is shared between
	 * replies.
	 */
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Responses carry no DTD, so refuse one to keep external entities out
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Parser doesn't know this feature; entity expansion is still switched off below
		}
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	@Override
	public boolean isCanceled() {
		return false;
	}
	
	/**
	 * Null until parse succeeds on a reply that is not an error.
	 */
	public String getARUserID() {
		return mARUserID;
	}
}
