/*
 * Turns a Bundle of page values into a script or page string. ScriptBundleBuilder fills that
 * Bundle under the keys that Scripts.buildHtml reads.
 */
package com.evderio.ebookreader.readers.epub.engine.utils;

import android.os.Bundle;

public interface ScriptGenerator {
	public static class ScriptBundleBuilder {
		private Bundle bundle;

		public ScriptBundleBuilder() {
			this(new Bundle());
		}

		public ScriptBundleBuilder(Bundle bundle) {
			this.bundle = bundle;
		}

		public Bundle build() {
			return bundle;
		}

		public ScriptBundleBuilder setHtmlSource(String source) {
			bundle.putString("htmlSource", source);
			return this;
		}

		public ScriptBundleBuilder setParentHeight(int parentHeight) {
			// This key contains a space and must match the reader exactly; a missing int is read
			// back as 0.
			bundle.putInt("parent height", parentHeight);
			return this;
		}

		public ScriptBundleBuilder setParentWidth(int parentWidth) {
			bundle.putInt("parent width", parentWidth);
			return this;
		}

		public ScriptBundleBuilder setSpineIndex(int spineIndex) {
			bundle.putInt("spineIndex", spineIndex);
			return this;
		}

		public ScriptBundleBuilder setWebViewType(String webViewType) {
			bundle.putString("webViewType", webViewType);
			return this;
		}
	}

	String generate(Bundle values);
}
