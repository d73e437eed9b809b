/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.jalvator.ebooks.ebookreader.model.hlmodel;

public class PdfHighLightModel {
}
