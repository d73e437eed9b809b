/*
 * Builds a CreateAmigoUserV1 SOAP call that registers a user ID and member name with the sync
 * service, and turns the reply into either an ARUserID or a RequestError. compose fills the
 * request from this object and then adds PartnerId and an MD5 Signature over the two sent fields.
 * parse reads the CreateAmigoUserV1Result string and sets mCode, which OnlineSync checks before
 * reading getARUserID.
 */
package com.evderio.ebookreader.network.onlinesync;

import com.evderio.ebookreader.network.NetworkAction;
import com.evderio.ebookreader.network.SingleSoapRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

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

public class CreateAmigoUserRequest extends SingleSoapRequest {
	
	@ToSend(name = "UserId")
	private String mUserID;
	@ToSend(name = "MemberName")
	private String mMemberName;
	
	private String mARUserID;
	
	/**
	 * Set only when the reply is an error element whose code matches a RequestError; otherwise it
	 * stays null.
	 */
	private Errors.RequestError mRequestError;
	
	public CreateAmigoUserRequest(String ID, String userID, String memberName) {
		super(ID, "CreateAmigoUserV1");
		mUserID = userID;
		mMemberName = memberName;
	}

	@Override
	public InputStream getContentAsStream() {
		return null;
	}

	@Override
	protected SoapObject compose() {
		// soap is assigned only when autoComposeToSOAPRequest returns, so if one of the three
		// reflection exceptions is thrown, its trace is printed and null is returned.
		SoapObject soap = null;
		try {
			soap = autoComposeToSOAPRequest(this);
			soap.addProperty("PartnerId", "YOUR_PARTNER_ID");
			// The signature input joins the user ID and member name with '|' and appends a fixed
			// trailing segment; for user 42 and member bob, the hashed string begins "42|bob|".
			soap.addProperty("Signature", getMD5Hash(mUserID+"|"+mMemberName+"|YOUR_SIGNATURE_SECRET"));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return soap;
	}

	@Override
	protected void parse(SoapObject response) {
		
		// A reply that begins with "<error" is treated as an error document such as <error
		// code="100"/>. Anything else is taken as an element wrapping the new ID.
		final String responseString = response.getPropertyAsString("CreateAmigoUserV1Result");
		if (responseString.startsWith("<error")) { //We have error
			DocumentBuilder builder;
			try {
				builder = newDocumentBuilder();
				// getBytes uses the platform default charset to turn the reply back into bytes for
				// the parser.
				InputSource is = new InputSource(new ByteArrayInputStream(responseString.getBytes()));
				final Document doc = builder.parse(is);
				final Element rootElement = doc.getDocumentElement();
				// For example, code="100" maps to MEMBER_ALREADY_EXISTS. A missing attribute gives
				// an empty string and a NumberFormatException, and an unlisted code makes
				// getErrorByCode throw. In both cases the catch only prints the trace and mCode is
				// left as it was.
				final int errorCode = Integer.parseInt(rootElement.getAttribute("code"));
				mRequestError = Errors.RequestError.getErrorByCode(errorCode);
				// SERVER_MESSAGE is not OK, so OnlineSync's default case takes this reply and ends
				// the flow.
				mCode = NetworkAction.Code.SERVER_MESSAGE;
				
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
				// The ID is the text of the root's first child, so <r>ab12</r> gives "ab12". A
				// root with no child leaves child null, and the resulting NullPointerException
				// falls to the last catch, which sets ERROR.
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
	 * Made fresh on every parse call, so no parser state carries over between responses.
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
	 * Null until parse succeeds on a non-error reply.
	 */
	public String getARUserID() {
		return mARUserID;
	}
	
	@Override
	public Errors.RequestError getError() {
		return mRequestError;
	}
}
