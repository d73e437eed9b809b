package com.evderio.ebookreader.network.onlinesync;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a SOAP request that is sent as the property of the given name
 * (SingleSoapRequest.autoComposeToSOAPRequest).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ToSend {
	String name();
}
