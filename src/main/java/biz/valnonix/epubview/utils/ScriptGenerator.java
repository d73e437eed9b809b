/*
 * Declares a script generator that turns a Bundle of arguments into a script string. It nests a
 * fluent builder that fills such a Bundle under fixed string keys, so callers and generators agree
 * on the key names.
 */
package biz.valnonix.epubview.utils;

import android.os.Bundle;

/**
 * Script generator
 *
 */
public interface ScriptGenerator {

    /**
     * Generate and return script to execute
     *
     * @param args script arguments
     * @return script to execute
     */
    String generate(Bundle args);

	/**
	 * Each put method writes one value and returns this, so calls can be chained. Putting the same
	 * key again overwrites the earlier value.
	 */
	static class ScriptBundleBuilder {

		public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
		public static final String HTML_SOURCE = "htmlSource";
		/**
		 * These two keys contain a space, unlike the camel-case keys around them.
		 */
		public final static String PARENT_HEIGHT = "parent height";
		public final static String PARENT_WIDTH = "parent width";
		/**
		 * These four are string values, not keys; putWebviewType stores whatever string it is
		 * given under WEBVIEW_TYPE.
		 */
		public static final String WEBVIEW_TYPE_PREPAGINATED = "prepaginated";
		public static final String WEBVIEW_TYPE_REFLOWABLE = "reflowable";
		public static final String WEBVIEW_TYPE_SEARCH = "search";
		public static final String WEBVIEW_TYPE_HIDDEN = "hidden";

		public static final String WEBVIEW_TYPE = "webview type";
        public static final String VIEWPORT_HEIGHT = "viewportHeight";
        public static final String VIEWPORT_WIDTH = "viewportWidth";

		private Bundle mBundle;

		/**
		 * The builder writes straight into the given Bundle, so any entries it already holds are
		 * kept unless a put replaces them.
		 */
		public ScriptBundleBuilder(Bundle bundle) {
			mBundle = bundle;
		}

		public ScriptBundleBuilder() {
			this(new Bundle());
		}

		public ScriptBundleBuilder putWidth(int width) {
			mBundle.putInt(WIDTH, width);
			return this;
		}

		public ScriptBundleBuilder putHeight(int height) {
			mBundle.putInt(HEIGHT, height);
			return this;
		}

		public ScriptBundleBuilder putParentWidth(int width) {
			mBundle.putInt(PARENT_WIDTH, width);
			return this;
		}

		public ScriptBundleBuilder putParentHeight(int height) {
			mBundle.putInt(PARENT_HEIGHT, height);
			return this;
		}

		public ScriptBundleBuilder putHtmlSource(String htmlSource) {
			mBundle.putString(HTML_SOURCE, htmlSource);
			return this;
		}

		public ScriptBundleBuilder putWebviewType(String webviewType) {
			mBundle.putString(WEBVIEW_TYPE, webviewType);
			return this;
		}

        /**
         * Stored under VIEWPORT_HEIGHT.
         */
        public ScriptBundleBuilder putViewportHeight(int viewportHeight) {
            mBundle.putInt(VIEWPORT_HEIGHT, viewportHeight);
            return this;
        }

        public ScriptBundleBuilder putViewportWidth(int viewportWidth) {
            mBundle.putInt(VIEWPORT_WIDTH, viewportWidth);
            return this;
        }

		/**
		 * Returns the same Bundle instance the builder writes to, so later puts on this builder
		 * still change it.
		 */
		public Bundle build() {
			return mBundle;
		}
	}
}
