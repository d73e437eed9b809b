/*
 * Concrete login fragment the activity instantiates; all of its behavior comes from
 * EbooksComAuthFragmentBase.
 */
package com.evderio.ebookreader.backend;

public class EbooksComAuthFragment extends EbooksComAuthFragmentBase {}
