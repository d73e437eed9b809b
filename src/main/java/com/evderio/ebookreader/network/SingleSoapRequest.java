/*
 * Sends one SOAP 1.1 call of the online-sync service and reports its outcome. execute runs
 * doExecute on the calling thread: the subclass's compose builds the request, which is serialized
 * into a UTF-8 body, posted through mHttpClient, and the reply envelope is parsed and its body
 * handed to the subclass's parse. parse may change mCode and mRequestError; otherwise the code
 * stays ERROR. execute then passes the final code to the listener kept in mListener.
 */
package com.evderio.ebookreader.network;

import android.util.Xml;

import com.evderio.ebookreader.network.onlinesync.Errors;
import com.evderio.ebookreader.network.onlinesync.ToSend;
import com.evderio.ebookreader.utils.UtilsString;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * A call of one method of the online-sync SOAP service (namespace http://tempuri.org/). execute runs
 * on the calling thread: the request built by compose is posted, the response body is handed to
 * parse, and the listener gets the resulting code.
 */
public abstract class SingleSoapRequest extends SingleNetworkAction {
	protected static final String NAMESPACE = "http://tempuri.org/";

	protected final String mMethod;
	protected NetworkAction.Code mCode;
	protected Errors.RequestError mRequestError;

	/**
	 * Kept here as well as in the superclass because execute notifies it directly.
	 */
	private EndNetworkActionListener mListener;

	public SingleSoapRequest(String operationID, String method) {
		super(operationID);
		mMethod = method;
	}

	protected abstract SoapObject compose();

	protected abstract void parse(SoapObject response);

	public NetworkAction.Code getCode() {
		return mCode;
	}

	public Errors.RequestError getError() {
		return mRequestError;
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void setEndNetworkOperationListener(EndNetworkActionListener listener) {
		super.setEndNetworkOperationListener(listener);
		mListener = listener;
	}

	@Override
	public void execute(String url) {
		// Storing the return value means the codes returned from the catch blocks (CERTIFICATE,
		// TIMEOUT, ERROR) replace mCode and reach the listener.
		mCode = doExecute(url);
		if (mListener != null) {
			mListener.onEndNetworkOperation(this, mCode);
		}
	}

	/**
	 * A reply that parse does not recognise leaves ERROR.
	 */
	@Override
	protected NetworkAction.Code doExecute(String url) {
		// Set first so a null request or an unrecognised reply ends as ERROR.
		mCode = NetworkAction.Code.ERROR;
		SoapObject request = compose();
		// A subclass returning null from compose sends nothing.
		if (request == null) {
			return mCode;
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(body, "UTF-8");
			envelope.write(serializer);
			serializer.flush();

			HttpPost post = new HttpPost(url);
			post.setHeader("SOAPAction", NAMESPACE + mMethod);
			post.setHeader("Content-Type", "text/xml; charset=utf-8");
			post.setEntity(new ByteArrayEntity(body.toByteArray()));
			mResponse = mHttpClient.execute(post);

			InputStream in = mResponse.getEntity().getContent();
			try {
				XmlPullParser parser = Xml.newPullParser();
				// Namespace processing is needed so envelope.parse can match the SOAP envelope and
				// body elements by namespace.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(in, null);
				envelope.parse(parser);
			} finally {
				// Closed in finally so the stream is released even when parsing throws.
				in.close();
			}
		} catch (SSLException e) {
			e.printStackTrace();
			return NetworkAction.Code.CERTIFICATE;
		} catch (ConnectException | ConnectTimeoutException | SocketTimeoutException e) {
			return NetworkAction.Code.TIMEOUT;
		} catch (Exception e) {
			e.printStackTrace();
			return NetworkAction.Code.ERROR;
		}
		// When the reply body is not a SoapObject, such as a SOAP fault, parse is skipped and
		// ERROR stays.
		if (envelope.bodyIn instanceof SoapObject) {
			try {
				parse((SoapObject) envelope.bodyIn);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		return mCode;
	}

	/**
	 * A request for mMethod holding every field of the given request that is marked with ToSend,
	 * under the name the mark gives.
	 */
	protected SoapObject autoComposeToSOAPRequest(Object request)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		SoapObject soap = new SoapObject(NAMESPACE, mMethod);
		// Only fields declared in the request's own class are read, not inherited ones.
		for (Field field : request.getClass().getDeclaredFields()) {
			ToSend toSend = field.getAnnotation(ToSend.class);
			if (toSend != null) {
				// Needed so private request fields can be read.
				field.setAccessible(true);
				soap.addProperty(toSend.name(), field.get(request));
			}
		}
		return soap;
	}

	protected static String getMD5Hash(String text) {
		return UtilsString.hash(text, "MD5");
	}
}
