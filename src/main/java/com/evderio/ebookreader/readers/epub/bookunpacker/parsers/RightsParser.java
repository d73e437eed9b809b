/*
 * Reads META-INF/rights.xml from an EPUB archive and turns the text of rights/expirationDate into
 * a Date. readRights returns the model only when that date was parsed and its year is below 2099.
 * Any failure is logged and yields null.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker.parsers;

import com.evderio.ebookreader.readers.epub.engine.utils.UtilsZip;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.xml.XmlParser;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParserException;

public class RightsParser extends XmlParser {

    /**
     * Stays null when the element is absent or its text does not parse.
     */
    public static class RightsModel {
        public Date expirationDate;
    }

    private static void parseExpirationDate(File epubFile, RightsModel model, String value)
            throws IOException, XmlPullParserException {
        // The formatter is lenient by default, so "2030-05-01" parses. Trailing text after the
        // date is ignored, and out-of-range parts such as month 13 roll over instead of failing.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            SLogBase.rootLog.debug("Expiration date from rights.xml: " + value + ", EpubFile: " + epubFile);
            model.expirationDate = formatter.parse(value);
        } catch (ParseException e) {
            SLogBase.rootLog.error(e, "Cannot parse expiration date from rights.xml. EpubFile: "
                    + epubFile + ". Expiration date is not valid: " + value);
        }
    }

    private boolean parseExpirationText(File epubFile, RightsModel model)
            throws IOException, XmlPullParserException {
        return onText2((s) -> parseExpirationDate(epubFile, model, s));
    }

    private boolean parseExpirationElement(File epubFile, RightsModel model)
            throws IOException, XmlPullParserException {
        return onElement("expirationDate",
                () -> parseExpirationText(epubFile, model));
    }

    private RightsModel parseRights(File epubFile) throws IOException, XmlPullParserException {
        UtilsZip.ZipRecord record = UtilsZip.getEntryOrThrow(epubFile, "META-INF/rights.xml");
        RightsModel model = new RightsModel();
        parse3(record.getInputStream(), "UTF-8", true);
        onElement("rights",
                () -> parseExpirationElement(epubFile, model));
        release();
        record.close2();
        return model;
    }

    @Nullable
    public RightsModel readRights(File epubFile) {
        try {
            RightsModel model = parseRights(epubFile);
            // A missing entry, an XML error or any other exception goes to the catch, and a model
            // without a usable date also maps to null.
            return isNotExpired(model.expirationDate) ? model : null;
        } catch (Exception e) {
            SLogBase.rootLog.error(e, "Cannot parse rights.xml from " + epubFile);
            return null;
        }
    }

    private boolean isNotExpired(Date expirationDate) {
        if (expirationDate == null)
            return false;

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(expirationDate);
        // Only the calendar year is compared, in the default time zone: "2098-12-31" gives true,
        // "2099-01-01" gives false.
        return calendar.get(Calendar.YEAR) < 2099;
    }
}
