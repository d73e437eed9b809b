/*
 * Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2-android, which no registry
 * serves): writes a SOAP 1.1 envelope around the outgoing SoapObject and reads the first element of
 * a response body back into a SoapObject whose properties are the texts of its child elements.
 */
package org.ksoap2.serialization;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope {
    public static final int VER11 = 110;
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Unqualified property elements (in the namespace of their parent), as .NET services expect. */
    public boolean dotNet;
    public Object bodyIn;
    public Object bodyOut;

    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void write(XmlSerializer writer) throws IOException {
        SoapObject body = (SoapObject) bodyOut;
        writer.startDocument("UTF-8", null);
        writer.setPrefix("soap", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Body");
        writer.setPrefix("", body.getNamespace());
        writer.startTag(body.getNamespace(), body.getName());
        String propertyNamespace = dotNet ? body.getNamespace() : "";
        for (int i = 0; i < body.propertyNames.size(); i++) {
            Object value = body.propertyValues.get(i);
            writer.startTag(propertyNamespace, body.propertyNames.get(i));
            if (value != null) {
                writer.text(value.toString());
            }
            writer.endTag(propertyNamespace, body.propertyNames.get(i));
        }
        writer.endTag(body.getNamespace(), body.getName());
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
        writer.endDocument();
    }

    /**
     * Reads an envelope from a namespace-aware parser: bodyIn becomes the first element of the Body.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && ENV.equals(parser.getNamespace())
                    && "Body".equals(parser.getName())) {
                if (parser.nextTag() == XmlPullParser.START_TAG) {
                    bodyIn = readObject(parser);
                }
                return;
            }
        }
    }

    private static SoapObject readObject(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            object.addProperty(name, parser.nextText());
        }
        return object;
    }
}
